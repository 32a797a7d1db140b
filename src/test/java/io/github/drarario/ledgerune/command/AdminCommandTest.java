package io.github.drarario.ledgerune.command;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.domain.account.AccountType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin commands from the console; each test uses its own players. */
class AdminCommandTest extends StandInServerTest {
    @BeforeAll
    static void begin() throws IOException {
        start();
    }

    @Test
    void giveAndTakeOnlyWhatIsThere() {
        run("join frank", "frank joined");
        // COINS amounts are shown with a dollar sign and two decimals.
        run("ledgerune admin give frank 50", "[console] [Ledgerune] Deposited $50.00 into the account of frank.");
        run("ledgerune admin take frank 20", "[console] [Ledgerune] Withdrew $20.00 from the account of frank.");
        // 50 − 20 leaves 30, so taking 31 is refused and the balance stays at 30.
        run("ledgerune admin take frank 31", "[console] [Ledgerune] There are not enough funds for that");
        run("as frank ledgerune balance", "your balance is $30.00.");
        // Players without ledgerune.admin are turned away before any sub-command.
        run("as frank ledgerune admin give frank 5", "[frank] [Ledgerune] You do not have permission to do that.");
    }

    @Test
    void aFrozenAccountCannotPayUntilUnfrozen() {
        run("join fay", "fay joined");
        run("join finn", "finn joined");
        run("ledgerune admin give fay 10", "Deposited");
        // freeze takes an account id, so the test looks up fay's personal COINS account; a player
        // name is treated as an unknown account.
        UUID account = await(api.economy().getOrCreateAccount(Bukkit.getPlayerExact("fay").getUniqueId(), AccountType.PERSONAL, "COINS")).id();
        run("ledgerune admin freeze " + account, "[console] [Ledgerune] Account " + account + " is now frozen.");
        run("as fay ledgerune pay finn 1", "[fay] [Ledgerune] The account cannot do that in its current state.");
        run("ledgerune admin unfreeze " + account, "[console] [Ledgerune] Account " + account + " is active again.");
        run("as fay ledgerune pay finn 1", "[fay] [Ledgerune] You paid $1.00 to finn.");
        run("ledgerune admin freeze " + UUID.randomUUID(), "[console] [Ledgerune] That account does not exist.");
        run("ledgerune admin freeze fay", "[console] [Ledgerune] That account does not exist.");
    }

    @Test
    void aCreatedCurrencyCanBeDisabledAndEnabledAgain() {
        run("join rudy", "rudy joined");
        run("join rae", "rae joined");
        run("ledgerune admin currency create RUBY Ruby Rubies R 1", "[console] [Ledgerune] Currency RUBY (Ruby) created.");
        run("ledgerune admin currency create RUBY Ruby Rubies R 1", "[console] [Ledgerune] A currency with that code already exists.");
        // Both a code that starts with a digit and a final argument of 9 are refused as invalid.
        run("ledgerune admin currency create 1X Ruby Rubies R 1", "[console] [Ledgerune] Invalid currency:");
        run("ledgerune admin currency create RUBX Ruby Rubies R 9", "[console] [Ledgerune] Invalid currency:");
        run("ledgerune currency list", "[console] [Ledgerune] RUBY - Rubies (R)");
        // RUBY amounts are shown with its symbol R and one decimal place.
        run("ledgerune admin give rudy 50 RUBY", "[console] [Ledgerune] Deposited R50.0 into the account of rudy.");
        run("ledgerune admin currency disable RUBY", "[console] [Ledgerune] Currency RUBY disabled.");
        // A disabled currency is refused for payment with the not-transferable message.
        run("as rudy ledgerune pay rae 5 RUBY", "[rudy] [Ledgerune] This currency cannot be transferred.");
        run("ledgerune admin currency enable RUBY", "[console] [Ledgerune] Currency RUBY enabled.");
        run("as rudy ledgerune pay rae 5 RUBY", "[rudy] [Ledgerune] You paid R5.0 to rae.");
        run("ledgerune admin currency disable NOPE", " does not exist.");
    }

    @Test
    void integrityAndSupplyReport() {
        run("join ida", "ida joined");
        run("ledgerune admin give ida 5", "Deposited");
        // The integrity check answers at once with a wait notice and prints its result later,
        // which awaitLine waits for.
        run("ledgerune admin integrity", "[console] [Ledgerune] Working on it, please wait...");
        server.awaitLine("[console] [Ledgerune] Ledger consistent:");
        run("ledgerune admin supply", "[console] [Ledgerune] Money supply:");
        server.awaitLine("[console] [Ledgerune] COINS: total");
    }

    @Test
    void reloadTakesNewFeesAndTaxButRefusesABrokenFile() throws IOException {
        run("join rita", "rita joined");
        run("join rob", "rob joined");
        run("ledgerune admin give rita 1000", "Deposited");
        UUID treasurer = UUID.randomUUID();
        UUID treasury = await(api.economy().getOrCreateAccount(treasurer, AccountType.PERSONAL, "COINS")).id();
        Path config = Bukkit.getPluginManager().getPlugin("Ledgerune").getDataFolder().toPath().resolve("config.yml");
        String shipped = Files.readString(config);
        // Raises the fee from 1% to 5% and the transfer tax from 0 to 1%, and points the tax at
        // the treasurer's account. Each replace needs the shipped text to match exactly.
        String dearer = shipped.replace("percentage: 0.01", "percentage: 0.05").replace("transfer-rate: 0", "transfer-rate: 0.01")
                .replace("destination-account-id: ''", "destination-account-id: " + treasury);
        try {
            // The trailing unclosed list makes the YAML invalid, so this reload fails and the old
            // settings stay in force.
            Files.writeString(config, dearer + "\nbroken: [\n");
            run("ledgerune admin reload", "[console] [Ledgerune] Reload failed; the previous settings stay active.");
            run("as rita ledgerune pay rob 100", "You paid");
            // Under the old 1% fee: 1000 − 100 − 1 = 899.
            run("as rita ledgerune balance", "your balance is $899.00.");
            Files.writeString(config, dearer);
            run("ledgerune admin reload", "[console] [Ledgerune] Reloaded: 2 languages, ");
            run("as rita ledgerune pay rob 100", "You paid");
            // 5% fee and 1% tax on top, the tax credited to the configured account.
            run("as rita ledgerune balance", "your balance is $793.00.");
            // 100 + 5 fee + 1 tax = 106, and 899 − 106 = 793; the 1 of tax is credited to the
            // treasurer.
            assertBalance("1", treasurer);
        } finally {
            // Restores the shipped file and reloads it, so the other tests on this shared server
            // see the shipped fees and tax again.
            Files.writeString(config, shipped);
            run("ledgerune admin reload", "[console] [Ledgerune] Reloaded");
        }
    }
}
