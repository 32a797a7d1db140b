/*
 * Supported database engines; every engine except SQLite reports SELECT FOR UPDATE support.
 */
package io.github.drarario.ledgerune.database;

public enum DatabaseType {
    SQLITE,
    MYSQL,
    MARIADB,
    POSTGRESQL;

    public boolean supportsSelectForUpdate() {
        return this != SQLITE;
    }
}
