/*
 * Creates a fixed set of secondary indexes on the ledger tables, skipping any that already exist.
 * install uses one connection for the whole run and looks up each index by name in the JDBC
 * metadata for its table. It issues CREATE INDEX only for missing indexes, so a repeated run adds
 * nothing new.
 */
package io.github.drarario.ledgerune.database;

import io.github.drarario.ledgerune.exception.PersistenceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

public final class IndexInstaller {
    /**
     * Table, index and column names are fixed constants concatenated directly into the DDL; the
     * indexes are created in list order.
     */
    private static final List<Index> INDEXES = List.of(
            new Index("lr_accounts", "lr_idx_accounts_owner_type_currency",
                    "owner_id, account_type, currency_code"),
            new Index("lr_transactions", "lr_idx_transactions_source_created",
                    "source_account_id, created_at"),
            new Index("lr_transactions", "lr_idx_transactions_destination_created",
                    "destination_account_id, created_at"),
            new Index("lr_transactions", "lr_idx_transactions_correlation", "correlation_id"),
            new Index("lr_ledger_entries", "lr_idx_entries_account_created",
                    "account_id, created_at"),
            new Index("lr_exchange_rates", "lr_idx_rates_pair_time",
                    "source_code, destination_code, effective_at"),
            new Index("lr_audit_entries", "lr_idx_audit_actor_time", "actor_id, created_at"),
            new Index("lr_audit_entries", "lr_idx_audit_action_time", "action, created_at"),
            new Index("lr_loans", "lr_idx_loans_debtor_status", "debtor_account_id, status"),
            new Index("lr_company_members", "lr_idx_company_members_player", "player_id, active"),
            new Index("lr_market_orders", "lr_idx_orders_book",
                    "instrument_id, side, status, limit_price, created_at"),
            new Index("lr_listings", "lr_idx_listings_browse",
                    "currency_code, status, created_at"),
            new Index("lr_auctions", "lr_idx_auctions_status_end", "status, ends_at"),
            new Index("lr_scheduled_payments", "lr_idx_scheduled_due", "status, due_at")
    );

    private final DataSource dataSource;

    public IndexInstaller(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Any SQLException, whether from a lookup or a CREATE, ends the run and is rethrown wrapped in
     * PersistenceException; this method does not drop indexes it created before the failure.
     */
    public void install() {
        try (Connection connection = dataSource.getConnection()) {
            for (Index index : INDEXES) {
                if (!exists(connection, index.table(), index.name())) {
                    try (Statement statement = connection.createStatement()) {
                        statement.executeUpdate(
                                "CREATE INDEX " + index.name()
                                        + " ON " + index.table()
                                        + " (" + index.columns() + ')'
                        );
                    }
                }
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not install database indexes", error);
        }
    }

    private boolean exists(
            Connection connection,
            String table,
            String indexName
    ) throws SQLException {
        DatabaseMetaData metadata = connection.getMetaData();
        // Passing unique=false requests every index rather than only unique ones, and
        // approximate=false requests accurate results; the name match ignores case because the
        // case in which an identifier is stored can differ between engines.
        try (ResultSet indexes = metadata.getIndexInfo(null, null, table, false, false)) {
            while (indexes.next()) {
                String found = indexes.getString("INDEX_NAME");
                if (found != null && found.equalsIgnoreCase(indexName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * One index: its target table, its name, and the column list exactly as placed inside the
     * parentheses.
     */
    private record Index(String table, String name, String columns) {
    }
}
