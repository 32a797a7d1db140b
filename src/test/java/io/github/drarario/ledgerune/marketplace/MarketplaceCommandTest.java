package io.github.drarario.ledgerune.marketplace;

import io.github.drarario.ledgerune.StandInServerTest;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertTrue;

// The browse test runs first, while the marketplace is still empty.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarketplaceCommandTest extends StandInServerTest {

    @BeforeAll
    static void begin() throws IOException {
        start();
        // Each join waits for its "joined" reply, so every player is online before the first test.
        for (String name : new String[] {"alice", "bob", "carol", "dave"}) run("join " + name, name + " joined");
    }

    @AfterAll
    static void nothingLoggedOrUntranslated() {
        // Runs once after all the tests, so a failure here can come from any of them.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("SEVERE") || line.contains("Missing translation")));
    }

    /** Lists the stack the seller is made to hold and returns the listing id. */
    private static String sell(String seller, String material, int amount, String price) {
        // Puts the stack in the seller's main hand, which the sell command lists from.
        server.execute("hold " + seller + " " + material + " " + amount);
        String created = run("as " + seller + " ledgerune market sell " + price, "Listed " + amount + " item(s)");
        // The listing id is the last word of the reply.
        return created.substring(created.lastIndexOf(' ') + 1);
    }

    @Test
    @Order(1)
    void sellTakesTheHeldStackIntoEscrowAndBrowseListsIt() {
        run("as alice ledgerune market browse", "There are no listings right now.");
        // Alice holds nothing yet, so the sell is refused.
        run("as alice ledgerune market sell 5", "Hold the item you want to sell in your main hand.");
        // A listing that fails hands the stack back.
        server.execute("hold alice GOLD_INGOT 3");
        run("as alice ledgerune market sell 5 NOPE", "Currency ? does not exist.");
        // The gold stack is back in the main hand after the refused listing.
        run("inventory alice", "slot 0 (main hand): GOLD_INGOT x3");
        String listing = sell("alice", "DIAMOND", 10, "5");
        // Listing takes the whole held stack out of the inventory.
        run("inventory alice", "(inventory) empty");
        run("as bob ledgerune market browse", "10x at 5 COINS each - /ledgerune market buy " + listing);
    }

    @Test
    void buyerPaysTheSellerAndClaimsTheItems() {
        String listing = sell("carol", "EMERALD", 4, "2.5");
        run("ledgerune admin give bob 100", "Deposited");
        // 3 items at 2.5 cost 7.5.
        run("as bob ledgerune market buy " + listing + " 3", "Bought 3 item(s) from listing " + listing + " for 7.5 COINS.");
        run("as bob ledgerune balance", "your balance is $92.50.");
        run("as carol ledgerune balance", "your balance is $7.50.");
        // The three emeralds arrive as one delivery.
        run("as bob ledgerune market claim", "Collected 1 deliveries.");
        run("inventory bob", "slot 0 (main hand): EMERALD x3");
        run("as bob ledgerune market claim", "You have nothing to collect.");
    }

    @Test
    void purchasesThatCannotGoThroughAreRefused() {
        String listing = sell("carol", "IRON_INGOT", 2, "10");
        run("as carol ledgerune market buy " + listing, "You cannot pay yourself.");
        run("as dave ledgerune market buy not-an-id", "That is not a valid listing id.");
        // A well-formed id with no listing gets the same reply as a malformed one.
        run("as dave ledgerune market buy 00000000-0000-0000-0000-000000000001", "That is not a valid listing id.");
        // A buyer without the money leaves the listing whole.
        run("as dave ledgerune market buy " + listing, "There are not enough funds for that");
        // Both items are still listed after the refused purchase.
        run("as dave ledgerune market browse", "2x at 10 COINS each - /ledgerune market buy " + listing);
        run("ledgerune admin give dave 100", "Deposited");
        run("as dave ledgerune market buy " + listing + " 2", "Bought 2 item(s)");
        // Both items are sold, so the listing no longer resolves.
        run("as dave ledgerune market buy " + listing, "That is not a valid listing id.");
    }

    @Test
    void claimDropsWhatDoesNotFitAtThePlayersFeet() {
        String listing = sell("alice", "DIAMOND", 3, "1");
        run("ledgerune admin give bob 10", "Deposited");
        run("as bob ledgerune market buy " + listing + " 3", "Bought 3 item(s)");
        PlayerInventory inventory = Bukkit.getPlayerExact("bob").getInventory();
        // Slots 0 to 34 get full stacks of stone and slot 35 gets 63 diamonds, so only one of the
        // three bought diamonds fits.
        for (int slot = 0; slot < 35; slot++) inventory.setItem(slot, new ItemStack(Material.STONE, 64));
        inventory.setItem(35, new ItemStack(Material.DIAMOND, 63));
        run("as bob ledgerune market claim", "[world] (dropped) DIAMOND x2");
        // Slot 35 is topped up from 63 to 64, and the other 2 lie on the ground.
        run("inventory bob", "slot 35: DIAMOND x64");
    }
}
