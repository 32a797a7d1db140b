/*
 * Stores currency definitions in the lr_currencies table through JDBC, running every call as a
 * task on the supplied executor and returning its CompletionStage. Writes go through upsertAll,
 * which tries an update and then an insert for each currency inside one transaction. The update
 * and insert statements share the bindMutable column binder, and findByCode and findAll map rows
 * back through read. Any SQLException is wrapped in PersistenceException, which fails the returned
 * stage.
 */
package io.github.drarario.ledgerune.repository.jdbc;

import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.util.MapCodec;

import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcCurrencyRepository implements CurrencyRepository {
    /**
     * Each call takes a fresh connection from here and closes it with try-with-resources.
     */
    private final DataSource dataSource;
    /**
     * Every JDBC task is submitted to this executor rather than being run directly in the calling
     * method.
     */
    private final Executor executor;

    public JdbcCurrencyRepository(DataSource dataSource, Executor executor) {
        this.dataSource = dataSource;
        this.executor = executor;
    }

    /**
     * A single currency is saved as a one-element batch, so it gets the same transaction and error
     * handling as upsertAll.
     */
    @Override
    public CompletionStage<Void> upsert(CurrencyDefinition currency) { return upsertAll(List.of(currency)); }

    /**
     * All currencies are written in one transaction, so if any statement fails, rows already
     * written by this call are rolled back and the stage fails with PersistenceException. An empty
     * list commits nothing and completes normally.
     */
    @Override
    public CompletionStage<Void> upsertAll(List<CurrencyDefinition> currencies) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                // With auto-commit off, the whole list commits or rolls back together.
                connection.setAutoCommit(false);
                try {
                    // Update first; insert only when no existing row matched the code.
                    for (CurrencyDefinition currency : currencies) {
                        // An existing row keeps its stored id because the UPDATE never sets id;
                        // only a newly inserted row takes currency.id().
                        int updated = update(connection, currency);
                        if (updated == 0) {
                            insert(connection, currency);
                        }
                    }
                    connection.commit();
                } catch (SQLException error) {
                    // Undoes this call's writes before the same exception reaches the outer catch
                    // and is wrapped, so no partial batch is committed.
                    rollback(connection);
                    throw error;
                }
            } catch (SQLException error) {
                throw new PersistenceException("Could not save configured currencies", error);
            }
        }, executor);
    }

    @Override
    public CompletionStage<Optional<CurrencyDefinition>> findByCode(String code) {
        return CompletableFuture.supplyAsync(() -> {
            // The query selects every column because read looks columns up by name, not by
            // position.
            String sql = "SELECT * FROM lr_currencies WHERE code = ?";
            try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                // The lookup code is upper-cased with the root locale, as CurrencyDefinition
                // stores every code upper case.
                statement.setString(1, code.toUpperCase(Locale.ROOT));
                try (ResultSet result = statement.executeQuery()) {
                    // Only the first matching row is read; no match gives an empty Optional rather
                    // than an error.
                    return result.next() ? Optional.of(read(result)) : Optional.empty();
                }
            } catch (SQLException error) {
                // The message shows the code exactly as the caller passed it, before upper-casing.
                throw new PersistenceException("Could not read currency " + code, error);
            }
        }, executor);
    }

    @Override
    public CompletionStage<List<CurrencyDefinition>> findAll() {
        return CompletableFuture.supplyAsync(() -> {
            List<CurrencyDefinition> currencies = new ArrayList<>();
            // Rows come back sorted by code, so the order of the list is the same on every call
            // for the same data.
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement("SELECT * FROM lr_currencies ORDER BY code");
                 ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    currencies.add(read(result));
                }
                // Returns an unmodifiable copy; an empty table gives an empty list.
                return List.copyOf(currencies);
            } catch (SQLException error) {
                throw new PersistenceException("Could not list currencies", error);
            }
        }, executor);
    }

    /**
     * Binds the 22 mutable columns from placeholder 1, then binds the code at 23 as the WHERE key.
     * Returns the affected-row count that upsertAll checks against zero.
     */
    private int update(Connection connection, CurrencyDefinition currency) throws SQLException {
        String sql = "UPDATE lr_currencies SET name=?, plural_name=?, symbol=?, decimal_places=?, minimum_transaction=?, maximum_transaction=?, display_format=?, rounding_mode=?, usage_permission=?, transfer_permission=?, conversion_permission=?, exchange_rate=?, buy_spread=?, sell_spread=?, issuance_fee=?, conversion_fee=?, active=?, premium=?, tradable=?, transferable=?, convertible=?, metadata=? WHERE code=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            bindMutable(statement, currency);
            statement.setString(23, currency.code());
            return statement.executeUpdate();
        }
    }

    private void insert(Connection connection, CurrencyDefinition currency) throws SQLException {
        // Placeholders 1 and 2 take id and code, and bindMutable fills 3 to 24 in the same column
        // order as the UPDATE's SET list. The two SQL column lists and the binder must therefore
        // change together.
        String sql = "INSERT INTO lr_currencies(id, code, name, plural_name, symbol, decimal_places, minimum_transaction, maximum_transaction, display_format, rounding_mode, usage_permission, transfer_permission, conversion_permission, exchange_rate, buy_spread, sell_spread, issuance_fee, conversion_fee, active, premium, tradable, transferable, convertible, metadata) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // The UUID is stored as text, and read parses it back with UUID.fromString.
            statement.setString(1, currency.id().toString());
            statement.setString(2, currency.code());
            bindMutable(statement, currency, 3);
            statement.executeUpdate();
        }
    }

    private void bindMutable(PreparedStatement statement, CurrencyDefinition currency) throws SQLException {
        bindMutable(statement, currency, 1);
    }

    /**
     * Binds the shared columns in a fixed order from start, advancing index once per column. The
     * last call uses index without incrementing because nothing follows it. For example, with
     * start 3, name goes to placeholder 3 and metadata to 24; with start 1, metadata lands on 22.
     */
    private void bindMutable(PreparedStatement statement, CurrencyDefinition currency, int start) throws SQLException {
        int index = start;
        statement.setString(index++, currency.name());
        statement.setString(index++, currency.pluralName());
        statement.setString(index++, currency.symbol());
        statement.setInt(index++, currency.decimalPlaces());
        statement.setBigDecimal(index++, currency.minimumTransaction());
        statement.setBigDecimal(index++, currency.maximumTransaction());
        statement.setString(index++, currency.displayFormat());
        // The rounding mode is stored as its enum constant name, which read turns back with
        // RoundingMode.valueOf.
        statement.setString(index++, currency.roundingMode().name());
        statement.setString(index++, currency.usagePermission());
        statement.setString(index++, currency.transferPermission());
        statement.setString(index++, currency.conversionPermission());
        statement.setBigDecimal(index++, currency.exchangeRate());
        statement.setBigDecimal(index++, currency.buySpread());
        statement.setBigDecimal(index++, currency.sellSpread());
        statement.setBigDecimal(index++, currency.issuanceFee());
        statement.setBigDecimal(index++, currency.conversionFee());
        statement.setBoolean(index++, currency.active());
        statement.setBoolean(index++, currency.premium());
        statement.setBoolean(index++, currency.tradable());
        statement.setBoolean(index++, currency.transferable());
        statement.setBoolean(index++, currency.convertible());
        // Metadata is kept in one string column, encoded with MapCodec here and decoded with
        // MapCodec in read.
        statement.setString(index, MapCodec.encode(currency.metadata()));
    }

    /**
     * Reverses bindMutable's conversions by reading each column by name. A SQL NULL in an int or
     * boolean column reads as 0 or false. An unknown rounding_mode or a malformed id makes valueOf
     * or fromString throw IllegalArgumentException, which is not a SQLException and so is not
     * wrapped.
     */
    private CurrencyDefinition read(ResultSet result) throws SQLException {
        return new CurrencyDefinition(
                UUID.fromString(result.getString("id")),
                result.getString("code"),
                result.getString("name"),
                result.getString("plural_name"),
                result.getString("symbol"),
                result.getInt("decimal_places"),
                result.getBigDecimal("minimum_transaction"),
                result.getBigDecimal("maximum_transaction"),
                result.getString("display_format"),
                RoundingMode.valueOf(result.getString("rounding_mode")),
                result.getString("usage_permission"),
                result.getString("transfer_permission"),
                result.getString("conversion_permission"),
                result.getBigDecimal("exchange_rate"),
                result.getBigDecimal("buy_spread"),
                result.getBigDecimal("sell_spread"),
                result.getBigDecimal("issuance_fee"),
                result.getBigDecimal("conversion_fee"),
                result.getBoolean("active"),
                result.getBoolean("premium"),
                result.getBoolean("tradable"),
                result.getBoolean("transferable"),
                result.getBoolean("convertible"),
                MapCodec.decode(result.getString("metadata")));
    }

    /**
     * A failure during rollback is swallowed so that it cannot replace the exception that
     * triggered the rollback.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // The original failure is rethrown by the caller.
        }
    }
}
