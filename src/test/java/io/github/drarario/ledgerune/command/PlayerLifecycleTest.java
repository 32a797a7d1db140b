/*
 * Runs the plug-in through its life cycle on its own server: startup, a player joining, quitting
 * and rejoining, and shutdown. The shipped config is edited so only two payments are allowed per
 * window. The tests run in a fixed order because they depend on each other. The first test reads
 * output written during startup, and the last one stops the server, so neither can run elsewhere
 * in the sequence.
 */
package io.github.drarario.ledgerune.command;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.LedgeruneAPI;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.craftbukkit.StandInServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Start, join, quit and stop, with two payments allowed per window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerLifecycleTest extends StandInServerTest {
    @TempDir
    static Path folder;

    @BeforeAll
    static void begin() throws IOException {
        // The config is written into the server folder before the server starts, so the plug-in
        // reads this edited copy.
        Path config = folder.resolve("plugins/Ledgerune/config.yml");
        Files.createDirectories(config.getParent());
        try (var shipped = PlayerLifecycleTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            // Lowering operations from 20 to 2 makes the third payment in a window the first one
            // refused.
            Files.writeString(config, new String(shipped.readAllBytes()).replace("operations: 20", "operations: 2"));
        }
        server = StandInServer.start(folder);
        // Enabling and the command run in one main-thread task, so the command is handled before
        // the database work can schedule the activation.
        Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("Vault"), () -> {
            // Loading the plug-in and typing help in the same task means the command arrives while
            // the plug-in is still loading.
            server.loadPluginFromClasspath();
            server.execute("ledgerune help");
        });
        // Blocks until startup finishes, so the API can be loaded next.
        server.awaitLine("is ready");
        api = Bukkit.getServicesManager().load(LedgeruneAPI.class);
    }

    @Test
    @Order(1)
    void aCommandTypedWhileStartingGetsTheLoadingReply() {
        List<String> output = server.output();
        // The loading reply must exist and must come before the ready line. The whole output is
        // printed if it does not.
        int reply = output.indexOf("[console] [Ledgerune] Working on it, please wait...");
        assertTrue(reply >= 0 && reply < output.indexOf(server.awaitLine("is ready")), String.join("\n", output));
    }

    @Test
    @Order(2)
    void joiningCreatesTheAccountAndUsesTheClientLocale() throws InterruptedException {
        run("join dave pt_BR", "dave joined");
        Economy vault = Bukkit.getServicesManager().load(Economy.class);
        OfflinePlayer dave = Bukkit.getPlayerExact("dave");
        // The account is created in the background; Vault's lookup does not create it.
        for (int attempt = 0; !vault.hasAccount(dave); attempt++) {
            if (attempt == 50) fail("dave has no account after joining");
            Thread.sleep(100);
        }
        // The pt_BR locale from the join line gives both Portuguese wording and a comma as the
        // decimal separator.
        run("as dave ledgerune balance", "[dave] [Ledgerune] dave, seu saldo é $0,00.");
    }

    @Test
    @Order(3)
    void quittingClearsTheRateLimit() {
        run("join amy", "amy joined");
        run("join ben", "ben joined");
        // 10 coins cover two payments of 1 plus their fees.
        run("ledgerune admin give amy 10", "Deposited");
        run("as amy ledgerune pay ben 1", "You paid");
        run("as amy ledgerune pay ben 1", "You paid");
        // With the limit at 2, the third payment in the window is refused.
        run("as amy ledgerune pay ben 1", "[amy] [Ledgerune] You are doing that too often. Please wait a moment.");
        run("quit amy", "amy left");
        run("join amy", "amy joined");
        // After a rejoin, the count starts again, so the payment goes through.
        run("as amy ledgerune pay ben 1", "[amy] [Ledgerune] You paid $1.00 to ben.");
    }

    @Test
    @Order(4)
    void stopClosesTheDatabaseWithoutErrors() {
        // Ordered last because it stops the server. It waits for the database pool's shutdown
        // line.
        run("stop", "Ledgerune-Database - Shutdown completed.");
        List<String> output = server.output();
        // Scans the output of all four tests for logged errors, warnings or untranslated keys.
        assertTrue(output.stream().noneMatch(line -> line.contains("SEVERE") || line.contains("WARNING") || line.contains("Missing translation")),
                String.join("\n", output));
    }
}
