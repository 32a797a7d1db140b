/*
 * Runs an escrow-backed auction house on top of JDBC tables: creating an auction opens an escrow
 * account and inserts an ACTIVE row, bidding moves funds into that escrow before the row changes,
 * and settling pays the escrow to the seller or back to the bidder and queues an item delivery.
 * Blocking JDBC work always runs on the injected executor through supplyAsync, while account,
 * currency, transfer and audit calls are chained as stages. Bids and settlements follow one order:
 * reserve a saga keyed by the auction version and idempotency key, transfer money, mark the saga
 * financially completed, apply a version-guarded row update, then mark it completed. settleDue
 * sweeps ended auctions through the same settle path.
 */
package io.github.drarario.ledgerune.auction;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.AuctionService;
import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.auction.Auction;
import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.transaction.saga.JdbcSagaCoordinator;
import io.github.drarario.ledgerune.util.IdempotencyKeys;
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
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import static java.util.concurrent.CompletableFuture.supplyAsync;

// Bids move real funds from the bidder to escrow before the auction's current bid and highest bidder change. The persisted version prevents a stale settlement or bid from overwriting the fresh state.
public final class JdbcAuctionService implements AuctionService {
    /**
     * Bounds checked by validatePayloadAndDuration; both ends are inclusive, so exactly 5 minutes
     * or exactly 90 days is accepted.
     */
    private static final Duration MINIMUM_DURATION = Duration.ofMinutes(5), MAXIMUM_DURATION = Duration.ofDays(90);
    private static final int MAXIMUM_PAYLOAD_LENGTH = 131_072;
    /**
     * The executor runs every blocking JDBC method here, and serverId is attached to each audit
     * record this service writes.
     */
    private final DataSource dataSource; private final Executor executor; private final DefaultAccountService accountService; private final CurrencyRepository currencyRepository; private final AccountTransferService transfers; private final JdbcSagaCoordinator sagas; private final AuditService auditService; private final String serverId;
    public JdbcAuctionService(DataSource dataSource, Executor executor, DefaultAccountService accountService, CurrencyRepository currencyRepository, AccountTransferService transfers, JdbcSagaCoordinator sagas, AuditService auditService, String serverId) { this.dataSource=dataSource; this.executor=executor; this.accountService=accountService; this.currencyRepository=currencyRepository; this.transfers=transfers; this.sagas=sagas; this.auditService=auditService; this.serverId=serverId; }

    /**
     * Payload and duration are checked before any stage is built, so a bad value throws straight
     * from this call instead of failing the returned stage. Currency, reserve and buyout problems
     * surface later, as a failed stage.
     */
    @Override public CompletionStage<Auction> create(UUID seller, String payload, String currency, BigDecimal starting, BigDecimal reserve, BigDecimal buyout, Duration duration) {
        validatePayloadAndDuration(payload, duration); UUID auctionId=UUID.randomUUID();
        return requiredCurrency(currency).thenCompose(currencyDefinition -> {
            // Reserve and buyout are optional; each one given is normalized and validated against
            // the currency just like the starting price.
            BigDecimal normalizedStarting=normalize(currencyDefinition, starting), normalizedReserve=nullableAmount(currencyDefinition, reserve), normalizedBuyout=nullableAmount(currencyDefinition, buyout);
            // Prices are compared after normalization, so starting 10 with reserve 8 is rejected,
            // while a reserve equal to the starting price passes.
            if(normalizedReserve!=null&&normalizedReserve.compareTo(normalizedStarting)<0) throw new IllegalArgumentException("Reserve price cannot be lower than the starting price");
            if(normalizedBuyout!=null&&normalizedBuyout.compareTo(normalizedStarting)<0) throw new IllegalArgumentException("Buyout price cannot be lower than the starting price");
            // The escrow account is created first and owned by the new auction id, so the inserted
            // row can point at it. If the insert fails, that account already exists.
            return accountService.create(auctionId, AccountType.ESCROW, currencyDefinition.code()).thenCompose(escrow -> supplyAsync(() -> insertAuction(auctionId, seller, escrow.id(), payload, currencyDefinition.code(), normalizedStarting, normalizedReserve, normalizedBuyout, duration), executor))
                    .thenCompose(auction -> auditService.record(seller, "auction.create", "auction", auction.id().toString(), Map.of("starting_price", normalizedStarting.toPlainString()), serverId).thenApply(ignored -> auction));
        });
    }

