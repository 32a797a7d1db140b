package io.github.drarario.ledgerune.repository.jdbc;

import io.github.drarario.ledgerune.database.DatabaseType;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.account.AccountStatus;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.account.AuthorizedMember;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.LedgerEntry;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.domain.transaction.TransactionStatus;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.AccountMutation;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;
import io.github.drarario.ledgerune.util.MapCodec;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import javax.sql.DataSource;

/**
 * Stores accounts in lr_accounts (members in lr_account_members) and the ledger in lr_transactions
 * and lr_ledger_entries. Every call is one database transaction on one connection, since the
 * SQLite pool has a single connection and asking for a second would wait until the pool times
 * out. Balances are computed here and written as absolute values, because SQLite keeps DECIMAL as
 * floating point and drifts under SQL arithmetic. Rule failures surface as FinancialException,
 * SQLException as PersistenceException, both through the returned stage.
 */
public final class JdbcFinancialRepository implements FinancialRepository {
    /** The daily limit looks back over a rolling 24 hours of outgoing ledger amounts. */
    private static final long DAY_MILLIS = Duration.ofDays(1).toMillis();
    private final DataSource dataSource;
    /**
     * All database work runs on this executor, never on the caller's thread.
     */
    private final Executor executor;
    private final DatabaseType databaseType;
    /**
     * Written into server_origin on every transaction this instance posts.
     */
    private final String serverId;

