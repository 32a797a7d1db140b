/*
 * Builds the ledger's persistence stack by hand in the nested Ledger class. It checks transfers,
 * refusals, migrations and PIN locking against a real database. Each test builds a fresh Ledger on
 * its own settings, either from a SQLite file in the temporary folder or from a server found
 * through the environment, and closes its connection pool afterwards. Money checks go through the
 * economy service and read balances back as two-decimal strings. Refusals are read as the error
 * code of the failing stage.
 */
package io.github.drarario.ledgerune.repository.jdbc;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.analytics.JdbcAnalyticsService;
import io.github.drarario.ledgerune.audit.JdbcAuditService;
import io.github.drarario.ledgerune.banking.JdbcBankService;
import io.github.drarario.ledgerune.configuration.AccountDefaults;
import io.github.drarario.ledgerune.configuration.EconomySettings;
import io.github.drarario.ledgerune.database.DatabaseManager;
import io.github.drarario.ledgerune.database.DatabaseSettings;
import io.github.drarario.ledgerune.database.DatabaseType;
import io.github.drarario.ledgerune.database.IndexInstaller;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.DefaultEconomyService;
import io.github.drarario.ledgerune.economy.FeePolicy;
import io.github.drarario.ledgerune.exception.LedgeruneException;
import io.github.drarario.ledgerune.migration.DatabaseMigrationRunner;
import io.github.drarario.ledgerune.security.Pbkdf2SecretHasher;
import io.github.drarario.ledgerune.tax.RuleBasedTaxService;
import io.github.drarario.ledgerune.util.Page;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Drives the ledger through the services the bootstrap stacks on the repository: on SQLite in a
 * temporary folder, and on MariaDB and PostgreSQL when LEDGERUNE_TEST_MARIADB /
 * LEDGERUNE_TEST_POSTGRESQL (host:port, loopback default ports otherwise) reach a server with
 * database, user and password "ledgerune". Without a server those two are skipped, except under
 * CI, where .ci/run provides both.
 */
class JdbcFinancialRepositoryTest {
    /**
     * The fixed fee, passed both to FeePolicy and to EconomySettings.
     */
    private static final BigDecimal FEE = new BigDecimal("1");
    /**
     * JUnit makes a new test instance per method, so each test gets fresh owners and their own
     * accounts.
     */
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    /**
     * Set by each test; close checks for null because a test skipped inside server() never builds
     * one.
     */
    private Ledger ledger;

    @TempDir
    Path folder;

    @AfterEach
    void close() {
        if (ledger != null) {
            // Closing after each test frees the SQLite file or the server connections before the
            // next Ledger opens its own.
            ledger.database.close();
        }
    }

    @Test
    void transferWithFeeAndTaxReplaysAndReversesOnce() {
        ledger = new Ledger(sqlite());
        FinancialTransaction deposit = join(ledger.economy.deposit(alice, new BigDecimal("100"), "COIN", alice, "gift", "deposit"));
        FinancialTransaction transfer = join(ledger.economy.transfer(alice, bob, new BigDecimal("50"), "COIN", "rent", "pay"));
        // 50 to Bob, a fixed fee of 1 to the system account and 10% tax to the tax account.
        assertEquals(0, new BigDecimal("56").compareTo(transfer.grossAmount()));
        // Alice pays 56 of her 100, leaving 44.
        assertBalances("44", "50");
        // The fee lands in the SYSTEM account of systemOwner, created here if missing.
        assertEquals("1.00", balance(ledger.economy.getOrCreateAccount(ledger.systemOwner, AccountType.SYSTEM, "COIN")));
        assertEquals("5.00", balance(ledger.accounts.find(ledger.taxAccount).thenApply(Optional::orElseThrow)));
        // The same "pay" key replays the first transfer: same id and no second debit.
        assertEquals(transfer.id(), join(ledger.economy.transfer(alice, bob, new BigDecimal("50"), "COIN", "rent", "pay")).id());
        assertBalances("44", "50");

        UUID aliceAccount = join(ledger.economy.getOrCreateAccount(alice, AccountType.PERSONAL, "COIN")).id();
        List<UUID> listed = new ArrayList<>();
        for (int page = 0; page < 2; page++) {
            // Page size 1 over two transactions gives two pages; only the set of ids is compared,
            // so page order is not checked.
            Page<FinancialTransaction> statement = join(ledger.economy.statement(aliceAccount, page, 1));
            assertEquals(2, statement.totalPages());
            statement.items().forEach(item -> listed.add(item.id()));
        }
        assertEquals(Set.of(deposit.id(), transfer.id()), Set.copyOf(listed));

        // The reversal undoes the fee and tax as well: Alice is back to 100 and Bob to 0.
        join(ledger.economy.reverse(transfer.id(), alice, "mistake", "undo"));
        assertBalances("100", "0");
        // The new key means this is not a replay, and the transfer still cannot be reversed a
        // second time.
        assertEquals("ALREADY_COMPENSATED", code(ledger.economy.reverse(transfer.id(), alice, "again", "undo-again")));
        // The integrity check runs after the reversal entries are written.
        assertTrue(join(ledger.analytics.verifyLedgerIntegrity()).valid());
    }

