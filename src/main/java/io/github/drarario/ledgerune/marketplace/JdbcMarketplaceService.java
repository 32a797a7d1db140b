/*
 * Runs a marketplace in which sellers list an item payload at a unit price in one currency, buyers
 * pay for part or all of the stock, and payloads are handed out through a queue of item
 * deliveries. Each public operation checks its input, then runs blocking JDBC work on the supplied
 * executor and chains account lookup, money transfer and audit recording as completion stages. A
 * purchase moves through three steps: reservePurchase takes the stock and stores a RESERVED row
 * under the idempotency key, the transfer service moves the money, and finalizePurchase marks the
 * row PAID and queues a delivery for the buyer. If any step fails, restoreReservation marks the
 * row FAILED and returns the stock. The purchase, cancel and expiry updates check and increment a
 * listing version, so two of them cannot both succeed from the same read, and deliveries move from
 * PENDING through CLAIMING to DELIVERED or FAILED.
 */
package io.github.drarario.ledgerune.marketplace;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.api.service.MarketplaceService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;
import io.github.drarario.ledgerune.domain.marketplace.MarketListing;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.util.MapCodec;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcMarketplaceService implements MarketplaceService {
    /**
     * Upper bound on the payload, counted in Java characters as returned by String.length, not in
     * bytes.
     */
    private static final int MAXIMUM_PAYLOAD_LENGTH = 131_072;
    /**
     * Both lifetime bounds are inclusive: validateListing rejects only values strictly below the
     * minimum or strictly above the maximum, so exactly one minute and exactly 365 days are both
     * accepted.
     */
    private static final Duration MINIMUM_LIFETIME = Duration.ofMinutes(1);
    private static final Duration MAXIMUM_LIFETIME = Duration.ofDays(365);
    private final DataSource dataSource;
    private final Executor executor;
    private final DefaultAccountService accountService;
    private final CurrencyRepository currencyRepository;
    private final AccountTransferService transfers;
    private final AuditService auditService;
    /**
     * Passed unchanged to every audit record this service writes.
     */
    private final String serverId;

    public JdbcMarketplaceService(
            DataSource dataSource,
            Executor executor,
            DefaultAccountService accountService,
            CurrencyRepository currencyRepository,
            AccountTransferService transfers,
            AuditService auditService,
            String serverId
    ) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.accountService = accountService;
        this.currencyRepository = currencyRepository;
        this.transfers = transfers;
        this.auditService = auditService;
        this.serverId = serverId;
    }

    /**
     * Stores the listing only after the currency exists, the price passes that currency's checks
     * and the seller has a primary personal account in that currency. The audit record is written
     * last, and the listing is returned only after the audit stage completes.
     */
    @Override public CompletionStage<MarketListing> list(
            UUID sellerId,
            String itemPayload,
            BigDecimal unitPrice,
            String currencyCode,
            int quantity,
            Duration lifetime
    ) {
        // Throws IllegalArgumentException straight to the caller instead of returning a failed
        // stage. This differs from purchase, browse and the other methods, which report bad
        // arguments as failed futures.
        validateListing(itemPayload, unitPrice, quantity, lifetime);
        return requiredCurrency(currencyCode).thenCompose(currency -> {
            // The normalized price, not the caller's raw value, is what gets validated, stored and
            // audited.
            BigDecimal price = currency.normalize(unitPrice);
            currency.validateTransactionAmount(price);
            // The account returned here is not used. The call matters only because a lookup or
            // creation failure stops the listing from being inserted.
            return accountService.getOrCreatePrimary(
                    sellerId,
                    AccountType.PERSONAL,
                    currency.code()
            ).thenCompose(account -> CompletableFuture.supplyAsync(
                    () -> insertListing(sellerId, itemPayload, price, currency.code(), quantity, lifetime),
                    executor
            )).thenCompose(listing -> auditService.record(
                    sellerId,
                    "marketplace.listing.create",
                    "listing",
                    listing.id().toString(),
                    Map.of("quantity", Integer.toString(quantity), "unit_price", price.toPlainString()),
                    serverId
            ).thenApply(audit -> listing));
        });
    }

    @Override public CompletionStage<MarketListing> purchase(
            UUID listingId,
            UUID buyerId,
            int quantity,
            String idempotencyKey
    ) {
        // Rejecting zero and negative quantities here means reservePurchase never writes a
        // purchase row for them.
        if (quantity < 1) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Purchase quantity must be positive")
            );
        }
        // Reservation blocks on JDBC, so it runs on the executor. A validation or listing error
        // thrown inside it fails this stage, so the later steps are skipped.
        return CompletableFuture.supplyAsync(
                () -> reservePurchase(listingId, buyerId, quantity, idempotencyKey),
                executor
        ).thenCompose(context -> {
            // A replayed key whose purchase already finished returns the current listing without
            // moving money again. A RESERVED context, whether new or replayed, falls through and
            // goes on to the transfer with the same idempotency key.
            if (context.status().equals("PAID")) {
                return findRequired(listingId);
            }
            // A key whose earlier attempt ended FAILED cannot be retried. The caller must supply a
            // new key to buy again.
            if (context.status().equals("FAILED")) {
                return CompletableFuture.failedFuture(
                        new FinancialException("PURCHASE_FAILED", "This purchase reservation has already failed")
                );
            }
            // Buyer and seller accounts are looked up in the listing's currency, so the buyer pays
            // in the currency the listing was priced in.
            CompletableFuture<Account> buyer = accountService.getOrCreatePrimary(
                    buyerId,
                    AccountType.PERSONAL,
                    context.listing().currencyCode()
            ).toCompletableFuture();
            CompletableFuture<Account> seller = accountService.getOrCreatePrimary(
                    context.listing().sellerId(),
                    AccountType.PERSONAL,
                    context.listing().currencyCode()
            ).toCompletableFuture();
            // Both lookups run concurrently. After allOf completes, join returns at once without
            // blocking. The amount comes from the reserved total, so it matches the price stored
            // at reservation time.
            return CompletableFuture.allOf(buyer, seller).thenCompose(ignored -> transfers.transfer(
                    buyer.join().id(),
                    seller.join().id(),
                    context.totalPrice(),
                    TransactionType.PURCHASE,
                    buyerId,
                    "Marketplace purchase",
                    context.idempotencyKey(),
                    Map.of(
                            "listing_id", listingId.toString(),
                            "purchase_id", context.id().toString()
                    )
            )).thenCompose(transaction -> CompletableFuture.supplyAsync(
                    () -> finalizePurchase(context, transaction.id()),
                    executor
            )).thenCompose(listing -> auditService.record(
                    buyerId,
                    "marketplace.purchase",
                    "listing",
                    listingId.toString(),
                    Map.of("quantity", Integer.toString(quantity)),
                    serverId
            ).thenApply(audit -> listing)).exceptionallyCompose(error -> CompletableFuture.supplyAsync(() -> {
                // Reached when account lookup, transfer, finalize or audit fails. The restore
                // blocks, so it runs on the executor. The unwrapped cause is thrown again so the
                // caller sees the original failure, with any restore failure attached as
                // suppressed. If money already moved, for example when only the audit failed,
                // restoreReservation leaves the purchase as it is.
                restoreReservation(context, unwrap(error));
                throw new CompletionException(unwrap(error));
            }, executor));
        });
    }

    /**
     * Only the seller recorded on the listing may cancel it. The listing's version from this read
     * is what cancelBlocking checks, so a purchase or expiry committed in between makes the cancel
     * fail with LISTING_STATE_CONFLICT.
     */
    @Override public CompletionStage<MarketListing> cancel(UUID listingId, UUID actorId) {
        return findRequired(listingId).thenCompose(listing -> {
            if (!listing.sellerId().equals(actorId)) {
                return CompletableFuture.failedFuture(
                        new FinancialException("LISTING_ACCESS_DENIED", "Only the seller can cancel this listing")
                );
            }
            return CompletableFuture.supplyAsync(() -> cancelBlocking(listing), executor)
                    .thenCompose(cancelled -> auditService.record(
                            actorId,
                            "marketplace.listing.cancel",
                            "listing",
                            listingId.toString(),
                            Map.of(),
                            serverId
                    ).thenApply(audit -> cancelled));
        });
    }

    /**
     * Pages are zero-based and hold 1 to 100 listings. Each call first runs an expiry pass inside
     * browseBlocking.
     */
    @Override public CompletionStage<List<MarketListing>> browse(
            String currencyCode,
            int page,
            int pageSize
    ) {
        if (page < 0 || pageSize < 1 || pageSize > 100) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid marketplace page"));
        }
        return CompletableFuture.supplyAsync(
                () -> browseBlocking(currencyCode, page, pageSize),
                executor
        );
    }

    /**
     * Limit must be 1 to 100. The result holds only PENDING deliveries, oldest first.
     */
    @Override public CompletionStage<List<ItemDelivery>> pendingDeliveries(
            UUID ownerId,
            int limit
    ) {
        if (limit < 1 || limit > 100) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid delivery limit"));
        }
        return CompletableFuture.supplyAsync(
                () -> pendingDeliveriesBlocking(ownerId, limit),
                executor
        );
    }

    /**
     * Completes with true only when this call moved the delivery from PENDING to CLAIMING. It
     * gives false when the id is unknown, belongs to another owner or was already claimed, which
     * lets only one concurrent claimer win.
     */
    @Override public CompletionStage<Boolean> reserveDelivery(UUID deliveryId, UUID ownerId) {
        return CompletableFuture.supplyAsync(
                () -> reserveDeliveryBlocking(deliveryId, ownerId),
                executor
        );
    }

    /**
     * Succeeds only after a successful reserveDelivery by the same owner. Otherwise the stage
     * fails with DELIVERY_STATE_CONFLICT.
     */
    @Override public CompletionStage<Void> markDelivered(UUID deliveryId, UUID ownerId) {
        return CompletableFuture.runAsync(
                () -> markDeliveredBlocking(deliveryId, ownerId),
                executor
        );
    }

    /**
     * The delivery ends in FAILED rather than going back to PENDING, so it no longer appears in
     * pendingDeliveries.
     */
    @Override public CompletionStage<Void> markDeliveryFailed(UUID deliveryId, UUID ownerId) {
        return CompletableFuture.runAsync(
                () -> updateClaimedDelivery(
                        deliveryId,
                        ownerId,
                        ItemDelivery.DeliveryStatus.FAILED
                ),
                executor
        );
    }

    /**
     * Batch size must be 1 to 1000. The returned count is the number of overdue listings found,
     * which can include listings another writer changed first and that this call therefore did not
     * expire.
     */
    @Override public CompletionStage<Integer> expireDue(int limit) {
        if (limit < 1 || limit > 1_000) {
            return CompletableFuture.failedFuture(
                    new IllegalArgumentException("Invalid marketplace expiry batch size")
            );
        }
        return CompletableFuture.supplyAsync(() -> expireListings(limit), executor);
    }

    /**
     * Builds the ACTIVE listing in memory with version 0 and returns that same object once the
     * insert succeeds. No database read follows.
     */
    private MarketListing insertListing(
            UUID sellerId,
            String payload,
            BigDecimal price,
            String currency,
            int quantity,
            Duration lifetime
    ) {
        // Instant.now is called separately for creation and expiry, so expiry is the moment of
        // that second call plus the lifetime. For example, a one-hour lifetime expires about
        // 3,600,000 ms after created_at.
        MarketListing listing = new MarketListing(
                UUID.randomUUID(),
                sellerId,
                payload,
                price,
                currency,
                quantity,
                MarketListing.ListingStatus.ACTIVE,
                Instant.now(),
                Instant.now().plus(lifetime),
                Map.of(),
                0
        );
        // Timestamps are stored as epoch milliseconds, which readListing converts back with
        // Instant.ofEpochMilli.
        String sql = "INSERT INTO lr_listings(id,seller_id,item_payload,unit_price," +
                "currency_code,quantity,status,created_at,expires_at,metadata,version)" +
                " VALUES (?,?,?,?,?,?,?,?,?,?,?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, listing.id().toString());
            statement.setString(2, sellerId.toString());
            statement.setString(3, payload);
            statement.setBigDecimal(4, price);
            statement.setString(5, currency);
            statement.setInt(6, quantity);
            statement.setString(7, listing.status().name());
            statement.setLong(8, listing.createdAt().toEpochMilli());
            statement.setLong(9, listing.expiresAt().toEpochMilli());
            statement.setString(10, "");
            statement.setLong(11, 0);
            statement.executeUpdate();
            return listing;
        } catch (SQLException error) {
            throw new PersistenceException("Could not create marketplace listing", error);
        }
    }

    /**
     * Runs on an executor thread, so an invalid key becomes a failed stage. An existing purchase
     * under the key is returned as stored, even when this call's listing, buyer or quantity differ
     * from the stored ones.
     */
    private PurchaseContext reservePurchase(
            UUID listingId,
            UUID buyerId,
            int quantity,
            String key
    ) {
        validateIdempotencyKey(key);
        Optional<PurchaseContext> replay = findPurchase(key);
        if (replay.isPresent()) {
            return replay.get();
        }
        // The purchase insert and the stock update share one transaction. Either both are
        // committed or the rollback below removes both.
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                MarketListing listing = findListing(connection, listingId)
                        .orElseThrow(() -> new FinancialException("LISTING_NOT_FOUND", "Marketplace listing does not exist"));
                // The check runs before the status checks, so a seller buying their own listing
                // gets SELF_PURCHASE whatever state the listing is in.
                if (listing.sellerId().equals(buyerId)) {
                    throw new FinancialException("SELF_PURCHASE", "A seller cannot buy their own listing");
                }
                // A listing whose expiry is missing counts as inactive. So does one whose expiry
                // equals the current instant, because isAfter is strict.
                if (listing.status() != MarketListing.ListingStatus.ACTIVE
                        || listing.expiresAt() == null
                        || !listing.expiresAt().isAfter(Instant.now())) {
                    throw new FinancialException("LISTING_NOT_ACTIVE", "Marketplace listing is not active");
                }
                if (listing.quantity() < quantity) {
                    throw new FinancialException(
                            "INSUFFICIENT_LISTING_QUANTITY",
                            "The listing does not contain the requested quantity"
                    );
                }
                UUID purchaseId = UUID.randomUUID();
                // Total is unit price times quantity with no rounding. For example, 2.50 times 4
                // gives 10.00.
                BigDecimal total = listing.unitPrice().multiply(BigDecimal.valueOf(quantity));
                long now = Instant.now().toEpochMilli();
                // The purchase row is written before the stock update. If either statement raises
                // a constraint violation, the outer catch reloads the purchase by key instead of
                // failing.
                try (PreparedStatement purchase = connection.prepareStatement(
                        "INSERT INTO lr_listing_purchases(id,listing_id,buyer_id,quantity," +
                                "unit_price,total_price,idempotency_key,status,transaction_id," +
                                "created_at,updated_at) VALUES (?,?,?,?,?,?,?,?,NULL,?,?)"
                )) {
                    purchase.setString(1, purchaseId.toString());
                    purchase.setString(2, listingId.toString());
                    purchase.setString(3, buyerId.toString());
                    purchase.setInt(4, quantity);
                    purchase.setBigDecimal(5, listing.unitPrice());
                    purchase.setBigDecimal(6, total);
                    purchase.setString(7, key);
                    purchase.setString(8, "RESERVED");
                    purchase.setLong(9, now);
                    purchase.setLong(10, now);
                    purchase.executeUpdate();
                }
                int remaining = listing.quantity() - quantity;
                // Optimistic update: fails if the listing changed since it was read
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE lr_listings SET quantity=?,status=?,version=version+1 " +
                                "WHERE id=? AND version=? AND status=? AND quantity>=?"
                )) {
                    update.setInt(1, remaining);
                    // Buying the last units marks the listing SOLD. With 5 in stock, buying 5
                    // leaves 0 and SOLD, while buying 3 leaves 2 and ACTIVE.
                    update.setString(2, remaining == 0
                            ? MarketListing.ListingStatus.SOLD.name()
                            : MarketListing.ListingStatus.ACTIVE.name());
                    update.setString(3, listingId.toString());
                    update.setLong(4, listing.version());
                    update.setString(5, MarketListing.ListingStatus.ACTIVE.name());
                    update.setInt(6, quantity);
                    // No row updated means the version, status or quantity changed since the read
                    // above. Throwing here rolls back the purchase row inserted earlier in this
                    // transaction.
                    if (update.executeUpdate() != 1) {
                        throw new FinancialException("LISTING_CONFLICT", "Marketplace listing changed concurrently");
                    }
                }
                connection.commit();
                // The context carries the listing as read before the update, with its old quantity
                // and version. The transaction id is null until finalizePurchase records one.
                return new PurchaseContext(
                        purchaseId,
                        listing,
                        buyerId,
                        quantity,
                        total,
                        key,
                        "RESERVED",
                        null
                );
            } catch (RuntimeException | SQLException error) {
                // Any failure, runtime or SQL, rolls back before it propagates. The connection is
                // then closed by try-with-resources.
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            // A constraint violation is treated as another request having stored this key first,
            // so that request's purchase is returned. If no purchase can be found under the key,
            // the failure is reported as persistence.
            if (isConstraintViolation(error)) {
                return findPurchase(key)
                        .orElseThrow(() -> new PersistenceException(
                                "Purchase reservation conflicted but is unavailable",
                                error
                        ));
            }
            throw new PersistenceException("Could not reserve marketplace purchase", error);
        }
    }

    /**
     * Marks the purchase PAID and queues the buyer's delivery in one transaction, then reads back
     * the listing with its updated stock.
     */
    private MarketListing finalizePurchase(PurchaseContext purchase, UUID transactionId) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement statement = connection.prepareStatement(
                        "UPDATE lr_listing_purchases SET status=?,transaction_id=?,updated_at=? " +
                                "WHERE id=? AND status=?"
                )) {
                    statement.setString(1, "PAID");
                    statement.setString(2, transactionId.toString());
                    statement.setLong(3, Instant.now().toEpochMilli());
                    statement.setString(4, purchase.id().toString());
                    statement.setString(5, "RESERVED");
                    int updated = statement.executeUpdate();
                    // Zero rows updated is accepted when the row is already PAID, as with a
                    // replayed RESERVED context finalized a second time. Any other status, such as
                    // FAILED, is a conflict, and a missing row surfaces from purchaseStatus as a
                    // persistence error.
                    if (updated == 0 && !purchaseStatus(connection, purchase.id()).equals("PAID")) {
                        throw new FinancialException("PURCHASE_STATE_CONFLICT", "Purchase state changed concurrently");
                    }
                }
                // The delivery's source is the purchase id. Because insertDelivery tolerates
                // constraint violations, a second finalize of the same purchase still commits.
                insertDelivery(
                        connection,
                        purchase.buyerId(),
                        "MARKETPLACE",
                        purchase.id(),
                        purchase.listing().itemPayload(),
                        purchase.quantity()
                );
                // The commit comes before the read-back, so the returned listing reflects
                // committed state.
                connection.commit();
                return findListing(connection, purchase.listing().id())
                        .orElseThrow(() -> new FinancialException("LISTING_NOT_FOUND", "Marketplace listing does not exist"));
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not finalize marketplace purchase", error);
        }
    }

    /**
     * Runs on its own connection after the purchase chain failed. Its SQL failures are attached to
     * the original error as suppressed and never thrown, so the caller always sees the failure
     * that started the restore.
     */
    private void restoreReservation(PurchaseContext purchase, Throwable error) {
        try (Connection connection = dataSource.getConnection()) {
            // Money already moved: keep the reservation
            if (financialTransactionId(connection, purchase.idempotencyKey()).isPresent()) {
                return;
            }
            // Auto-commit is turned off only after the transaction lookup, so the early return
            // above leaves nothing open.
            connection.setAutoCommit(false);
            try {
                int restored;
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE lr_listing_purchases SET status=?,updated_at=? " +
                                "WHERE id=? AND status=?"
                )) {
                    // The update is conditional on RESERVED, so a purchase already PAID or FAILED
                    // is left as it is and restored stays 0.
                    update.setString(1, "FAILED");
                    update.setLong(2, Instant.now().toEpochMilli());
                    update.setString(3, purchase.id().toString());
                    update.setString(4, "RESERVED");
                    restored = update.executeUpdate();
                }
                // Stock is returned only when this call moved the purchase from RESERVED to
                // FAILED. Running it twice therefore cannot add the quantity back twice. A listing
                // cancelled or expired meanwhile has already handed back its remaining stock and
                // stays closed: the reserved items go back to the seller as a delivery instead.
                boolean closed = restored == 1 && findListing(connection, purchase.listing().id())
                        .map(MarketListing::status)
                        .filter(status -> status == MarketListing.ListingStatus.CANCELLED
                                || status == MarketListing.ListingStatus.EXPIRED)
                        .isPresent();
                // The returned items are queued for the seller under the purchase id, which keeps
                // them apart from the LISTING_RETURN delivery that cancelBlocking created under
                // the listing id.
                if (closed) {
                    insertDelivery(
                            connection,
                            purchase.listing().sellerId(),
                            "LISTING_RETURN",
                            purchase.id(),
                            purchase.listing().itemPayload(),
                            purchase.quantity()
                    );
                } else if (restored == 1) {
                    // The stock is added back and the status forced to ACTIVE, so a listing this
                    // reservation had sold out reopens. For example, 5 listed and 5 reserved gives
                    // SOLD with 0, and the restore gives ACTIVE with 5. The version bump makes
                    // in-flight reservations based on an older read fail.
                    try (PreparedStatement listing = connection.prepareStatement(
                            "UPDATE lr_listings SET quantity=quantity+?,status=?," +
                                    "version=version+1 WHERE id=?"
                    )) {
                        listing.setInt(1, purchase.quantity());
                        listing.setString(2, MarketListing.ListingStatus.ACTIVE.name());
                        listing.setString(3, purchase.listing().id().toString());
                        listing.executeUpdate();
                    }
                }
                connection.commit();
            } catch (SQLException failure) {
                // Only SQL failures are rolled back and recorded here.
                rollback(connection);
                error.addSuppressed(failure);
            }
        } catch (SQLException failure) {
            error.addSuppressed(failure);
        }
    }

    /**
     * Cancels only if the listing is still ACTIVE at the version the caller read. In the same
     * transaction, the remaining stock goes back to the seller as a delivery.
     */
    private MarketListing cancelBlocking(MarketListing listing) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE lr_listings SET status=?,version=version+1 " +
                                "WHERE id=? AND status=? AND version=?"
                )) {
                    update.setString(1, MarketListing.ListingStatus.CANCELLED.name());
                    update.setString(2, listing.id().toString());
                    update.setString(3, MarketListing.ListingStatus.ACTIVE.name());
                    update.setLong(4, listing.version());
                    if (update.executeUpdate() != 1) {
                        throw new FinancialException(
                                "LISTING_STATE_CONFLICT",
                                "Listing cannot be cancelled in its current state"
                        );
                    }
                }
                // The delivery uses the listing id as its source, so any later return for this
                // listing that also uses the listing id is ignored by insertDelivery.
                if (listing.quantity() > 0) {
                    insertDelivery(
                            connection,
                            listing.sellerId(),
                            "LISTING_RETURN",
                            listing.id(),
                            listing.itemPayload(),
                            listing.quantity()
                    );
                }
                connection.commit();
                // Read back after commit, so the returned listing shows CANCELLED and its
                // incremented version.
                return findListing(connection, listing.id())
                        .orElseThrow(() -> new FinancialException("LISTING_NOT_FOUND", "Marketplace listing does not exist"));
            } catch (RuntimeException | SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not cancel marketplace listing", error);
        }
    }

    /**
     * The expiry pass comes first, so up to 1000 overdue listings are closed and their stock
     * returned before the page is read. Its failure fails the browse.
     */
    private List<MarketListing> browseBlocking(
            String currencyCode,
            int page,
            int pageSize
    ) {
        expireListings(1_000);
        String sql = "SELECT * FROM lr_listings WHERE status=? AND currency_code=? " +
                "ORDER BY created_at DESC LIMIT ? OFFSET ?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, MarketListing.ListingStatus.ACTIVE.name());
            // The currency code is upper-cased with Locale.ROOT so the match does not depend on
            // the default locale. This also means null currency fails here with a
            // NullPointerException.
            statement.setString(2, currencyCode.toUpperCase(Locale.ROOT));
            statement.setInt(3, pageSize);
            // The offset skips whole pages. Page 2 with page size 20 skips 40 rows and returns
            // rows 41 to 60, newest first.
            statement.setInt(4, page * pageSize);
            List<MarketListing> listings = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    listings.add(readListing(result));
                }
            }
            // Returns an unmodifiable copy, so callers cannot change the list.
            return List.copyOf(listings);
        } catch (SQLException error) {
            throw new PersistenceException("Could not browse marketplace", error);
        }
    }

    /**
     * Works in two phases: it collects overdue listings on one connection, then expires each on
     * its own connection and transaction. A failure partway throws, and the listings expired
     * before it stay committed.
     */
    private int expireListings(int limit) {
        List<MarketListing> expired = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM lr_listings WHERE status=? AND expires_at<? " +
                             "ORDER BY expires_at LIMIT ?"
             )) {
            statement.setString(1, MarketListing.ListingStatus.ACTIVE.name());
            // Strictly earlier than now, so a listing expiring this exact millisecond waits for
            // the next pass. Oldest expiries are taken first.
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.setInt(3, limit);
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    expired.add(readListing(result));
                }
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not find expired marketplace listings", error);
        }
        for (MarketListing listing : expired) {
            expireListing(listing);
        }
        // Counts listings selected, not listings whose update succeeded.
        return expired.size();
    }

    /**
     * Expires the listing only if it is still ACTIVE at the version read by expireListings. If
     * another writer got there first, no row changes, no delivery is queued and the commit writes
     * nothing.
     */
    private void expireListing(MarketListing listing) {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement statement = connection.prepareStatement(
                    "UPDATE lr_listings SET status=?,version=version+1 " +
                            "WHERE id=? AND status=? AND version=?"
            )) {
                statement.setString(1, MarketListing.ListingStatus.EXPIRED.name());
                statement.setString(2, listing.id().toString());
                statement.setString(3, MarketListing.ListingStatus.ACTIVE.name());
                statement.setLong(4, listing.version());
                // The delivery uses source type LISTING_EXPIRY with the listing id as its source,
                // which sets it apart from cancel returns.
                if (statement.executeUpdate() == 1 && listing.quantity() > 0) {
                    insertDelivery(
                            connection,
                            listing.sellerId(),
                            "LISTING_EXPIRY",
                            listing.id(),
                            listing.itemPayload(),
                            listing.quantity()
                    );
                }
                connection.commit();
            } catch (SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not expire marketplace listing", error);
        }
    }

    /**
     * Rebuilds a purchase context from its stored row joined to its listing, and only the first
     * matching row is used. The listing columns are aliased so they do not clash with the
     * purchase's own quantity, status and created_at.
     */
    private Optional<PurchaseContext> findPurchase(String key) {
        String sql = "SELECT p.*,l.seller_id,l.item_payload,l.currency_code," +
                "l.quantity AS listing_quantity,l.status AS listing_status," +
                "l.created_at AS listing_created_at,l.expires_at,l.metadata,l.version " +
                "FROM lr_listing_purchases p JOIN lr_listings l ON l.id=p.listing_id " +
                "WHERE p.idempotency_key=?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) return Optional.empty();
                // Unit price comes from the purchase row, the price at reservation time. Quantity,
                // status and version are the listing's current values.
                MarketListing listing = new MarketListing(
                        UUID.fromString(result.getString("listing_id")),
                        UUID.fromString(result.getString("seller_id")),
                        result.getString("item_payload"),
                        result.getBigDecimal("unit_price"),
                        result.getString("currency_code"),
                        result.getInt("listing_quantity"),
                        MarketListing.ListingStatus.valueOf(result.getString("listing_status")),
                        Instant.ofEpochMilli(result.getLong("listing_created_at")),
                        Instant.ofEpochMilli(result.getLong("expires_at")),
                        MapCodec.decode(result.getString("metadata")),
                        result.getLong("version")
                );
                // Null until finalizePurchase records the transaction, so RESERVED and FAILED
                // purchases carry no transaction id.
                String transactionId = result.getString("transaction_id");
                return Optional.of(new PurchaseContext(
                        UUID.fromString(result.getString("id")),
                        listing,
                        UUID.fromString(result.getString("buyer_id")),
                        result.getInt("quantity"),
                        result.getBigDecimal("total_price"),
                        result.getString("idempotency_key"),
                        result.getString("status"),
                        transactionId == null ? null : UUID.fromString(transactionId)
                ));
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not find marketplace purchase", error);
        }
    }

    /**
     * Missing listings fail the stage with LISTING_NOT_FOUND, and SQL errors fail it with
     * PersistenceException.
     */
    private CompletionStage<MarketListing> findRequired(UUID listingId) {
        return CompletableFuture.supplyAsync(() -> findListingBlocking(listingId), executor);
    }

    private MarketListing findListingBlocking(UUID listingId) {
        try (Connection connection = dataSource.getConnection()) {
            return findListing(connection, listingId)
                    .orElseThrow(() -> new FinancialException("LISTING_NOT_FOUND", "Marketplace listing does not exist"));
        } catch (SQLException error) {
            throw new PersistenceException("Could not find marketplace listing", error);
        }
    }

    /**
     * Uses the caller's connection, so inside a transaction it sees that transaction's uncommitted
     * writes, such as the status update in restoreReservation.
     */
    private Optional<MarketListing> findListing(Connection connection, UUID listingId)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM lr_listings WHERE id=?"
        )) {
            statement.setString(1, listingId.toString());
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(readListing(result)) : Optional.empty();
            }
        }
    }

    private MarketListing readListing(ResultSet result) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what tells a missing expiry apart from the
        // epoch.
        long expires = result.getLong("expires_at");
        Instant expiresAt = result.wasNull() ? null : Instant.ofEpochMilli(expires);
        return new MarketListing(
                UUID.fromString(result.getString("id")),
                UUID.fromString(result.getString("seller_id")),
                result.getString("item_payload"),
                result.getBigDecimal("unit_price"),
                result.getString("currency_code"),
                result.getInt("quantity"),
                MarketListing.ListingStatus.valueOf(result.getString("status")),
                Instant.ofEpochMilli(result.getLong("created_at")),
                expiresAt,
                MapCodec.decode(result.getString("metadata")),
                result.getLong("version")
        );
    }

    /**
     * Queues a PENDING, unclaimed delivery on the caller's connection, so it commits or rolls back
     * with the caller's transaction.
     */
    private void insertDelivery(
            Connection connection,
            UUID owner,
            String sourceType,
            UUID sourceId,
            String payload,
            int quantity
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO lr_item_deliveries(id,owner_id,source_type,source_id," +
                        "item_payload,quantity,status,created_at,claimed_at) " +
                        "VALUES (?,?,?,?,?,?,?,?,NULL)"
        )) {
            statement.setString(1, UUID.randomUUID().toString());
            statement.setString(2, owner.toString());
            statement.setString(3, sourceType);
            statement.setString(4, sourceId.toString());
            statement.setString(5, payload);
            statement.setInt(6, quantity);
            statement.setString(7, ItemDelivery.DeliveryStatus.PENDING.name());
            statement.setLong(8, Instant.now().toEpochMilli());
            try {
                statement.executeUpdate();
            } catch (SQLException error) {
                // A duplicate delivery for the same source is ignored
                if (!isConstraintViolation(error)) throw error;
            }
        }
    }

    /**
     * Oldest first, and only deliveries still PENDING, so claimed ones are left out.
     */
    private List<ItemDelivery> pendingDeliveriesBlocking(UUID ownerId, int limit) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT * FROM lr_item_deliveries WHERE owner_id=? AND status=? " +
                             "ORDER BY created_at LIMIT ?"
             )) {
            statement.setString(1, ownerId.toString());
            statement.setString(2, ItemDelivery.DeliveryStatus.PENDING.name());
            statement.setInt(3, limit);
            List<ItemDelivery> deliveries = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    deliveries.add(readDelivery(result));
                }
            }
            return List.copyOf(deliveries);
        } catch (SQLException error) {
            throw new PersistenceException("Could not read pending item deliveries", error);
        }
    }

    private void markDeliveredBlocking(UUID deliveryId, UUID ownerId) {
        updateClaimedDelivery(deliveryId, ownerId, ItemDelivery.DeliveryStatus.DELIVERED);
    }

    /**
     * Stamps claimed_at with the claim time. Only one concurrent caller can see a row still
     * PENDING, so only one gets true.
     */
    private boolean reserveDeliveryBlocking(UUID deliveryId, UUID ownerId) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE lr_item_deliveries SET status=?,claimed_at=? " +
                             "WHERE id=? AND owner_id=? AND status=?"
             )) {
            statement.setString(1, ItemDelivery.DeliveryStatus.CLAIMING.name());
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.setString(3, deliveryId.toString());
            statement.setString(4, ownerId.toString());
            statement.setString(5, ItemDelivery.DeliveryStatus.PENDING.name());
            return statement.executeUpdate() == 1;
        } catch (SQLException error) {
            throw new PersistenceException("Could not reserve item delivery", error);
        }
    }

    /**
     * Finishes a claim by moving a CLAIMING delivery owned by ownerId to the given status.
     * claimed_at is overwritten with the finishing time.
     */
    private void updateClaimedDelivery(
            UUID deliveryId,
            UUID ownerId,
            ItemDelivery.DeliveryStatus replacement
    ) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(
                     "UPDATE lr_item_deliveries SET status=?,claimed_at=? " +
                             "WHERE id=? AND owner_id=? AND status=?"
             )) {
            statement.setString(1, replacement.name());
            statement.setLong(2, Instant.now().toEpochMilli());
            statement.setString(3, deliveryId.toString());
            statement.setString(4, ownerId.toString());
            statement.setString(5, ItemDelivery.DeliveryStatus.CLAIMING.name());
            // Zero rows means the delivery is missing, owned by someone else, never claimed or
            // already finished. All these cases give the same error.
            if (statement.executeUpdate() != 1) {
                throw new FinancialException(
                        "DELIVERY_STATE_CONFLICT",
                        "Item delivery is not reserved for this owner"
                );
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not complete item delivery", error);
        }
    }

    /**
     * claimed_at is null for deliveries that were never claimed, which is why wasNull is checked.
     */
    private ItemDelivery readDelivery(ResultSet result) throws SQLException {
        long claimed = result.getLong("claimed_at");
        Instant claimedAt = result.wasNull() ? null : Instant.ofEpochMilli(claimed);
        return new ItemDelivery(
                UUID.fromString(result.getString("id")),
                UUID.fromString(result.getString("owner_id")),
                result.getString("source_type"),
                UUID.fromString(result.getString("source_id")),
                result.getString("item_payload"),
                result.getInt("quantity"),
                ItemDelivery.DeliveryStatus.valueOf(result.getString("status")),
                Instant.ofEpochMilli(result.getLong("created_at")),
                claimedAt
        );
    }

    /**
     * A missing row is raised as SQLException, so finalizePurchase reports it as a persistence
     * failure rather than a state conflict.
     */
    private String purchaseStatus(Connection connection, UUID purchaseId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT status FROM lr_listing_purchases WHERE id=?"
        )) {
            statement.setString(1, purchaseId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) throw new SQLException("Purchase does not exist");
                return result.getString(1);
            }
        }
    }

    /**
     * Looks up the transfer by the purchase's idempotency key, the same key purchase passes to the
     * transfer. A result means money moved under that key.
     */
    private Optional<UUID> financialTransactionId(
            Connection connection,
            String idempotencyKey
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT id FROM lr_transactions WHERE idempotency_key=?"
        )) {
            statement.setString(1, idempotencyKey);
            try (ResultSet result = statement.executeQuery()) {
                return result.next()
                        ? Optional.of(UUID.fromString(result.getString(1)))
                        : Optional.empty();
            }
        }
    }

    /**
     * An unknown code fails the returned stage with CURRENCY_NOT_FOUND, so list never reaches
     * account lookup or insertion.
     */
    private CompletionStage<CurrencyDefinition> requiredCurrency(String code) {
        return currencyRepository.findByCode(code).thenApply(found -> found.orElseThrow(() ->
                new FinancialException("CURRENCY_NOT_FOUND", "Currency does not exist")
        ));
    }

    /**
     * Accepted ranges: a non-blank payload of at most 131072 characters, a price above zero, a
     * quantity from 1 to 2304, and a lifetime from one minute to 365 days. All four checks run
     * before any lookup.
     */
    private void validateListing(
            String payload,
            BigDecimal price,
            int quantity,
            Duration lifetime
    ) {
        if (payload == null || payload.isBlank() || payload.length() > MAXIMUM_PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("Invalid item payload");
        }
        if (price == null || price.signum() <= 0) {
            throw new IllegalArgumentException("Price must be positive");
        }
        if (quantity < 1 || quantity > 36 * 64) {
            throw new IllegalArgumentException("Invalid listing quantity");
        }
        if (lifetime == null || lifetime.compareTo(MINIMUM_LIFETIME) < 0
                || lifetime.compareTo(MAXIMUM_LIFETIME) > 0) {
            throw new IllegalArgumentException("Invalid listing lifetime");
        }
    }

    /**
     * Keys must be non-blank and at most 128 characters. Null, empty or whitespace-only keys are
     * rejected.
     */
    private void validateIdempotencyKey(String key) {
        if (key == null || key.isBlank() || key.length() > 128) {
            throw new IllegalArgumentException("Invalid idempotency key");
        }
    }

    /**
     * Peels nested CompletionException and ExecutionException wrappers down to the first other
     * cause. A wrapper with no cause is returned as it is, so the result is never null for a
     * non-null input.
     */
    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException
                || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    // SQLSTATE class 23, SQLite code 19 or MySQL code 1062: constraint violation
    private boolean isConstraintViolation(SQLException error) {
        // A SQLState such as 23505 or 23000 matches by its two-digit class prefix.
        String state = error.getSQLState();
        // && binds tighter than ||, so the null guard applies only to the state check, and the
        // vendor error codes are tested even when the state is null.
        return state != null && state.startsWith("23")
                || error.getErrorCode() == 19
                || error.getErrorCode() == 1_062;
    }

    /**
     * Rollback failures are swallowed so the error that caused the rollback is the one that
     * propagates.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Carries a reservation from reservePurchase through transfer, finalize and restore. Status
     * holds the strings RESERVED, PAID or FAILED. Only findPurchase ever sets a transaction id.
     */
    private record PurchaseContext(
            UUID id,
            MarketListing listing,
            UUID buyerId,
            int quantity,
            BigDecimal totalPrice,
            String idempotencyKey,
            String status,
            UUID transactionId
    ) {}
}
