package io.github.drarario.ledgerune.api;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.AccountService;
import io.github.drarario.ledgerune.api.service.AnalyticsService;
import io.github.drarario.ledgerune.api.service.AuditService.AuditEntry;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.account.AccountStatus;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.analytics.MoneySupplySnapshot;
import io.github.drarario.ledgerune.util.MapCodec;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Account lifecycle, the audit chain it writes and the ledger checks, through the API. */
class AccountApiTest extends StandInServerTest {
    /**
     * JUnit creates a new instance per test method by default, so each test gets fresh owner and
     * admin ids and its own accounts, even on the shared server.
     */
    private final UUID owner = UUID.randomUUID();
    private final UUID admin = UUID.randomUUID();

    @BeforeAll
    static void begin() throws IOException {
        // Uses the shipped config.yml unchanged, whose fee and limit settings the transfer amounts
        // below depend on.
        start();
    }

    @Test
    void walksAnAccountThroughItsStates() {
        AccountService accounts = api.accounts();
        UUID id = await(accounts.create(owner, AccountType.BUSINESS, "COINS")).id();
        assertEquals(AccountType.BUSINESS, await(accounts.find(id)).orElseThrow().type());
        assertEquals(AccountStatus.FROZEN, await(accounts.freeze(id, admin)).status());
        assertEquals(AccountStatus.ACTIVE, await(accounts.unfreeze(id, admin)).status());
        assertEquals(AccountStatus.SUSPENDED, await(accounts.suspend(id, admin)).status());
        // Suspended is not frozen, so only close leads out of it.
        assertRefused("INVALID_ACCOUNT_TRANSITION", accounts.unfreeze(id, admin));
        assertEquals(AccountStatus.CLOSED, await(accounts.close(id, admin)).status());
        assertEquals(AccountStatus.ACTIVE, await(accounts.reopen(id, admin)).status());
        // A random id matches no account, so the lookup fails before any state transition is
        // checked.
        assertRefused("ACCOUNT_NOT_FOUND", accounts.freeze(UUID.randomUUID(), admin));
    }

    @Test
    void refusesToCloseAnAccountHoldingMoney() {
        await(api.economy().deposit(owner, BigDecimal.ONE, "COINS", admin, "gift", "close:" + owner));
        // The deposit has already opened the owner's personal COINS account, so this returns that
        // account, holding 1.
        UUID id = await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS")).id();
        assertRefused("NON_ZERO_BALANCE", api.accounts().close(id, admin));
    }

    @Test
    void grantsAndRevokesMembers() {
        AccountService accounts = api.accounts();
        UUID id = await(accounts.create(owner, AccountType.PERSONAL, "COINS")).id();
        UUID member = UUID.randomUUID();
        await(accounts.addAuthorizedMember(id, member, Set.of(AccountPermission.DEPOSIT, AccountPermission.VIEW_BALANCE), owner));
        Account shared = await(accounts.find(id)).orElseThrow();
        assertEquals(Set.of(AccountPermission.DEPOSIT, AccountPermission.VIEW_BALANCE),
                shared.authorizedMembers().iterator().next().permissions());
        await(accounts.removeAuthorizedMember(id, member, owner));
        assertTrue(await(accounts.find(id)).orElseThrow().authorizedMembers().isEmpty());
        // An empty permission set fails as a plain IllegalArgumentException rather than a domain
        // error, so assertRefused, which casts the cause to LedgeruneException, cannot be used.
        CompletionException none = assertThrows(CompletionException.class,
                () -> await(accounts.addAuthorizedMember(id, member, Set.of(), owner)));
        assertInstanceOf(IllegalArgumentException.class, none.getCause());
    }

