/*
 * Runs an order-book market for instruments on top of JDBC tables and the ledger: it creates
 * instruments, places and cancels buy and sell orders, matches them into trades and pays
 * dividends. Sell orders lock securities in the owner's holding row. Buy orders move cash into the
 * instrument's escrow settlement account through the transfer service before they become OPEN.
 * Matching runs one at a time per instrument: a match sets the best bid and ask to MATCHING and
 * writes a RESERVED match row, posts the ledger batch, then applies the order, holding,
 * reservation and trade updates in one transaction, or restores the orders if no money moved.
 * Blocking database work runs on the supplied executor, and each writing step opens its own
 * connection.
 */
package io.github.drarario.ledgerune.investment;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.api.service.InvestmentService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.investment.MarketInstrument;
import io.github.drarario.ledgerune.domain.investment.MarketOrder;
import io.github.drarario.ledgerune.domain.investment.MarketTrade;
import io.github.drarario.ledgerune.domain.investment.Position;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.economy.AccountTransferService;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;
import io.github.drarario.ledgerune.util.IdempotencyKeys;
import io.github.drarario.ledgerune.util.MapCodec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

/**
 * Every public operation returns a CompletionStage. Database reads and writes are wrapped in
 * supplyAsync or runAsync on the executor, and account, currency, ledger and audit calls are
 * chained between them. Order state in lr_market_orders acts as the lock between steps: only OPEN
 * and PARTIALLY_FILLED orders can be matched or cancelled, while MATCHING marks an order that a
 * match or a buy cancellation has claimed.
 */
public final class JdbcInvestmentService implements InvestmentService {
    /**
     * Quantities are rounded to 8 decimal places with HALF_EVEN. The same scale is used for the
     * weighted average cost in updateBuyerPosition.
     */
    private static final int QUANTITY_SCALE = 8;
    private final DataSource dataSource;
    private final Executor executor;
    private final DefaultAccountService accountService;
    private final FinancialRepository financialRepository;
    private final CurrencyRepository currencyRepository;
    private final AccountTransferService transfers;
    private final AuditService auditService;
    /**
     * Passed to every audit record written by this service, so audit entries show which server
     * made the change.
     */
    private final String serverId;
    /** The last matching run of each instrument; the next run of that instrument waits for it. */
    private final Map<UUID, CompletableFuture<Integer>> matchRuns = new ConcurrentHashMap<>();

    /**
     * Only stores the collaborators. No connection is opened and nothing is validated until an
     * operation runs.
     */
    public JdbcInvestmentService(
            DataSource dataSource,
            Executor executor,
            DefaultAccountService accountService,
            FinancialRepository financialRepository,
            CurrencyRepository currencyRepository,
            AccountTransferService transfers,
            AuditService auditService,
            String serverId
    ) {
        this.dataSource = dataSource;
        this.executor = executor;
        this.accountService = accountService;
        this.financialRepository = financialRepository;
        this.currencyRepository = currencyRepository;
        this.transfers = transfers;
        this.auditService = auditService;
        this.serverId = serverId;
    }

    /**
     * The symbol and quantity are checked synchronously, so bad input throws from the call itself
     * instead of failing the returned stage. The issuer account and currency are loaded in
     * parallel. Next an ESCROW settlement account owned by the new instrument id is created, then
     * the instrument row, account link and issuer holding are inserted in one transaction, and
     * finally an audit entry is recorded. The returned stage completes with the instrument only
     * after the audit succeeds.
     */
    @Override
    public CompletionStage<MarketInstrument> createInstrument(
            String symbol,
            UUID issuerId,
            UUID issuerAccountId,
            MarketInstrument.InstrumentType type,
            String currencyCode,
            BigDecimal issuedQuantity
    ) {
        final var normalizedSymbol = normalizeSymbol(symbol);
        final var quantity = normalizeQuantity(issuedQuantity);
        // The id is generated before anything is stored because the escrow settlement account is
        // created under this id before the instrument row exists.
        final var instrumentId = UUID.randomUUID();
        final var issuerAccount = requiredAccount(issuerAccountId).toCompletableFuture();
        final var currency = requiredCurrency(currencyCode).toCompletableFuture();
        // Both lookups must finish first, so the join calls inside the lambda read completed
        // futures and do not block.
        return CompletableFuture.allOf(issuerAccount, currency)
                .thenCompose(ignored -> {
                    // The issuer account must hold the instrument's currency, because dividends
                    // are later paid from this account in that currency.
                    if (!issuerAccount.join().currencyCode().equals(currency.join().code())) {
                        return CompletableFuture.failedFuture(new FinancialException(
                                "CURRENCY_MISMATCH",
                                "Issuer account uses another currency"
                        ));
                    }
                    // The settlement account holds the cash reserved by buy orders and pays
                    // sellers and refunds out of it.
                    return accountService.create(instrumentId, AccountType.ESCROW, currency.join().code())
                            .thenCompose(settlement -> CompletableFuture.supplyAsync(() -> insertInstrument(
                                    instrumentId,
                                    normalizedSymbol,
                                    issuerId,
                                    issuerAccountId,
                                    settlement.id(),
                                    type,
                                    currency.join().code(),
                                    quantity
                            ), executor))
                            .thenCompose(instrument -> auditService.record(
                                    issuerId,
                                    "investment.instrument.create",
                                    "instrument",
                                    instrument.id().toString(),
                                    Map.of(
                                            "symbol", instrument.symbol(),
                                            "quantity", quantity.toPlainString()
                                    ),
                                    serverId
                            ).thenApply(audit -> instrument));
                });
    }

    /**
     * Validates the request, reserves securities or cash under the idempotency key, runs up to 100
     * matches for the instrument, and re-reads the order. A MARKET order that is not FILLED after
     * that is cancelled, so market orders never rest in the book. Replaying a key returns the
     * order stored for it rather than creating another.
     */
    @Override
    public CompletionStage<MarketOrder> placeOrder(
            UUID ownerId,
            UUID instrumentId,
            MarketOrder.Side side,
            MarketOrder.OrderType type,
            BigDecimal quantity,
            BigDecimal limitPrice,
            String currencyCode,
            String idempotencyKey
    ) {
        // Key and quantity failures throw synchronously, before any database or ledger work.
        validateKey(idempotencyKey);
        final var normalizedQuantity = normalizeQuantity(quantity);
        return instrument(instrumentId)
                .thenCompose(instrument -> requiredCurrency(currencyCode).thenCompose(currency -> {
                    // Throws inside the composition, so an inactive instrument, a currency
                    // mismatch or a non-tradable currency fails the returned stage.
                    validateInstrument(instrument, currency);
                    final BigDecimal normalizedLimit;
                    // Only LIMIT orders carry a price. MARKET orders keep a null limit, which
                    // bestOrder ranks first and crossingPrice resolves against the other side's
                    // price.
                    if (type == MarketOrder.OrderType.LIMIT) {
                        normalizedLimit = normalizePrice(currency, limitPrice);
                    } else {
                        normalizedLimit = null;
                    }
                    final CompletionStage<MarketOrder> reservation;
                    // A sell needs no money movement: reserveSell locks the quantity in the
                    // seller's holding within the same transaction that stores the order, so the
                    // order is OPEN at once.
                    if (side == MarketOrder.Side.SELL) {
                        reservation = CompletableFuture.supplyAsync(() -> reserveSell(
                                ownerId,
                                instrument,
                                type,
                                normalizedQuantity,
                                normalizedLimit,
                                idempotencyKey
                        ), executor);
                    } else {
                        // A LIMIT buy reserves quantity times limit, normalized by the currency;
                        // for example 2.5 at 4.00 reserves 10.00. A MARKET buy reserves the cost
                        // of walking the resting asks as quoted by quoteMarketBuy.
                        final var requiredCash = type == MarketOrder.OrderType.LIMIT
                                ? CompletableFuture.completedFuture(currency.normalize(
                                        normalizedQuantity.multiply(normalizedLimit)
                                ))
                                : CompletableFuture.supplyAsync(() -> quoteMarketBuy(
                                        instrument.id(),
                                        normalizedQuantity,
                                        currency
                                ), executor);
                        // The buyer's primary personal account in the order currency is fetched,
                        // or created, before the order row, because it is the source of the
                        // reservation transfer.
                        reservation = requiredCash.thenCompose(cash -> accountService
                                .getOrCreatePrimary(ownerId, AccountType.PERSONAL, currency.code())
                                .thenCompose(ownerAccount -> CompletableFuture.supplyAsync(() -> reserveBuy(
                                        ownerId,
                                        instrument,
                                        type,
                                        normalizedQuantity,
                                        normalizedLimit,
                                        cash,
                                        idempotencyKey
                                ), executor).thenCompose(order -> {
                                    // A replayed key can return an order that is already OPEN,
                                    // REJECTED or further along. Only a RESERVING order still
                                    // needs its cash moved, so any other status is returned
                                    // unchanged.
                                    if (order.status() != MarketOrder.OrderStatus.RESERVING) {
                                        return CompletableFuture.completedFuture(order);
                                    }
                                    // The transfer reuses the order's idempotency key.
                                    // rejectUnfundedBuy looks that key up in lr_transactions to
                                    // tell whether the money moved before it rejects the order.
                                    return transfers.transfer(
                                            ownerAccount.id(),
                                            instrument.settlementAccountId(),
                                            cash,
                                            TransactionType.INVESTMENT,
                                            ownerId,
                                            "Investment order cash reservation",
                                            idempotencyKey,
                                            Map.of("order_id", order.id().toString())
                                    ).thenCompose(transaction -> CompletableFuture.supplyAsync(() -> activateBuy(
                                            order.id(),
                                            transaction.id()
                                    ), executor)).exceptionallyCompose(error -> CompletableFuture.supplyAsync(() -> {
                                        rejectUnfundedBuy(order.id(), idempotencyKey);
                                        throw new CompletionException(unwrap(error));
                                    }, executor));
                                })));
                    }
                    // Matching can fill or partly fill this order, so it is read again before
                    // deciding whether a MARKET remainder must be cancelled.
                    return reservation.thenCompose(order -> match(instrument.id(), 100)
                            .thenCompose(matches -> findOrder(order.id()))
                            .thenCompose(updated -> {
                                // An unfilled or partly filled MARKET order is cancelled through
                                // the normal path: a buy gets its remaining cash refunded and a
                                // sell gets its remaining quantity unlocked.
                                if (updated.type() == MarketOrder.OrderType.MARKET
                                        && updated.status() != MarketOrder.OrderStatus.FILLED) {
                                    return cancelOrder(updated.id(), ownerId);
                                }
                                return CompletableFuture.completedFuture(updated);
                            }))
                            .thenCompose(order -> auditService.record(
                                    ownerId,
                                    "investment.order.place",
                                    "order",
                                    order.id().toString(),
                                    Map.of("side", side.name(), "quantity", normalizedQuantity.toPlainString()),
                                    serverId
                            ).thenApply(audit -> order));
                }));
    }

