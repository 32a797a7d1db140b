-- Tables of the optional modules: banks, loans, companies, contracts, marketplace, auctions and
-- investments. Same portability rules as V1: no semicolon except between statements, every
-- statement re-runnable, MariaDB table options in the executable comment.
-- Item payloads are TEXT /*!(131072)*/ because MariaDB TEXT holds only 64 KB: MariaDB and MySQL
-- read the comment and make it MEDIUMTEXT, the others see plain TEXT.

CREATE TABLE IF NOT EXISTS lr_banks (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    slug VARCHAR(64) NOT NULL,
    owner_id VARCHAR(36) NOT NULL,
    treasury_account_id VARCHAR(36) NOT NULL,
    maintenance_fee DECIMAL(38,8) NOT NULL,
    annual_interest_rate DECIMAL(38,18) NOT NULL,
    withdrawal_limit DECIMAL(38,8) NOT NULL,
    opens_at VARCHAR(32),
    closes_at VARCHAR(32),
    company_managed BOOLEAN NOT NULL,
    active BOOLEAN NOT NULL,
    created_at BIGINT NOT NULL,
    metadata TEXT NOT NULL,
    FOREIGN KEY (treasury_account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- One bank per account, which findBankForAccount expects.
CREATE TABLE IF NOT EXISTS lr_bank_accounts (
    account_id VARCHAR(36) NOT NULL PRIMARY KEY,
    bank_id VARCHAR(36) NOT NULL,
    category VARCHAR(32) NOT NULL,
    created_at BIGINT NOT NULL,
    FOREIGN KEY (bank_id) REFERENCES lr_banks (id),
    FOREIGN KEY (account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_bank_accounts_bank ON lr_bank_accounts (bank_id);

CREATE TABLE IF NOT EXISTS lr_bank_credentials (
    account_id VARCHAR(36) NOT NULL PRIMARY KEY,
    algorithm VARCHAR(64) NOT NULL,
    iterations INTEGER NOT NULL,
    salt VARCHAR(255) NOT NULL,
    secret_hash VARCHAR(255) NOT NULL,
    failed_attempts INTEGER NOT NULL,
    locked_until BIGINT,
    updated_at BIGINT NOT NULL,
    FOREIGN KEY (account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- contract_id has no foreign key: the caller supplies it and the contracts module may be off.
CREATE TABLE IF NOT EXISTS lr_loans (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    creditor_account_id VARCHAR(36) NOT NULL,
    debtor_account_id VARCHAR(36) NOT NULL,
    principal DECIMAL(38,8) NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    interest_rate DECIMAL(38,18) NOT NULL,
    interest_type VARCHAR(16) NOT NULL,
    installment_count INTEGER NOT NULL,
    installment_value DECIMAL(38,8) NOT NULL,
    due_at BIGINT NOT NULL,
    payment_interval_seconds BIGINT NOT NULL,
    late_fee DECIMAL(38,8) NOT NULL,
    late_interest_rate DECIMAL(38,18) NOT NULL,
    collateral TEXT NOT NULL,
    status VARCHAR(32) NOT NULL,
    created_at BIGINT NOT NULL,
    approved_at BIGINT,
    grace_period_seconds BIGINT NOT NULL,
    remaining_principal DECIMAL(38,8) NOT NULL,
    remaining_interest DECIMAL(38,8) NOT NULL,
    next_payment_at BIGINT,
    contract_id VARCHAR(36),
    version BIGINT NOT NULL,
    FOREIGN KEY (creditor_account_id) REFERENCES lr_accounts (id),
    FOREIGN KEY (debtor_account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_loans_debtor_status ON lr_loans (debtor_account_id, status);

-- Keyed by the ledger transaction, which is how paymentExists dedupes a replayed payment.
CREATE TABLE IF NOT EXISTS lr_loan_payments (
    transaction_id VARCHAR(36) NOT NULL PRIMARY KEY,
    loan_id VARCHAR(36) NOT NULL,
    principal_amount DECIMAL(38,8) NOT NULL,
    interest_amount DECIMAL(38,8) NOT NULL,
    paid_at BIGINT NOT NULL,
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id),
    FOREIGN KEY (loan_id) REFERENCES lr_loans (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_loan_payments_loan ON lr_loan_payments (loan_id, paid_at);

CREATE TABLE IF NOT EXISTS lr_credit_profiles (
    owner_id VARCHAR(36) NOT NULL PRIMARY KEY,
    score INTEGER NOT NULL,
    total_borrowed DECIMAL(38,8) NOT NULL,
    total_repaid DECIMAL(38,8) NOT NULL,
    late_payments INTEGER NOT NULL,
    defaults_count INTEGER NOT NULL,
    blocked_until BIGINT,
    updated_at BIGINT NOT NULL,
    version BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_companies (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    name VARCHAR(64) NOT NULL,
    slug VARCHAR(64) NOT NULL,
    owner_id VARCHAR(36) NOT NULL,
    business_account_id VARCHAR(36) NOT NULL,
    share_capital DECIMAL(38,8) NOT NULL,
    estimated_value DECIMAL(38,8) NOT NULL,
    sector VARCHAR(255) NOT NULL,
    status VARCHAR(32) NOT NULL,
    created_at BIGINT NOT NULL,
    tax_profile VARCHAR(32) NOT NULL,
    metadata TEXT NOT NULL,
    version BIGINT NOT NULL,
    FOREIGN KEY (business_account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_company_roles (
    company_id VARCHAR(36) NOT NULL,
    role_id VARCHAR(64) NOT NULL,
    display_name VARCHAR(64) NOT NULL,
    permissions TEXT NOT NULL,
    PRIMARY KEY (company_id, role_id),
    FOREIGN KEY (company_id) REFERENCES lr_companies (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_company_members (
    company_id VARCHAR(36) NOT NULL,
    player_id VARCHAR(36) NOT NULL,
    member_type VARCHAR(16) NOT NULL,
    role_id VARCHAR(64) NOT NULL,
    salary DECIMAL(38,8) NOT NULL,
    ownership_share DECIMAL(38,8) NOT NULL,
    joined_at BIGINT NOT NULL,
    active BOOLEAN NOT NULL,
    PRIMARY KEY (company_id, player_id),
    FOREIGN KEY (company_id) REFERENCES lr_companies (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_company_members_player ON lr_company_members (player_id, active);

CREATE TABLE IF NOT EXISTS lr_company_invitations (
    company_id VARCHAR(36) NOT NULL,
    player_id VARCHAR(36) NOT NULL,
    invitation_type VARCHAR(16) NOT NULL,
    invited_by VARCHAR(36) NOT NULL,
    created_at BIGINT NOT NULL,
    expires_at BIGINT NOT NULL,
    status VARCHAR(16) NOT NULL,
    PRIMARY KEY (company_id, player_id),
    FOREIGN KEY (company_id) REFERENCES lr_companies (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_company_share_history (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    company_id VARCHAR(36) NOT NULL,
    source_owner_id VARCHAR(36) NOT NULL,
    destination_owner_id VARCHAR(36) NOT NULL,
    percentage DECIMAL(38,8) NOT NULL,
    actor_id VARCHAR(36) NOT NULL,
    created_at BIGINT NOT NULL,
    FOREIGN KEY (company_id) REFERENCES lr_companies (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- Parties and signatures are sorted, comma-joined UUIDs.
CREATE TABLE IF NOT EXISTS lr_contracts (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    contract_type VARCHAR(32) NOT NULL,
    parties TEXT NOT NULL,
    signatures TEXT NOT NULL,
    payer_account_id VARCHAR(36) NOT NULL,
    payee_account_id VARCHAR(36) NOT NULL,
    amount DECIMAL(38,8) NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    interval_seconds BIGINT NOT NULL,
    starts_at BIGINT NOT NULL,
    ends_at BIGINT,
    next_execution_at BIGINT,
    status VARCHAR(32) NOT NULL,
    terms TEXT NOT NULL,
    failure_count INTEGER NOT NULL,
    version BIGINT NOT NULL,
    FOREIGN KEY (payer_account_id) REFERENCES lr_accounts (id),
    FOREIGN KEY (payee_account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_contracts_due ON lr_contracts (status, next_execution_at);

-- A retried payment hits the unique key, which saveScheduledPayment ignores, and later updates
-- find the one row by that key.
CREATE TABLE IF NOT EXISTS lr_scheduled_payments (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    contract_id VARCHAR(36) NOT NULL,
    due_at BIGINT NOT NULL,
    idempotency_key VARCHAR(128) NOT NULL UNIQUE,
    status VARCHAR(32) NOT NULL,
    transaction_id VARCHAR(36),
    attempts INTEGER NOT NULL,
    last_error VARCHAR(512) NOT NULL,
    FOREIGN KEY (contract_id) REFERENCES lr_contracts (id),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_scheduled_due ON lr_scheduled_payments (status, due_at);

CREATE TABLE IF NOT EXISTS lr_listings (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    seller_id VARCHAR(36) NOT NULL,
    item_payload TEXT /*!(131072)*/ NOT NULL,
    unit_price DECIMAL(38,8) NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    quantity INTEGER NOT NULL,
    status VARCHAR(32) NOT NULL,
    created_at BIGINT NOT NULL,
    expires_at BIGINT,
    metadata TEXT NOT NULL,
    version BIGINT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_listings_browse ON lr_listings (currency_code, status, created_at);
CREATE INDEX IF NOT EXISTS lr_ix_listings_expiry ON lr_listings (status, expires_at);

-- The source is a purchase, listing or auction, so it has no foreign key. Both modules insert and
-- ignore the unique-key violation of a repeated delivery for one source.
CREATE TABLE IF NOT EXISTS lr_item_deliveries (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    owner_id VARCHAR(36) NOT NULL,
    source_type VARCHAR(32) NOT NULL,
    source_id VARCHAR(36) NOT NULL,
    item_payload TEXT /*!(131072)*/ NOT NULL,
    quantity INTEGER NOT NULL,
    status VARCHAR(16) NOT NULL,
    created_at BIGINT NOT NULL,
    claimed_at BIGINT,
    UNIQUE (source_type, source_id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_deliveries_owner ON lr_item_deliveries (owner_id, status, created_at);

CREATE TABLE IF NOT EXISTS lr_auctions (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    seller_id VARCHAR(36) NOT NULL,
    escrow_account_id VARCHAR(36) NOT NULL,
    item_payload TEXT /*!(131072)*/ NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    starting_price DECIMAL(38,8) NOT NULL,
    reserve_price DECIMAL(38,8),
    buyout_price DECIMAL(38,8),
    current_bid DECIMAL(38,8),
    highest_bidder_id VARCHAR(36),
    starts_at BIGINT NOT NULL,
    ends_at BIGINT NOT NULL,
    status VARCHAR(32) NOT NULL,
    metadata TEXT NOT NULL,
    version BIGINT NOT NULL,
    FOREIGN KEY (escrow_account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_auctions_status_end ON lr_auctions (status, ends_at);
CREATE INDEX IF NOT EXISTS lr_ix_auctions_browse ON lr_auctions (currency_code, status, ends_at);

CREATE TABLE IF NOT EXISTS lr_auction_bids (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    auction_id VARCHAR(36) NOT NULL,
    bidder_id VARCHAR(36) NOT NULL,
    amount DECIMAL(38,8) NOT NULL,
    idempotency_key VARCHAR(128) NOT NULL UNIQUE,
    transaction_id VARCHAR(36) NOT NULL,
    created_at BIGINT NOT NULL,
    FOREIGN KEY (auction_id) REFERENCES lr_auctions (id),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_auction_bids_auction ON lr_auction_bids (auction_id, created_at);

-- Read as i.* joined with the instrument accounts, so this table must not repeat their columns.
CREATE TABLE IF NOT EXISTS lr_market_instruments (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    symbol VARCHAR(16) NOT NULL,
    issuer_id VARCHAR(36) NOT NULL,
    instrument_type VARCHAR(16) NOT NULL,
    currency_code VARCHAR(16) NOT NULL,
    issued_quantity DECIMAL(38,8) NOT NULL,
    active BOOLEAN NOT NULL,
    metadata TEXT NOT NULL
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_market_instrument_accounts (
    instrument_id VARCHAR(36) NOT NULL PRIMARY KEY,
    settlement_account_id VARCHAR(36) NOT NULL,
    issuer_account_id VARCHAR(36) NOT NULL,
    FOREIGN KEY (instrument_id) REFERENCES lr_market_instruments (id),
    FOREIGN KEY (settlement_account_id) REFERENCES lr_accounts (id),
    FOREIGN KEY (issuer_account_id) REFERENCES lr_accounts (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_market_holdings (
    instrument_id VARCHAR(36) NOT NULL,
    owner_id VARCHAR(36) NOT NULL,
    available_quantity DECIMAL(38,8) NOT NULL,
    locked_quantity DECIMAL(38,8) NOT NULL,
    average_cost DECIMAL(38,8) NOT NULL,
    version BIGINT NOT NULL,
    PRIMARY KEY (instrument_id, owner_id),
    FOREIGN KEY (instrument_id) REFERENCES lr_market_instruments (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- limit_price is null for market orders.
CREATE TABLE IF NOT EXISTS lr_market_orders (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    owner_id VARCHAR(36) NOT NULL,
    instrument_id VARCHAR(36) NOT NULL,
    side VARCHAR(8) NOT NULL,
    order_type VARCHAR(16) NOT NULL,
    quantity DECIMAL(38,8) NOT NULL,
    remaining_quantity DECIMAL(38,8) NOT NULL,
    limit_price DECIMAL(38,8),
    currency_code VARCHAR(16) NOT NULL,
    status VARCHAR(32) NOT NULL,
    created_at BIGINT NOT NULL,
    expires_at BIGINT,
    version BIGINT NOT NULL,
    FOREIGN KEY (instrument_id) REFERENCES lr_market_instruments (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_idx_orders_book ON lr_market_orders (instrument_id, side, status, limit_price, created_at);

-- The unique transaction is what tradeExists dedupes by.
CREATE TABLE IF NOT EXISTS lr_market_trades (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    instrument_id VARCHAR(36) NOT NULL,
    buy_order_id VARCHAR(36) NOT NULL,
    sell_order_id VARCHAR(36) NOT NULL,
    transaction_id VARCHAR(36) NOT NULL UNIQUE,
    quantity DECIMAL(38,8) NOT NULL,
    price DECIMAL(38,8) NOT NULL,
    executed_at BIGINT NOT NULL,
    FOREIGN KEY (instrument_id) REFERENCES lr_market_instruments (id),
    FOREIGN KEY (buy_order_id) REFERENCES lr_market_orders (id),
    FOREIGN KEY (sell_order_id) REFERENCES lr_market_orders (id),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_trades_instrument ON lr_market_trades (instrument_id, executed_at);
