package io.github.drarario.ledgerune.task;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.auction.Auction;
import io.github.drarario.ledgerune.domain.contract.FinancialContract;
import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MaintenanceSchedulerTest extends StandInServerTest {
    @BeforeAll
    static void begin() throws IOException {
        // One millisecond a tick: the 30-second tasks run every 0.6 s, the 5-minute one every 6 s.
        System.setProperty("standin.tick-millis", "1");
        try {
            start();
        } finally {
            // Cleared in finally, so the one-millisecond tick applies only to this start, even
            // when start throws.
            System.clearProperty("standin.tick-millis");
        }
    }

    private static UUID account(UUID owner) {
        // Gets or creates the owner's PERSONAL account in COINS and returns only its id.
        return await(api.economy().getOrCreateAccount(owner, AccountType.PERSONAL, "COINS")).id();
    }

    /** Moves a row's end time into the past, as if its minutes had gone by. */
    private static void endNow(String sql, UUID id) throws SQLException {
        String file = Bukkit.getPluginManager().getPlugin("Ledgerune").getDataFolder().toPath().resolve("ledgerune.db").toString();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // A millisecond before now, so the end time is already past when the statement runs.
            statement.setLong(1, Instant.now().toEpochMilli() - 1);
            statement.setString(2, id.toString());
            // Exactly one row must change, so a wrong id or table name fails here rather than as a
            // 15-second timeout later.
            assertEquals(1, statement.executeUpdate());
        }
    }

    private static void eventually(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so work that is already done returns at
        // once; otherwise it polls every 100 ms for up to 15 s, which covers more than two 6 s
        // runs of the slowest task.
        for (long deadline = System.nanoTime() + Duration.ofSeconds(15).toNanos(); !done.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.nanoTime() < deadline, what);
        }
    }

    @Test
    void dueWorkIsDoneOnTheTimersWithoutErrors() throws Exception {
        UUID payer = funded("100");
        UUID payee = UUID.randomUUID();
        var contracts = api.contracts().orElseThrow();
        // Rent of 10 COINS every hour, starting now, from the payer's account to the payee's; it
        // starts as DRAFT, and both parties sign it below before any payment is awaited.
        UUID contract = await(contracts.create(new FinancialContract(null, FinancialContract.ContractType.RENT,
                Set.of(payer, payee), account(payer), account(payee), BigDecimal.TEN, "COINS", Duration.ofHours(1),
                Instant.now(), null, null, FinancialContract.ContractStatus.DRAFT, Map.of(), 0, 0), payer)).id();
        await(contracts.sign(contract, payer));
        await(contracts.sign(contract, payee));

        UUID seller = UUID.randomUUID();
        var auctions = api.auctions().orElseThrow();
        // The bid stays below the reserve, so settling gives it back and the sword returns.
        UUID bidder = funded("10");
        UUID auction = await(auctions.create(seller, "sword", "COINS", BigDecimal.ONE, new BigDecimal("5"), null,
                Duration.ofMinutes(5))).id();
        await(auctions.bid(auction, bidder, new BigDecimal("4"), "bid"));
        endNow("UPDATE lr_auctions SET ends_at=? WHERE id=?", auction);

        var market = api.marketplace().orElseThrow();
        UUID listing = await(market.list(seller, "apple", BigDecimal.ONE, "COINS", 2, Duration.ofMinutes(1))).id();
        endNow("UPDATE lr_listings SET expires_at=? WHERE id=?", listing);

        // The payee is a fresh random id, so a balance of exactly 10 means one rent payment of 10
        // arrived.
        eventually("rent paid", () -> await(api.economy().balance(payee, "COINS")).compareTo(BigDecimal.TEN) == 0);
        eventually("auction settled", () -> await(auctions.find(auction)).orElseThrow().status() == Auction.AuctionStatus.EXPIRED);
        assertEquals(0, BigDecimal.TEN.compareTo(await(api.economy().balance(bidder, "COINS"))));
        eventually("listing expired", () -> await(market.pendingDeliveries(seller, 10)).size() == 2);
        // Two pending deliveries with two distinct source types means exactly one auction return,
        // the unsold sword, and one expired listing.
        assertEquals(Set.of("AUCTION_RETURN", "LISTING_EXPIRY"), await(market.pendingDeliveries(seller, 10)).stream()
                .map(ItemDelivery::sourceType).collect(Collectors.toSet()));
        // The capture runs on the 5-minute timer, every 6 s here, well inside the 15 s wait.
        eventually("money supply captured", () -> await(api.analytics().latestMoneySupply("COINS")).isPresent());
        // A logged task failure or start failure fails the test, and the whole server log becomes
        // the failure message.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("task failed") || line.contains("could not start")),
                String.join("\n", server.output()));
    }
}
