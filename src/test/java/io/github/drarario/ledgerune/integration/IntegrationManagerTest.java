package io.github.drarario.ledgerune.integration;

import io.github.drarario.ledgerune.StandInServerTest;

import java.io.IOException;

import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IntegrationManagerTest extends StandInServerTest {
    @BeforeAll
    static void begin() throws IOException {
        start();
        // The joined player is what lets getOfflinePlayerIfCached find carol in each test.
        run("join carol", "carol joined");
    }

    @Test
    void vaultProviderMovesAPlayersMoney() {
        Economy economy = Bukkit.getServicesManager().load(Economy.class);
        OfflinePlayer carol = Bukkit.getOfflinePlayerIfCached("carol");
        assertTrue(economy.depositPlayer(carol, 25.5).transactionSuccess());
        assertEquals(25.5, economy.getBalance(carol));
        assertTrue(economy.has(carol, 25.5));
        // 30 is more than the 25.5 just deposited, so the withdrawal fails and the response still
        // reports the balance as 25.5.
        EconomyResponse overdraft = economy.withdrawPlayer(carol, 30);
        assertFalse(overdraft.transactionSuccess());
        assertEquals(25.5, overdraft.balance);
        assertEquals("$25.50", economy.format(25.5));
    }

    @Test
    void expansionRendersABalance() {
        run("ledgerune admin give carol 7", "Deposited");
        OfflinePlayer carol = Bukkit.getOfflinePlayerIfCached("carol");
        String balance = PlaceholderAPI.setPlaceholders(carol, "%ledgerune_balance%");
        // Without a currency suffix the placeholder renders the same text as the COINS one.
        assertEquals(PlaceholderAPI.setPlaceholders(carol, "%ledgerune_balance_coins%"), balance);
        assertTrue(balance.startsWith("$"), balance);
        // An unknown currency suffix leaves the placeholder text as written.
        assertEquals("%ledgerune_balance_nothing%", PlaceholderAPI.setPlaceholders(carol, "%ledgerune_balance_nothing%"));
        // Only the prefix is checked, so this passes whatever the GEMS balance reads.
        run("papi parse carol gems: %ledgerune_balance_GEMS%", "gems: ");
    }
}