    @Test
    void refusalsStoreNothing() {
        ledger = new Ledger(sqlite());
        // With 1000 deposited, a transfer of 600 debits 600 + 1 + 60 = 661, over the limit of 500.
        join(ledger.economy.deposit(alice, new BigDecimal("1000"), "COIN", alice, "gift", "deposit"));
        // The account limit is 500 per posting, counted on the gross debit of 600 + fee + tax.
        assertEquals("TRANSACTION_LIMIT", code(ledger.economy.transfer(alice, bob, new BigDecimal("600"), "COIN", "", "big")));
        // Bob has nothing to send.
        assertEquals("INSUFFICIENT_FUNDS", code(ledger.economy.transfer(bob, alice, new BigDecimal("10"), "COIN", "", "broke")));
        UUID aliceAccount = join(ledger.economy.getOrCreateAccount(alice, AccountType.PERSONAL, "COIN")).id();
        // Freezing needs the account id, so the account is fetched first.
        join(ledger.accounts.freeze(aliceAccount, alice));
        assertEquals("ACCOUNT_DEBIT_BLOCKED", code(ledger.economy.transfer(alice, bob, new BigDecimal("10"), "COIN", "", "frozen")));
        // A frozen account still accepts money.
        join(ledger.economy.deposit(alice, new BigDecimal("5"), "COIN", alice, "gift", "while-frozen"));
        for (String key : List.of("big", "broke", "frozen")) {
            // No refused attempt left a stored transaction under its key.
            assertTrue(join(ledger.repository.findByIdempotencyKey(key)).isEmpty(), key);
        }
        // Only the 1000 and the 5 deposited while frozen count.
        assertBalances("1005", "0");
        assertTrue(join(ledger.analytics.verifyLedgerIntegrity()).valid());
    }

    @ParameterizedTest
    @EnumSource(value = DatabaseType.class, names = {"MARIADB", "POSTGRESQL"})
    void migratesTwiceAndTransfersOnServer(DatabaseType type) {
        // server() skips the test before this point when the database is unreachable outside CI.
        ledger = new Ledger(server(type));
        // The scripts already hold IndexInstaller's indexes, so both runs must find them.
        new DatabaseMigrationRunner(ledger.database.dataSource()).migrate();
        new IndexInstaller(ledger.database.dataSource()).install();
        // The keys carry Alice's random id, which keeps them distinct between runs on a server
        // database that is not recreated.
        join(ledger.economy.deposit(alice, new BigDecimal("100"), "COIN", alice, "gift", "deposit:" + alice));
        join(ledger.economy.transfer(alice, bob, new BigDecimal("50"), "COIN", "rent", "pay:" + alice));
        // The same 100 - 56 = 44 as on SQLite.
        assertBalances("44", "50");
        assertTrue(join(ledger.analytics.verifyLedgerIntegrity()).valid());
    }

    @ParameterizedTest
    @EnumSource(value = DatabaseType.class, names = {"MARIADB", "POSTGRESQL"})
    void wrongPinsTriedAtOnceAllCountTowardsTheLock(DatabaseType type) {
        ledger = new Ledger(server(type));
        // Two wrong PINs lock the account; here both are checked at the same time.
        JdbcBankService banks = new JdbcBankService(ledger.database.dataSource(), ledger.database.executor(), ledger.accounts,
                ledger.repository, ledger.currencies, new Pbkdf2SecretHasher(210_000), 2, 300);
        // The bank name carries Alice's random id, so each run creates its own bank.
        UUID account = join(banks.openAccount(join(banks.createBank("Pin " + alice, alice, "COIN")).id(), alice, "COIN")).id();
        join(banks.setPin(account, alice, "1234".toCharArray()));
        CompletableFuture<Boolean> first = banks.verifyPin(account, alice, "9999".toCharArray()).toCompletableFuture();
        CompletableFuture<Boolean> second = banks.verifyPin(account, alice, "8888".toCharArray()).toCompletableFuture();
        // Both wrong PINs must be refused while they update the attempt count at the same time.
        assertFalse(first.join() || second.join());
        // The correct PIN is refused as well, which holds only if both failures were counted and
        // the account locked.
        assertFalse(join(banks.verifyPin(account, alice, "1234".toCharArray())));
    }

    private static DatabaseSettings server(DatabaseType type) {
        // The variable is named from the enum constant, e.g. LEDGERUNE_TEST_MARIADB.
        String variable = "LEDGERUNE_TEST_" + type.name();
        String[] address = Optional.ofNullable(System.getenv(variable))
                .orElse("127.0.0.1:" + (type == DatabaseType.MARIADB ? 3306 : 5432)).split(":");
        int port = Integer.parseInt(address[1]);
        // Outside CI an unreachable server skips the test; with CI set to "true" the test runs and
        // fails if the server is down.
        assumeTrue("true".equals(System.getenv("CI")) || reachable(address[0], port), variable + " unreachable");
        // The server case gives no file path; database, user and password are all "ledgerune".
        return new DatabaseSettings(type, null, address[0], port, "ledgerune", "ledgerune", "ledgerune",
                false, 1, 4, Duration.ofSeconds(10), Duration.ofMinutes(30), 2);
    }