    /**
     * Pre-checks come first (seller, status, end time, positive amount), then the minimum price,
     * then accounts. The saga reservation follows, and funds move only after that.
     */
    @Override public CompletionStage<Auction> bid(UUID auctionId, UUID bidder, BigDecimal amount, String idempotencyKey) {
        return findRequired(auctionId).thenCompose(auction -> {
            validateBid(auction, bidder, amount);
            return requiredCurrency(auction.currencyCode()).thenCompose(currency -> {
                // The first bid must reach the starting price. Later bids must beat the current
                // bid by the currency's minimumTransaction. With a current bid of 50 and a
                // minimumTransaction of 0.01, the minimum is 50.01.
                BigDecimal normalizedAmount=normalize(currency, amount), minimum=auction.currentBid()==null?auction.startingPrice():auction.currentBid().add(currency.minimumTransaction());
                if(normalizedAmount.compareTo(minimum)<0) return CompletableFuture.failedFuture(new FinancialException("BID_TOO_LOW","Bid is below the required minimum"));
                // Both personal accounts are resolved up front. The previous bidder's account is
                // needed so the transfer can also involve the prior escrowed bid.
                CompletableFuture<Account> newBidder=accountService.getOrCreatePrimary(bidder, AccountType.PERSONAL, auction.currencyCode()).toCompletableFuture();
                CompletableFuture<Account> previousBidder=auction.highestBidderId()==null?CompletableFuture.completedFuture(null):accountService.getOrCreatePrimary(auction.highestBidderId(), AccountType.PERSONAL, auction.currencyCode()).toCompletableFuture();
                // The reservation is keyed by the auction's current version. Two bids read against
                // the same version compete for one reservation, and only one idempotency key can
                // hold it.
                return CompletableFuture.allOf(newBidder, previousBidder).thenCompose(ignored -> supplyAsync(() -> sagas.reserve("AUCTION", auction.id(), "BID", auction.version(), idempotencyKey), executor).thenCompose(reservation -> {
                    // A reservation returned with a different key belongs to another request on
                    // this version, so this bid fails rather than moving money twice.
                    if(!reservation.idempotencyKey().equals(idempotencyKey)) return CompletableFuture.failedFuture(new FinancialException("AUCTION_CONFLICT","Another bid is already being processed; retry with a new request"));
                    // Idempotent retry after a crash: reuse the already completed result instead of mutating escrow again.
                    if(reservation.completed()) return findRequired(auctionId);
                    // The join calls here cannot block, because allOf has already completed both
                    // futures.
                    UUID previousAccountId=previousBidder.join()==null?null:previousBidder.join().id();
                    // Passes the new bidder's account and amount together with the previous
                    // bidder's account and bid, using the reservation's key, so the whole escrow
                    // change is one idempotent transfer.
                    return transfers.replaceEscrowBid(auction.escrowAccountId(), newBidder.join().id(), normalizedAmount, previousAccountId, auction.currentBid(), bidder, reservation.idempotencyKey(), Map.of("auction_id", auction.id().toString(), "total_bid", normalizedAmount.toPlainString()))
                            .thenCompose(transaction -> supplyAsync(() -> finalizeBid(auction, bidder, normalizedAmount, transaction, reservation), executor))
                            .thenCompose(updated -> auditService.record(bidder, "auction.bid", "auction", auctionId.toString(), Map.of("amount", normalizedAmount.toPlainString()), serverId).thenApply(audit -> updated))
                            .exceptionallyCompose(error -> supplyAsync(() -> { sagas.abandonIfUnfunded(reservation); throw new CompletionException(unwrap(error)); }, executor));
                }));
            });
        });
    }