    public JdbcFinancialRepository(DataSource dataSource, Executor executor, DatabaseType databaseType, String serverId) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.databaseType = databaseType;
        this.serverId = serverId;
    }

    /**
     * The account id is name-based for primary accounts. Accounts open with zero balances, as the
     * ledger integrity check sums entries from zero. An existing id is returned as it is, so two
     * racing creations of one primary account both get the same row.
     */
    @Override
    public CompletionStage<Account> createAccount(UUID accountId, UUID ownerId, AccountType type, String currencyCode,
                                                   BigDecimal minimumBalance, BigDecimal maximumBalance,
                                                   BigDecimal transactionLimit, BigDecimal dailyLimit,
                                                   String accountServerId) {
        // The existence check and the insert share one transaction. If another writer inserts the
        // same id between them, the insert fails on the key, run retries, and the rerun's load
        // returns that writer's row.
        return run("Could not create account " + accountId, connection -> {
            Optional<Account> existing = load(connection, accountId, false);
            if (existing.isPresent()) {
                return existing.get();
            }
            long now = System.currentTimeMillis();
            // Balances and version start at 0 and metadata as empty text. The currency code is
            // stored upper-case, which is also how every lookup here passes it.
            update(connection, "INSERT INTO lr_accounts(id,owner_id,account_type,currency_code,available_balance,locked_balance,pending_balance,transaction_limit,daily_limit,minimum_balance,maximum_balance,status,metadata,server_id,created_at,last_activity_at,version) VALUES (?,?,?,?,0,0,0,?,?,?,?,?,?,?,?,?,0)",
                    accountId, ownerId, type, currencyCode.toUpperCase(Locale.ROOT), transactionLimit, dailyLimit,
                    minimumBalance, maximumBalance, AccountStatus.ACTIVE, "", accountServerId, now, now);
            // Read back, so the caller gets the values as the database stored them.
            return load(connection, accountId, false).orElseThrow();
        });
    }

    @Override
    public CompletionStage<Optional<Account>> findAccount(UUID accountId) {
        return run("Could not read account " + accountId, connection -> load(connection, accountId, false));
    }

    /**
     * Frozen or closed accounts are returned too (active ones first): hiding them would make the
     * caller re-create the same name-based id, and a posting then fails with a clear status code.
     */
    @Override
    public CompletionStage<Optional<Account>> findPrimaryAccount(UUID ownerId, AccountType type, String currencyCode) {
        return run("Could not find primary account", connection -> {
            // Among several accounts of one owner, type and currency, ties go to the oldest and
            // then the lowest id, so the choice is stable.
            List<UUID> ids = query(connection, "SELECT id FROM lr_accounts WHERE owner_id=? AND account_type=? AND currency_code=? ORDER BY CASE WHEN status=? THEN 0 ELSE 1 END,created_at,id LIMIT 1",
                    result -> UUID.fromString(result.getString(1)), ownerId, type, currencyCode.toUpperCase(Locale.ROOT), AccountStatus.ACTIVE);
            return ids.isEmpty() ? Optional.empty() : load(connection, ids.get(0), false);
        });
    }

    @Override
    public CompletionStage<FinancialTransaction> post(LedgerPosting posting) {
        // A single posting uses the batch path, so it follows the same idempotency and locking
        // rules.
        return postBatch(List.of(posting)).thenApply(results -> results.get(0));
    }

    /**
     * Applies the postings in order within one transaction: accounts are locked once in id order,
     * checks run against running in-memory balances, and each account is written once at the end.
     * A posting whose key is already stored returns that transaction instead (modules re-run a
     * transfer after a crash with the same key); any failure rolls back the whole batch, so only
     * applied postings are ever stored.
     */
    @Override
    public CompletionStage<List<FinancialTransaction>> postBatch(List<LedgerPosting> postings) {
        return run("Could not post ledger transactions", connection -> {
            // Slots match postings by index. A slot still null after the first loop has to be
            // applied.
            FinancialTransaction[] results = new FinancialTransaction[postings.size()];
            Set<String> keys = new HashSet<>();
            // TreeSet orders the ids, so every batch takes its row locks in the same order. Two
            // batches touching the same accounts therefore cannot deadlock each other.
            Set<UUID> accountIds = new TreeSet<>();
            for (int index = 0; index < postings.size(); index++) {
                TransactionRequest request = postings.get(index).request();
                // Two postings with one key in a batch would both be applied, because the
                // stored-key lookup only sees rows that already exist.
                if (!keys.add(request.idempotencyKey())) {
                    throw new IllegalArgumentException("A batch cannot repeat an idempotency key");
                }
                // A replayed posting adds no accounts, so its accounts are neither locked nor
                // rewritten.
                Optional<FinancialTransaction> stored = transaction(connection, "idempotency_key", request.idempotencyKey());
                if (stored.isPresent()) {
                    results[index] = stored.get();
                    continue;
                }
                accountIds.addAll(involved(postings.get(index)));
            }
            Map<UUID, Balance> balances = new HashMap<>();
            for (UUID accountId : accountIds) {
                // Every account is loaded under lock before any posting is applied. A missing
                // account fails the whole batch.
                balances.put(accountId, new Balance(load(connection, accountId, true)
                        .orElseThrow(() -> failure("ACCOUNT_NOT_FOUND", "Account does not exist"))));
            }
            // One timestamp for the whole batch: all its transactions and entries share it, and
            // the daily window is measured from it.
            long now = System.currentTimeMillis();
            for (int index = 0; index < postings.size(); index++) {
                if (results[index] == null) {
                    results[index] = apply(connection, postings.get(index), balances, now);
                }
            }
            for (Balance balance : balances.values()) {
                Account account = balance.account;
                // An account whose version did not move was only named as source or destination,
                // and it is left unwritten. The in-memory version rises once per mutation. For
                // example, version 7 with three mutations is stored as 10, the account_version of
                // its last entry. The WHERE on the loaded version catches a write that landed
                // after the load.
                if (balance.version != account.version() && update(connection,
                        "UPDATE lr_accounts SET available_balance=?,locked_balance=?,pending_balance=?,version=?,last_activity_at=? WHERE id=? AND version=?",
                        balance.available, balance.locked, balance.pending, balance.version, now, account.id(), account.version()) != 1) {
                    // Rows are locked where the database allows it, so this is a lost race on the
                    // version; 40001 sends it through the retry loop.
                    throw new SQLException("Account " + account.id() + " changed concurrently", "40001");
                }
            }
            // Every slot now holds either the stored or the new transaction; List.of would reject
            // a null.
            return List.of(results);
        });
    }

    @Override
    public CompletionStage<Optional<FinancialTransaction>> findTransaction(UUID transactionId) {
        return run("Could not read transaction " + transactionId, connection -> transaction(connection, "id", transactionId));
    }

    @Override
    public CompletionStage<Optional<FinancialTransaction>> findByIdempotencyKey(String idempotencyKey) {
        return run("Could not read transaction by key", connection -> transaction(connection, "idempotency_key", idempotencyKey));
    }

    @Override
    public CompletionStage<List<LedgerEntry>> entries(UUID transactionId) {
        return run("Could not read ledger entries", connection -> query(connection,
                "SELECT * FROM lr_ledger_entries WHERE transaction_id=? ORDER BY line_number", this::readEntry, transactionId));
    }

    /**
     * Pages are 0-based and callers pass them through unchecked, so the bounds are checked here.
     * The account's transactions are those it sends from or receives into, newest first.
     */
    @Override
    public CompletionStage<Page<FinancialTransaction>> statement(UUID accountId, int page, int pageSize) {
        // Checked before any database work, so a bad page fails without taking a connection.
        if (page < 0 || pageSize < 1 || pageSize > 100) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Page must be 0 or more and page size 1 to 100"));
        }
        return run("Could not read statement", connection -> {
            long total = query(connection, "SELECT COUNT(*) FROM lr_transactions WHERE source_account_id=? OR destination_account_id=?",
                    result -> result.getLong(1), accountId, accountId).get(0);
            List<FinancialTransaction> items = query(connection,
                    "SELECT * FROM lr_transactions WHERE source_account_id=? OR destination_account_id=? ORDER BY created_at DESC,id DESC LIMIT ? OFFSET ?",
                    this::readTransaction, accountId, accountId, pageSize, (long) page * pageSize);
            // The page count rounds up: 250 rows at 100 per page give 3 pages, and no rows give 0.
            return new Page<>(items, page, pageSize, total, (int) ((total + pageSize - 1) / pageSize));
        });
    }

    /**
     * A compare-and-set on the status; closing also requires zero balances in the row itself, which
     * closes the race after the service checked its snapshot.
     */
    @Override
    public CompletionStage<Account> updateStatus(UUID accountId, AccountStatus expectedCurrentStatus,
                                                  AccountStatus newStatus, UUID actorId) {
        boolean closing = newStatus == AccountStatus.CLOSED;
        return run("Could not update account status", connection -> {
            // The version bump makes a posting that loaded the account before this change fail its
            // version check and retry against the new status.
            int updated = update(connection, "UPDATE lr_accounts SET status=?,version=version+1,last_activity_at=? WHERE id=? AND status=?"
                            + (closing ? " AND available_balance=0 AND locked_balance=0 AND pending_balance=0" : ""),
                    newStatus, System.currentTimeMillis(), accountId, expectedCurrentStatus);
            // Reloaded after the update, so success returns the new status and failure can tell
            // which condition stopped it.
            Account account = load(connection, accountId, false)
                    .orElseThrow(() -> failure("ACCOUNT_NOT_FOUND", "Account does not exist"));
            if (updated == 0) {
                // If the account is still in the expected status, only the zero-balance condition
                // failed. Any other status means the account was not in the expected one.
                throw closing && account.status() == expectedCurrentStatus
                        ? failure("NON_ZERO_BALANCE", "An account must be empty before it can be closed")
                        : failure("INVALID_ACCOUNT_TRANSITION", "Account state transition is not allowed");
            }
            return account;
        });
    }

    @Override
    public CompletionStage<Void> addAuthorizedMember(UUID accountId, UUID memberId, Set<AccountPermission> permissions,
                                                      UUID actorId) {
        // Names are sorted, so the same permission set always stores the same comma-separated
        // text.
        String granted = permissions.stream().map(Enum::name).sorted().collect(Collectors.joining(","));
        return run("Could not save account member", connection -> {
            requireAccount(connection, accountId);
            // Delete then insert replaces an existing membership, so adding a member twice updates
            // the permissions instead of failing on a duplicate row.
            update(connection, "DELETE FROM lr_account_members WHERE account_id=? AND member_id=?", accountId, memberId);
            update(connection, "INSERT INTO lr_account_members(account_id,member_id,permissions,added_at,added_by) VALUES (?,?,?,?,?)",
                    accountId, memberId, granted, System.currentTimeMillis(), actorId);
            return null;
        });
    }

    @Override
    public CompletionStage<Void> removeAuthorizedMember(UUID accountId, UUID memberId) {
        return run("Could not remove account member", connection -> {
            // Removing someone who is not a member is not an error.
            update(connection, "DELETE FROM lr_account_members WHERE account_id=? AND member_id=?", accountId, memberId);
            return null;
        });
    }

    /**
     * Invalid limits are refused before they are stored, since the Account record would refuse to
     * read them back.
     */
    @Override
    public CompletionStage<Account> updateLimits(UUID accountId, BigDecimal transactionLimit, BigDecimal dailyLimit,
                                                  BigDecimal minimumBalance, BigDecimal maximumBalance) {
        if (transactionLimit.signum() < 0 || dailyLimit.signum() < 0 || maximumBalance.compareTo(minimumBalance) < 0) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid account limits"));
        }
        return run("Could not update account limits", connection -> {
            requireAccount(connection, accountId);
            // The version bump makes postings that loaded the old limits fail their version check
            // and retry against the new ones.
            update(connection, "UPDATE lr_accounts SET transaction_limit=?,daily_limit=?,minimum_balance=?,maximum_balance=?,version=version+1 WHERE id=?",
                    transactionLimit, dailyLimit, minimumBalance, maximumBalance, accountId);
            return load(connection, accountId, false).orElseThrow();
        });
    }

    /**
     * Checks and applies one posting against the running balances, then stores the transaction,
     * one entry per mutation and, for a refund or reversal, the claim on its parent.
     */
    private FinancialTransaction apply(Connection connection, LedgerPosting posting, Map<UUID, Balance> balances,
                                       long now) throws SQLException {
        TransactionRequest request = posting.request();
        String currency = request.currencyCode().toUpperCase(Locale.ROOT);
        // These four totals are recorded on the transaction row only. Balances change through the
        // mutations below.
        for (BigDecimal amount : List.of(posting.grossAmount(), posting.netAmount(), posting.feeAmount(), posting.taxAmount())) {
            if (scaled(amount).signum() < 0) {
                throw new IllegalArgumentException("Transaction amounts cannot be negative");
            }
        }
        for (UUID accountId : involved(posting)) {
            // Every involved account must be in the transaction's currency, including a source or
            // destination that has no mutation.
            if (!balances.get(accountId).account.currencyCode().equals(currency)) {
                throw failure("CURRENCY_MISMATCH", "Account currency does not match the transaction");
            }
        }
        UUID parentId = request.parentTransactionId();
        // This early check gives a clear error. The conditional update after the insert is what
        // enforces the rule.
        if (parentId != null && transaction(connection, "id", parentId)
                .orElseThrow(() -> failure("TRANSACTION_NOT_FOUND", "Original transaction does not exist"))
                .reversalTransactionId() != null) {
            throw failure("ALREADY_COMPENSATED", "Transaction was already compensated");
        }
        UUID transactionId = UUID.randomUUID();
        Instant at = Instant.ofEpochMilli(now);
        List<LedgerEntry> entries = new ArrayList<>();
        // Counted per posting, not per batch. With a limit of 100, two postings of 60 each pass,
        // while one posting debiting 60 twice from the same account fails at 120.
        Map<UUID, BigDecimal> outgoingInPosting = new HashMap<>();
        for (AccountMutation mutation : posting.mutations()) {
            Balance balance = balances.get(mutation.accountId());
            Account account = balance.account;
            List<BigDecimal> deltas = List.of(scaled(mutation.availableDelta()), scaled(mutation.lockedDelta()),
                    scaled(mutation.pendingDelta()));
            // The flags decide the direction; only an unflagged mutation falls back to the signs, so
            // a release (flagged credit) stays allowed on a frozen account.
            boolean unflagged = !mutation.debitOperation() && !mutation.creditOperation();
            boolean debit = mutation.debitOperation() || unflagged && deltas.stream().anyMatch(delta -> delta.signum() < 0);
            boolean credit = mutation.creditOperation() || unflagged && deltas.stream().anyMatch(delta -> delta.signum() > 0);
            if (debit && !account.status().permitsDebit()) {
                throw failure("ACCOUNT_DEBIT_BLOCKED", "Account cannot be debited in its current state");
            }
            if (credit && !account.status().permitsCredit()) {
                throw failure("ACCOUNT_CREDIT_BLOCKED", "Account cannot be credited in its current state");
            }
            // Outgoing is the net amount that left the account: a lock or release moves money
            // inside it and counts nothing, a capture from locked funds counts.
            BigDecimal change = deltas.get(0).add(deltas.get(1)).add(deltas.get(2));
            // Example: available -50 with locked +50 (a lock) sums to 0, so nothing counts as
            // outgoing. Locked -30 alone (a capture) counts 30.
            BigDecimal outgoing = change.signum() < 0 ? change.negate() : BigDecimal.ZERO;
            if (outgoingInPosting.merge(account.id(), outgoing, BigDecimal::add).compareTo(account.transactionLimit()) > 0) {
                throw failure("TRANSACTION_LIMIT", "Amount exceeds the account's transaction limit");
            }
            BigDecimal available = balance.available.add(deltas.get(0));
            BigDecimal locked = balance.locked.add(deltas.get(1));
            BigDecimal pending = balance.pending.add(deltas.get(2));
            // Any balance below zero is refused, so a negative minimum balance never permits an
            // overdraft.
            if (available.signum() < 0 || locked.signum() < 0 || pending.signum() < 0) {
                throw failure("INSUFFICIENT_FUNDS", "Insufficient funds");
            }
            // Only a lowered available balance is held to the minimum, so a credit to an account
            // already below it still goes through.
            if (deltas.get(0).signum() < 0 && available.compareTo(account.minimumBalance()) < 0) {
                throw failure("MINIMUM_BALANCE", "Debit would fall below the account's minimum balance");
            }
            if (outgoing.signum() > 0) {
                // The stored sum is read once per account and batch, then kept running in memory,
                // so earlier postings of the same batch count toward the limit.
                if (balance.outgoingToday == null) {
                    // The window includes an entry made exactly 24 hours before now, because the
                    // query uses created_at >= since.
                    balance.outgoingToday = outgoingSince(connection, account.id(), now - DAY_MILLIS);
                }
                balance.outgoingToday = balance.outgoingToday.add(outgoing);
                if (balance.outgoingToday.compareTo(account.dailyLimit()) > 0) {
                    throw failure("DAILY_LIMIT", "Amount exceeds the account's daily limit");
                }
            }
            // Only a net increase is held to the maximum, so a debit from an account above it is
            // still allowed.
            if (change.signum() > 0 && available.add(locked).add(pending).compareTo(account.maximumBalance()) > 0) {
                throw failure("MAXIMUM_BALANCE", "Credit would exceed the account's maximum balance");
            }
            balance.available = available;
            balance.locked = locked;
            balance.pending = pending;
            // One version step per mutation. The entry records the version after this step.
            balance.version++;
            entries.add(new LedgerEntry(UUID.randomUUID(), transactionId, account.id(), deltas.get(0), deltas.get(1),
                    deltas.get(2), outgoing, available, locked, pending, balance.version, at));
        }
        // The transaction is COMPLETED at once and starts without a reversal id. The insert below
        // stores the same values.
        FinancialTransaction transaction = new FinancialTransaction(transactionId, request.sourceAccountId(),
                request.destinationAccountId(), request.actorId(), posting.grossAmount(), posting.netAmount(),
                posting.feeAmount(), posting.taxAmount(), currency, request.type(), TransactionStatus.COMPLETED,
                request.reason(), at, at, at, serverId, "", request.metadata(), request.correlationId(),
                request.idempotencyKey(), parentId, null, "", "", 0L);
        update(connection, "INSERT INTO lr_transactions(id,source_account_id,destination_account_id,actor_id,gross_amount,net_amount,fee_amount,tax_amount,currency_code,transaction_type,status,reason,created_at,processing_at,completed_at,server_origin,session_id,metadata,correlation_id,idempotency_key,parent_transaction_id,reversal_transaction_id,failure_code,failure_reason,version) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                transactionId, request.sourceAccountId(), request.destinationAccountId(), request.actorId(),
                posting.grossAmount(), posting.netAmount(), posting.feeAmount(), posting.taxAmount(), currency,
                request.type(), TransactionStatus.COMPLETED, request.reason(), now, now, now, serverId, "",
                MapCodec.encode(request.metadata()), request.correlationId(), request.idempotencyKey(), parentId, null,
                "", "", 0L);
        // line_number keeps the entries in mutation order, the order entries() reads them back in.
        for (int line = 0; line < entries.size(); line++) {
            LedgerEntry entry = entries.get(line);
            update(connection, "INSERT INTO lr_ledger_entries(id,transaction_id,line_number,account_id,available_delta,locked_delta,pending_delta,outgoing_amount,available_after,locked_after,pending_after,account_version,created_at) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    entry.id(), transactionId, line, entry.accountId(), entry.availableDelta(), entry.lockedDelta(),
                    entry.pendingDelta(), entry.outgoingAmount(), entry.availableAfter(), entry.lockedAfter(),
                    entry.pendingAfter(), entry.accountVersion(), now);
        }
        // The parent stays COMPLETED; the conditional claim is what makes a second refund or
        // reversal fail, also when two race past the check above. It runs after the insert because
        // the column references the new row.
        if (parentId != null && update(connection,
                "UPDATE lr_transactions SET reversal_transaction_id=?,version=version+1 WHERE id=? AND reversal_transaction_id IS NULL",
                transactionId, parentId) == 0) {
            throw failure("ALREADY_COMPENSATED", "Transaction was already compensated");
        }
        return transaction;
    }

    private static List<UUID> involved(LedgerPosting posting) {
        List<UUID> accountIds = new ArrayList<>();
        posting.mutations().forEach(mutation -> accountIds.add(mutation.accountId()));
        TransactionRequest request = posting.request();
        if (request.sourceAccountId() != null) {
            accountIds.add(request.sourceAccountId());
        }
        if (request.destinationAccountId() != null) {
            accountIds.add(request.destinationAccountId());
        }
        return accountIds;
    }

    /**
     * The database would round longer values silently (PostgreSQL), with a warning (MariaDB) or to
     * a float (SQLite), and balances, entries and amounts could then disagree.
     */
    private static BigDecimal scaled(BigDecimal value) {
        if (value.stripTrailingZeros().scale() > MonetaryPolicy.MAX_SCALE) {
            throw new IllegalArgumentException("Amounts carry at most " + MonetaryPolicy.MAX_SCALE + " decimal places");
        }
        return value;
    }

    private BigDecimal outgoingSince(Connection connection, UUID accountId, long since) throws SQLException {
        // SQLite sums in floating point, so the sum is brought back to the monetary scale.
        return query(connection, "SELECT COALESCE(SUM(outgoing_amount),0) FROM lr_ledger_entries WHERE account_id=? AND created_at>=?",
                result -> result.getBigDecimal(1), accountId, since).get(0).setScale(MonetaryPolicy.MAX_SCALE, RoundingMode.HALF_EVEN);
    }

    private void requireAccount(Connection connection, UUID accountId) throws SQLException {
        if (query(connection, "SELECT id FROM lr_accounts WHERE id=?", result -> result.getString(1), accountId).isEmpty()) {
            throw failure("ACCOUNT_NOT_FOUND", "Account does not exist");
        }
    }

    /**
     * Loads an account with its members, or for a posting without them and under a row lock
     * where the database has SELECT ... FOR UPDATE (SQLite's single connection serialises writers).
     */
    private Optional<Account> load(Connection connection, UUID accountId, boolean forPosting) throws SQLException {
        // Postings skip the members, so the account a Balance holds has an empty member set.
        Set<AuthorizedMember> members = forPosting ? Set.of() : Set.copyOf(query(connection,
                "SELECT * FROM lr_account_members WHERE account_id=?", result -> new AuthorizedMember(
                        UUID.fromString(result.getString("member_id")),
                        Arrays.stream(result.getString("permissions").split(",")).map(AccountPermission::valueOf).collect(Collectors.toSet()),
                        Instant.ofEpochMilli(result.getLong("added_at")), UUID.fromString(result.getString("added_by"))),
                accountId));
        // FOR UPDATE holds the row until commit, so a concurrent posting on the same account waits
        // instead of racing on the version.
        String sql = "SELECT * FROM lr_accounts WHERE id=?" + (forPosting && databaseType.supportsSelectForUpdate() ? " FOR UPDATE" : "");
        return query(connection, sql, result -> new Account(UUID.fromString(result.getString("id")),
                UUID.fromString(result.getString("owner_id")), AccountType.valueOf(result.getString("account_type")),
                result.getString("currency_code"), result.getBigDecimal("available_balance"),
                result.getBigDecimal("locked_balance"), result.getBigDecimal("pending_balance"),
                result.getBigDecimal("transaction_limit"), result.getBigDecimal("daily_limit"),
                result.getBigDecimal("minimum_balance"), result.getBigDecimal("maximum_balance"),
                Instant.ofEpochMilli(result.getLong("created_at")), Instant.ofEpochMilli(result.getLong("last_activity_at")),
                AccountStatus.valueOf(result.getString("status")), MapCodec.decode(result.getString("metadata")),
                members, result.getLong("version"), result.getString("server_id")), accountId).stream().findFirst();
    }

    /** The column is always one of this class's constants, never input. */
    private Optional<FinancialTransaction> transaction(Connection connection, String column, Object value) throws SQLException {
        return query(connection, "SELECT * FROM lr_transactions WHERE " + column + "=?", this::readTransaction, value)
                .stream().findFirst();
    }

    private FinancialTransaction readTransaction(ResultSet result) throws SQLException {
        return new FinancialTransaction(UUID.fromString(result.getString("id")), uuid(result, "source_account_id"),
                uuid(result, "destination_account_id"), UUID.fromString(result.getString("actor_id")),
                result.getBigDecimal("gross_amount"), result.getBigDecimal("net_amount"),
                result.getBigDecimal("fee_amount"), result.getBigDecimal("tax_amount"), result.getString("currency_code"),
                TransactionType.valueOf(result.getString("transaction_type")),
                TransactionStatus.valueOf(result.getString("status")), result.getString("reason"),
                Instant.ofEpochMilli(result.getLong("created_at")), instant(result, "processing_at"),
                instant(result, "completed_at"), result.getString("server_origin"), result.getString("session_id"),
                MapCodec.decode(result.getString("metadata")), UUID.fromString(result.getString("correlation_id")),
                result.getString("idempotency_key"), uuid(result, "parent_transaction_id"),
                uuid(result, "reversal_transaction_id"), result.getString("failure_code"),
                result.getString("failure_reason"), result.getLong("version"));
    }

    private LedgerEntry readEntry(ResultSet result) throws SQLException {
        return new LedgerEntry(UUID.fromString(result.getString("id")), UUID.fromString(result.getString("transaction_id")),
                UUID.fromString(result.getString("account_id")), result.getBigDecimal("available_delta"),
                result.getBigDecimal("locked_delta"), result.getBigDecimal("pending_delta"),
                result.getBigDecimal("outgoing_amount"), result.getBigDecimal("available_after"),
                result.getBigDecimal("locked_after"), result.getBigDecimal("pending_after"),
                result.getLong("account_version"), Instant.ofEpochMilli(result.getLong("created_at")));
    }

    private static UUID uuid(ResultSet result, String column) throws SQLException {
        String value = result.getString(column);
        return value == null ? null : UUID.fromString(value);
    }

    private static Instant instant(ResultSet result, String column) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what tells an absent time from the epoch.
        long value = result.getLong(column);
        return result.wasNull() ? null : Instant.ofEpochMilli(value);
    }

    /**
     * Runs the work as one transaction on the executor. Lock, serialisation and key conflicts are
     * retried up to four attempts in all: after a key conflict the rerun's read finds the row the
     * other writer stored (the same primary account, or the transaction of a replayed key).
     */
    private <T> CompletableFuture<T> run(String failureMessage, Work<T> work) {
        return CompletableFuture.supplyAsync(() -> {
            // attempt runs from 0 to 3, so there are at most four tries. Each try uses a fresh
            // connection and transaction, with no pause between tries.
            for (int attempt = 0; ; attempt++) {
                try (Connection connection = dataSource.getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        T result = work.run(connection);
                        connection.commit();
                        return result;
                    } catch (SQLException | RuntimeException error) {
                        rollback(connection);
                        throw error;
                    } finally {
                        // Restores auto-commit before the connection goes back to the pool.
                        connection.setAutoCommit(true);
                    }
                } catch (SQLException error) {
                    // Runtime exceptions are not caught here. FinancialException and
                    // IllegalArgumentException fail the stage on the first try, without a retry.
                    if (attempt == 3 || !retryable(error)) {
                        throw new PersistenceException(failureMessage, error);
                    }
                }
            }
        }, executor);
    }

    // Rollback states (40), constraint violations (23, SQLite 19, MariaDB 1062), SQLite busy and
    // locked (5, 6), MariaDB lock wait and deadlock (1205, 1213).
    private static boolean retryable(SQLException error) {
        String state = error.getSQLState();
        int code = error.getErrorCode();
        return state != null && (state.startsWith("40") || state.startsWith("23"))
                || code == 5 || code == 6 || code == 19 || code == 1062 || code == 1205 || code == 1213;
    }

    private static int update(Connection connection, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, values)) {
            return statement.executeUpdate();
        }
    }

    private static <T> List<T> query(Connection connection, String sql, Row<T> row, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, values); ResultSet result = statement.executeQuery()) {
            List<T> rows = new ArrayList<>();
            while (result.next()) {
                rows.add(row.read(result));
            }
            return rows;
        }
    }

    /**
     * Binds by Java type: millis and counts as numbers, money as BigDecimal, ids and enums as
     * text. Every nullable value here is a VARCHAR id, which PostgreSQL needs to be told.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        try {
            for (int index = 0; index < values.length; index++) {
                Object value = values[index];
                if (value == null) {
                    statement.setNull(index + 1, Types.VARCHAR);
                } else if (value instanceof Long number) {
                    statement.setLong(index + 1, number);
                } else if (value instanceof Integer number) {
                    statement.setInt(index + 1, number);
                } else if (value instanceof BigDecimal number) {
                    statement.setBigDecimal(index + 1, number);
                } else {
                    statement.setString(index + 1, value instanceof Enum<?> constant ? constant.name() : value.toString());
                }
            }
            return statement;
        } catch (SQLException error) {
            // The statement is closed if binding fails, since the caller never receives it.
            statement.close();
            throw error;
        }
    }

    private static FinancialException failure(String code, String message) {
        return new FinancialException(code, message);
    }

    private static void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // The original failure is rethrown by the caller.
        }
    }

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private interface Row<T> {
        T read(ResultSet result) throws SQLException;
    }

    /** Running balances of one locked account while a batch is applied. */
    private static final class Balance {
        /**
         * The account as it was loaded. Its version is the one the final UPDATE compares against.
         */
        private final Account account;
        private BigDecimal available;
        private BigDecimal locked;
        private BigDecimal pending;
        private long version;
        /**
         * Stays null until the batch's first outgoing mutation on this account needs the stored
         * sum.
         */
        private BigDecimal outgoingToday;

        private Balance(Account account) {
            this.account = account;
            this.available = account.availableBalance();
            this.locked = account.lockedBalance();
            this.pending = account.pendingBalance();
            this.version = account.version();
        }
    }
}