    /**
     * Sell cancellation is one transaction that marks the order CANCELLED and unlocks its
     * remaining securities. Buy cancellation has three steps: claim the order by moving it to
     * MATCHING and read its cash remaining, refund that cash from the settlement account, then
     * mark it CANCELLED and zero the reservation. The audit entry is written only after the
     * cancellation succeeds.
     */
    @Override
    public CompletionStage<MarketOrder> cancelOrder(UUID orderId, UUID actorId) {
        return findOrder(orderId)
                .thenCompose(order -> {
                    // Only the owner can cancel. placeOrder passes the owner here when it cancels
                    // a MARKET remainder.
                    if (!order.ownerId().equals(actorId)) {
                        return CompletableFuture.failedFuture(new FinancialException(
                                "ORDER_ACCESS_DENIED",
                                "Only the order owner can cancel it"
                        ));
                    }
                    // FILLED, CANCELLED, REJECTED, RESERVING and MATCHING orders cannot be
                    // cancelled. A MATCHING order is already claimed by a match or by another
                    // cancellation.
                    if (order.status() != MarketOrder.OrderStatus.OPEN
                            && order.status() != MarketOrder.OrderStatus.PARTIALLY_FILLED) {
                        return CompletableFuture.failedFuture(new FinancialException(
                                "ORDER_NOT_CANCELLABLE",
                                "Order is not cancellable"
                        ));
                    }
                    // Sell orders hold securities, not cash, so no ledger transfer is involved.
                    if (order.side() == MarketOrder.Side.SELL) {
                        return CompletableFuture.supplyAsync(() -> cancelSell(order), executor);
                    }
                    // The refund goes back to the actor's primary personal account in the order
                    // currency. Because the actor equals the owner, this is the owner's account.
                    return instrument(order.instrumentId()).thenCompose(instrument -> accountService
                            .getOrCreatePrimary(actorId, AccountType.PERSONAL, order.currencyCode())
                            .thenCompose(ownerAccount -> CompletableFuture.supplyAsync(() -> reserveBuyCancellation(
                                    order
                            ), executor).thenCompose(cash -> {
                                // A buy with nothing left in its reservation, for example after a
                                // fill that spent it exactly, is finalized without a transfer.
                                if (cash.signum() == 0) {
                                    return CompletableFuture.supplyAsync(() -> finalizeBuyCancellation(order.id()), executor);
                                }
                                // The key includes the order version read before the claim.
                                // Claiming raises the version, and a restore raises it again, so a
                                // later cancellation attempt gets a new key; for example an order
                                // read at version 3 refunds under the key order-cancel:<id>:3.
                                final var key = "order-cancel:" + order.id() + ":" + order.version();
                                // The refund moves money out of the settlement account, the
                                // reverse of the reservation transfer in placeOrder.
                                return transfers.transfer(
                                        instrument.settlementAccountId(),
                                        ownerAccount.id(),
                                        cash,
                                        TransactionType.REFUND,
                                        actorId,
                                        "Investment order cancellation",
                                        key,
                                        Map.of("order_id", order.id().toString())
                                ).thenCompose(transaction -> CompletableFuture.supplyAsync(
                                        () -> finalizeBuyCancellation(order.id()),
                                        executor
                                )).exceptionallyCompose(error -> CompletableFuture.supplyAsync(() -> {
                                    // A refund that moved no money puts the order back in the
                                    // book, so that it can be cancelled again.
                                    if (financialTransactionId(key).isEmpty()) {
                                        // restoreMatchedOrder expects the version that
                                        // reserveBuyCancellation wrote (read version plus one), so
                                        // the refreshed order goes back to OPEN or
                                        // PARTIALLY_FILLED.
                                        try (var connection = dataSource.getConnection()) {
                                            restoreMatchedOrder(connection, order);
                                        } catch (SQLException failure) {
                                            // A failure to restore is attached to the refund error
                                            // rather than replacing it, so the caller still sees
                                            // why the refund failed.
                                            error.addSuppressed(failure);
                                        }
                                    }
                                    throw new CompletionException(unwrap(error));
                                }, executor));
                            })));
                })
                .thenCompose(order -> auditService.record(
                        actorId,
                        "investment.order.cancel",
                        "order",
                        orderId.toString(),
                        Map.of(),
                        serverId
                ).thenApply(audit -> order));
    }

