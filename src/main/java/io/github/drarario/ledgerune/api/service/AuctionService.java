/*
 * Declares asynchronous auction operations: a seller creates an auction, buyers bid or buy out,
 * and auctions are cancelled, settled, looked up or browsed by page. A batch call settles auctions
 * that are due.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.auction.Auction;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface AuctionService {

    CompletionStage<Auction> create(UUID sellerId, String payload, String currencyCode,
                                    BigDecimal startingBid, BigDecimal reservePrice,
                                    BigDecimal buyoutPrice, Duration duration);

    /**
     * Calls that move money here take an idempotency key, as bid, buyout and settle do, so a
     * repeated request can be recognized.
     */
    CompletionStage<Auction> bid(UUID auctionId, UUID bidderId, BigDecimal amount, String idempotencyKey);

    CompletionStage<Auction> buyout(UUID auctionId, UUID buyerId, String idempotencyKey);

    CompletionStage<Auction> cancel(UUID auctionId, UUID actorId);

    CompletionStage<Auction> settle(UUID auctionId, String idempotencyKey);

    CompletionStage<Optional<Auction>> find(UUID auctionId);

    CompletionStage<List<Auction>> browse(String currencyCode, int page, int pageSize);

    /**
     * The limit bounds one batch, and the stage yields an Integer.
     */
    CompletionStage<Integer> settleDue(int limit);
}