    /**
     * Buyout is a bid at exactly the buyout price followed by a settle. The two steps use distinct
     * child keys of one idempotency key, so retrying a buyout replays both steps consistently.
     * Settle accepts the early finish because the current bid now reaches the buyout price.
     */
    @Override public CompletionStage<Auction> buyout(UUID auctionId, UUID buyer, String idempotencyKey) { return findRequired(auctionId).thenCompose(auction -> { if(auction.buyoutPrice()==null) return CompletableFuture.failedFuture(new FinancialException("BUYOUT_UNAVAILABLE","Auction does not have a buyout price")); return bid(auctionId, buyer, auction.buyoutPrice(), IdempotencyKeys.child(idempotencyKey,"bid")).thenCompose(ignored -> settle(auctionId, IdempotencyKeys.child(idempotencyKey,"settle"))); }); }
    /**
     * Only the seller may cancel, and only while no bid exists, so no escrowed funds need
     * returning. cancelBlocking still re-checks status and version in the database.
     */
    @Override public CompletionStage<Auction> cancel(UUID auctionId, UUID actor) { return findRequired(auctionId).thenCompose(auction -> { if(!auction.sellerId().equals(actor)) return CompletableFuture.failedFuture(new FinancialException("AUCTION_ACCESS_DENIED","Only the seller can cancel this auction")); if(auction.currentBid()!=null) return CompletableFuture.failedFuture(new FinancialException("AUCTION_HAS_BIDS","An auction with bids cannot be cancelled")); return supplyAsync(() -> cancelBlocking(auction), executor).thenCompose(updated -> auditService.record(actor, "auction.cancel", "auction", auctionId.toString(), Map.of(), serverId).thenApply(ignored -> updated)); }); }

    @Override public CompletionStage<Auction> settle(UUID auctionId, String idempotencyKey) {
        return findRequired(auctionId).thenCompose(auction -> {
            // The buyout price lets settlement run before endsAt. A current bid at or above it
            // counts as reached.
            boolean buyoutReached=auction.buyoutPrice()!=null&&auction.currentBid()!=null&&auction.currentBid().compareTo(auction.buyoutPrice())>=0;
            // Settling an already finished auction is a no-op that returns the stored row, so
            // repeated sweeps succeed. A CANCELLED auction falls through to the not-settleable
            // failure below.
            if(auction.status()==Auction.AuctionStatus.COMPLETED||auction.status()==Auction.AuctionStatus.EXPIRED) return CompletableFuture.completedFuture(auction);
            if(auction.status()!=Auction.AuctionStatus.ACTIVE||(auction.endsAt().isAfter(Instant.now())&&!buyoutReached)) return CompletableFuture.failedFuture(new FinancialException("AUCTION_NOT_SETTLEABLE","Auction cannot be settled yet"));
            // A completed saga means the settlement already ran; return the stored state.
            return supplyAsync(() -> sagas.reserve("AUCTION", auction.id(), "SETTLE", auction.version(), idempotencyKey), executor).thenCompose(reservation -> {
                // A completed reservation means this key already settled the auction, so the fresh
                // row is returned and no second transfer is made.
                if(reservation.completed()) return findRequired(auctionId);
                // Success requires a bid that meets the reserve. With a reserve of 100 and a
                // current bid of 80, success is false: the 80 is refunded to the bidder and the
                // auction ends EXPIRED.
                boolean success=auction.currentBid()!=null&&(auction.reservePrice()==null||auction.currentBid().compareTo(auction.reservePrice())>=0);
                // Without any bid there is no escrow to pay out. The auction expires with no
                // transaction and the item goes back to the seller.
                if(auction.currentBid()==null) return supplyAsync(() -> finalizeSettlement(auction, false, reservation, null), executor);
                // The payee is the seller on success and the highest bidder on a refund. The full
                // current bid is moved out of escrow as a SALE or REFUND.
                UUID destination=success?auction.sellerId():auction.highestBidderId();
                return accountService.getOrCreatePrimary(destination, AccountType.PERSONAL, auction.currencyCode()).thenCompose(account -> transfers.transfer(auction.escrowAccountId(), account.id(), auction.currentBid(), success?TransactionType.SALE:TransactionType.REFUND, destination, success?"Auction settlement":"Auction reserve refund", reservation.idempotencyKey(), Map.of("auction_id", auction.id().toString()))).thenCompose(transaction -> supplyAsync(() -> finalizeSettlement(auction, success, reservation, transaction), executor)).thenCompose(updated -> auditService.record(auction.sellerId(), "auction.settle", "auction", auction.id().toString(), Map.of("successful", Boolean.toString(success)), serverId).thenApply(ignored -> updated));
            });
        });
    }