    @Test
    void newLimitsBindTheNextTransfers() {
        UUID payee = UUID.randomUUID();
        // 500 exceeds every transfer here, so balance never causes a refusal and only the limits
        // are tested.
        await(api.economy().deposit(owner, new BigDecimal("500"), "COINS", admin, "gift", "limits:" + owner));
        UUID id = await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS")).id();
        // In the implementation's order: per transaction, daily, minimum and maximum balance.
        Account limited = await(api.accounts().updateLimits(id, new BigDecimal("60"), new BigDecimal("100"),
                BigDecimal.ZERO, new BigDecimal("1000"), admin));
        assertEquals(0, new BigDecimal("60").compareTo(limited.transactionLimit()));
        // 59.50 and its 1% fee exceed the limit of 60.
        assertRefused("TRANSACTION_LIMIT", api.economy().transfer(owner, payee, new BigDecimal("59.5"), "COINS", "", "limits:a:" + owner));
        // 50 plus its 1% fee is 50.50, under the per-transaction limit of 60, and starts the day's
        // total.
        await(api.economy().transfer(owner, payee, new BigDecimal("50"), "COINS", "", "limits:b:" + owner));
        // Counting fees, a second 50.50 would raise the day's total to 101, past the daily limit
        // of 100, though it passes the per-transaction check.
        assertRefused("DAILY_LIMIT", api.economy().transfer(owner, payee, new BigDecimal("50"), "COINS", "", "limits:c:" + owner));
    }

    @Test
    void chainsAuditEntriesAndHidesSecrets() throws NoSuchAlgorithmException {
        UUID actor = UUID.randomUUID();
        await(api.audit().record(actor, "test.first", "account", "a1", Map.of("note", "one"), "main"));
        await(api.audit().record(actor, "test.second", "account", "a1", Map.of("pinCode", "1234"), "main"));
        // Two entries may share a millisecond, so they are told apart by action, not position.
        List<AuditEntry> entries = await(api.audit().search(actor, null, null, null, 10));
        AuditEntry first = entries.stream().filter(entry -> entry.action().equals("test.first")).findFirst().orElseThrow();
        AuditEntry second = entries.stream().filter(entry -> entry.action().equals("test.second")).findFirst().orElseThrow();
        assertEquals("[REDACTED]", second.details().get("pinCode"));
        // The second entry links to the first's hash, which forms the chain.
        assertEquals(first.entryHash(), second.previousHash());
        // Anyone can recompute an entry's hash from its fields and its predecessor's hash.
        String canonical = actor + "|test.second|account|a1|" + MapCodec.encode(second.details()) + "|main|"
                + second.createdAt().toEpochMilli() + "|" + first.entryHash();
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(canonical.getBytes(StandardCharsets.UTF_8))), second.entryHash());
        // Filtering by action as well leaves exactly the first entry.
        assertEquals(List.of(first.entryHash()),
                await(api.audit().search(actor, "test.first", null, null, 10)).stream().map(AuditEntry::entryHash).toList());
        // The account service records its changes under the acting id.
        UUID id = await(api.accounts().create(owner, AccountType.PERSONAL, "COINS")).id();
        await(api.accounts().freeze(id, actor));
        // The freeze is logged as account.freeze with the account id as its target, and a limit of
        // 1 is enough because this actor froze only one account.
        assertEquals(id.toString(), await(api.audit().search(actor, "account.freeze", null, null, 1)).get(0).targetId());
    }

    @Test
    void capturesTheMoneySupplyAndChecksTheLedger() {
        AnalyticsService analytics = api.analytics();
        await(api.economy().deposit(owner, new BigDecimal("40"), "COINS", admin, "gift", "supply:" + owner));
        List<MoneySupplySnapshot> captured = await(analytics.captureMoneySupply());
        MoneySupplySnapshot coins = captured.stream().filter(snapshot -> snapshot.currencyCode().equals("COINS")).findFirst().orElseThrow();
        // Other tests deposit into the same database, so the supply is at least 40 rather than
        // exactly 40.
        assertTrue(coins.availableSupply().compareTo(new BigDecimal("40")) >= 0);
        // The lower-case code still finds the COINS snapshot just captured, so the lookup ignores
        // letter case.
        assertEquals(coins.id(), await(analytics.latestMoneySupply("coins")).orElseThrow().id());
        AnalyticsService.IntegrityReport report = await(analytics.verifyLedgerIntegrity());
        // The report is passed as a message supplier, so a failure prints its details.
        assertTrue(report.valid() && report.accountsChecked() > 0, report::toString);
    }
}
