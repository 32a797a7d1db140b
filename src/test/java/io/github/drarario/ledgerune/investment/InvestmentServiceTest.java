package io.github.drarario.ledgerune.investment;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.InvestmentService;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.investment.MarketInstrument;
import io.github.drarario.ledgerune.domain.investment.MarketOrder;
import io.github.drarario.ledgerune.domain.investment.MarketOrder.OrderStatus;
import io.github.drarario.ledgerune.domain.investment.MarketOrder.OrderType;
import io.github.drarario.ledgerune.domain.investment.MarketOrder.Side;
import io.github.drarario.ledgerune.domain.investment.MarketTrade;
import io.github.drarario.ledgerune.domain.investment.Position;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InvestmentServiceTest extends StandInServerTest {
    /**
     * Set once in begin and shared by every test; the service is optional on the API, and
     * orElseThrow fails the whole class if it is absent.
     */
    private static InvestmentService investments;

    @BeforeAll
    static void begin() throws IOException {
        start();
        investments = api.investments().orElseThrow();
    }

    private static MarketInstrument issue(UUID issuer, String symbol, String quantity) {
        // The issuer's personal COINS account, created if needed, becomes the instrument's
        // settlement account; quantity is the number of shares issued to the issuer.
        UUID account = await(api.economy().getOrCreateAccount(issuer, AccountType.PERSONAL, "COINS")).id();
        return await(investments.createInstrument(symbol, issuer, account, MarketInstrument.InstrumentType.SHARE,
                "COINS", new BigDecimal(quantity)));
    }

    private static MarketOrder order(UUID owner, MarketInstrument share, Side side, OrderType type, String quantity,
                                     String price, String key) {
        // A null price is passed through as null, which the market order below uses; key is the
        // idempotency key, so reusing one replays the earlier order.
        return await(investments.placeOrder(owner, share.id(), side, type, new BigDecimal(quantity),
                price == null ? null : new BigDecimal(price), "COINS", key));
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "5" matches 5.00 where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    @Test
    void crossingOrdersTradeAndHoldersEarnADividend() {
        UUID issuer = funded("100");
        UUID buyer = funded("100");
        MarketInstrument share = issue(issuer, "ACME", "10");
        order(issuer, share, Side.SELL, OrderType.LIMIT, "4", "5", "acme-sell");
        // The resting ask sets the price; the cash reserved above it comes back.
        assertEquals(OrderStatus.FILLED, order(buyer, share, Side.BUY, OrderType.LIMIT, "4", "6", "acme-buy").status());
        // The buy filled as it was placed, so a later matching run finds nothing left to trade and
        // reports 0.
        assertEquals(0, await(investments.match(share.id(), 10)));
        assertAmount("5", await(investments.recentTrades(share.id(), 10)).get(0).price());
        Position position = await(investments.position(share.id(), buyer));
        assertAmount("4", position.availableQuantity());
        assertAmount("5", position.averageCost());
        // 4 shares at the ask of 5 cost 20: the buyer goes from 100 to 80 and the issuer from 100
        // to 120.
        assertBalance("80", buyer);
        assertBalance("120", issuer);
        // 0.5 per share on the buyer's 4 shares is 2, paid out of the issuer's account.
        await(investments.distributeDividend(share.id(), new BigDecimal("0.5"), "COINS", "acme-dividend"));
        assertBalance("82", buyer);
        assertBalance("118", issuer);
    }

    @Test
    void fractionalFillsCostWholeCents() {
        UUID issuer = funded("100");
        UUID buyer = funded("100");
        MarketInstrument share = issue(issuer, "FRAC", "0.5");
        order(issuer, share, Side.SELL, OrderType.LIMIT, "0.25", "3.33", "frac-sell-1");
        // 0.3 at 3.33 reserves 1.00; the 0.25 filled now costs 0.8325, cut to 0.83.
        assertEquals(OrderStatus.PARTIALLY_FILLED,
                order(buyer, share, Side.BUY, OrderType.LIMIT, "0.3", "3.33", "frac-buy").status());
        // 0.05 of the next offer fills for 0.1665, cut to 0.16; the unspent cent goes back.
        MarketOrder rest = order(issuer, share, Side.SELL, OrderType.LIMIT, "0.25", "3.33", "frac-sell-2");
        // The second offer filled 0.05 of its 0.25, so 0.2 stays on the book.
        assertAmount("0.2", rest.remainingQuantity());
        // The buyer paid 0.83 plus 0.16, so 100 drops to 99.01 and the issuer gains the same 0.99.
        assertBalance("99.01", buyer);
        assertBalance("100.99", issuer);
        await(investments.cancelOrder(rest.id(), issuer));
        Position left = await(investments.position(share.id(), issuer));
        // Of the 0.5 issued, 0.3 was sold; cancelling the resting 0.2 unlocks it, leaving nothing
        // locked.
        assertAmount("0.2", left.availableQuantity());
        assertAmount("0", left.lockedQuantity());
    }

    @Test
    void matchingRunsSideBySideSettleEachTradeOnce() {
        for (int round = 0; round < 5; round++) {
            // A fresh issuer, buyer and symbol each round keep the rounds out of each other's
            // order books; the issuer needs no cash because it only sells.
            UUID issuer = UUID.randomUUID();
            UUID buyer = funded("100");
            MarketInstrument share = issue(issuer, "RACE" + round, "20");
            // Each order starts its own matching run, and further runs start beside them.
            List<CompletableFuture<?>> runs = new ArrayList<>();
            for (int index = 0; index < 5; index++) {
                runs.add(investments.placeOrder(issuer, share.id(), Side.SELL, OrderType.LIMIT, BigDecimal.ONE, BigDecimal.ONE,
                        "COINS", "race-sell-" + round + "-" + index).toCompletableFuture());
                runs.add(investments.placeOrder(buyer, share.id(), Side.BUY, OrderType.LIMIT, BigDecimal.ONE, BigDecimal.ONE,
                        "COINS", "race-buy-" + round + "-" + index).toCompletableFuture());
                runs.add(investments.match(share.id(), 100).toCompletableFuture());
            }
            // All fifteen calls are started before any is awaited, so placements and matching runs
            // can overlap.
            CompletableFuture.allOf(runs.toArray(CompletableFuture[]::new)).join();
            BigDecimal traded = await(investments.recentTrades(share.id(), 100)).stream()
                    .map(MarketTrade::quantity).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Five one-share buys at 1 against five one-share asks at 1 can trade at most 5; a
            // trade settled twice would push this count, the buyer's position or the 5 spent above
            // these numbers.
            assertAmount("5", traded);
            assertAmount("5", await(investments.position(share.id(), buyer)).availableQuantity());
            Position left = await(investments.position(share.id(), issuer));
            // Shares still locked on an unfilled ask count too, so 20 issued minus 5 sold is 15 in
            // total.
            assertAmount("15", left.availableQuantity().add(left.lockedQuantity()));
            assertBalance("95", buyer);
        }
    }

    @Test
    void ordersAreRefusedWithoutTheSecuritiesTheCashOrTheOwner() {
        UUID issuer = UUID.randomUUID();
        UUID buyer = funded("10");
        MarketInstrument share = issue(issuer, "RULE", "5");
        // The issuer holds 5 shares, so offering 6 is refused.
        assertRefused("INSUFFICIENT_SECURITIES", investments.placeOrder(issuer, share.id(), Side.SELL, OrderType.LIMIT,
                new BigDecimal("6"), BigDecimal.ONE, "COINS", "rule-oversell"));
        // No asks rest on the new instrument, so a market buy has nothing to fill against.
        assertRefused("INSUFFICIENT_MARKET_LIQUIDITY", investments.placeOrder(buyer, share.id(), Side.BUY,
                OrderType.MARKET, BigDecimal.ONE, null, "COINS", "rule-market"));
        // 3 at 4 needs 12 against a balance of 10.
        assertRefused("INSUFFICIENT_FUNDS", investments.placeOrder(buyer, share.id(), Side.BUY, OrderType.LIMIT,
                new BigDecimal("3"), new BigDecimal("4"), "COINS", "rule-poor"));
        MarketOrder bid = order(buyer, share, Side.BUY, OrderType.LIMIT, "2", "4", "rule-bid");
        // A replayed key returns the same order and reserves nothing more.
        assertEquals(bid.id(), order(buyer, share, Side.BUY, OrderType.LIMIT, "2", "4", "rule-bid").id());
        // The bid reserved 2 × 4 = 8 of the 10 only once, despite the replay.
        assertBalance("2", buyer);
        assertEquals(List.of(bid.id()), await(investments.orderBook(share.id(), 10)).stream().map(MarketOrder::id).toList());
        order(issuer, share, Side.SELL, OrderType.LIMIT, "1", "6", "rule-ask-6");
        // Asks at 6 and 5 sit above the bid at 4, so neither trades; with depth 1 only the bid and
        // the ask at 5 come back below.
        MarketOrder bestAsk = order(issuer, share, Side.SELL, OrderType.LIMIT, "1", "5", "rule-ask-5");
        // The depth counts on each side, best price first.
        assertEquals(List.of(bid.id(), bestAsk.id()), await(investments.orderBook(share.id(), 1)).stream().map(MarketOrder::id).toList());
        assertRefused("ORDER_ACCESS_DENIED", investments.cancelOrder(bid.id(), issuer));
        // A refund that the settlement account cannot pay leaves the order cancellable.
        await(api.accounts().freeze(share.settlementAccountId(), issuer));
        // The refund of the reserved 8 is debited from the frozen settlement account, so the
        // cancel is refused and the order stays open.
        assertRefused("ACCOUNT_DEBIT_BLOCKED", investments.cancelOrder(bid.id(), buyer));
        await(api.accounts().unfreeze(share.settlementAccountId(), issuer));
        assertEquals(OrderStatus.CANCELLED, await(investments.cancelOrder(bid.id(), buyer)).status());
        // The reserved 8 is back, restoring the full 10.
        assertBalance("10", buyer);
        assertRefused("ORDER_NOT_CANCELLABLE", investments.cancelOrder(bid.id(), buyer));
        // The instrument trades in COINS, so a GEMS dividend is refused.
        assertRefused("CURRENCY_MISMATCH", investments.distributeDividend(share.id(), BigDecimal.ONE, "GEMS", "rule-gems"));
    }
}