    private DatabaseSettings sqlite() {
        // The file sits in this test's own temporary folder, so each SQLite test starts from an
        // empty database.
        return new DatabaseSettings(DatabaseType.SQLITE, folder.resolve("ledger.db"), "", 0, "", "", "", false, 1, 1,
                Duration.ofSeconds(10), Duration.ofMinutes(30), 2);
    }

    private void assertBalances(String aliceBalance, String bobBalance) {
        // Balances are compared as two-decimal text, so "44" is checked as "44.00".
        assertEquals(aliceBalance + ".00", balance(ledger.economy.getOrCreateAccount(alice, AccountType.PERSONAL, "COIN")));
        assertEquals(bobBalance + ".00", balance(ledger.economy.getOrCreateAccount(bob, AccountType.PERSONAL, "COIN")));
    }

    private static String balance(CompletionStage<Account> account) {
        // RoundingMode.UNNECESSARY throws ArithmeticException if the balance has nonzero digits
        // past the second decimal, instead of rounding them away.
        return join(account).availableBalance().setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    private static <T> T join(CompletionStage<T> stage) {
        // A failed stage rethrows as CompletionException here, which code relies on.
        return stage.toCompletableFuture().join();
    }

    private static String code(CompletionStage<?> stage) {
        CompletionException error = assertThrows(CompletionException.class, () -> join(stage));
        // The cause must be a LedgeruneException; any other failure ends in ClassCastException
        // here rather than returning a code.
        return ((LedgeruneException) error.getCause()).code();
    }

    private static boolean reachable(String host, int port) {
        try (Socket socket = new Socket()) {
            // The one-second timeout keeps a missing server from stalling the decision to skip.
            socket.connect(new InetSocketAddress(host, port), 1000);
            return true;
        } catch (java.io.IOException unreachable) {
            return false;
        }
    }

    /** The persistence part of LedgeruneBootstrap.activate(), with a 10% transfer tax and a fee. */
    private static final class Ledger {
        private final DatabaseManager database;
        private final JdbcFinancialRepository repository;
        private final JdbcCurrencyRepository currencies;
        private final DefaultAccountService accounts;
        private final DefaultEconomyService economy;
        private final JdbcAnalyticsService analytics;
        /**
         * Owns the SYSTEM account that collects the fee.
         */
        private final UUID systemOwner = UUID.randomUUID();
        /**
         * Id of the GOVERNMENT account that the 10% transfer tax is paid into.
         */
        private final UUID taxAccount;

        private Ledger(DatabaseSettings settings) {
            database = new DatabaseManager(settings);
            // Migrations and indexes run before any repository touches the tables.
            new DatabaseMigrationRunner(database.dataSource()).migrate();
            new IndexInstaller(database.dataSource()).install();
            currencies = new JdbcCurrencyRepository(database.dataSource(), database.executor());
            // The currency id is a name-based UUID of a fixed string, so it is the same on every
            // run and every database.
            join(currencies.upsertAll(List.of(new CurrencyDefinition(UUID.nameUUIDFromBytes("ledgerune:currency:COIN".getBytes()),
                    "COIN", "Coin", "Coins", "C", 2, new BigDecimal("0.01"), new BigDecimal("100000"), "{amount}",
                    RoundingMode.HALF_EVEN, "", "", "", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, true, false, true, true, true, Map.of()))));
            // The one repository shared by the account and economy services.
            repository = new JdbcFinancialRepository(database.dataSource(), database.executor(), settings.type(), "test");
            JdbcAuditService audit = new JdbcAuditService(database.dataSource(), database.executor(), settings.type());
            accounts = new DefaultAccountService(repository, audit, new AccountDefaults(BigDecimal.ZERO,
                    new BigDecimal("1000000"), new BigDecimal("500"), new BigDecimal("2000")), "test");
            // The tax account must exist before the tax service, which takes its id; its owner is
            // a random UUID used nowhere else.
            taxAccount = join(accounts.create(UUID.randomUUID(), AccountType.GOVERNMENT, "COIN")).id();
            RuleBasedTaxService tax = new RuleBasedTaxService(Map.of(TransactionType.TRANSFER, new BigDecimal("0.10")),
                    taxAccount, 8);
            // The economy service ties repository, currencies, accounts, tax and fee together,
            // which is where each transfer's 10% tax and fee of 1 come from.
            economy = new DefaultEconomyService(repository, currencies, accounts, tax, new FeePolicy(FEE, BigDecimal.ZERO),
                    new EconomySettings("COIN", FEE, BigDecimal.ZERO, systemOwner, "test"));
            // Reads the same data source for the integrity checks.
            analytics = new JdbcAnalyticsService(database.dataSource(), database.executor());
        }
    }
}
