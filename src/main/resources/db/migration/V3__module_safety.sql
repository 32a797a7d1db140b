-- Crash-safety tables: the saga index and the reservations that let modules resume or undo a
-- money movement after a crash. Their unique keys are what the code relies on, since it upserts
-- by inserting and reloading on a constraint violation. Same portability rules as V1.

-- The second unique key is how a competing auction bid on the same version is detected.
CREATE TABLE IF NOT EXISTS lr_module_operations (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    aggregate_type VARCHAR(32) NOT NULL,
    aggregate_id VARCHAR(36) NOT NULL,
    operation_type VARCHAR(48) NOT NULL,
    aggregate_version BIGINT NOT NULL,
    idempotency_key VARCHAR(128) NOT NULL UNIQUE,
    status VARCHAR(32) NOT NULL,
    transaction_id VARCHAR(36),
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    last_error VARCHAR(512) NOT NULL,
    UNIQUE (aggregate_type, aggregate_id, operation_type, aggregate_version),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- Read as p.* joined with listing columns by label, so no listing column names may be added here.
CREATE TABLE IF NOT EXISTS lr_listing_purchases (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    listing_id VARCHAR(36) NOT NULL,
    buyer_id VARCHAR(36) NOT NULL,
    quantity INTEGER NOT NULL,
    unit_price DECIMAL(38,8) NOT NULL,
    total_price DECIMAL(38,8) NOT NULL,
    idempotency_key VARCHAR(128) NOT NULL UNIQUE,
    status VARCHAR(16) NOT NULL,
    transaction_id VARCHAR(36),
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    FOREIGN KEY (listing_id) REFERENCES lr_listings (id),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- The request row is what makes an order's idempotency key unique.
CREATE TABLE IF NOT EXISTS lr_market_order_requests (
    idempotency_key VARCHAR(128) NOT NULL PRIMARY KEY,
    order_id VARCHAR(36) NOT NULL UNIQUE,
    status VARCHAR(16) NOT NULL,
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    FOREIGN KEY (order_id) REFERENCES lr_market_orders (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE TABLE IF NOT EXISTS lr_market_order_reservations (
    order_id VARCHAR(36) NOT NULL PRIMARY KEY,
    cash_reserved DECIMAL(38,8) NOT NULL,
    cash_remaining DECIMAL(38,8) NOT NULL,
    quantity_reserved DECIMAL(38,8) NOT NULL,
    FOREIGN KEY (order_id) REFERENCES lr_market_orders (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

-- A unique-key violation on insert means another matcher reserved the same pair. Read as m.*
-- joined with order columns, so no order column names may be added here.
CREATE TABLE IF NOT EXISTS lr_market_matches (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    buy_order_id VARCHAR(36) NOT NULL,
    sell_order_id VARCHAR(36) NOT NULL,
    buy_order_version BIGINT NOT NULL,
    sell_order_version BIGINT NOT NULL,
    quantity DECIMAL(38,8) NOT NULL,
    price DECIMAL(38,8) NOT NULL,
    idempotency_key VARCHAR(128) NOT NULL UNIQUE,
    status VARCHAR(32) NOT NULL,
    transaction_id VARCHAR(36),
    created_at BIGINT NOT NULL,
    updated_at BIGINT NOT NULL,
    FOREIGN KEY (buy_order_id) REFERENCES lr_market_orders (id),
    FOREIGN KEY (sell_order_id) REFERENCES lr_market_orders (id),
    FOREIGN KEY (transaction_id) REFERENCES lr_transactions (id)
) /*! ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin */;

CREATE INDEX IF NOT EXISTS lr_ix_matches_status ON lr_market_matches (status, created_at);
