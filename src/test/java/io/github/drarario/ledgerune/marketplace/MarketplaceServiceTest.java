/*
 * Calls the marketplace service directly. It covers listings, purchases with idempotency keys, and
 * the item deliveries that a purchase or cancellation leaves behind, which are reserved and then
 * marked delivered or failed. The last test races a seller's cancel against a purchase that cannot
 * be paid, round after round, and checks that all the items come back.
 */
package io.github.drarario.ledgerune.marketplace;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.MarketplaceService;
import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;
import io.github.drarario.ledgerune.domain.marketplace.MarketListing;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarketplaceServiceTest extends StandInServerTest {
    private static MarketplaceService market;

    @BeforeAll
    static void begin() throws IOException {
        start();
        market = api.marketplace().orElseThrow();
    }

    @Test
    void aBuyerPaysForPartOfAListingAndClaimsTheItems() {
        UUID seller = UUID.randomUUID();
        UUID buyer = funded("100");
        MarketListing listing = await(market.list(seller, "apple", new BigDecimal("2.50"), "COINS", 3, Duration.ofHours(1)));
        // The lookup is given lowercase "coins" and still finds the COINS listing.
        assertEquals(List.of(listing.id()), await(market.browse("coins", 0, 10)).stream().map(MarketListing::id).toList());
        // The purchase returns the listing with 3 - 2 = 1 left.
        assertEquals(1, await(market.purchase(listing.id(), buyer, 2, "buy-1")).quantity());
        // A replayed key is not charged again.
        await(market.purchase(listing.id(), buyer, 2, "buy-1"));
        // 2 at 2.50 is 5, charged once.
        assertBalance("95", buyer);
        assertBalance("5", seller);
        ItemDelivery delivery = await(market.pendingDeliveries(buyer, 10)).get(0);
        assertEquals(2, delivery.quantity());
        // Reserving succeeds once; the second attempt reports false while the first holds it.
        assertTrue(await(market.reserveDelivery(delivery.id(), buyer)));
        assertFalse(await(market.reserveDelivery(delivery.id(), buyer)));
        await(market.markDelivered(delivery.id(), buyer));
        // A delivery already marked delivered cannot be marked again.
        assertRefused("DELIVERY_STATE_CONFLICT", market.markDelivered(delivery.id(), buyer));
        assertEquals(List.of(), await(market.pendingDeliveries(buyer, 10)));
    }

    @Test
    void purchasesAndCancellationsFollowTheRules() {
        UUID seller = UUID.randomUUID();
        UUID buyer = funded("10");
        MarketListing listing = await(market.list(seller, "pear", new BigDecimal("4"), "COINS", 3, Duration.ofHours(1)));
        assertRefused("SELF_PURCHASE", market.purchase(listing.id(), seller, 1, "self"));
        // 4 exceeds the 3 listed.
        assertRefused("INSUFFICIENT_LISTING_QUANTITY", market.purchase(listing.id(), buyer, 4, "many"));
        // 3 at 4 costs 12 against a balance of 10.
        assertRefused("INSUFFICIENT_FUNDS", market.purchase(listing.id(), buyer, 3, "poor"));
        // The refused purchase gave its quantity back, and its key stays failed.
        assertEquals(3, await(market.browse("COINS", 0, 10)).get(0).quantity());
        assertRefused("PURCHASE_FAILED", market.purchase(listing.id(), buyer, 3, "poor"));
        assertRefused("LISTING_ACCESS_DENIED", market.cancel(listing.id(), buyer));
        assertEquals(MarketListing.ListingStatus.CANCELLED, await(market.cancel(listing.id(), seller)).status());
        // A cancelled listing refuses further purchases.
        assertRefused("LISTING_NOT_ACTIVE", market.purchase(listing.id(), buyer, 1, "late"));
        ItemDelivery returned = await(market.pendingDeliveries(seller, 10)).get(0);
        // Cancelling turned the unsold 3 into a delivery back to the seller.
        assertEquals("LISTING_RETURN", returned.sourceType());
        // The delivery must be reserved before it can be marked failed.
        assertRefused("DELIVERY_STATE_CONFLICT", market.markDeliveryFailed(returned.id(), seller));
        // Only the delivery's owner can reserve it.
        assertFalse(await(market.reserveDelivery(returned.id(), buyer)));
        assertTrue(await(market.reserveDelivery(returned.id(), seller)));
        await(market.markDeliveryFailed(returned.id(), seller));
        assertEquals(List.of(), await(market.pendingDeliveries(seller, 10)));
    }

    @Test
    void aListingCancelledWhileAPurchaseFailsStaysClosedAndReturnsEveryItem() {
        UUID seller = UUID.randomUUID();
        // The buyer is never funded, so every purchase fails.
        UUID buyer = UUID.randomUUID();
        // The cancel is retried until it lands: before, during or after the unpaid purchase.
        for (int round = 1; round <= 10; round++) {
            MarketListing listing = await(market.list(seller, "plum", BigDecimal.ONE, "COINS", 3, Duration.ofHours(1)));
            CompletableFuture<MarketListing> purchase = market.purchase(listing.id(), buyer, 1, "plum-" + round).toCompletableFuture();
            boolean cancelled = false;
            while (!cancelled) {
                // handle turns a refused cancel into false instead of an exception, and the loop
                // cancels again.
                cancelled = market.cancel(listing.id(), seller).toCompletableFuture().handle((done, conflict) -> done != null).join();
            }
            assertThrows(CompletionException.class, purchase::join);
            // The listing does not come back on the market after the failed purchase.
            assertFalse(await(market.browse("COINS", 0, 100)).stream().anyMatch(active -> active.id().equals(listing.id())));
            // The seller is the same every round, and each round returns all 3 plums, so the total
            // after round n is 3n, e.g. 30 after the tenth.
            assertEquals(3 * round, await(market.pendingDeliveries(seller, 100)).stream().mapToInt(ItemDelivery::quantity).sum());
        }
    }
}
