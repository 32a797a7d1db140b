/*
 * Declares asynchronous marketplace operations: sellers list items and buyers purchase from
 * listings, then the bought items go through delivery records that are reserved and marked
 * delivered or failed. Batch calls expire listings that are due.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;
import io.github.drarario.ledgerune.domain.marketplace.MarketListing;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface MarketplaceService {

    /**
     * A listing has a unit price, an integer quantity and a duration.
     */
    CompletionStage<MarketListing> list(UUID sellerId, String itemPayload, BigDecimal unitPrice, String currencyCode,
                                        int quantity, Duration duration);

    /**
     * A purchase can take part of a listing's quantity, and it carries an idempotency key.
     */
    CompletionStage<MarketListing> purchase(UUID listingId, UUID buyerId, int quantity, String idempotencyKey);

    CompletionStage<MarketListing> cancel(UUID listingId, UUID actorId);

    CompletionStage<List<MarketListing>> browse(String currencyCode, int page, int pageSize);

    /**
     * Returns up to limit deliveries still waiting for the given owner.
     */
    CompletionStage<List<ItemDelivery>> pendingDeliveries(UUID ownerId, int limit);

    /**
     * Reserving claims one of the owner's deliveries; false means it was not claimed. Marking it
     * delivered or failed names the same owner.
     */
    CompletionStage<Boolean> reserveDelivery(UUID deliveryId, UUID ownerId);

    CompletionStage<Void> markDelivered(UUID deliveryId, UUID ownerId);

    CompletionStage<Void> markDeliveryFailed(UUID deliveryId, UUID ownerId);

    /**
     * The limit bounds one batch, and the stage yields an Integer.
     */
    CompletionStage<Integer> expireDue(int limit);
}
