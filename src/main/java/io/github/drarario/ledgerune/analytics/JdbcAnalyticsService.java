/*
 * Produces money-supply snapshots and ledger integrity reports over JDBC, running each public
 * call's blocking work on the supplied executor. A capture aggregates account balances per
 * currency, looks up that currency's latest stored snapshot, sums completed transactions created
 * since that snapshot, derives velocity and inflation, and stores a new snapshot, all on one
 * connection. Verification compares each account's stored balances with the sums of its ledger
 * deltas. SQL errors are rethrown as PersistenceException, which completes the returned stage
 * exceptionally.
 */
package io.github.drarario.ledgerune.analytics;

import io.github.drarario.ledgerune.api.service.AnalyticsService;
import io.github.drarario.ledgerune.domain.analytics.MoneySupplySnapshot;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.exception.PersistenceException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcAnalyticsService implements AnalyticsService {
    private final DataSource dataSource;
    private final Executor executor;

    public JdbcAnalyticsService(DataSource dataSource, Executor executor) {
        this.dataSource = dataSource;
        this.executor = executor;
    }

    @Override
    public CompletionStage<List<MoneySupplySnapshot>> captureMoneySupply() {
        // Each public method hands its blocking method to supplyAsync, so the caller's thread
        // never touches the database.
        return CompletableFuture.supplyAsync(this::captureBlocking, executor);
    }

    @Override
    public CompletionStage<Optional<MoneySupplySnapshot>> latestMoneySupply(String currencyCode) {
        return CompletableFuture.supplyAsync(() -> latestBlocking(currencyCode), executor);
    }

    @Override
    public CompletionStage<AnalyticsService.IntegrityReport> verifyLedgerIntegrity() {
        return CompletableFuture.supplyAsync(this::verifyBlocking, executor);
    }

    private List<MoneySupplySnapshot> captureBlocking() {
        String supplySql = """
            SELECT currency_code,
                   COALESCE(SUM(available_balance),0) AS available_supply,
                   COALESCE(SUM(locked_balance),0) AS locked_supply,
                   COALESCE(SUM(pending_balance),0) AS pending_supply
            FROM lr_accounts GROUP BY currency_code
            """;
        try (
            Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(supplySql);
            ResultSet result = statement.executeQuery()
        ) {
            List<MoneySupplySnapshot> snapshots = new ArrayList<>();
            while (result.next()) {
                String currency = result.getString("currency_code");
                // The previous snapshot is read before the new one is inserted, so it really is
                // the prior capture. With no previous snapshot, since is 0 and every completed
                // transaction counts.
                Optional<MoneySupplySnapshot> previous = latest(connection, currency);
                // Snapshot times and transaction created_at values are both compared as epoch
                // milliseconds.
                long since = previous.map(snapshot -> snapshot.capturedAt().toEpochMilli()).orElse(0L);
                Flow flow = flow(connection, currency, since);
                BigDecimal available = result.getBigDecimal("available_supply");
                BigDecimal locked = result.getBigDecimal("locked_supply");
                BigDecimal pending = result.getBigDecimal("pending_supply");
                // The total supply for the currency is the sum of the three balance columns across
                // all its accounts.
                BigDecimal total = available.add(locked).add(pending);
                // Velocity is period volume divided by current supply, for example 500 / 2000 =
                // 0.25. A zero supply yields zero instead of dividing by zero.
                BigDecimal velocity = total.signum() == 0 ? BigDecimal.ZERO
                    : flow.volume().divide(total, MonetaryPolicy.CALCULATION_CONTEXT);
                // Inflation is the relative change from the previous total, for example (1100 -
                // 1000) / 1000 = 0.1. It is zero for a first capture or when the previous total
                // was zero.
                BigDecimal inflation = previous.isEmpty() || previous.get().totalSupply().signum() == 0
                    ? BigDecimal.ZERO
                    : total.subtract(previous.get().totalSupply())
                    .divide(previous.get().totalSupply(), MonetaryPolicy.CALCULATION_CONTEXT);
                // The capture time set here becomes the lower bound of the next capture's flow
                // window for this currency.
                MoneySupplySnapshot snapshot = new MoneySupplySnapshot(
                    UUID.randomUUID(), currency, available, locked, pending,
                    flow.issued(), flow.removed(), velocity, inflation, Instant.now()
                );
                insert(connection, snapshot);
                snapshots.add(snapshot);
            }
            // The caller receives an unmodifiable copy of the snapshots.
            return List.copyOf(snapshots);
        } catch (SQLException exception) {
            throw new PersistenceException("Could not capture monetary supply", exception);
        }
    }

    /**
     * Holds the three sums over one currency's completed transactions for one time window.
     */
    private record Flow(BigDecimal issued, BigDecimal removed, BigDecimal volume) {
    }

    /**
     * Issued sums net amounts of transactions with no source account, removed sums gross amounts
     * with no destination account, and volume sums gross amounts of all of them. created_at must
     * be strictly after since.
     */
    private Flow flow(Connection connection, String currency, long since) throws SQLException {
        String sql = """
            SELECT COALESCE(SUM(CASE WHEN source_account_id IS NULL THEN net_amount ELSE 0 END),0) AS issued,
                   COALESCE(SUM(CASE WHEN destination_account_id IS NULL THEN gross_amount ELSE 0 END),0) AS removed,
                   COALESCE(SUM(gross_amount),0) AS volume
            FROM lr_transactions WHERE currency_code=? AND status='COMPLETED' AND created_at>?
            """;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, currency);
            statement.setLong(2, since);
            try (ResultSet result = statement.executeQuery()) {
                // An aggregate query without GROUP BY always returns exactly one row, and COALESCE
                // turns an empty match into zeros, so the row can be read without checking next().
                result.next();
                return new Flow(
                    result.getBigDecimal("issued"),
                    result.getBigDecimal("removed"),
                    result.getBigDecimal("volume")
                );
            }
        }
    }

    private void insert(Connection connection, MoneySupplySnapshot snapshot) throws SQLException {
        String sql = """
            INSERT INTO lr_money_supply_snapshots(id,currency_code,available_supply,locked_supply,pending_supply,
                   issued_in_period,removed_in_period,velocity,inflation_rate,captured_at)
            VALUES (?,?,?,?,?,?,?,?,?,?)
            """;
        // The id is stored as text and captured_at as epoch milliseconds. read and flow rely on
        // those formats.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, snapshot.id().toString());
            statement.setString(2, snapshot.currencyCode());
            statement.setBigDecimal(3, snapshot.availableSupply());
            statement.setBigDecimal(4, snapshot.lockedSupply());
            statement.setBigDecimal(5, snapshot.pendingSupply());
            statement.setBigDecimal(6, snapshot.issuedInPeriod());
            statement.setBigDecimal(7, snapshot.removedInPeriod());
            statement.setBigDecimal(8, snapshot.velocity());
            statement.setBigDecimal(9, snapshot.inflationRate());
            statement.setLong(10, snapshot.capturedAt().toEpochMilli());
            statement.executeUpdate();
        }
    }

    private Optional<MoneySupplySnapshot> latestBlocking(String currencyCode) {
        try (Connection connection = dataSource.getConnection()) {
            // Capture stores codes as read from lr_accounts, where they are upper case, so the
            // lookup is upper-cased to match.
            return latest(connection, currencyCode.toUpperCase(Locale.ROOT));
        } catch (SQLException exception) {
            throw new PersistenceException("Could not read monetary supply", exception);
        }
    }

    /**
     * Ordering by capture time descending with a limit of one returns only the most recent
     * snapshot. The result is empty when the currency has none.
     */
    private Optional<MoneySupplySnapshot> latest(Connection connection, String currencyCode) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT * FROM lr_money_supply_snapshots WHERE currency_code=? ORDER BY captured_at DESC LIMIT 1"
        )) {
            statement.setString(1, currencyCode);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(read(result)) : Optional.empty();
            }
        }
    }

    /**
     * This maps the columns written by insert back into a snapshot, parsing the id from text and
     * the time from milliseconds.
     */
    private MoneySupplySnapshot read(ResultSet result) throws SQLException {
        return new MoneySupplySnapshot(
            UUID.fromString(result.getString("id")), result.getString("currency_code"),
            result.getBigDecimal("available_supply"), result.getBigDecimal("locked_supply"),
            result.getBigDecimal("pending_supply"), result.getBigDecimal("issued_in_period"),
            result.getBigDecimal("removed_in_period"), result.getBigDecimal("velocity"),
            result.getBigDecimal("inflation_rate"), Instant.ofEpochMilli(result.getLong("captured_at"))
        );
    }

    private AnalyticsService.IntegrityReport verifyBlocking() {
        // The LEFT JOIN keeps accounts that have no ledger entries, and their ledger sums become
        // zero through COALESCE.
        String balanceSql = """
            SELECT a.id,a.available_balance,a.locked_balance,a.pending_balance,
                   COALESCE(SUM(e.available_delta),0) AS ledger_available,
                   COALESCE(SUM(e.locked_delta),0) AS ledger_locked,
                   COALESCE(SUM(e.pending_delta),0) AS ledger_pending
            FROM lr_accounts a
            LEFT JOIN lr_ledger_entries e ON e.account_id=a.id
            GROUP BY a.id,a.available_balance,a.locked_balance,a.pending_balance
            """;
        long checked = 0L;
        long mismatches = 0L;
        BigDecimal availableDifference = BigDecimal.ZERO;
        BigDecimal lockedDifference = BigDecimal.ZERO;
        BigDecimal pendingDifference = BigDecimal.ZERO;
        try (
            Connection connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(balanceSql);
            ResultSet result = statement.executeQuery()
        ) {
            while (result.next()) {
                checked++;
                // Each delta is the stored balance minus the ledger sum, so a positive value means
                // the account holds more than its entries explain.
                BigDecimal availableDelta = result.getBigDecimal("available_balance")
                    .subtract(result.getBigDecimal("ledger_available"));
                BigDecimal lockedDelta = result.getBigDecimal("locked_balance")
                    .subtract(result.getBigDecimal("ledger_locked"));
                BigDecimal pendingDelta = result.getBigDecimal("pending_balance")
                    .subtract(result.getBigDecimal("ledger_pending"));
                // signum ignores scale, so 1.00 and 1 count as equal. Any one of the three columns
                // differing marks the account as a mismatch.
                if (availableDelta.signum() != 0 || lockedDelta.signum() != 0 || pendingDelta.signum() != 0) {
                    mismatches++;
                }
                // The totals keep their signs, so +5 in one account and -5 in another give a total
                // difference of zero while still counting two mismatches.
                availableDifference = availableDifference.add(availableDelta);
                lockedDifference = lockedDifference.add(lockedDelta);
                pendingDifference = pendingDifference.add(pendingDelta);
            }
            // The final flag is true only when no account mismatched, not merely when the summed
            // differences are zero.
            return new AnalyticsService.IntegrityReport(
                checked,
                mismatches,
                availableDifference,
                lockedDifference,
                pendingDifference,
                mismatches == 0L
            );
        } catch (SQLException exception) {
            throw new PersistenceException("Could not verify ledger integrity", exception);
        }
    }
}
