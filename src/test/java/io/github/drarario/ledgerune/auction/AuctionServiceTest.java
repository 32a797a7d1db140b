/*
 * Checks the auction service end to end. A bid holds the bidder's funds, being outbid returns
 * them, and a buyout pays the seller and queues the item as a delivery for the winner. The class
 * also checks the rules that refuse bids, early settlement and cancellation. funded gives a new
 * player the stated balance, and every bid or buyout passes its own idempotency key.
 */
package io.github.drarario.ledgerune.auction;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.AuctionService;
import io.github.drarario.ledgerune.domain.auction.Auction;
import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuctionServiceTest extends StandInServerTest {
    /**
     * Looked up once in begin; orElseThrow makes setup fail if the server offers no auction
     * service.
     */
    private static AuctionService auctions;

    @BeforeAll
    static void begin() throws IOException {
        start();
        auctions = api.auctions().orElseThrow();
    }

    /**
     * Opens an auction with arguments 10, 20 and 50; the tests show that bids under 10 are refused
     * and that a buyout costs 50.
     */
    private static Auction open(UUID seller) {
        return await(auctions.create(seller, "sword", "coins", new BigDecimal("10"), new BigDecimal("20"),
                new BigDecimal("50"), Duration.ofMinutes(10)));
    }

    @Test
    void bidsHoldFundsInEscrowAndABuyoutSellsTheItem() {
        UUID seller = UUID.randomUUID();
        UUID first = funded("100");
        UUID second = funded("100");
        Auction auction = open(seller);
        assertTrue(await(auctions.browse("coins", 0, 10)).stream().anyMatch(listed -> listed.id().equals(auction.id())));
        await(auctions.bid(auction.id(), first, new BigDecimal("12"), "bid-1"));
        // The 15 outbids the 12, so first's 12 is returned and 15 stays held from second: 100 and
        // 85.
        await(auctions.bid(auction.id(), second, new BigDecimal("15"), "bid-2"));
        // The outbid bidder has the money back; a bid under a used key changes nothing.
        assertBalance("100", first);
        // Key bid-1 was used before, so this 16 is not placed: the same auction comes back with
        // second still the highest bidder, and first's balance is unchanged.
        assertEquals(second, await(auctions.bid(auction.id(), first, new BigDecimal("16"), "bid-1")).highestBidderId());
        assertBalance("100", first);
        assertBalance("85", second);
        // The buyout costs first 50 and leaves 50; second's held 15 comes back to make 100, and
        // the seller receives 50.
        Auction sold = await(auctions.buyout(auction.id(), first, "buyout-1"));
        assertEquals(Auction.AuctionStatus.COMPLETED, sold.status());
        assertBalance("50", first);
        assertBalance("100", second);
        assertBalance("50", seller);
        List<ItemDelivery> won = await(api.marketplace().orElseThrow().pendingDeliveries(first, 10));
        assertEquals(List.of("AUCTION_WIN"), won.stream().map(ItemDelivery::sourceType).toList());
        assertEquals(Auction.AuctionStatus.COMPLETED, await(auctions.find(auction.id())).orElseThrow().status());
    }

    @Test
    void bidsAndCancellationsFollowTheRules() {
        UUID seller = UUID.randomUUID();
        UUID bidder = funded("30");
        Auction auction = open(seller);
        assertRefused("SELF_BID", auctions.bid(auction.id(), seller, new BigDecimal("12"), "self"));
        assertRefused("BID_TOO_LOW", auctions.bid(auction.id(), bidder, new BigDecimal("9.99"), "low"));
        assertRefused("INSUFFICIENT_FUNDS", auctions.bid(auction.id(), bidder, new BigDecimal("40"), "poor"));
        await(auctions.bid(auction.id(), bidder, new BigDecimal("12"), "ok"));
        // A new bidder offering 12.001 against a standing 12 is refused as too low.
        assertRefused("BID_TOO_LOW", auctions.bid(auction.id(), funded("30"), new BigDecimal("12.001"), "tie"));
        // The auction runs for ten minutes, so settling it now is refused.
        assertRefused("AUCTION_NOT_SETTLEABLE", auctions.settle(auction.id(), "early"));
        assertRefused("AUCTION_ACCESS_DENIED", auctions.cancel(auction.id(), bidder));
        assertRefused("AUCTION_HAS_BIDS", auctions.cancel(auction.id(), seller));
        Auction unsold = open(seller);
        assertEquals(Auction.AuctionStatus.CANCELLED, await(auctions.cancel(unsold.id(), seller)).status());
        assertRefused("AUCTION_NOT_ACTIVE", auctions.bid(unsold.id(), bidder, new BigDecimal("12"), "late"));
        // An auction created with a null buyout price cannot be bought out.
        assertRefused("BUYOUT_UNAVAILABLE", auctions.buyout(await(auctions.create(seller, "bow", "COINS",
                BigDecimal.ONE, null, null, Duration.ofMinutes(5))).id(), bidder, "none"));
        // Only the cancelled auction returns an item to the seller; the first auction is still
        // active and the bow auction was never cancelled.
        assertEquals(List.of("AUCTION_CANCEL"), await(api.marketplace().orElseThrow().pendingDeliveries(seller, 10))
                .stream().map(ItemDelivery::sourceType).toList());
    }
}
