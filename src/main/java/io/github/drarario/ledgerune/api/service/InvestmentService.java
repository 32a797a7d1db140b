/*
 * Declares asynchronous trading operations: issuing instruments, placing and cancelling orders,
 * reading the order book, positions and recent trades, matching orders, and paying dividends.
 * Orders build up on an instrument's book until match or matchAll turns them into trades. Calls
 * that spend or pay money carry an idempotency key.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.investment.MarketInstrument;
import io.github.drarario.ledgerune.domain.investment.MarketOrder;
import io.github.drarario.ledgerune.domain.investment.MarketTrade;
import io.github.drarario.ledgerune.domain.investment.Position;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface InvestmentService {

    /**
     * The issuer names both a player and an account, along with the instrument type, the currency
     * and the quantity issued.
     */
    CompletionStage<MarketInstrument> createInstrument(String symbol, UUID issuerId, UUID issuerAccountId,
                                                       MarketInstrument.InstrumentType type,
                                                       String currencyCode, BigDecimal issuedQuantity);

    /**
     * Side and order type come from MarketOrder, and limitPrice goes with the order type chosen.
     */
    CompletionStage<MarketOrder> placeOrder(UUID ownerId, UUID instrumentId, MarketOrder.Side side,
                                            MarketOrder.OrderType type, BigDecimal quantity,
                                            BigDecimal limitPrice, String currencyCode, String idempotencyKey);

    CompletionStage<MarketOrder> cancelOrder(UUID orderId, UUID actorId);

    /**
     * depth caps how many orders are returned on each side, bids first.
     */
    CompletionStage<List<MarketOrder>> orderBook(UUID instrumentId, int depth);

    /**
     * Gives one owner's holding in one instrument.
     */
    CompletionStage<Position> position(UUID instrumentId, UUID ownerId);

    CompletionStage<List<MarketTrade>> recentTrades(UUID instrumentId, int limit);

    /**
     * Matches orders for one instrument, stopping at maxTrades, and yields an Integer.
     */
    CompletionStage<Integer> match(UUID instrumentId, int maxTrades);

    /**
     * Runs matching over up to instrumentLimit instruments, with each one capped at
     * maxTradesPerInstrument trades.
     */
    CompletionStage<Integer> matchAll(int instrumentLimit, int maxTradesPerInstrument);

    /**
     * The dividend is given per unit of quantity, in the named currency.
     */
    CompletionStage<Void> distributeDividend(UUID instrumentId, BigDecimal amountPerQuantity,
                                             String currencyCode, String idempotencyKey);
}