    /**
     * A missing auction yields an empty Optional here. findRequired turns the same absence into
     * AUCTION_NOT_FOUND.
     */
    @Override public CompletionStage<Optional<Auction>> find(UUID auctionId) { return supplyAsync(() -> findOptionalBlocking(auctionId), executor); }
    /**
     * Pages are zero-based, and pageSize must be 1 to 100. Page 2 with size 20 skips 40 rows.
     */
    @Override public CompletionStage<List<Auction>> browse(String currencyCode, int page, int pageSize) { if(page<0||pageSize<1||pageSize>100) return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid auction page")); return supplyAsync(() -> browseBlocking(currencyCode,page,pageSize), executor); }

    /**
     * The batch size must be between 1 and 1000. The returned count covers only settles that
     * completed normally; each failure is swallowed so one bad auction does not stop the rest.
     */
    @Override public CompletionStage<Integer> settleDue(int limit) {
        if(limit<1||limit>1000) return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid auction settlement batch size"));
        // The idempotency key is built from the auction id and its end time in milliseconds. A
        // later sweep of the same still-active auction therefore reuses the same saga reservation.
        return supplyAsync(() -> dueAuctions(limit), executor).thenCompose(auctions -> { AtomicInteger settled=new AtomicInteger(); CompletableFuture<?>[] futures=auctions.stream().map(auction -> settle(auction.id(),"auction-settle:"+auction.id()+":"+auction.endsAt().toEpochMilli()).thenRun(settled::incrementAndGet).exceptionally(error -> null).toCompletableFuture()).toArray(CompletableFuture[]::new); return CompletableFuture.allOf(futures).thenApply(ignored -> settled.get()); });
    }

    /**
     * The in-memory Auction and the inserted row agree: version 0, no bid or highest bidder, start
     * now, end now plus the duration, and empty metadata.
     */
    private Auction insertAuction(UUID id, UUID seller, UUID escrow, String payload, String currency, BigDecimal starting, BigDecimal reserve, BigDecimal buyout, Duration duration) {
        Instant now=Instant.now(); Auction auction=new Auction(id, seller, escrow, payload, currency, starting, reserve, buyout, null, null, now, now.plus(duration), Auction.AuctionStatus.ACTIVE, Map.of(), 0);
        String sql="INSERT INTO lr_auctions(id,seller_id,escrow_account_id,item_payload,currency_code,starting_price,reserve_price,buyout_price,current_bid,highest_bidder_id,starts_at,ends_at,status,metadata,version) VALUES (?,?,?,?,?,?,?,?,NULL,NULL,?,?,?,?,?)";
        // Times are stored as epoch milliseconds, and readAuction converts them back with
        // Instant.ofEpochMilli.
        try (Connection connection=dataSource.getConnection(); PreparedStatement statement=connection.prepareStatement(sql)) { statement.setString(1,id.toString()); statement.setString(2,seller.toString()); statement.setString(3,escrow.toString()); statement.setString(4,payload); statement.setString(5,currency); statement.setBigDecimal(6,starting); if(reserve==null) statement.setNull(7,java.sql.Types.DECIMAL); else statement.setBigDecimal(7,reserve); if(buyout==null) statement.setNull(8,java.sql.Types.DECIMAL); else statement.setBigDecimal(8,buyout); statement.setLong(9,now.toEpochMilli()); statement.setLong(10,auction.endsAt().toEpochMilli()); statement.setString(11,auction.status().name()); statement.setString(12,""); statement.setLong(13,0); statement.executeUpdate(); return auction; } catch(SQLException e) { throw new PersistenceException("Could not create auction",e); }
    }

    /**
     * Called only after the escrow transfer succeeded. This method must record that fact and then
     * move the row to the new bid.
     */
    private Auction finalizeBid(Auction original, UUID bidder, BigDecimal amount, FinancialTransaction transaction, JdbcSagaCoordinator.Reservation reservation) {
        // Record the financial phase before the local auction update.
        sagas.markFinanciallyCompleted(reservation.id(), transaction.id());
        // Set either by a committed update or by recognizing that this same bid was already
        // applied.
        Auction resolved;
        try (Connection connection=dataSource.getConnection()) { connection.setAutoCommit(false); try {
            // Guarding on ACTIVE status and the version read before the transfer rejects the
            // update if another bid, cancel or settle changed the row in between.
            try (PreparedStatement statement=connection.prepareStatement("UPDATE lr_auctions SET current_bid=?,highest_bidder_id=?,version=version+1 WHERE id=? AND status=? AND version=?")) {
                statement.setBigDecimal(1,amount); statement.setString(2,bidder.toString()); statement.setString(3,original.id().toString()); statement.setString(4,Auction.AuctionStatus.ACTIVE.name()); statement.setLong(5,original.version());
                // When no row matches, the row is re-read. If it already shows this bidder at this
                // exact amount, an earlier attempt applied the bid, so it is returned as success;
                // any other state is a conflict.
                if(statement.executeUpdate()!=1) { Auction current=find(connection, original.id()); if(current.highestBidderId()!=null&&current.highestBidderId().equals(bidder)&&current.currentBid().compareTo(amount)==0) { connection.rollback(); resolved=current; } else throw new FinancialException("AUCTION_STATE_CONFLICT","Auction changed concurrently"); }
                else {
                    // The bid history row stores the transaction id and idempotency key, and it is
                    // written in the same transaction as the auction update.
                    try (PreparedStatement bidStatement=connection.prepareStatement("INSERT INTO lr_auction_bids(id,auction_id,bidder_id,amount,idempotency_key,transaction_id,created_at) VALUES (?,?,?,?,?,?,?)")) {
                        bidStatement.setString(1,UUID.randomUUID().toString()); bidStatement.setString(2,original.id().toString()); bidStatement.setString(3,bidder.toString()); bidStatement.setBigDecimal(4,amount); bidStatement.setString(5,reservation.idempotencyKey()); bidStatement.setString(6,transaction.id().toString()); bidStatement.setLong(7,Instant.now().toEpochMilli()); bidStatement.executeUpdate();
                    }
                    // The row is re-read after commit so the caller gets the incremented version.
                    connection.commit(); resolved=find(connection, original.id());
                }
            }
            } catch(RuntimeException | SQLException e) { rollback(connection); throw e; } } catch(FinancialException e) { throw e; } catch(SQLException e) { throw new PersistenceException("Could not finalize auction bid",e); }
        // Reached on both the fresh-update and already-applied paths. A conflict throws first and
        // leaves the saga financially completed but not completed.
        sagas.markCompleted(reservation.id());
        return resolved;
    }

    /**
     * transaction is null only for an auction without bids, where nothing moved and no financial
     * step is recorded.
     */
    private Auction finalizeSettlement(Auction original, boolean success, JdbcSagaCoordinator.Reservation reservation, FinancialTransaction transaction) {
        if(transaction!=null) sagas.markFinanciallyCompleted(reservation.id(), transaction.id());
        Auction resolved;
        try (Connection connection=dataSource.getConnection()) { connection.setAutoCommit(false); try {
            // A successful sale ends COMPLETED. An auction with no bid, or with an unmet reserve,
            // ends EXPIRED.
            Auction.AuctionStatus status=success?Auction.AuctionStatus.COMPLETED:Auction.AuctionStatus.EXPIRED;
            try (PreparedStatement statement=connection.prepareStatement("UPDATE lr_auctions SET status=?,version=version+1 WHERE id=? AND status=? AND version=?")) { statement.setString(1,status.name()); statement.setString(2,original.id().toString()); statement.setString(3,Auction.AuctionStatus.ACTIVE.name()); statement.setLong(4,original.version());
                // A version miss is accepted when the row already holds the target status, so a
                // repeated settlement returns instead of failing.
                if(statement.executeUpdate()!=1) { Auction current=find(connection, original.id()); if(current.status()==status) { connection.rollback(); resolved=current; } else throw new FinancialException("AUCTION_STATE_CONFLICT","Auction settlement conflicted"); }
                else {
                    // The winner receives the item on success, otherwise it returns to the seller.
                    // The delivery is committed with the status change, so both happen or neither
                    // does.
                    UUID owner=success?original.highestBidderId():original.sellerId();
                    insertDelivery(connection, owner, success?"AUCTION_WIN":"AUCTION_RETURN", original.id(), original.itemPayload(), 1);
                    connection.commit(); resolved=find(connection, original.id());
                }
            }
            } catch(RuntimeException | SQLException e) { rollback(connection); throw e; } } catch(FinancialException e) { throw e; } catch(SQLException e) { throw new PersistenceException("Could not finalize auction settlement",e); }
        sagas.markCompleted(reservation.id());
        return resolved;
    }

    /**
     * Re-checks ACTIVE status and version inside the transaction. An auction that changed after
     * the caller's read fails with a conflict instead of being cancelled.
     */
    private Auction cancelBlocking(Auction original) {
        try (Connection connection=dataSource.getConnection()) { connection.setAutoCommit(false); try (PreparedStatement statement=connection.prepareStatement("UPDATE lr_auctions SET status=?,version=version+1 WHERE id=? AND status=? AND version=?")) { statement.setString(1,Auction.AuctionStatus.CANCELLED.name()); statement.setString(2,original.id().toString()); statement.setString(3,Auction.AuctionStatus.ACTIVE.name()); statement.setLong(4,original.version());
                if(statement.executeUpdate()!=1) throw new FinancialException("AUCTION_STATE_CONFLICT","Auction cannot be cancelled in its current state");
                // Every cancellation queues an AUCTION_CANCEL delivery back to the seller in the
                // same transaction as the status change.
                insertDelivery(connection, original.sellerId(), "AUCTION_CANCEL", original.id(), original.itemPayload(), 1); connection.commit(); return find(connection, original.id()); } catch(RuntimeException | SQLException e) { rollback(connection); throw e; } } catch(FinancialException e) { throw e; } catch(SQLException e) { throw new PersistenceException("Could not cancel auction",e); }
    }

    private Optional<Auction> findOptionalBlocking(UUID auctionId) { try (Connection connection=dataSource.getConnection()) { return findOptional(connection, auctionId); } catch(SQLException e) { throw new PersistenceException("Could not find auction",e); } }
    /**
     * Runs on the caller's connection, so within finalize methods it sees that transaction's own
     * uncommitted or rolled-back state.
     */
    private Optional<Auction> findOptional(Connection connection, UUID auctionId) throws SQLException { try (PreparedStatement statement=connection.prepareStatement("SELECT * FROM lr_auctions WHERE id=?")) { statement.setString(1,auctionId.toString()); try (ResultSet result=statement.executeQuery()) { return result.next()?Optional.of(readAuction(result)):Optional.empty(); } } }
    private Auction find(Connection connection, UUID auctionId) throws SQLException { return findOptional(connection, auctionId).orElseThrow(() -> new FinancialException("AUCTION_NOT_FOUND","Auction does not exist")); }
    private Auction findBlocking(UUID auctionId) { return findOptionalBlocking(auctionId).orElseThrow(() -> new FinancialException("AUCTION_NOT_FOUND","Auction does not exist")); }
    private CompletionStage<Auction> findRequired(UUID auctionId) { return find(auctionId).thenApply(opt -> opt.orElseThrow(() -> new FinancialException("AUCTION_NOT_FOUND","Auction does not exist"))); }
    /**
     * The currency code is upper-cased with Locale.ROOT, so lookups do not depend on the default
     * locale. Results come soonest-ending first, and the returned list is unmodifiable.
     */
    private List<Auction> browseBlocking(String currency, int page, int pageSize) { String sql="SELECT * FROM lr_auctions WHERE currency_code=? AND status=? ORDER BY ends_at LIMIT ? OFFSET ?"; try (Connection c=dataSource.getConnection(); PreparedStatement s=c.prepareStatement(sql)) { s.setString(1,currency.toUpperCase(Locale.ROOT)); s.setString(2,Auction.AuctionStatus.ACTIVE.name()); s.setInt(3,pageSize); s.setInt(4,page*pageSize); List<Auction> auctions=new ArrayList<>(); try (ResultSet r=s.executeQuery()) { while(r.next()) auctions.add(readAuction(r)); } return List.copyOf(auctions); } catch(SQLException e) { throw new PersistenceException("Could not browse auctions",e); } }
    /**
     * Selects ACTIVE auctions whose end time is at or before now, oldest first, up to the limit.
     */
    private List<Auction> dueAuctions(int limit) { try (Connection c=dataSource.getConnection(); PreparedStatement s=c.prepareStatement("SELECT * FROM lr_auctions WHERE status=? AND ends_at<=? ORDER BY ends_at LIMIT ?")) { s.setString(1,Auction.AuctionStatus.ACTIVE.name()); s.setLong(2,Instant.now().toEpochMilli()); s.setInt(3,limit); List<Auction> result=new ArrayList<>(); try (ResultSet r=s.executeQuery()) { while(r.next()) result.add(readAuction(r)); } return List.copyOf(result); } catch(SQLException e) { throw new PersistenceException("Could not find due auctions",e); } }

    /**
     * A NULL highest_bidder_id maps to null, and the epoch-millisecond columns become Instants
     * again.
     */
    private Auction readAuction(ResultSet r) throws SQLException { String bidder=r.getString("highest_bidder_id"); return new Auction(UUID.fromString(r.getString("id")), UUID.fromString(r.getString("seller_id")), UUID.fromString(r.getString("escrow_account_id")), r.getString("item_payload"), r.getString("currency_code"), r.getBigDecimal("starting_price"), r.getBigDecimal("reserve_price"), r.getBigDecimal("buyout_price"), r.getBigDecimal("current_bid"), bidder==null?null:UUID.fromString(bidder), Instant.ofEpochMilli(r.getLong("starts_at")), Instant.ofEpochMilli(r.getLong("ends_at")), Auction.AuctionStatus.valueOf(r.getString("status")), MapCodec.decode(r.getString("metadata")), r.getLong("version")); }
    private void insertDelivery(Connection connection, UUID owner, String source, UUID sourceId, String payload, int quantity) throws SQLException {
        String sql="INSERT INTO lr_item_deliveries(id,owner_id,source_type,source_id,item_payload,quantity,status,created_at,claimed_at) VALUES (?,?,?,?,?,?,?,?,NULL)";
        // A failed insert is ignored when its SQLState is in class 23, the standard
        // integrity-constraint class, or when the vendor error code is 19 or 1062. Every other
        // error is rethrown to the caller's rollback.
        try (PreparedStatement s=connection.prepareStatement(sql)) { s.setString(1,UUID.randomUUID().toString()); s.setString(2,owner.toString()); s.setString(3,source); s.setString(4,sourceId.toString()); s.setString(5,payload); s.setInt(6,quantity); s.setString(7,ItemDelivery.DeliveryStatus.PENDING.name()); s.setLong(8,Instant.now().toEpochMilli()); try { s.executeUpdate(); } catch(SQLException e) { String state=e.getSQLState(); if(state==null||!state.startsWith("23")) { if(e.getErrorCode()!=19&&e.getErrorCode()!=1062) throw e; } } }
    }
    /**
     * A lookup that finds no currency fails the stage with CURRENCY_NOT_FOUND.
     */
    private CompletionStage<CurrencyDefinition> requiredCurrency(String code) { return currencyRepository.findByCode(code).thenApply(opt -> opt.orElseThrow(() -> new FinancialException("CURRENCY_NOT_FOUND","Currency does not exist"))); }
    /**
     * Amounts are normalized first, then validated against the currency, so validation sees the
     * value that will be stored.
     */
    private BigDecimal normalize(CurrencyDefinition currency, BigDecimal amount) { if(amount==null) throw new IllegalArgumentException("Monetary amount is required"); BigDecimal normalized=currency.normalize(amount); currency.validateTransactionAmount(normalized); return normalized; }
    private BigDecimal nullableAmount(CurrencyDefinition currency, BigDecimal amount) { return amount==null?null:normalize(currency, amount); }
    /**
     * The length limit counts Java chars. A blank payload fails even when it is under the limit.
     */
    private void validatePayloadAndDuration(String payload, Duration duration) { if(payload==null||payload.isBlank()||payload.length()>MAXIMUM_PAYLOAD_LENGTH) throw new IllegalArgumentException("Invalid auction item payload"); if(duration==null||duration.compareTo(MINIMUM_DURATION)<0||duration.compareTo(MAXIMUM_DURATION)>0) throw new IllegalArgumentException("Invalid auction duration"); }
    /**
     * The end-time test is strict, so a bid placed exactly at endsAt is already refused.
     */
    private void validateBid(Auction auction, UUID bidder, BigDecimal amount) { if(auction.sellerId().equals(bidder)) throw new FinancialException("SELF_BID","A seller cannot bid on their own auction"); if(auction.status()!=Auction.AuctionStatus.ACTIVE||!auction.endsAt().isAfter(Instant.now())) throw new FinancialException("AUCTION_NOT_ACTIVE","Auction is not active"); if(amount==null||amount.signum()<=0) throw new IllegalArgumentException("Bid must be positive"); }
    /**
     * Errors from rollback are suppressed so the exception that triggered it is the one
     * propagated.
     */
    private void rollback(Connection connection) { try { connection.rollback(); } catch(SQLException ignored) { } }
    /**
     * Unwrapping stops at a wrapper without a cause, so that wrapper is returned rather than null.
     */
    private Throwable unwrap(Throwable error) { Throwable current=error; while((current instanceof CompletionException||current instanceof ExecutionException)&&current.getCause()!=null) current=current.getCause(); return current; }
}
