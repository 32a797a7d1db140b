/*
 * Drives the inventory screens by simulated clicks: the dashboard, the bank list and the PIN pad.
 * The bank commands that feed these screens are tested too. alice, bob and the operator olga join
 * once and are shared by all tests. bankAccount and lastWord take the ids that the replies print
 * as their last word, and pinIndicator reads the PIN pad's digit counter. After all tests, the
 * output is scanned for errors, untranslated keys and clicks that were not cancelled.
 */
package io.github.drarario.ledgerune.gui;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.marketplace.ItemPayloadCodec;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LedgeruneGuiControllerTest extends StandInServerTest {

    @BeforeAll
    static void begin() throws IOException {
        start();
        run("join alice", "alice joined");
        run("join bob", "bob joined");
        // olga is an operator, which bank creation needs.
        run("join olga en_US op", "olga joined");
    }

    @AfterAll
    static void nothingLoggedUntranslatedOrTaken() {
        // Runs once after every test, so it covers clicks whose results no test waited for.
        assertTrue(server.output().stream().noneMatch(line -> line.contains("SEVERE")
            || line.contains("Missing translation") || line.contains("not cancelled")));
    }

    private static String lastWord(String line) {
        // A line with no space is returned whole, since -1 + 1 gives 0.
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    /** Has olga create a bank and the player open an account in it; returns the account id. */
    private static UUID bankAccount(String player, String bankName) {
        // The bank id is the last word of olga's creation reply.
        String bank = lastWord(run("as olga ledgerune bank create " + bankName, "Bank " + bankName + " created."));
        return UUID.fromString(lastWord(run("as " + player + " ledgerune bank open " + bank, "Opened a COINS bank account.")));
    }

    private static String pinIndicator(String player) {
        // Slot 16 of the open screen holds the counter, and the first lore line gives its text.
        ItemStack indicator = Bukkit.getPlayerExact(player).getOpenInventory().getTopInventory().getItem(16);
        return PlainTextComponentSerializer.plainText().serialize(indicator.getItemMeta().lore().get(0));
    }

    @Test
    void dashboardShowsBalanceAndDeliveriesAndItsSlotsAct() {
        // bob sold alice two gold ingots, so one delivery waits for her.
        Player bob = Bukkit.getPlayerExact("bob");
        String payload = new ItemPayloadCodec().encode(new ItemStack(Material.GOLD_INGOT));
        // Lists gold ingots at 1 COINS each, 2 in stock, for one day.
        UUID listing = await(api.marketplace().orElseThrow()
            .list(bob.getUniqueId(), payload, BigDecimal.ONE, "COINS", 2, Duration.ofDays(1))).id();
        // alice gets 12.5, buys both ingots for 2, and keeps 10.5.
        run("ledgerune admin give alice 12.5", "Deposited");
        await(api.marketplace().orElseThrow()
            .purchase(listing, Bukkit.getPlayerExact("alice").getUniqueId(), 2, "test:dashboard"));

        run("as alice ledgerune menu", "(screen open) Ledgerune");
        server.awaitLine("slot 11: GOLD_INGOT x1 \"Balance\" / \"10.5 COINS\"");
        server.awaitLine("slot 15: CHEST x1 \"Deliveries\" / \"Waiting: 1\" / \"Click to collect\"");
        // Clicks on the screen and on the player's own slots below it are cancelled.
        server.execute("click alice 11");
        server.execute("click alice 40");
        // One delivery holds both ingots, and they land in the main hand.
        run("click alice 15", "Collected 1 deliveries.");
        run("inventory alice", "slot 0 (main hand): GOLD_INGOT x2");
        // Slot 13 opens the bank screen.
        run("click alice 13", "(screen open) Banks and accounts");
        run("as alice ledgerune menu", "(screen open) Ledgerune");
        // Slot 22 closes the dashboard.
        run("click alice 22", "(screen closed) Ledgerune");
    }

    @Test
    void bankCommandsCreateBanksAndOpenAccountsThatTheBankScreenLists() {
        // alice is not an operator, so she cannot create a bank.
        run("as alice ledgerune bank create Alice Bank", "You do not have permission to do that.");
        String bank = lastWord(run("as olga ledgerune bank create Harbor Bank", "Bank Harbor Bank created. Bank id: "));
        run("as bob ledgerune bank open not-a-bank", "That is not a valid bank id.");
        String coins = lastWord(run("as bob ledgerune bank open " + bank, "Opened a COINS bank account."));
        // The lower-case currency name still opens a GEMS account.
        String gems = lastWord(run("as bob ledgerune bank open " + bank + " gems", "Opened a GEMS bank account."));
        run("as bob ledgerune bank menu", "(screen open) Banks and accounts");
        server.awaitLine("\"Harbor Bank\" / \"Bank id: " + bank + "\"");
        // The first account slot offers to set a PIN, and the second does not.
        server.awaitLine("slot 27: CHEST x1 \"COINS account\" / \"Balance: 0\" / \"Account id: " + coins + "\" / \"Click to set a PIN\"");
        server.awaitLine("slot 28: CHEST x1 \"GEMS account\" / \"Balance: 0\" / \"Account id: " + gems + "\"");
        // Clicking the account opens its PIN pad.
        run("click bob 27", "(screen open) Choose a PIN");
    }

    @Test
    void pinPadCountsDigitsAndSetsAPinOfFourOrMore() {
        UUID account = bankAccount("alice", "Pin Bank");
        run("as alice ledgerune bank pin " + account, "(screen open) Choose a PIN");
        server.execute("click alice 10");
        server.execute("click alice 11");
        // Slots 10 and 11 each add one digit.
        assertEquals("2 digits entered (4 to 12)", pinIndicator("alice"));
        // Slot 42 submits, and two digits are refused.
        run("click alice 42", "The PIN needs at least 4 digits.");
        // Slot 40 clears every digit entered.
        server.execute("click alice 40");
        assertEquals("0 digits entered (4 to 12)", pinIndicator("alice"));
        // Slots 28, 38, 21 and 10 enter 7, 0, 6 and 1, as the check below shows.
        for (int slot : new int[] {28, 38, 21, 10}) server.execute("click alice " + slot);
        run("click alice 42", "PIN saved.");
        UUID alice = Bukkit.getPlayerExact("alice").getUniqueId();
        assertTrue(await(api.banks().orElseThrow().verifyPin(account, alice, "7061".toCharArray())));
        // A wrong PIN does not verify.
        assertFalse(await(api.banks().orElseThrow().verifyPin(account, alice, "1234".toCharArray())));
    }

    @Test
    void pinPadIsRefusedForAccountsThePlayerDoesNotOwn() {
        UUID account = bankAccount("alice", "Other Bank");
        // An account of alice's, and an id that matches no account, get the same refusal.
        run("as bob ledgerune bank pin " + account, "You cannot manage that account.");
        run("as bob ledgerune bank pin " + UUID.randomUUID(), "You cannot manage that account.");
        // Text that is not a UUID is reported as a missing account.
        run("as bob ledgerune bank pin not-an-account", "That account does not exist.");
    }
}