    /**
     * Depth applies to each side separately, so up to twice that many orders come back: bids
     * first, then asks, each in matching priority.
     */
    @Override
    public CompletionStage<List<MarketOrder>> orderBook(UUID instrumentId, int depth) {
        // Depth must be between 1 and 500. Anything else fails the stage without touching the
        // database.
        if (depth < 1 || depth > 500) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid order book depth"));
        }
        return CompletableFuture.supplyAsync(() -> orderBookBlocking(instrumentId, depth), executor);
    }

    /**
     * A holder with no row gets a zero position at version 0 instead of an error.
     */
    @Override
    public CompletionStage<Position> position(UUID instrumentId, UUID ownerId) {
        return CompletableFuture.supplyAsync(() -> positionBlocking(instrumentId, ownerId), executor);
    }

    /**
     * At most 500 trades, newest first. Out-of-range limits fail without a query.
     */
    @Override
    public CompletionStage<List<MarketTrade>> recentTrades(UUID instrumentId, int limit) {
        if (limit < 1 || limit > 500) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid trade history limit"));
        }
        return CompletableFuture.supplyAsync(() -> recentTradesBlocking(instrumentId, limit), executor);
    }

    /**
     * Returns how many matches were executed, counting recovered ones. Runs for the same
     * instrument are chained through matchRuns, and a failed earlier run is mapped to 0 so it does
     * not block later runs. If an execution fails, the rest of this run's chain is skipped and the
     * returned stage fails.
     */
    @Override
    public CompletionStage<Integer> match(UUID instrumentId, int limit) {
        // Valid range is 1 to 1000 matches per run.
        if (limit < 1 || limit > 1_000) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid matching limit"));
        }
        // Matches left in RESERVED or FINANCIAL_COMPLETED by an earlier run are finished first.
        // This is done before new ones are reserved, because their orders are still in MATCHING
        // and would otherwise block those orders. Runs of one instrument go one after another:
        // recovery takes every RESERVED match, so a run beside another would execute a match that
        // the other is still executing and apply its order and position changes twice.
        return matchRuns.compute(instrumentId, (id, previous) -> (previous == null
                ? CompletableFuture.completedFuture(0) : previous.exceptionally(error -> 0))
                .thenApplyAsync(ignored -> recoverableMatches(instrumentId), executor)
                .thenCompose(recoverable -> {
                    // Matches run strictly one after another: each step waits for the previous
                    // ledger posting and finalization before reserving the next pair, so two
                    // reservations never compete for the same best orders within a run.
                    CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
                    // Recovered matches are replayed first, in creation order, each counting
                    // towards the result.
                    for (final var match : recoverable) {
                        // executeMatch returns after finalizeMatch has committed, or after a
                        // restore when no money moved.
                        chain = chain.thenCompose(count -> executeMatch(match).thenApply(ignored -> count + 1));
                    }
                    // Recovered matches count against the limit; for example a limit of 100 with 3
                    // recovered matches allows up to 97 new reservations, and 100 recovered allow
                    // none.
                    for (var index = recoverable.size(); index < limit; index++) {
                        // Each step reserves a fresh best pair. Once the book stops crossing, each
                        // later step finds nothing and passes the count through unchanged.
                        chain = chain.thenCompose(count -> CompletableFuture
                                .supplyAsync(() -> reserveNextMatch(instrumentId), executor)
                                .thenCompose(optional -> {
                                    // An empty reservation means no crossing pair or a lost race
                                    // for the pair; neither is an error.
                                    if (optional.isEmpty()) {
                                        return CompletableFuture.completedFuture(count);
                                    }
                                    return executeMatch(optional.get()).thenApply(ignored -> count + 1);
                                }));
                    }
                    return chain;
                }));
    }

    /**
     * Runs match for each active instrument and adds up the executed matches. Instruments run
     * concurrently, while runs for one instrument are still serialized by matchRuns. A failing
     * instrument contributes nothing and does not fail the batch.
     */
    @Override
    public CompletionStage<Integer> matchAll(int instrumentLimit, int matchesPerInstrument) {
        // Both the number of instruments and the matches per instrument must be between 1 and
        // 1000.
        if (instrumentLimit < 1 || instrumentLimit > 1_000
                || matchesPerInstrument < 1 || matchesPerInstrument > 1_000) {
            return CompletableFuture.failedFuture(new IllegalArgumentException("Invalid matching-engine batch limits"));
        }
        // Instruments are taken in id order, so with an unchanged set the same ones are chosen on
        // each call.
        return CompletableFuture.supplyAsync(() -> activeInstrumentIds(instrumentLimit), executor)
                .thenCompose(instruments -> {
                    final var matches = new AtomicInteger();
                    // The exceptionally handler turns each instrument's failure into a null
                    // result, so allOf below completes once every task has settled, and the
                    // counter holds only successful counts.
                    final CompletableFuture<?>[] tasks = instruments.stream()
                            .map(id -> match(id, matchesPerInstrument)
                                    .thenAccept(matches::addAndGet)
                                    .exceptionally(error -> null)
                                    .toCompletableFuture())
                            .toArray(CompletableFuture[]::new);
                    return CompletableFuture.allOf(tasks).thenApply(ignored -> matches.get());
                });
    }

    /**
     * Pays perShare times each holder's total shares from the issuer account, as one ledger batch
     * with one posting per paid holder, then records an audit entry. With no holders, or when
     * every amount rounds to zero, the stage completes with nothing posted and no audit entry.
     */
    @Override
    public CompletionStage<Void> distributeDividend(
            UUID instrumentId,
            BigDecimal perShare,
            String currencyCode,
            String idempotencyKey
    ) {
        // The key is checked synchronously; per-holder keys are derived from it below.
        validateKey(idempotencyKey);
        return instrument(instrumentId).thenCompose(instrument -> requiredCurrency(currencyCode).thenCompose(currency -> {
            // Dividends must be paid in the instrument's own currency.
            if (!instrument.currencyCode().equals(currency.code())) {
                return CompletableFuture.failedFuture(new FinancialException(
                        "CURRENCY_MISMATCH",
                        "Dividend currency does not match the instrument"
                ));
            }
            // The per-share amount is normalized to the currency and must pass the currency's
            // transaction-amount check, just like a limit price.
            final var normalized = normalizePrice(currency, perShare);
            // Only holdings with a positive available plus locked quantity are read, so empty
            // holding rows receive nothing.
            return CompletableFuture.supplyAsync(() -> dividendPositions(instrumentId), executor)
                    .thenCompose(positions -> {
                        if (positions.isEmpty()) {
                            return CompletableFuture.completedFuture(null);
                        }
                        // A missing issuer account fails the whole distribution before anything is
                        // posted.
                        final var issuer = requiredAccount(instrument.issuerAccountId()).toCompletableFuture();
                        // Each holder's primary personal account is looked up or created in
                        // parallel. The map is keyed by owner, and the holdings query filters on
                        // one instrument, so each owner appears once.
                        final Map<UUID, CompletableFuture<Account>> recipients = new HashMap<>();
                        positions.forEach(position -> recipients.put(
                                position.ownerId(),
                                accountService.getOrCreatePrimary(
                                        position.ownerId(),
                                        AccountType.PERSONAL,
                                        currency.code()
                                ).toCompletableFuture()
                        ));
                        final List<CompletableFuture<?>> accountLoads = new java.util.ArrayList<>(recipients.values());
                        accountLoads.add(issuer);
                        return CompletableFuture.allOf(accountLoads.toArray(CompletableFuture[]::new))
                                .thenCompose(ignored -> {
                                    final List<LedgerPosting> postings = new java.util.ArrayList<>();
                                    positions.forEach(position -> {
                                        // Locked shares count too, so shares sitting in open sell
                                        // orders still earn dividends.
                                        final var shares = position.availableQuantity()
                                                .add(position.lockedQuantity());
                                        // For example 10 available plus 5 locked at 0.25 per share
                                        // gives 15 × 0.25 = 3.75, which is then normalized by the
                                        // currency.
                                        final var amount = currency.normalize(shares.multiply(normalized));
                                        // Amounts that normalize to zero produce no posting, so
                                        // tiny holdings are skipped rather than sent zero
                                        // transfers.
                                        if (amount.signum() > 0) {
                                            // Each posting gets a child key derived from the
                                            // request key and the owner id, so repeating the same
                                            // request produces the same per-holder keys.
                                            postings.add(transfers.transferPosting(
                                                    issuer.join(),
                                                    recipients.get(position.ownerId()).join(),
                                                    amount,
                                                    TransactionType.DIVIDEND,
                                                    instrument.issuerId(),
                                                    "Investment dividend",
                                                    IdempotencyKeys.child(
                                                            idempotencyKey,
                                                            position.ownerId().toString()
                                                    ),
                                                    Map.of("instrument_id", instrumentId.toString())
                                            ));
                                        }
                                    });
                                    // Every holder's amount rounded to zero, so there is nothing
                                    // to post and no audit entry is written.
                                    if (postings.isEmpty()) {
                                        return CompletableFuture.completedFuture(null);
                                    }
                                    // The postings go out as one batch, and the audit entry
                                    // records how many recipients were paid.
                                    return financialRepository.postBatch(postings)
                                            .thenCompose(transactions -> auditService.record(
                                                    instrument.issuerId(),
                                                    "investment.dividend",
                                                    "instrument",
                                                    instrumentId.toString(),
                                                    Map.of("recipients", Integer.toString(postings.size())),
                                                    serverId
                                            ));
                                });
                    });
        }));
    }

    /**
     * Inserts the instrument row, the link to its settlement and issuer accounts, and the issuer's
     * holding in one transaction. Either all three rows exist or none do.
     */
    private MarketInstrument insertInstrument(
            UUID id,
            String symbol,
            UUID issuerId,
            UUID issuerAccount,
            UUID settlementAccount,
            MarketInstrument.InstrumentType type,
            String currency,
            BigDecimal quantity
    ) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                try (var statement = connection.prepareStatement(
                        "INSERT INTO lr_market_instruments(id,symbol,issuer_id,instrument_type,currency_code,"
                                + "issued_quantity,active,metadata) VALUES (?,?,?,?,?,?,?,?)"
                )) {
                    statement.setString(1, id.toString());
                    statement.setString(2, symbol);
                    statement.setString(3, issuerId.toString());
                    statement.setString(4, type.name());
                    statement.setString(5, currency);
                    statement.setBigDecimal(6, quantity);
                    statement.setBoolean(7, true);
                    // Metadata is stored as an empty string and returned as an empty map, the same
                    // shape findInstrumentBlocking decodes with MapCodec.
                    statement.setString(8, "");
                    statement.executeUpdate();
                }
                try (var statement = connection.prepareStatement(
                        "INSERT INTO lr_market_instrument_accounts(instrument_id,settlement_account_id,"
                                + "issuer_account_id) VALUES (?,?,?)"
                )) {
                    statement.setString(1, id.toString());
                    statement.setString(2, settlementAccount.toString());
                    statement.setString(3, issuerAccount.toString());
                    statement.executeUpdate();
                }
                // The issuer starts with the whole issued quantity available, nothing locked and
                // an average cost of zero, which makes the issuer the first possible seller.
                insertPosition(connection, id, issuerId, quantity, BigDecimal.ZERO, BigDecimal.ZERO);
                connection.commit();
                return new MarketInstrument(
                        id,
                        symbol,
                        issuerId,
                        issuerAccount,
                        settlementAccount,
                        type,
                        currency,
                        quantity,
                        true,
                        Map.of()
                );
            } catch (SQLException | RuntimeException error) {
                // The transaction is rolled back before rethrowing. The outer handler wraps only
                // SQLException, so runtime errors reach the caller as they are.
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not create market instrument", error);
        }
    }

    /**
     * Returns the order already stored under the key if there is one. Otherwise, in one
     * transaction, it moves the quantity from available to locked in the seller's holding and
     * inserts the order, its reservation and the request row. A duplicate key that loses a race is
     * answered with the winner's order.
     */
    private MarketOrder reserveSell(
            UUID owner,
            MarketInstrument instrument,
            MarketOrder.OrderType type,
            BigDecimal quantity,
            BigDecimal price,
            String key
    ) {
        // The lookup runs before the order is built. The stored order is returned as is; the new
        // call's arguments are not compared with it.
        final var replay = orderByRequest(key);
        if (replay.isPresent()) {
            return replay.get();
        }
        // The order is created OPEN because its securities are locked in the same transaction that
        // stores it.
        final var order = newOrder(
                owner,
                instrument,
                MarketOrder.Side.SELL,
                type,
                quantity,
                price,
                MarketOrder.OrderStatus.OPEN
        );
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // A seller with no holding row fails with POSITION_NOT_FOUND instead of trying to
                // lock nothing.
                final var position = requiredPosition(connection, instrument.id(), owner);
                // This is checked in Java first to give a clear error; the guarded UPDATE below
                // checks it again against the current row.
                if (position.availableQuantity().compareTo(quantity) < 0) {
                    throw new FinancialException(
                            "INSUFFICIENT_SECURITIES",
                            "Position does not contain enough available quantity"
                    );
                }
                // Optimistic lock: the update applies only if the holding still has the version
                // just read and enough available quantity, so two concurrent sells cannot both
                // take the same shares.
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_holdings SET available_quantity=available_quantity-?,"
                                + "locked_quantity=locked_quantity+?,version=version+1 "
                                + "WHERE instrument_id=? AND owner_id=? AND version=? AND available_quantity>=?"
                )) {
                    statement.setBigDecimal(1, quantity);
                    statement.setBigDecimal(2, quantity);
                    statement.setString(3, instrument.id().toString());
                    statement.setString(4, owner.toString());
                    statement.setLong(5, position.version());
                    statement.setBigDecimal(6, quantity);
                    // Zero rows means the holding changed after it was read. The exception rolls
                    // back the order as well, since nothing has been committed yet.
                    if (statement.executeUpdate() != 1) {
                        throw new FinancialException(
                                "POSITION_CONFLICT",
                                "Position changed concurrently"
                        );
                    }
                }
                insertOrder(connection, order);
                // A sell reservation holds no cash; the locked quantity is recorded so that
                // finalizeMatch can lower it as fills happen.
                insertReservation(connection, order.id(), BigDecimal.ZERO, BigDecimal.ZERO, quantity);
                // The request row ties the idempotency key to the order. Sells start ACTIVE
                // because no further funding step follows.
                insertOrderRequest(connection, key, order.id(), "ACTIVE");
                connection.commit();
                return order;
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            // A constraint violation is answered by looking the key up again. If a concurrent call
            // stored the same key first, its order is returned; otherwise the failure becomes a
            // PersistenceException.
            if (isConstraintViolation(error)) {
                return orderByRequest(key).orElseThrow(() -> new PersistenceException(
                        "Order request conflicted but is unavailable",
                        error
                ));
            }
            throw new PersistenceException("Could not reserve sell order", error);
        }
    }

    /**
     * Stores a RESERVING buy order together with a reservation of the given cash amount and a
     * RESERVING request row. The cash itself is moved afterwards by placeOrder, so the order stays
     * invisible to the matcher until activateBuy.
     */
    private MarketOrder reserveBuy(
            UUID owner,
            MarketInstrument instrument,
            MarketOrder.OrderType type,
            BigDecimal quantity,
            BigDecimal price,
            BigDecimal cash,
            String key
    ) {
        // A replay returns the stored order whatever its status. placeOrder then funds it only if
        // it is still RESERVING.
        final var replay = orderByRequest(key);
        if (replay.isPresent()) {
            return replay.get();
        }
        final var order = newOrder(
                owner,
                instrument,
                MarketOrder.Side.BUY,
                type,
                quantity,
                price,
                MarketOrder.OrderStatus.RESERVING
        );
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                insertOrder(connection, order);
                // The cash amount is recorded both as reserved and as remaining. Matches lower the
                // remaining amount; the reserved amount keeps the original figure.
                insertReservation(connection, order.id(), cash, cash, BigDecimal.ZERO);
                insertOrderRequest(connection, key, order.id(), "RESERVING");
                connection.commit();
                return order;
            } catch (SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            // Same duplicate-key handling as reserveSell: the order stored by the winning call is
            // returned.
            if (isConstraintViolation(error)) {
                return orderByRequest(key).orElseThrow(() -> new PersistenceException(
                        "Order request conflicted but is unavailable",
                        error
                ));
            }
            throw new PersistenceException("Could not reserve buy order", error);
        }
    }

    /**
     * Moves a funded order from RESERVING to OPEN and marks its request ACTIVE, then returns the
     * order as stored. Running it again for an order that is already OPEN is accepted, which lets
     * a replayed placement finish.
     */
    private MarketOrder activateBuy(UUID orderId, UUID transactionId) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (var statement = connection.prepareStatement(
                    "UPDATE lr_market_orders SET status=?,version=version+1 WHERE id=? AND status=?"
            )) {
                statement.setString(1, MarketOrder.OrderStatus.OPEN.name());
                statement.setString(2, orderId.toString());
                statement.setString(3, MarketOrder.OrderStatus.RESERVING.name());
                // Zero here means the order was no longer RESERVING; the check after commit
                // decides whether that is acceptable.
                final var updated = statement.executeUpdate();
                // The request row is set ACTIVE even when the order update changed nothing,
                // because the cash has moved either way.
                try (var request = connection.prepareStatement(
                        "UPDATE lr_market_order_requests SET status=?,updated_at=? WHERE order_id=?"
                )) {
                    request.setString(1, "ACTIVE");
                    request.setLong(2, Instant.now().toEpochMilli());
                    request.setString(3, orderId.toString());
                    request.executeUpdate();
                }
                // The read happens after commit on the same connection, so it sees the state this
                // method just wrote.
                connection.commit();
                final var current = findOrder(connection, orderId);
                // Only OPEN is accepted when no row changed. Any other status means the funded
                // order went somewhere else and is reported as a conflict.
                if (updated == 0 && current.status() != MarketOrder.OrderStatus.OPEN) {
                    throw new FinancialException(
                            "ORDER_STATE_CONFLICT",
                            "Funded order could not be activated"
                    );
                }
                return current;
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not activate funded order", error);
        }
    }

    /**
     * Marks a buy order REJECTED and its request FAILED, but only when the ledger holds no
     * transaction with the order's key, so an order whose cash did move is never rejected.
     */
    private void rejectUnfundedBuy(UUID orderId, String key) {
        // A recorded transaction means the transfer succeeded even though the reply failed, so the
        // order is left for a later replay to activate.
        if (financialTransactionId(key).isPresent()) {
            return;
        }
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (var statement = connection.prepareStatement(
                    "UPDATE lr_market_orders SET status=?,version=version+1 WHERE id=? AND status=?"
            )) {
                // Only a RESERVING order changes; one that already moved on is left untouched,
                // though its request row is still marked FAILED.
                statement.setString(1, MarketOrder.OrderStatus.REJECTED.name());
                statement.setString(2, orderId.toString());
                statement.setString(3, MarketOrder.OrderStatus.RESERVING.name());
                statement.executeUpdate();
                try (var request = connection.prepareStatement(
                        "UPDATE lr_market_order_requests SET status=?,updated_at=? WHERE order_id=?"
                )) {
                    request.setString(1, "FAILED");
                    request.setLong(2, Instant.now().toEpochMilli());
                    request.setString(3, orderId.toString());
                    request.executeUpdate();
                }
                connection.commit();
            } catch (SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not reject unfunded order", error);
        }
    }

    /**
     * Loads what the ledger postings need, checks that the buy order's remaining cash covers the
     * cost, posts the payment to the seller plus any final refund to the buyer in one batch, then
     * finalizes the match. If the batch fails and no ledger transaction carries the match key,
     * both orders are restored and the match is marked FAILED. The error is then passed on.
     */
    private CompletionStage<Void> executeMatch(MatchReservation match) {
        // Instrument, both personal accounts and the currency load in parallel. The settlement
        // account waits only for the instrument, since its id comes from there.
        final var instrument = instrument(match.buy().instrumentId()).toCompletableFuture();
        final var seller = accountService.getOrCreatePrimary(
                match.sell().ownerId(),
                AccountType.PERSONAL,
                match.sell().currencyCode()
        ).toCompletableFuture();
        final var buyer = accountService.getOrCreatePrimary(
                match.buy().ownerId(),
                AccountType.PERSONAL,
                match.buy().currencyCode()
        ).toCompletableFuture();
        final var settlement = instrument.thenCompose(value -> requiredAccount(value.settlementAccountId()))
                .toCompletableFuture();
        // The currency is taken from the buy order. Buy and sell orders of one instrument carry
        // the instrument's currency, as validateInstrument enforces at placement.
        final var currency = requiredCurrency(match.buy().currencyCode()).toCompletableFuture();
        return CompletableFuture.allOf(instrument, seller, buyer, settlement, currency).thenCompose(ignored -> {
            // The trade cost is quantity times the agreed price, cut down to the currency's places
            // so that fills never spend more than the order's rounded reservation. For example,
            // 1.5 at 20.00 costs 30.00, and 0.1 at 3.33 costs 0.33.
            final var cost = match.quantity().multiply(match.price())
                    .setScale(currency.join().decimalPlaces(), RoundingMode.DOWN);
            // Zero remaining means this match completes the buy order, which decides whether
            // leftover cash is refunded below.
            final var buyRemaining = match.buy().remainingQuantity().subtract(match.quantity());
            // For example 10.00 remaining minus a cost of 9.99 leaves 0.01, which stays reserved
            // or is refunded depending on whether the buy is now filled.
            final var cashAfter = match.cashRemaining().subtract(cost);
            // The remaining cash must cover the fill. A negative result fails the stage before any
            // ledger posting.
            if (cashAfter.signum() < 0) {
                return CompletableFuture.failedFuture(new FinancialException(
                        "ORDER_RESERVATION_DEFICIT",
                        "Buy order cash reservation is insufficient"
                ));
            }
            final List<LedgerPosting> postings = new java.util.ArrayList<>();
            // The seller is paid out of the settlement account. The buyer's owner is recorded as
            // the actor, and the match key makes the posting idempotent.
            postings.add(transfers.transferPosting(
                    settlement.join(),
                    seller.join(),
                    cost,
                    TransactionType.INVESTMENT,
                    match.buy().ownerId(),
                    "Investment trade settlement",
                    match.idempotencyKey(),
                    Map.of("match_id", match.id().toString())
            ));
            // Only a filling match refunds. For example, a limit buy of 2 at 5.00 reserves 10.00;
            // filling 2 at 4.50 costs 9.00, so 1.00 goes back. A partial fill keeps its leftover
            // for later fills.
            final var refund = buyRemaining.signum() == 0 ? cashAfter : BigDecimal.ZERO;
            if (refund.signum() > 0) {
                // The refund uses a child of the match key, so both postings stay idempotent
                // together under one match key.
                postings.add(transfers.transferPosting(
                        settlement.join(),
                        buyer.join(),
                        refund,
                        TransactionType.REFUND,
                        match.buy().ownerId(),
                        "Investment reservation refund",
                        IdempotencyKeys.child(match.idempotencyKey(), "refund"),
                        Map.of("match_id", match.id().toString())
                ));
            }
            // The first transaction returned belongs to the settlement posting, which was added to
            // the list first. Its id becomes the trade's transaction id.
            return financialRepository.postBatch(postings)
                    .thenCompose(transactions -> CompletableFuture.runAsync(
                            () -> finalizeMatch(match, transactions.get(0), cost, refund),
                            executor
                    ))
                    .exceptionallyCompose(error -> CompletableFuture
                            .runAsync(() -> {
                                // If the settlement transaction exists, the money moved, so the
                                // match is left for recovery; restoring it would return orders to
                                // the book after the seller was already paid.
                                if (financialTransactionId(match.idempotencyKey()).isEmpty()) {
                                    restoreMatch(match);
                                }
                            }, executor)
                            .thenCompose(nothing -> CompletableFuture.failedFuture(unwrap(error))));
        });
    }

    /**
     * Opens one transaction that reads the best bid and ask, checks that they cross, claims both
     * orders by moving them to MATCHING, and inserts a RESERVED match row. Returns empty when
     * there is no pair, no cross, or a race was lost.
     */
    private Optional<MatchReservation> reserveNextMatch(UUID instrumentId) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // Each side is its top-ranked OPEN or PARTIALLY_FILLED order together with its
                // reservation row.
                final var buy = bestOrder(connection, instrumentId, MarketOrder.Side.BUY);
                final var sell = bestOrder(connection, instrumentId, MarketOrder.Side.SELL);
                // Nothing was written, so a rollback ends the read-only transaction before
                // returning.
                if (buy.isEmpty() || sell.isEmpty()) {
                    connection.rollback();
                    return Optional.empty();
                }
                // A null price means the pair does not cross, or both orders are MARKET orders
                // with no price to agree on.
                final var price = crossingPrice(buy.get().order(), sell.get().order());
                if (price == null) {
                    connection.rollback();
                    return Optional.empty();
                }
                // The match fills as much as both sides allow; for example a buy with 5 remaining
                // against a sell with 3 remaining matches 3.
                final var quantity = buy.get().order().remainingQuantity()
                        .min(sell.get().order().remainingQuantity());
                // Both claims check the versions just read; if either order changed meanwhile, the
                // update throws ORDER_STATE_CONFLICT and the transaction rolls back.
                reserveOrderForMatch(connection, buy.get().order());
                reserveOrderForMatch(connection, sell.get().order());
                // The key is built from both order ids and the versions they were read at, so the
                // same pair in the same state always yields the same ledger key.
                final var match = new MatchReservation(
                        UUID.randomUUID(),
                        buy.get().order(),
                        sell.get().order(),
                        quantity,
                        price,
                        buy.get().cashRemaining(),
                        "market-match:" + buy.get().order().id() + ":"
                                + buy.get().order().version() + ":" + sell.get().order().id() + ":"
                                + sell.get().order().version(),
                        "RESERVED",
                        null
                );
                // The match row commits in the same transaction as both claims, so recovery finds
                // every claimed pair through its match row.
                insertMatch(connection, match);
                connection.commit();
                return Optional.of(match);
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                // A constraint violation here means another matcher reserved the same pair first,
                // and a state conflict that an order changed after it was read. Either counts as
                // "no match" rather than as a failure.
                if (error instanceof SQLException sql && isConstraintViolation(sql)
                        || error instanceof FinancialException conflict
                        && conflict.code().equals("ORDER_STATE_CONFLICT")) {
                    // Returning empty lets the loop in match move on; other errors propagate, and
                    // the outer handler wraps only SQLException.
                    return Optional.empty();
                }
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not reserve market match", error);
        }
    }

    /**
     * Applies a paid match in one transaction: records the ledger transaction on the match, moves
     * both orders to FILLED or PARTIALLY_FILLED, credits the buyer's holding, removes sold shares
     * from the seller's locked quantity, shrinks both reservations, inserts the trade and marks
     * the match COMPLETED. A conflict rolls all of it back and the match stays for recovery.
     */
    private void finalizeMatch(
            MatchReservation match,
            FinancialTransaction transaction,
            BigDecimal cost,
            BigDecimal refund
    ) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // FINANCIAL_COMPLETED records the ledger transaction on the match. It commits
                // together with the order and holding updates below.
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_matches SET status=?,transaction_id=?,updated_at=? WHERE id=?"
                )) {
                    statement.setString(1, "FINANCIAL_COMPLETED");
                    statement.setString(2, transaction.id().toString());
                    statement.setLong(3, Instant.now().toEpochMilli());
                    statement.setString(4, match.id().toString());
                    statement.executeUpdate();
                }
                // Remaining quantities are worked out from the order snapshots taken at
                // reservation, not from current rows, so a rerun during recovery computes the same
                // values.
                final var buyRemaining = match.buy().remainingQuantity().subtract(match.quantity());
                final var sellRemaining = match.sell().remainingQuantity().subtract(match.quantity());
                // updateMatchedOrder accepts orders already FILLED or PARTIALLY_FILLED, which lets
                // a recovered match finalize after an earlier partial attempt.
                updateMatchedOrder(connection, match.buy(), buyRemaining);
                updateMatchedOrder(connection, match.sell(), sellRemaining);
                // The buyer gets the shares as available quantity at the match price, which feeds
                // the weighted average cost.
                updateBuyerPosition(
                        connection,
                        match.buy().instrumentId(),
                        match.buy().ownerId(),
                        match.quantity(),
                        match.price()
                );
                // The seller's available quantity was already lowered when the sell was reserved,
                // so only the locked part shrinks here.
                unlockSoldPosition(connection, match.sell().instrumentId(), match.sell().ownerId(), match.quantity());
                // For example 10.00 remaining minus a 9.00 cost minus a 1.00 refund leaves 0.00 on
                // a filled buy.
                final var cashRemaining = match.cashRemaining().subtract(cost).subtract(refund);
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_order_reservations SET cash_remaining=? WHERE order_id=?"
                )) {
                    // Clamped at zero so that the stored reservation never goes negative.
                    statement.setBigDecimal(1, cashRemaining.max(BigDecimal.ZERO));
                    statement.setString(2, match.buy().id().toString());
                    statement.executeUpdate();
                }
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_order_reservations SET quantity_reserved=? WHERE order_id=?"
                )) {
                    // The sell reservation now holds only the unsold quantity, clamped at zero the
                    // same way.
                    statement.setBigDecimal(1, sellRemaining.max(BigDecimal.ZERO));
                    statement.setString(2, match.sell().id().toString());
                    statement.executeUpdate();
                }
                // One trade per ledger transaction: a rerun of finalization for the same
                // transaction does not record a second trade.
                if (!tradeExists(connection, transaction.id())) {
                    try (var statement = connection.prepareStatement(
                            "INSERT INTO lr_market_trades(id,instrument_id,buy_order_id,sell_order_id,"
                                    + "transaction_id,quantity,price,executed_at) VALUES (?,?,?,?,?,?,?,?)"
                    )) {
                        statement.setString(1, UUID.randomUUID().toString());
                        statement.setString(2, match.buy().instrumentId().toString());
                        statement.setString(3, match.buy().id().toString());
                        statement.setString(4, match.sell().id().toString());
                        statement.setString(5, transaction.id().toString());
                        statement.setBigDecimal(6, match.quantity());
                        statement.setBigDecimal(7, match.price());
                        statement.setLong(8, Instant.now().toEpochMilli());
                        statement.executeUpdate();
                    }
                }
                // COMPLETED takes the match out of the RESERVED and FINANCIAL_COMPLETED states
                // that recovery looks for.
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_matches SET status=?,updated_at=? WHERE id=?"
                )) {
                    statement.setString(1, "COMPLETED");
                    statement.setLong(2, Instant.now().toEpochMilli());
                    statement.setString(3, match.id().toString());
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not finalize market match", error);
        }
    }

    /**
     * Undoes a reservation whose payment never happened: both orders go back to OPEN or
     * PARTIALLY_FILLED and the match becomes FAILED. Locked securities and reserved cash are left
     * as they are, since the match never moved them.
     */
    private void restoreMatch(MatchReservation match) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                restoreMatchedOrder(connection, match.buy());
                restoreMatchedOrder(connection, match.sell());
                // Only a match still RESERVED is marked FAILED, so a match that has since been
                // finalized keeps its state.
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_matches SET status=?,updated_at=? WHERE id=? AND status=?"
                )) {
                    statement.setString(1, "FAILED");
                    statement.setLong(2, Instant.now().toEpochMilli());
                    statement.setString(3, match.id().toString());
                    statement.setString(4, "RESERVED");
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException error) {
                rollback(connection);
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not restore failed market match", error);
        }
    }

    /**
     * Cancels a sell order in one transaction: the order goes to CANCELLED under a version and
     * status check, and its remaining quantity moves from locked back to available. The order is
     * read back after commit.
     */
    private MarketOrder cancelSell(MarketOrder order) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // The version check rejects a cancellation if a match claimed or changed the order
                // after it was read.
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_orders SET status=?,version=version+1 "
                                + "WHERE id=? AND version=? AND status IN (?,?)"
                )) {
                    statement.setString(1, MarketOrder.OrderStatus.CANCELLED.name());
                    statement.setString(2, order.id().toString());
                    statement.setLong(3, order.version());
                    statement.setString(4, MarketOrder.OrderStatus.OPEN.name());
                    statement.setString(5, MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
                    if (statement.executeUpdate() != 1) {
                        throw new FinancialException("ORDER_STATE_CONFLICT", "Order changed concurrently");
                    }
                }
                // Only the unsold remainder is unlocked; shares already sold left the holding when
                // their matches were finalized.
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_holdings SET available_quantity=available_quantity+?,"
                                + "locked_quantity=locked_quantity-?,version=version+1 "
                                + "WHERE instrument_id=? AND owner_id=? AND locked_quantity>=?"
                )) {
                    statement.setBigDecimal(1, order.remainingQuantity());
                    statement.setBigDecimal(2, order.remainingQuantity());
                    statement.setString(3, order.instrumentId().toString());
                    statement.setString(4, order.ownerId().toString());
                    statement.setBigDecimal(5, order.remainingQuantity());
                    // Zero rows means the holding has less locked than the order claims. The order
                    // update rolls back with it, so the order stays open.
                    if (statement.executeUpdate() != 1) {
                        throw new FinancialException(
                                "POSITION_CONFLICT",
                                "Reserved securities are unavailable"
                        );
                    }
                }
                connection.commit();
                return findOrder(connection, order.id());
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not cancel sell order", error);
        }
    }

    /**
     * Claims a buy order for cancellation by moving it to MATCHING under a version check and
     * returns the cash still reserved for it. The claim keeps the matcher away from the order
     * while the refund is in flight.
     */
    private BigDecimal reserveBuyCancellation(MarketOrder order) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                // The amount is read in the same transaction as the claim, so the refund matches
                // what the order held at that moment.
                final var cash = cashRemaining(connection, order.id());
                try (var statement = connection.prepareStatement(
                        "UPDATE lr_market_orders SET status=?,version=version+1 "
                                + "WHERE id=? AND version=? AND status IN (?,?)"
                )) {
                    // MATCHING takes the order out of bestOrder's OPEN and PARTIALLY_FILLED
                    // filter, and the version bump makes a concurrent cancellation fail its own
                    // check.
                    statement.setString(1, MarketOrder.OrderStatus.MATCHING.name());
                    statement.setString(2, order.id().toString());
                    statement.setLong(3, order.version());
                    statement.setString(4, MarketOrder.OrderStatus.OPEN.name());
                    statement.setString(5, MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
                    if (statement.executeUpdate() != 1) {
                        throw new FinancialException("ORDER_STATE_CONFLICT", "Order changed concurrently");
                    }
                }
                connection.commit();
                return cash;
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not reserve buy-order cancellation", error);
        }
    }

    /**
     * Marks a claimed buy order CANCELLED and zeroes its remaining cash, then returns the stored
     * order. Running it again on an already cancelled order succeeds, so a retried refund can
     * finish.
     */
    private MarketOrder finalizeBuyCancellation(UUID orderId) {
        try (var connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try (var statement = connection.prepareStatement(
                    "UPDATE lr_market_orders SET status=?,version=version+1 WHERE id=? AND status=?"
            )) {
                statement.setString(1, MarketOrder.OrderStatus.CANCELLED.name());
                statement.setString(2, orderId.toString());
                statement.setString(3, MarketOrder.OrderStatus.MATCHING.name());
                // Zero rows is accepted only when the order is already CANCELLED; any other state
                // is a conflict.
                if (statement.executeUpdate() != 1) {
                    final var current = findOrder(connection, orderId);
                    if (current.status() != MarketOrder.OrderStatus.CANCELLED) {
                        throw new FinancialException(
                                "ORDER_STATE_CONFLICT",
                                "Buy-order cancellation could not be finalized"
                        );
                    }
                }
                // The reserved cash was refunded, or was zero, so nothing remains in the
                // reservation.
                try (var reservation = connection.prepareStatement(
                        "UPDATE lr_market_order_reservations SET cash_remaining=0 WHERE order_id=?"
                )) {
                    reservation.setString(1, orderId.toString());
                    reservation.executeUpdate();
                }
                connection.commit();
                return findOrder(connection, orderId);
            } catch (SQLException | RuntimeException error) {
                rollback(connection);
                throw error;
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not finalize buy-order cancellation", error);
        }
    }

    /**
     * Returns the top-ranked OPEN or PARTIALLY_FILLED order on one side with its reservation
     * amounts, or empty if that side has none.
     */
    private Optional<OrderWithReservation> bestOrder(
            Connection connection,
            UUID instrumentId,
            MarketOrder.Side side
    ) throws SQLException {
        // MARKET orders rank first, then bids by highest price and asks by lowest, then the
        // oldest, with the id breaking exact ties; orderBookBlocking uses the same ranking.
        final var ordering = side == MarketOrder.Side.BUY
                ? "CASE WHEN o.order_type='MARKET' THEN 0 ELSE 1 END,o.limit_price DESC,o.created_at,o.id"
                : "CASE WHEN o.order_type='MARKET' THEN 0 ELSE 1 END,o.limit_price ASC,o.created_at,o.id";
        // The inner join means an order without a reservation row is never matched.
        final var sql = "SELECT o.*,r.cash_remaining,r.quantity_reserved FROM lr_market_orders o "
                + "JOIN lr_market_order_reservations r ON r.order_id=o.id "
                + "WHERE o.instrument_id=? AND o.side=? AND o.status IN (?,?) ORDER BY " + ordering + " LIMIT 1";
        try (var statement = connection.prepareStatement(sql)) {
            statement.setString(1, instrumentId.toString());
            statement.setString(2, side.name());
            statement.setString(3, MarketOrder.OrderStatus.OPEN.name());
            statement.setString(4, MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
            try (var result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                return Optional.of(new OrderWithReservation(
                        readOrder(result),
                        result.getBigDecimal("cash_remaining"),
                        result.getBigDecimal("quantity_reserved")
                ));
            }
        }
    }

    /**
     * Picks the trade price for a bid and ask, or null if they do not cross. Two limits cross when
     * the bid is at least the ask; the older order's limit wins, and the ask's limit is used on
     * equal times. Examples: a bid at 10.00 placed before an ask at 9.50 trades at 10.00; placed
     * after it, at 9.50; a MARKET bid against an ask at 9.50 trades at 9.50; a limit bid at 10.00
     * against a MARKET ask trades at 10.00.
     */
    private BigDecimal crossingPrice(MarketOrder buy, MarketOrder sell) {
        if (buy.limitPrice() != null && sell.limitPrice() != null
                && buy.limitPrice().compareTo(sell.limitPrice()) < 0) {
            return null;
        }
        // Two MARKET orders have no price to trade at, so they never match each other.
        if (buy.limitPrice() == null && sell.limitPrice() == null) {
            return null;
        }
        // The older order was resting in the book, so its limit sets the price when it has one.
        if (buy.createdAt().isBefore(sell.createdAt()) && buy.limitPrice() != null) {
            return buy.limitPrice();
        }
        return sell.limitPrice() != null ? sell.limitPrice() : buy.limitPrice();
    }

    /**
     * Claims an order for a match by moving it to MATCHING, guarded by the version and status read
     * in the same transaction. A conflict throws ORDER_STATE_CONFLICT, which reserveNextMatch
     * treats as no match.
     */
    private void reserveOrderForMatch(Connection connection, MarketOrder order) throws SQLException {
        try (var statement = connection.prepareStatement(
                "UPDATE lr_market_orders SET status=?,version=version+1 "
                        + "WHERE id=? AND version=? AND status IN (?,?)"
        )) {
            statement.setString(1, MarketOrder.OrderStatus.MATCHING.name());
            statement.setString(2, order.id().toString());
            statement.setLong(3, order.version());
            statement.setString(4, MarketOrder.OrderStatus.OPEN.name());
            statement.setString(5, MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
            if (statement.executeUpdate() != 1) {
                throw new FinancialException("ORDER_STATE_CONFLICT", "Order changed while reserving a match");
            }
        }
    }

    /**
     * Stores the match as RESERVED with both order versions as they were read, no transaction yet,
     * and the match idempotency key.
     */
    private void insertMatch(Connection connection, MatchReservation match) throws SQLException {
        try (var statement = connection.prepareStatement(
                "INSERT INTO lr_market_matches(id,buy_order_id,sell_order_id,buy_order_version,"
                        + "sell_order_version,quantity,price,idempotency_key,status,transaction_id,"
                        + "created_at,updated_at) VALUES (?,?,?,?,?,?,?,?,?,NULL,?,?)"
        )) {
            statement.setString(1, match.id().toString());
            statement.setString(2, match.buy().id().toString());
            statement.setString(3, match.sell().id().toString());
            // These stored versions come back through readAliasedOrder during recovery, so the
            // version checks in finalizeMatch and restoreMatch still line up after a restart.
            statement.setLong(4, match.buy().version());
            statement.setLong(5, match.sell().version());
            statement.setBigDecimal(6, match.quantity());
            statement.setBigDecimal(7, match.price());
            statement.setString(8, match.idempotencyKey());
            statement.setString(9, "RESERVED");
            statement.setLong(10, Instant.now().toEpochMilli());
            statement.setLong(11, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    /**
     * Reads every RESERVED or FINANCIAL_COMPLETED match of an instrument, oldest first, together
     * with both orders and the buy order's remaining cash, so that match can finish them before
     * reserving new ones.
     */
    private List<MatchReservation> recoverableMatches(UUID instrumentId) {
        // Order columns are aliased with buy_ and sell_ prefixes because both order rows are
        // joined from the same table.
        final var sql = "SELECT m.*,b.owner_id AS buy_owner,b.instrument_id,b.side AS buy_side,"
                + "b.order_type AS buy_type,b.quantity AS buy_quantity,"
                + "b.remaining_quantity AS buy_remaining,b.limit_price AS buy_price,"
                + "b.currency_code,b.status AS buy_status,b.created_at AS buy_created,"
                + "b.expires_at AS buy_expires,b.version AS buy_current_version,"
                + "s.owner_id AS sell_owner,s.order_type AS sell_type,"
                + "s.quantity AS sell_quantity,s.remaining_quantity AS sell_remaining,"
                + "s.limit_price AS sell_price,s.status AS sell_status,s.created_at AS sell_created,"
                + "s.expires_at AS sell_expires,s.version AS sell_current_version,"
                + "r.cash_remaining "
                + "FROM lr_market_matches m JOIN lr_market_orders b ON b.id=m.buy_order_id "
                + "JOIN lr_market_orders s ON s.id=m.sell_order_id "
                + "JOIN lr_market_order_reservations r ON r.order_id=b.id "
                + "WHERE b.instrument_id=? AND m.status IN (?,?) ORDER BY m.created_at";
        // The connection and statement are closed by try-with-resources; the list is copied into
        // an unmodifiable one before returning.
        try (var connection = dataSource.getConnection();
             var statement = connection.prepareStatement(sql)) {
            statement.setString(1, instrumentId.toString());
            statement.setString(2, "RESERVED");
            statement.setString(3, "FINANCIAL_COMPLETED");
            final List<MatchReservation> matches = new java.util.ArrayList<>();
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    matches.add(readMatch(result));
                }
            }
            return List.copyOf(matches);
        } catch (SQLException error) {
            throw new PersistenceException("Could not read recoverable market matches", error);
        }
    }

    /**
     * Builds a match from a recovery row. Both orders get the buy order's instrument and currency,
     * and the transaction id stays null until finalizeMatch records it.
     */
    private MatchReservation readMatch(ResultSet result) throws SQLException {
        final var instrumentId = UUID.fromString(result.getString("instrument_id"));
        final var currency = result.getString("currency_code");
        final var buy = readAliasedOrder(result, true, instrumentId, currency);
        final var sell = readAliasedOrder(result, false, instrumentId, currency);
        final var transaction = result.getString("transaction_id");
        return new MatchReservation(
                UUID.fromString(result.getString("id")),
                buy,
                sell,
                result.getBigDecimal("quantity"),
                result.getBigDecimal("price"),
                result.getBigDecimal("cash_remaining"),
                result.getString("idempotency_key"),
                result.getString("status"),
                transaction == null ? null : UUID.fromString(transaction)
        );
    }

    /**
     * Rebuilds one side's order from the prefixed columns. The version comes from the match row,
     * not from the current order row, so it is the version read before the claim, and the plus-one
     * checks in updateMatchedOrder and restoreMatchedOrder expect exactly the bump made by
     * reserveOrderForMatch.
     */
    private MarketOrder readAliasedOrder(
            ResultSet result,
            boolean buy,
            UUID instrumentId,
            String currency
    ) throws SQLException {
        final var prefix = buy ? "buy_" : "sell_";
        // getLong returns 0 for SQL NULL, so wasNull is checked to keep a missing expiry as null
        // instead of epoch zero.
        final var expires = result.getLong(prefix + "expires");
        final var expiresAt = result.wasNull() ? null : Instant.ofEpochMilli(expires);
        return new MarketOrder(
                UUID.fromString(result.getString(buy ? "buy_order_id" : "sell_order_id")),
                UUID.fromString(result.getString(prefix + "owner")),
                instrumentId,
                buy ? MarketOrder.Side.BUY : MarketOrder.Side.SELL,
                MarketOrder.OrderType.valueOf(result.getString(prefix + "type")),
                result.getBigDecimal(prefix + "quantity"),
                result.getBigDecimal(prefix + "remaining"),
                result.getBigDecimal(prefix + "price"),
                currency,
                MarketOrder.OrderStatus.valueOf(result.getString(prefix + "status")),
                Instant.ofEpochMilli(result.getLong(prefix + "created")),
                expiresAt,
                result.getLong(buy ? "buy_order_version" : "sell_order_version")
        );
    }

    /**
     * Sets an order's new remaining quantity and its status, FILLED at zero and PARTIALLY_FILLED
     * otherwise, but only while it is MATCHING at the claimed version. For example, an order read
     * at version 4 was claimed as version 5, so this update requires 5 and leaves it at 6.
     */
    private void updateMatchedOrder(
            Connection connection,
            MarketOrder order,
            BigDecimal remaining
    ) throws SQLException {
        try (var statement = connection.prepareStatement(
                "UPDATE lr_market_orders SET remaining_quantity=?,status=?,version=version+1 "
                        + "WHERE id=? AND status=? AND version=?"
        )) {
            statement.setBigDecimal(1, remaining.max(BigDecimal.ZERO));
            statement.setString(2, remaining.signum() == 0
                    ? MarketOrder.OrderStatus.FILLED.name()
                    : MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
            statement.setString(3, order.id().toString());
            statement.setString(4, MarketOrder.OrderStatus.MATCHING.name());
            statement.setLong(5, order.version() + 1L);
            // Zero rows is accepted if the order is already FILLED or PARTIALLY_FILLED, which
            // happens when a recovered match is finalized again; any other state rolls back the
            // whole finalization.
            if (statement.executeUpdate() != 1) {
                final var current = findOrder(connection, order.id());
                if (current.status() != MarketOrder.OrderStatus.FILLED
                        && current.status() != MarketOrder.OrderStatus.PARTIALLY_FILLED) {
                    throw new FinancialException(
                            "ORDER_STATE_CONFLICT",
                            "Matched order could not be finalized"
                    );
                }
            }
        }
    }

    /**
     * Puts a claimed order back in the book: OPEN if nothing has been filled yet, PARTIALLY_FILLED
     * otherwise. For example quantity 10 with 10 remaining becomes OPEN, and with 6 remaining
     * becomes PARTIALLY_FILLED.
     */
    private void restoreMatchedOrder(Connection connection, MarketOrder order) throws SQLException {
        try (var statement = connection.prepareStatement(
                "UPDATE lr_market_orders SET status=?,version=version+1 "
                        + "WHERE id=? AND status=? AND version=?"
        )) {
            statement.setString(1, order.remainingQuantity().compareTo(order.quantity()) == 0
                    ? MarketOrder.OrderStatus.OPEN.name()
                    : MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
            statement.setString(2, order.id().toString());
            statement.setString(3, MarketOrder.OrderStatus.MATCHING.name());
            statement.setLong(4, order.version() + 1L);
            // The update count is not checked, so an order that is no longer MATCHING at the
            // claimed version is silently left alone.
            statement.executeUpdate();
        }
    }

    /**
     * Adds bought shares to the buyer's holding and recomputes the average cost over available
     * plus locked shares. For example 10 shares at 2.00 plus 5 bought at 3.20 gives (20.00 +
     * 16.00) / 15 = 2.40000000. A first purchase creates the holding with the trade price as its
     * cost.
     */
    private void updateBuyerPosition(
            Connection connection,
            UUID instrumentId,
            UUID ownerId,
            BigDecimal quantity,
            BigDecimal price
    ) throws SQLException {
        final var existing = findPosition(connection, instrumentId, ownerId);
        if (existing.isEmpty()) {
            insertPosition(connection, instrumentId, ownerId, quantity, BigDecimal.ZERO, price);
            return;
        }
        final var position = existing.get();
        // Locked shares are part of the holding's value, so shares listed for sale still count in
        // the average.
        final var oldValue = position.availableQuantity().add(position.lockedQuantity())
                .multiply(position.averageCost());
        final var newTotal = position.availableQuantity().add(position.lockedQuantity()).add(quantity);
        // Divided at the quantity scale with HALF_EVEN rounding; newTotal is positive because the
        // quantity was validated as positive.
        final var average = oldValue.add(quantity.multiply(price)).divide(
                newTotal,
                QUANTITY_SCALE,
                RoundingMode.HALF_EVEN
        );
        try (var statement = connection.prepareStatement(
                "UPDATE lr_market_holdings SET available_quantity=available_quantity+?,"
                        + "average_cost=?,version=version+1 WHERE instrument_id=? AND owner_id=? AND version=?"
        )) {
            statement.setBigDecimal(1, quantity);
            statement.setBigDecimal(2, average);
            statement.setString(3, instrumentId.toString());
            statement.setString(4, ownerId.toString());
            statement.setLong(5, position.version());
            // A holding changed since it was read raises POSITION_CONFLICT and rolls back the
            // whole finalization.
            if (statement.executeUpdate() != 1) {
                throw new FinancialException("POSITION_CONFLICT", "Buyer position changed concurrently");
            }
        }
    }

    /**
     * Removes sold shares from the seller's locked quantity, refusing to go below zero.
     */
    private void unlockSoldPosition(
            Connection connection,
            UUID instrumentId,
            UUID ownerId,
            BigDecimal quantity
    ) throws SQLException {
        try (var statement = connection.prepareStatement(
                "UPDATE lr_market_holdings SET locked_quantity=locked_quantity-?,version=version+1 "
                        + "WHERE instrument_id=? AND owner_id=? AND locked_quantity>=?"
        )) {
            statement.setBigDecimal(1, quantity);
            statement.setString(2, instrumentId.toString());
            statement.setString(3, ownerId.toString());
            statement.setBigDecimal(4, quantity);
            if (statement.executeUpdate() != 1) {
                throw new FinancialException(
                        "POSITION_CONFLICT",
                        "Seller position does not contain reserved securities"
                );
            }
        }
    }

    /**
     * Prices a MARKET buy by walking resting limit asks from the cheapest, oldest first. For
     * example, buying 5 against asks of 3 at 2.00 and 4 at 2.50 costs 3 × 2.00 + 2 × 2.50 = 11.00.
     * The total is normalized, validated as a transaction amount, and becomes the cash
     * reservation.
     */
    private BigDecimal quoteMarketBuy(
            UUID instrumentId,
            BigDecimal quantity,
            CurrencyDefinition currency
    ) {
        // MARKET asks have no price and are excluded, so the quote only uses limit asks.
        final var sql = "SELECT remaining_quantity,limit_price FROM lr_market_orders "
                + "WHERE instrument_id=? AND side=? AND status IN (?,?) AND limit_price IS NOT NULL "
                + "ORDER BY limit_price,created_at,id";
        try (var connection = dataSource.getConnection();
             var statement = connection.prepareStatement(sql)) {
            statement.setString(1, instrumentId.toString());
            statement.setString(2, MarketOrder.Side.SELL.name());
            statement.setString(3, MarketOrder.OrderStatus.OPEN.name());
            statement.setString(4, MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
            var remaining = quantity;
            var total = BigDecimal.ZERO;
            try (var result = statement.executeQuery()) {
                // The scan stops once the quantity is covered, so asks beyond that point are never
                // read.
                while (result.next() && remaining.signum() > 0) {
                    final var fill = remaining.min(result.getBigDecimal("remaining_quantity"));
                    total = total.add(fill.multiply(result.getBigDecimal("limit_price")));
                    remaining = remaining.subtract(fill);
                }
            }
            // If the whole book cannot fill the order, it fails here before any cash is reserved.
            if (remaining.signum() > 0) {
                throw new FinancialException(
                        "INSUFFICIENT_MARKET_LIQUIDITY",
                        "Order book cannot fill the requested market buy"
                );
            }
            final var normalized = currency.normalize(total);
            currency.validateTransactionAmount(normalized);
            return normalized;
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not quote market order", error);
        }
    }

    /**
     * Reads up to depth orders per side in matching priority, bids first, then asks.
     */
    private List<MarketOrder> orderBookBlocking(UUID instrumentId, int depth) {
        // Each side gets its own depth, ranked the way the matcher takes orders: any MARKET order
        // first, then bids from the highest price and asks from the lowest, then the oldest.
        final var sql = "SELECT * FROM (SELECT o.*,ROW_NUMBER() OVER (PARTITION BY side ORDER BY "
                + "CASE WHEN order_type='MARKET' THEN 0 ELSE 1 END,"
                + "CASE WHEN side='BUY' THEN -limit_price ELSE limit_price END,created_at,id) AS book_rank "
                + "FROM lr_market_orders o WHERE instrument_id=? AND status IN (?,?)) ranked "
                + "WHERE book_rank<=? ORDER BY side,book_rank";
        try (var connection = dataSource.getConnection(); var statement = connection.prepareStatement(sql)) {
            statement.setString(1, instrumentId.toString());
            statement.setString(2, MarketOrder.OrderStatus.OPEN.name());
            statement.setString(3, MarketOrder.OrderStatus.PARTIALLY_FILLED.name());
            statement.setInt(4, depth);
            final List<MarketOrder> orders = new java.util.ArrayList<>();
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    orders.add(readOrder(result));
                }
            }
            return List.copyOf(orders);
        } catch (SQLException error) {
            throw new PersistenceException("Could not read order book", error);
        }
    }

    /**
     * Trades come back newest first by execution time, capped at the validated limit.
     */
    private List<MarketTrade> recentTradesBlocking(UUID instrumentId, int limit) {
        try (var connection = dataSource.getConnection();
             var statement = connection.prepareStatement(
                     "SELECT * FROM lr_market_trades WHERE instrument_id=? ORDER BY executed_at DESC LIMIT ?"
             )) {
            statement.setString(1, instrumentId.toString());
            statement.setInt(2, limit);
            final List<MarketTrade> trades = new java.util.ArrayList<>();
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    trades.add(new MarketTrade(
                            UUID.fromString(result.getString("id")),
                            instrumentId,
                            UUID.fromString(result.getString("buy_order_id")),
                            UUID.fromString(result.getString("sell_order_id")),
                            UUID.fromString(result.getString("transaction_id")),
                            result.getBigDecimal("quantity"),
                            result.getBigDecimal("price"),
                            Instant.ofEpochMilli(result.getLong("executed_at"))
                    ));
                }
            }
            return List.copyOf(trades);
        } catch (SQLException error) {
            throw new PersistenceException("Could not read market trades", error);
        }
    }

    /**
     * Reads up to limit active instrument ids in id order for matchAll.
     */
    private List<UUID> activeInstrumentIds(int limit) {
        try (var connection = dataSource.getConnection();
             var statement = connection.prepareStatement(
                     "SELECT id FROM lr_market_instruments WHERE active=? ORDER BY id LIMIT ?"
             )) {
            statement.setBoolean(1, true);
            statement.setInt(2, limit);
            final List<UUID> identifiers = new java.util.ArrayList<>();
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    identifiers.add(UUID.fromString(result.getString(1)));
                }
            }
            return List.copyOf(identifiers);
        } catch (SQLException error) {
            throw new PersistenceException("Could not find active instruments", error);
        }
    }

    /**
     * Reads every holding of the instrument with a positive total of available plus locked
     * quantity; these are the dividend recipients.
     */
    private List<Position> dividendPositions(UUID instrumentId) {
        try (var connection = dataSource.getConnection();
             var statement = connection.prepareStatement(
                     "SELECT * FROM lr_market_holdings "
                             + "WHERE instrument_id=? AND (available_quantity+locked_quantity)>0"
             )) {
            statement.setString(1, instrumentId.toString());
            final List<Position> positions = new java.util.ArrayList<>();
            try (var result = statement.executeQuery()) {
                while (result.next()) {
                    positions.add(readPosition(result));
                }
            }
            return List.copyOf(positions);
        } catch (SQLException error) {
            throw new PersistenceException("Could not read dividend positions", error);
        }
    }

    /**
     * Runs the blocking lookup on the executor; a missing instrument fails the stage with
     * INSTRUMENT_NOT_FOUND.
     */
    private CompletionStage<MarketInstrument> instrument(UUID instrumentId) {
        return CompletableFuture.supplyAsync(() -> findInstrumentBlocking(instrumentId), executor);
    }

    /**
     * Loads an instrument together with its settlement and issuer account ids. Because the account
     * link is an inner join, an instrument without a link row is reported as not found.
     */
    private MarketInstrument findInstrumentBlocking(UUID instrumentId) {
        final var sql = "SELECT i.*,a.settlement_account_id,a.issuer_account_id "
                + "FROM lr_market_instruments i "
                + "JOIN lr_market_instrument_accounts a ON a.instrument_id=i.id "
                + "WHERE i.id=?";
        try (var connection = dataSource.getConnection(); var statement = connection.prepareStatement(sql)) {
            statement.setString(1, instrumentId.toString());
            try (var result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new FinancialException("INSTRUMENT_NOT_FOUND", "Instrument does not exist");
                }
                return new MarketInstrument(
                        instrumentId,
                        result.getString("symbol"),
                        UUID.fromString(result.getString("issuer_id")),
                        UUID.fromString(result.getString("issuer_account_id")),
                        UUID.fromString(result.getString("settlement_account_id")),
                        MarketInstrument.InstrumentType.valueOf(result.getString("instrument_type")),
                        result.getString("currency_code"),
                        result.getBigDecimal("issued_quantity"),
                        result.getBoolean("active"),
                        MapCodec.decode(result.getString("metadata"))
                );
            }
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not find market instrument", error);
        }
    }

    /**
     * Async wrapper for findOrderBlocking; a missing order fails the stage with ORDER_NOT_FOUND.
     */
    private CompletionStage<MarketOrder> findOrder(UUID orderId) {
        return CompletableFuture.supplyAsync(() -> findOrderBlocking(orderId), executor);
    }

    /**
     * Opens a short-lived connection for a single read. ORDER_NOT_FOUND passes through unchanged,
     * while SQL failures become PersistenceException.
     */
    private MarketOrder findOrderBlocking(UUID orderId) {
        try (var connection = dataSource.getConnection()) {
            return findOrder(connection, orderId);
        } catch (FinancialException error) {
            throw error;
        } catch (SQLException error) {
            throw new PersistenceException("Could not find market order", error);
        }
    }

    /**
     * Reads an order on the caller's connection, so methods inside a transaction see their own
     * uncommitted changes.
     */
    private MarketOrder findOrder(Connection connection, UUID orderId) throws SQLException {
        try (var statement = connection.prepareStatement("SELECT * FROM lr_market_orders WHERE id=?")) {
            statement.setString(1, orderId.toString());
            try (var result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new FinancialException("ORDER_NOT_FOUND", "Market order does not exist");
                }
                return readOrder(result);
            }
        }
    }

    /**
     * Finds the order stored under an idempotency key, or empty if the key is new; reserveSell and
     * reserveBuy use it both before inserting and after a duplicate-key failure.
     */
    private Optional<MarketOrder> orderByRequest(String key) {
        final var sql = "SELECT o.* FROM lr_market_order_requests r "
                + "JOIN lr_market_orders o ON o.id=r.order_id WHERE r.idempotency_key=?";
        try (var connection = dataSource.getConnection(); var statement = connection.prepareStatement(sql)) {
            statement.setString(1, key);
            try (var result = statement.executeQuery()) {
                return result.next() ? Optional.of(readOrder(result)) : Optional.empty();
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not find market order request", error);
        }
    }

    /**
     * Maps a row of lr_market_orders to an order. A SQL NULL limit price stays null for MARKET
     * orders.
     */
    private MarketOrder readOrder(ResultSet result) throws SQLException {
        // wasNull is needed because getLong reports a NULL expiry as 0.
        final var expires = result.getLong("expires_at");
        final var expiresAt = result.wasNull() ? null : Instant.ofEpochMilli(expires);
        return new MarketOrder(
                UUID.fromString(result.getString("id")),
                UUID.fromString(result.getString("owner_id")),
                UUID.fromString(result.getString("instrument_id")),
                MarketOrder.Side.valueOf(result.getString("side")),
                MarketOrder.OrderType.valueOf(result.getString("order_type")),
                result.getBigDecimal("quantity"),
                result.getBigDecimal("remaining_quantity"),
                result.getBigDecimal("limit_price"),
                result.getString("currency_code"),
                MarketOrder.OrderStatus.valueOf(result.getString("status")),
                Instant.ofEpochMilli(result.getLong("created_at")),
                expiresAt,
                result.getLong("version")
        );
    }

    /**
     * Returns the stored holding, or a zero holding at version 0 for an owner who never held the
     * instrument.
     */
    private Position positionBlocking(UUID instrumentId, UUID ownerId) {
        try (var connection = dataSource.getConnection()) {
            return findPosition(connection, instrumentId, ownerId).orElse(new Position(
                    instrumentId,
                    ownerId,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    0L
            ));
        } catch (SQLException error) {
            throw new PersistenceException("Could not find investment position", error);
        }
    }

    /**
     * Used where a holding must exist, as when selling; a missing row fails with
     * POSITION_NOT_FOUND.
     */
    private Position requiredPosition(Connection connection, UUID instrumentId, UUID ownerId) throws SQLException {
        return findPosition(connection, instrumentId, ownerId).orElseThrow(() -> new FinancialException(
                "POSITION_NOT_FOUND",
                "Investment position does not exist"
        ));
    }

    /**
     * Looks up one holding by instrument and owner on the caller's connection, so it takes part in
     * that connection's transaction.
     */
    private Optional<Position> findPosition(Connection connection, UUID instrumentId, UUID ownerId)
            throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT * FROM lr_market_holdings WHERE instrument_id=? AND owner_id=?"
        )) {
            statement.setString(1, instrumentId.toString());
            statement.setString(2, ownerId.toString());
            try (var result = statement.executeQuery()) {
                return result.next() ? Optional.of(readPosition(result)) : Optional.empty();
            }
        }
    }

    private Position readPosition(ResultSet result) throws SQLException {
        return new Position(
                UUID.fromString(result.getString("instrument_id")),
                UUID.fromString(result.getString("owner_id")),
                result.getBigDecimal("available_quantity"),
                result.getBigDecimal("locked_quantity"),
                result.getBigDecimal("average_cost"),
                result.getLong("version")
        );
    }

    /**
     * Creates a holding row starting at version 0; every later change bumps the version, which the
     * optimistic updates check.
     */
    private void insertPosition(
            Connection connection,
            UUID instrumentId,
            UUID ownerId,
            BigDecimal available,
            BigDecimal locked,
            BigDecimal average
    ) throws SQLException {
        try (var statement = connection.prepareStatement(
                "INSERT INTO lr_market_holdings(instrument_id,owner_id,available_quantity,locked_quantity,"
                        + "average_cost,version) VALUES (?,?,?,?,?,0)"
        )) {
            statement.setString(1, instrumentId.toString());
            statement.setString(2, ownerId.toString());
            statement.setBigDecimal(3, available);
            statement.setBigDecimal(4, locked);
            statement.setBigDecimal(5, average);
            statement.executeUpdate();
        }
    }

    /**
     * Builds an order that has not been filled yet: remaining equals quantity, it is created now,
     * has no expiry, and starts at version 0 with the given status.
     */
    private MarketOrder newOrder(
            UUID owner,
            MarketInstrument instrument,
            MarketOrder.Side side,
            MarketOrder.OrderType type,
            BigDecimal quantity,
            BigDecimal price,
            MarketOrder.OrderStatus status
    ) {
        return new MarketOrder(
                UUID.randomUUID(),
                owner,
                instrument.id(),
                side,
                type,
                quantity,
                quantity,
                price,
                instrument.currencyCode(),
                status,
                Instant.now(),
                null,
                0L
        );
    }

    /**
     * Writes an order row. A null limit price is bound as SQL NULL DECIMAL, and the expiry is
     * always NULL.
     */
    private void insertOrder(Connection connection, MarketOrder order) throws SQLException {
        try (var statement = connection.prepareStatement(
                "INSERT INTO lr_market_orders(id,owner_id,instrument_id,side,order_type,quantity,"
                        + "remaining_quantity,limit_price,currency_code,status,created_at,expires_at,version) "
                        + "VALUES (?,?,?,?,?,?,?,?,?,?,?,NULL,?)"
        )) {
            statement.setString(1, order.id().toString());
            statement.setString(2, order.ownerId().toString());
            statement.setString(3, order.instrumentId().toString());
            statement.setString(4, order.side().name());
            statement.setString(5, order.type().name());
            statement.setBigDecimal(6, order.quantity());
            statement.setBigDecimal(7, order.remainingQuantity());
            // setBigDecimal with null is avoided here because some drivers need the explicit SQL
            // type for NULL.
            if (order.limitPrice() == null) {
                statement.setNull(8, java.sql.Types.DECIMAL);
            } else {
                statement.setBigDecimal(8, order.limitPrice());
            }
            statement.setString(9, order.currencyCode());
            statement.setString(10, order.status().name());
            statement.setLong(11, order.createdAt().toEpochMilli());
            statement.setLong(12, order.version());
            statement.executeUpdate();
        }
    }

    /**
     * Writes the reservation row that matching and cancellation read: cash amounts for buys,
     * locked quantity for sells.
     */
    private void insertReservation(
            Connection connection,
            UUID orderId,
            BigDecimal cashReserved,
            BigDecimal cashRemaining,
            BigDecimal quantityReserved
    ) throws SQLException {
        try (var statement = connection.prepareStatement(
                "INSERT INTO lr_market_order_reservations(order_id,cash_reserved,cash_remaining,"
                        + "quantity_reserved) VALUES (?,?,?,?)"
        )) {
            statement.setString(1, orderId.toString());
            statement.setBigDecimal(2, cashReserved);
            statement.setBigDecimal(3, cashRemaining);
            statement.setBigDecimal(4, quantityReserved);
            statement.executeUpdate();
        }
    }

    /**
     * Ties an idempotency key to an order with a status of RESERVING, ACTIVE or FAILED, and
     * creation and update times.
     */
    private void insertOrderRequest(
            Connection connection,
            String key,
            UUID orderId,
            String status
    ) throws SQLException {
        try (var statement = connection.prepareStatement(
                "INSERT INTO lr_market_order_requests(idempotency_key,order_id,status,created_at,updated_at) "
                        + "VALUES (?,?,?,?,?)"
        )) {
            statement.setString(1, key);
            statement.setString(2, orderId.toString());
            statement.setString(3, status);
            statement.setLong(4, Instant.now().toEpochMilli());
            statement.setLong(5, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    /**
     * Reads the cash still reserved for an order. A missing row is raised as SQLException, so it
     * rolls back the caller's transaction and surfaces as PersistenceException.
     */
    private BigDecimal cashRemaining(Connection connection, UUID orderId) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT cash_remaining FROM lr_market_order_reservations WHERE order_id=?"
        )) {
            statement.setString(1, orderId.toString());
            try (var result = statement.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("Order reservation does not exist");
                }
                return result.getBigDecimal(1);
            }
        }
    }

    /**
     * Checks whether a trade already records this ledger transaction; finalizeMatch uses it to
     * write one trade per transaction.
     */
    private boolean tradeExists(Connection connection, UUID transactionId) throws SQLException {
        try (var statement = connection.prepareStatement(
                "SELECT 1 FROM lr_market_trades WHERE transaction_id=?"
        )) {
            statement.setString(1, transactionId.toString());
            try (var result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * Looks up a ledger transaction by idempotency key. An empty result is how this service
     * concludes that a transfer or match payment never happened.
     */
    private Optional<UUID> financialTransactionId(String key) {
        try (var connection = dataSource.getConnection();
             var statement = connection.prepareStatement(
                     "SELECT id FROM lr_transactions WHERE idempotency_key=?"
             )) {
            statement.setString(1, key);
            try (var result = statement.executeQuery()) {
                return result.next() ? Optional.of(UUID.fromString(result.getString(1))) : Optional.empty();
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not find financial transaction", error);
        }
    }

    /**
     * Turns a missing account into ACCOUNT_NOT_FOUND so that later steps can rely on it being
     * present.
     */
    private CompletionStage<Account> requiredAccount(UUID id) {
        return financialRepository.findAccount(id)
                .thenApply(found -> found.orElseThrow(() -> new FinancialException(
                        "ACCOUNT_NOT_FOUND",
                        "Account does not exist"
                )));
    }

    /**
     * Turns an unknown currency code into CURRENCY_NOT_FOUND.
     */
    private CompletionStage<CurrencyDefinition> requiredCurrency(String code) {
        return currencyRepository.findByCode(code)
                .thenApply(found -> found.orElseThrow(() -> new FinancialException(
                        "CURRENCY_NOT_FOUND",
                        "Currency does not exist"
                )));
    }

    /**
     * Checks in order: the instrument is active, the order currency is the instrument's, and that
     * currency is tradable; the first failure is the one reported.
     */
    private void validateInstrument(MarketInstrument instrument, CurrencyDefinition currency) {
        if (!instrument.active()) {
            throw new FinancialException("INSTRUMENT_NOT_ACTIVE", "Instrument is inactive");
        }
        if (!instrument.currencyCode().equals(currency.code())) {
            throw new FinancialException("CURRENCY_MISMATCH", "Order currency does not match the instrument");
        }
        if (!currency.tradable()) {
            throw new FinancialException("CURRENCY_NOT_TRADABLE", "Currency is not tradable");
        }
    }

    /**
     * Rejects null and non-positive values, then rounds to 8 places and rejects anything that
     * rounds to zero. For example 0.000000005 rounds HALF_EVEN to 0.00000000 and is rejected as
     * below supported precision.
     */
    private BigDecimal normalizeQuantity(BigDecimal value) {
        if (value == null || value.signum() <= 0) {
            throw new IllegalArgumentException("Quantity must be positive");
        }
        final var normalized = value.setScale(QUANTITY_SCALE, RoundingMode.HALF_EVEN);
        if (normalized.signum() <= 0) {
            throw new IllegalArgumentException("Quantity is below supported precision");
        }
        return normalized;
    }

    /**
     * A limit price is required, is normalized to the currency, and must pass the currency's
     * transaction-amount check.
     */
    private BigDecimal normalizePrice(CurrencyDefinition currency, BigDecimal value) {
        if (value == null) {
            throw new IllegalArgumentException("Limit price is required");
        }
        final var normalized = currency.normalize(value);
        currency.validateTransactionAmount(normalized);
        return normalized;
    }

    /**
     * Upper-cases with the ROOT locale so the result does not depend on the server locale, then
     * requires a letter followed by 1 to 15 letters, digits, dots, underscores or hyphens. For
     * example abc becomes ABC and is accepted, while A is too short and 1AB starts with a digit.
     */
    private String normalizeSymbol(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Instrument symbol is required");
        }
        final var symbol = value.toUpperCase(Locale.ROOT);
        if (!symbol.matches("[A-Z][A-Z0-9._-]{1,15}")) {
            throw new IllegalArgumentException("Invalid instrument symbol");
        }
        return symbol;
    }

    /**
     * Keys must be non-blank and at most 128 characters, because they also seed child keys and
     * lookups.
     */
    private void validateKey(String key) {
        if (key == null || key.isBlank() || key.length() > 128) {
            throw new IllegalArgumentException("Invalid idempotency key");
        }
    }

    // SQLSTATE class 23, SQLite error 19 and MySQL error 1062 all mean a constraint violation.
    private boolean isConstraintViolation(SQLException error) {
        // A null SQLState falls back to the vendor error codes.
        final var state = error.getSQLState();
        return (state != null && state.startsWith("23")) || error.getErrorCode() == 19
                || error.getErrorCode() == 1062;
    }

    /**
     * Peels CompletionException and ExecutionException layers until it reaches a cause, so callers
     * see the FinancialException or PersistenceException that actually failed. A wrapper with no
     * cause is returned as it is.
     */
    private Throwable unwrap(Throwable error) {
        var current = error;
        while ((current instanceof CompletionException || current instanceof java.util.concurrent.ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Rolls back after a failed step. A rollback failure is swallowed so it cannot hide the error
     * being rethrown.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException ignored) {
            // Rollback failures are ignored; callers rethrow the original error.
        }
    }

    /**
     * The top order on one side as returned by bestOrder, with the cash remaining and quantity
     * reserved from its reservation row.
     */
    private record OrderWithReservation(
            MarketOrder order,
            BigDecimal cashRemaining,
            BigDecimal quantityReserved
    ) {
    }

    /**
     * A claimed bid and ask, the quantity and price they trade at, the buy order's cash remaining
     * when claimed, and the ledger key. The order snapshots carry the versions read before the
     * claim, which the finalize and restore checks rely on.
     */
    private record MatchReservation(
            UUID id,
            MarketOrder buy,
            MarketOrder sell,
            BigDecimal quantity,
            BigDecimal price,
            BigDecimal cashRemaining,
            String idempotencyKey,
            String status,
            UUID transactionId
    ) {
    }
}
