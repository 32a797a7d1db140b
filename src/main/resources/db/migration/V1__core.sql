-- Core tables: currencies, accounts, the ledger, audit chain, locales and money-supply snapshots.
-- One script for SQLite, MariaDB and PostgreSQL. The runner splits on semicolons before it strips
-- whole-line comments, so none may appear anywhere but between statements. MariaDB commits DDL at
-- once, so every statement is safe to run again after a half-applied script.
-- Ids are UUID text, times epoch millis, money DECIMAL(38,8) with the 8-digit monetary scale.
-- The executable comment after each table is read only by MariaDB and MySQL: InnoDB for
-- transactions and foreign keys, utf8mb4_bin so keys compare case-sensitively as on the others.

CREATE TABLE IF NOT EXISTS lr_currencies (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    code VARCHAR(16) NOT NULL UNIQUE,
    name VARCHAR(255) NOT NULL,
    plural_name VARCHAR(255) NOT NULL,
    symbol VARCHAR(64) NOT NULL,
    decimal_places INTEGER NOT NULL,
    minimum_transaction DECIMAL(38,8) NOT NULL,
    maximum_transaction DECIMAL(38,8) NOT NULL,
    display_format VARCHAR(255) NOT NULL,
    rounding_mode VARCHAR(16) NOT NULL,
    usage_permission VARCHAR(255) NOT NULL,
    transfer_permission VARCHAR(255) NOT NULL,
    conversion_permission VARCHAR(255) NOT NULL,
    exchange_rate DECIMAL(38,18) NOT NULL,
    buy_spread DECIMAL(38,18) NOT NULL,
    sell_spread DECIMAL(38,18) NOT NULL,
    issuance_fee DECIMAL(38,8) NOT NULL,
    conversion_fee DECIMAL(38,8) NOT NULL,
    active BOOLEAN NOT NULL,
    premium BOOLEAN NOT NULL,
    tradable BOOLEAN NOT NULL,
    transferable BOOLEAN NOT NULL,
    convertible BOOLEAN NOT NULL,
    metadata TEXT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- The owner is a player, company, auction, instrument or the system owner, so it has no foreign
-- key, and one owner may hold several accounts of a type and currency (banks, treasuries).
CREATE TABLE IF NOT EXISTS lr_accounts (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    owner_id VARCHAR(36) NOT NULL,
    account_type VARCHAR(32) NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    available_balance DECIMAL(38,8) NOT NULL,
    locked_balance DECIMAL(38,8) NOT NULL,
    pending_balance DECIMAL(38,8) NOT NULL,
    transaction_limit DECIMAL(38,8) NOT NULL,
    daily_limit DECIMAL(38,8) NOT NULL,
    minimum_balance DECIMAL(38,8) NOT NULL,
    maximum_balance DECIMAL(38,8) NOT NULL,
    status VARCHAR(32) NOT NULL,
    metadata TEXT NOT NULL,
    server_id VARCHAR(64) NOT NULL,
    created_at BIGINT NOT NULL,
    last_activity_at BIGINT NOT NULL,
    version BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_accounts_owner_type_currency ON lr_accounts (owner_id, account_type, currency_code);

-- Permissions are the sorted, comma-joined AccountPermission names.
CREATE TABLE IF NOT EXISTS lr_account_members (
    account_id VARCHAR(36) NOT NULL,
    member_id VARCHAR(36) NOT NULL,
    permissions VARCHAR(255) NOT NULL,
    added_at BIGINT NOT NULL,
    added_by VARCHAR(36) NOT NULL,
    PRIMARY KEY (account_id, member_id),
    FOREIGN KEY (account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- Only applied postings are stored, and modules ask "did money move?" by idempotency key alone,
-- so the key is unique and kept verbatim. A null source is an issuance, a null destination a
-- removal. reversal_transaction_id is claimed on the parent by its refund or reversal.
CREATE TABLE IF NOT EXISTS lr_transactions (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    source_account_id VARCHAR(36),
    destination_account_id VARCHAR(36),
    actor_id VARCHAR(36) NOT NULL,
    gross_amount DECIMAL(38,8) NOT NULL,
    net_amount DECIMAL(38,8) NOT NULL,
    fee_amount DECIMAL(38,8) NOT NULL,
    tax_amount DECIMAL(38,8) NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    transaction_type VARCHAR(32) NOT NULL,
    status VARCHAR(32) NOT NULL,
    reason TEXT NOT NULL,
    created_at BIGINT NOT NULL,
    processing_at BIGINT,
    completed_at BIGINT,
    server_origin VARCHAR(64) NOT NULL,
    session_id VARCHAR(128) NOT NULL,
    metadata TEXT NOT NULL,
    correlation_id VARCHAR(36) NOT NULL,
    idempotency_key VARCHAR(128) NOT NULL UNIQUE,
    parent_transaction_id VARCHAR(36),
    reversal_transaction_id VARCHAR(36),
    failure_code VARCHAR(64) NOT NULL,
    failure_reason TEXT NOT NULL,
    version BIGINT NOT NULL,
    FOREIGN KEY (source_account_id) REFERENCES lr_accounts (id),
    FOREIGN KEY (destination_account_id) REFERENCES lr_accounts (id),
    FOREIGN KEY (parent_transaction_id) REFERENCES lr_transactions (id),
    FOREIGN KEY (reversal_transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_transactions_source_created ON lr_transactions (source_account_id, created_at);
CREATE INDEX IF NOT EXISTS lr_idx_transactions_destination_created ON lr_transactions (destination_account_id, created_at);
CREATE INDEX IF NOT EXISTS lr_idx_transactions_correlation ON lr_transactions (correlation_id);

-- Append-only: the integrity check sums the deltas per account against its balances, and the
-- daily limit sums outgoing_amount. line_number keeps a posting's lines in request order, and
-- the account version advances once per line.
CREATE TABLE IF NOT EXISTS lr_ledger_entries (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    transaction_id VARCHAR(36) NOT NULL,
    line_number INTEGER NOT NULL,
    account_id VARCHAR(36) NOT NULL,
    available_delta DECIMAL(38,8) NOT NULL,
    locked_delta DECIMAL(38,8) NOT NULL,
    pending_delta DECIMAL(38,8) NOT NULL,
    outgoing_amount DECIMAL(38,8) NOT NULL,
    available_after DECIMAL(38,8) NOT NULL,
    locked_after DECIMAL(38,8) NOT NULL,
    pending_after DECIMAL(38,8) NOT NULL,
    account_version BIGINT NOT NULL,
    created_at BIGINT NOT NULL,
    UNIQUE (transaction_id, line_number),
    UNIQUE (account_id, account_version),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id),
    FOREIGN KEY (account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_entries_account_created ON lr_ledger_entries (account_id, created_at);

-- Nothing reads or writes rates yet, but IndexInstaller indexes this table.
CREATE TABLE IF NOT EXISTS lr_exchange_rates (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    source_code VARCHAR(16) NOT NULL,
    destination_code VARCHAR(16) NOT NULL,
    rate DECIMAL(38,18) NOT NULL,
    effective_at BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_rates_pair_time ON lr_exchange_rates (source_code, destination_code, effective_at);

CREATE TABLE IF NOT EXISTS lr_audit_head (
    id INTEGER NOT NULL PRIMARY KEY,
    last_hash VARCHAR(64) NOT NULL,
    version BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- Seeding the genesis head here keeps the first two concurrent audit appends from racing on its
-- insert. The NOT EXISTS form is a portable insert-if-absent.
INSERT INTO lr_audit_head (id, last_hash, version)
SELECT 1, '0000000000000000000000000000000000000000000000000000000000000000', 0
FROM (SELECT 1 AS one) seed
WHERE NOT EXISTS (SELECT 1 FROM lr_audit_head WHERE id = 1);

CREATE TABLE IF NOT EXISTS lr_audit_entries (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    actor_id VARCHAR(36) NOT NULL,
    action VARCHAR(128) NOT NULL,
    target_type VARCHAR(64) NOT NULL,
    target_id VARCHAR(255) NOT NULL,
    details TEXT NOT NULL,
    server_id VARCHAR(64) NOT NULL,
    created_at BIGINT NOT NULL,
    previous_hash VARCHAR(64) NOT NULL,
    entry_hash VARCHAR(64) NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_audit_actor_time ON lr_audit_entries (actor_id, created_at);
CREATE INDEX IF NOT EXISTS lr_idx_audit_action_time ON lr_audit_entries (action, created_at);

CREATE TABLE IF NOT EXISTS lr_player_locales (
    player_id VARCHAR(36) NOT NULL PRIMARY KEY,
    locale VARCHAR(32) NOT NULL,
    manually_selected BOOLEAN NOT NULL,
    updated_at BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- Velocity and inflation are ratios, hence the wider scale. No foreign key on the currency:
-- snapshots follow the codes found on accounts.
CREATE TABLE IF NOT EXISTS lr_money_supply_snapshots (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    currency_code VARCHAR(16) NOT NULL,
    available_supply DECIMAL(38,8) NOT NULL,
    locked_supply DECIMAL(38,8) NOT NULL,
    pending_supply DECIMAL(38,8) NOT NULL,
    issued_in_period DECIMAL(38,8) NOT NULL,
    removed_in_period DECIMAL(38,8) NOT NULL,
    velocity DECIMAL(38,12) NOT NULL,
    inflation_rate DECIMAL(38,12) NOT NULL,
    captured_at BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_supply_currency_time ON lr_money_supply_snapshots (currency_code, captured_at);
