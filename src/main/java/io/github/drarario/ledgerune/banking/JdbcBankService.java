package io.github.drarario.ledgerune.banking;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.BankService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.banking.Bank;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.AccountMutation;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;
import io.github.drarario.ledgerune.security.SecretHasher;
import io.github.drarario.ledgerune.util.MapCodec;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcBankService implements BankService {
    private final DataSource dataSource;
    private final Executor executor;
    private final DefaultAccountService accountService;
    private final FinancialRepository financialRepository;
    private final CurrencyRepository currencyRepository;
    private final SecretHasher secretHasher;
    private final int maximumPinAttempts;
    private final int pinLockSeconds;

    public JdbcBankService(DataSource dataSource, Executor executor, DefaultAccountService accountService, FinancialRepository financialRepository, CurrencyRepository currencyRepository, SecretHasher secretHasher, int maximumPinAttempts, int pinLockSeconds) {
        this.dataSource = dataSource; this.executor = executor; this.accountService = accountService; this.financialRepository = financialRepository; this.currencyRepository = currencyRepository; this.secretHasher = secretHasher; this.maximumPinAttempts = maximumPinAttempts; this.pinLockSeconds = pinLockSeconds;
    }
    @Override public CompletionStage<Bank> createBank(String name, UUID ownerId, String currencyCode) {
        String slug=slug(name); return accountService.create(ownerId,AccountType.TREASURY,currencyCode).thenCompose(treasury -> CompletableFuture.supplyAsync(() -> insertBank(name,slug,ownerId,treasury), executor));
    }
    @Override public CompletionStage<Optional<Bank>> findBank(UUID bankId){ return CompletableFuture.supplyAsync(() -> findBankBlocking(bankId), executor); }
    @Override public CompletionStage<List<Bank>> listBanks(){ return CompletableFuture.supplyAsync(this::listBanksBlocking, executor); }
    @Override public CompletionStage<List<Account>> accounts(UUID ownerId){
        return CompletableFuture.supplyAsync(() -> bankAccountIds(ownerId), executor).thenCompose(ids -> { List<CompletableFuture<Optional<Account>>> accounts=ids.stream().map(id -> financialRepository.findAccount(id).toCompletableFuture()).toList(); return CompletableFuture.allOf(accounts.toArray(CompletableFuture[]::new)).thenApply(ignored -> accounts.stream().map(CompletableFuture::join).flatMap(Optional::stream).toList()); });
    }
    @Override public CompletionStage<Account> openAccount(UUID bankId, UUID ownerId, String currencyCode){ return accountService.create(ownerId,AccountType.BANK,currencyCode).thenCompose(account -> CompletableFuture.runAsync(() -> linkAccount(bankId,account.id(),"STANDARD"), executor).thenApply(ignored -> account)); }
    @Override public CompletionStage<Void> setPin(UUID bankAccountId, UUID actorId, char[] pin){
        validateAndWipeOnFailure(pin);
        char[] copy=Arrays.copyOf(pin,pin.length);
        return requireOwnedBankAccount(bankAccountId,actorId).thenCompose(account -> CompletableFuture.runAsync(() -> {
            try { SecretHasher.SecretHash hash=secretHasher.hash(copy); saveCredential(bankAccountId,hash); }
            finally { Arrays.fill(copy,'\u0000'); Arrays.fill(pin,'\u0000'); }
        },executor)).whenComplete((ignored,error) -> { Arrays.fill(copy,'\u0000'); Arrays.fill(pin,'\u0000'); });
    }
    @Override public CompletionStage<Boolean> verifyPin(UUID bankAccountId, UUID actorId, char[] pin){
        validateAndWipeOnFailure(pin);
        char[] copy=Arrays.copyOf(pin,pin.length);
        return requireOwnedBankAccount(bankAccountId,actorId).thenCompose(account -> CompletableFuture.supplyAsync(() -> {
            try { return verifyCredential(bankAccountId,copy); }
            finally { Arrays.fill(copy,'\u0000'); Arrays.fill(pin,'\u0000'); }
        },executor)).whenComplete((ignored,error) -> { Arrays.fill(copy,'\u0000'); Arrays.fill(pin,'\u0000'); });
    }
    @Override public CompletionStage<FinancialTransaction> applyInterest(UUID bankAccountId, BigDecimal rate, String idempotencyKey){
        if(rate.signum()<0) return CompletableFuture.failedFuture(new IllegalArgumentException("Interest rate cannot be negative"));
        return accountsForBankOperation(bankAccountId).thenCompose(pair -> requireCurrency(pair.customer().currencyCode()).thenCompose(currency -> { BigDecimal amount=currency.normalize(pair.customer().availableBalance().multiply(rate,MonetaryPolicy.CALCULATION_CONTEXT)); if(amount.signum()<=0) return CompletableFuture.failedFuture(new FinancialException("ZERO_INTEREST","Calculated interest is zero")); return transferBetween(pair.treasury(),pair.customer(),amount,TransactionType.INTEREST,pair.customer().ownerId(),"Bank interest",idempotencyKey); }));
    }
    @Override public CompletionStage<FinancialTransaction> chargeMaintenance(UUID bankAccountId, String idempotencyKey){
        return bankAndAccounts(bankAccountId).thenCompose(context -> { BigDecimal fee=context.bank().maintenanceFee(); if(fee.signum()<=0) return CompletableFuture.failedFuture(new FinancialException("ZERO_MAINTENANCE_FEE","Bank maintenance fee is zero")); return transferBetween(context.customer(),context.treasury(),fee,TransactionType.FEE,context.bank().ownerId(),"Bank maintenance fee",idempotencyKey); });
    }
    private CompletionStage<AccountPair> accountsForBankOperation(UUID bankAccountId){ return bankAndAccounts(bankAccountId).thenApply(context -> new AccountPair(context.customer(),context.treasury())); }
    private CompletionStage<BankContext> bankAndAccounts(UUID bankAccountId){
        return CompletableFuture.supplyAsync(() -> findBankForAccount(bankAccountId), executor).thenCompose(bank -> { CompletableFuture<Optional<Account>> customerFuture=financialRepository.findAccount(bankAccountId).toCompletableFuture(); CompletableFuture<Optional<Account>> treasuryFuture=financialRepository.findAccount(bank.treasuryAccountId()).toCompletableFuture(); return CompletableFuture.allOf(customerFuture,treasuryFuture).thenApply(ignored -> new BankContext(bank,customerFuture.join().orElseThrow(),treasuryFuture.join().orElseThrow())); });
    }
    private CompletionStage<CurrencyDefinition> requireCurrency(String code){ return currencyRepository.findByCode(code).thenApply(found -> found.orElseThrow(() -> new FinancialException("CURRENCY_NOT_FOUND","Currency does not exist"))); }
    private CompletionStage<Account> requireOwnedBankAccount(UUID accountId,UUID actorId){ return financialRepository.findAccount(accountId).thenApply(found -> { Account account=found.orElseThrow(() -> new FinancialException("ACCOUNT_NOT_FOUND","Bank account does not exist")); if(account.type()!=AccountType.BANK||!account.ownerId().equals(actorId)) throw new FinancialException("BANK_ACCESS_DENIED","Actor does not own this bank account"); return account; }); }
    private void validatePin(char[] pin){ if(pin==null||pin.length<4||pin.length>12) throw new IllegalArgumentException("PIN must contain between 4 and 12 digits"); for(char character:pin) if(!Character.isDigit(character)) throw new IllegalArgumentException("PIN can contain digits only"); }
    private void validateAndWipeOnFailure(char[] pin){ try { validatePin(pin); } catch(RuntimeException error){ if(pin!=null) Arrays.fill(pin,'\u0000'); throw error; } }
    private CompletionStage<FinancialTransaction> transferBetween(Account source,Account destination,BigDecimal amount,TransactionType type,UUID actorId,String reason,String key){
        if(!source.currencyCode().equals(destination.currencyCode())) return CompletableFuture.failedFuture(new FinancialException("CURRENCY_MISMATCH","Bank accounts use different currencies"));
        TransactionRequest request=new TransactionRequest(source.id(),destination.id(),actorId,amount,source.currencyCode(),type,reason,UUID.randomUUID(),key,null,Map.of("bank_operation",type.name()));
        LedgerPosting posting=new LedgerPosting(request,amount,amount,BigDecimal.ZERO,BigDecimal.ZERO,List.of(new AccountMutation(source.id(),amount.negate(),BigDecimal.ZERO,BigDecimal.ZERO,true,false),new AccountMutation(destination.id(),amount,BigDecimal.ZERO,BigDecimal.ZERO,false,true)));
        return financialRepository.post(posting);
    }
    private Bank insertBank(String name,String slug,UUID ownerId,Account treasury){
        UUID id=UUID.randomUUID(); Instant now=Instant.now(); Bank bank=new Bank(id,name,slug,ownerId,treasury.id(),BigDecimal.ZERO,BigDecimal.ZERO,treasury.transactionLimit(),null,null,false,true,now,Map.of());
        String sql="INSERT INTO lr_banks(id,name,slug,owner_id,treasury_account_id,maintenance_fee,annual_interest_rate,withdrawal_limit,opens_at,closes_at,company_managed,active,created_at,metadata) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try(Connection connection=dataSource.getConnection(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,id.toString()); statement.setString(2,name); statement.setString(3,slug); statement.setString(4,ownerId.toString()); statement.setString(5,treasury.id().toString()); statement.setBigDecimal(6,bank.maintenanceFee()); statement.setBigDecimal(7,bank.annualInterestRate()); statement.setBigDecimal(8,bank.withdrawalLimit()); statement.setNull(9,java.sql.Types.VARCHAR); statement.setNull(10,java.sql.Types.VARCHAR); statement.setBoolean(11,false); statement.setBoolean(12,true); statement.setLong(13,now.toEpochMilli()); statement.setString(14,""); statement.executeUpdate(); linkAccount(connection,id,treasury.id(),"TREASURY"); return bank; }catch(SQLException error){ throw new PersistenceException("Could not create bank",error); }
    }
    private void linkAccount(UUID bankId,UUID accountId,String category){ try(Connection connection=dataSource.getConnection()){ linkAccount(connection,bankId,accountId,category); }catch(SQLException error){ throw new PersistenceException("Could not link bank account",error); } }
    private void linkAccount(Connection connection,UUID bankId,UUID accountId,String category) throws SQLException { try(PreparedStatement statement=connection.prepareStatement("INSERT INTO lr_bank_accounts(bank_id,account_id,category,created_at) VALUES (?,?,?,?)")){ statement.setString(1,bankId.toString()); statement.setString(2,accountId.toString()); statement.setString(3,category); statement.setLong(4,Instant.now().toEpochMilli()); statement.executeUpdate(); } }
    private void saveCredential(UUID accountId,SecretHasher.SecretHash hash){ try(Connection connection=dataSource.getConnection()){ int updated; try(PreparedStatement statement=connection.prepareStatement("UPDATE lr_bank_credentials SET algorithm=?,iterations=?,salt=?,secret_hash=?,failed_attempts=0,locked_until=NULL,updated_at=? WHERE account_id=?")){ bindCredential(statement,hash,accountId); updated=statement.executeUpdate(); } if(updated==0) try(PreparedStatement statement=connection.prepareStatement("INSERT INTO lr_bank_credentials(account_id,algorithm,iterations,salt,secret_hash,failed_attempts,locked_until,updated_at) VALUES (?,?,?,?,?,0,NULL,?)")){ statement.setString(1,accountId.toString()); statement.setString(2,hash.algorithm()); statement.setInt(3,hash.iterations()); statement.setString(4,hash.salt()); statement.setString(5,hash.hash()); statement.setLong(6,Instant.now().toEpochMilli()); statement.executeUpdate(); } }catch(SQLException error){ throw new PersistenceException("Could not save bank credential",error); } }
    private void bindCredential(PreparedStatement statement,SecretHasher.SecretHash hash,UUID accountId) throws SQLException { statement.setString(1,hash.algorithm()); statement.setInt(2,hash.iterations()); statement.setString(3,hash.salt()); statement.setString(4,hash.hash()); statement.setLong(5,Instant.now().toEpochMilli()); statement.setString(6,accountId.toString()); }
    private boolean verifyCredential(UUID accountId,char[] pin){
        String select="SELECT algorithm,iterations,salt,secret_hash,failed_attempts,locked_until FROM lr_bank_credentials WHERE account_id=?";
        // The no-op update locks the credential row first, so concurrent attempts on one account
        // read and count the failures one after another instead of each from the same count.
        try(Connection connection=dataSource.getConnection()){ connection.setAutoCommit(false); try(PreparedStatement lock=connection.prepareStatement("UPDATE lr_bank_credentials SET updated_at=updated_at WHERE account_id=?"); PreparedStatement statement=connection.prepareStatement(select)){ lock.setString(1,accountId.toString()); lock.executeUpdate(); statement.setString(1,accountId.toString()); try(ResultSet result=statement.executeQuery()){ if(!result.next()) return false; long lockedUntil=result.getLong("locked_until"); if(!result.wasNull()&&lockedUntil>Instant.now().toEpochMilli()) return false; SecretHasher.SecretHash expected=new SecretHasher.SecretHash(result.getString("algorithm"),result.getInt("iterations"),result.getString("salt"),result.getString("secret_hash")); boolean verified=secretHasher.verify(pin,expected); int failures=verified?0:result.getInt("failed_attempts")+1; Long nextLock=failures>=maximumPinAttempts?Instant.now().plusSeconds(pinLockSeconds).toEpochMilli():null; try(PreparedStatement update=connection.prepareStatement("UPDATE lr_bank_credentials SET failed_attempts=?,locked_until=?,updated_at=? WHERE account_id=?")){ update.setInt(1,failures>=maximumPinAttempts?0:failures); if(nextLock==null) update.setNull(2,java.sql.Types.BIGINT); else update.setLong(2,nextLock); update.setLong(3,Instant.now().toEpochMilli()); update.setString(4,accountId.toString()); update.executeUpdate(); } connection.commit(); return verified; } } catch(SQLException error){ connection.rollback(); throw error; } }catch(SQLException error){ throw new PersistenceException("Could not verify bank credential",error); }
    }
    private Bank findBankForAccount(UUID accountId){
        String sql="SELECT b.* FROM lr_banks b JOIN lr_bank_accounts a ON a.bank_id=b.id WHERE a.account_id=?";
        try(Connection connection=dataSource.getConnection(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,accountId.toString()); try(ResultSet result=statement.executeQuery()){ if(!result.next()) throw new FinancialException("BANK_NOT_FOUND","Bank account is not linked to a bank"); return readBank(result); } }catch(SQLException error){ throw new PersistenceException("Could not find bank",error); }
    }
    private Optional<Bank> findBankBlocking(UUID bankId){ try(Connection connection=dataSource.getConnection(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM lr_banks WHERE id=?")){ statement.setString(1,bankId.toString()); try(ResultSet result=statement.executeQuery()){ return result.next()?Optional.of(readBank(result)):Optional.empty(); } }catch(SQLException error){ throw new PersistenceException("Could not find bank",error); } }
    private List<Bank> listBanksBlocking(){ try(Connection connection=dataSource.getConnection(); PreparedStatement statement=connection.prepareStatement("SELECT * FROM lr_banks WHERE active=? ORDER BY name,id")){ statement.setBoolean(1,true); List<Bank> banks=new ArrayList<>(); try(ResultSet result=statement.executeQuery()){ while(result.next()) banks.add(readBank(result)); } return List.copyOf(banks); }catch(SQLException error){ throw new PersistenceException("Could not list banks",error); } }
    private List<UUID> bankAccountIds(UUID ownerId){
        String sql="SELECT a.id FROM lr_accounts a JOIN lr_bank_accounts b ON b.account_id=a.id WHERE a.owner_id=? AND a.account_type=? ORDER BY a.created_at";
        try(Connection connection=dataSource.getConnection(); PreparedStatement statement=connection.prepareStatement(sql)){ statement.setString(1,ownerId.toString()); statement.setString(2,AccountType.BANK.name()); List<UUID> identifiers=new ArrayList<>(); try(ResultSet result=statement.executeQuery()){ while(result.next()) identifiers.add(UUID.fromString(result.getString(1))); } return List.copyOf(identifiers); }catch(SQLException error){ throw new PersistenceException("Could not list bank accounts",error); }
    }
    private Bank readBank(ResultSet result) throws SQLException { String opens=result.getString("opens_at"); String closes=result.getString("closes_at"); return new Bank(UUID.fromString(result.getString("id")),result.getString("name"),result.getString("slug"),UUID.fromString(result.getString("owner_id")),UUID.fromString(result.getString("treasury_account_id")),result.getBigDecimal("maintenance_fee"),result.getBigDecimal("annual_interest_rate"),result.getBigDecimal("withdrawal_limit"),opens==null?null:LocalTime.parse(opens),closes==null?null:LocalTime.parse(closes),result.getBoolean("company_managed"),result.getBoolean("active"),Instant.ofEpochMilli(result.getLong("created_at")),MapCodec.decode(result.getString("metadata"))); }
    private String slug(String name){ String value=Normalizer.normalize(name,Normalizer.Form.NFD).replaceAll("\\p{M}","").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+","-").replaceAll("(^-|-$)",""); if(value.length()<3||value.length()>48) throw new IllegalArgumentException("Invalid bank name"); return value; }
    private record AccountPair(Account customer,Account treasury){}
    private record BankContext(Bank bank,Account customer,Account treasury){}
}
