package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;
import io.github.drarario.ledgerune.domain.marketplace.MarketListing;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Fixed-price listings. Items bought are handed over through separate delivery records.
 */
public interface MarketplaceService {

    CompletionStage<MarketListing> list(UUID sellerId, String itemId, BigDecimal price, String currencyCode,
                                        int quantity, Duration duration);

    /**
     * A purchase may take only part of a listing's quantity.
     */
    CompletionStage<MarketListing> purchase(UUID listingId, UUID buyerId, int quantity, String serverId);

    CompletionStage<MarketListing> cancel(UUID listingId, UUID actorId);

    CompletionStage<List<MarketListing>> browse(String itemId, int page, int pageSize);

    CompletionStage<List<ItemDelivery>> pendingDeliveries(UUID serverId, int limit);

    /**
     * Reserving claims a delivery for one gateway instance; false means it was not claimed.
     * Marking it delivered or failed names the same instance.
     */
    CompletionStage<Boolean> reserveDelivery(UUID deliveryId, UUID gatewayInstanceId);

    CompletionStage<Void> markDelivered(UUID deliveryId, UUID gatewayInstanceId);

    CompletionStage<Void> markDeliveryFailed(UUID deliveryId, UUID gatewayInstanceId);

    /**
     * Expires at most limit listings that are due and returns how many.
     */
    CompletionStage<Integer> expireDue(int limit);
}
