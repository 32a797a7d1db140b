package io.github.drarario.ledgerune;

import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.exception.LedgeruneException;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.UnaryOperator;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts the plug-in from the build's classes on the stand-in server, as the server loads it, with
 * a fresh SQLite data folder per test class; tests drive it through the console or the API that
 * the services manager hands out.
 */
public abstract class StandInServerTest {
    /**
     * Static, so every test in one class shares this folder and the server started in it.
     */
    @TempDir
    static Path directory;
    protected static StandInServer server;
    protected static LedgeruneAPI api;

    /** Starts with the shipped config.yml, changed by the given edit before the plug-in reads it. */
    protected static void start(UnaryOperator<String> configEdit) throws IOException {
        // The config is written before the server starts, so the plug-in reads the edited text on
        // its first load.
        Path config = directory.resolve("plugins/Ledgerune/config.yml");
        Files.createDirectories(config.getParent());
        try (var shipped = StandInServerTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(config, configEdit.apply(new String(shipped.readAllBytes())));
        }
        server = StandInServer.start(directory);
        server.loadPluginFromClasspath();
        // The API is only looked up after the plug-in reports it is ready.
        server.awaitLine("Ledgerune is ready");
        api = Bukkit.getServicesManager().load(LedgeruneAPI.class);
    }

    protected static void start() throws IOException {
        start(UnaryOperator.identity());
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs a console line and returns the first line after it that contains the expected text. */
    protected static String run(String consoleLine, String expected) {
        server.execute(consoleLine);
        // Blocks until a matching line appears; earlier lines that match are not returned.
        return server.awaitLine(expected);
    }

    protected static <T> T await(CompletionStage<T> stage) {
        // join wraps any failure in a CompletionException, which is why assertRefused unwraps the
        // cause.
        return stage.toCompletableFuture().join();
    }

    /** A new owner with a personal COINS account holding the amount. */
    protected static UUID funded(String amount) {
        UUID owner = UUID.randomUUID();
        // The key is unique per owner, so two funded owners never collide as a duplicate
        // operation.
        await(api.economy().deposit(owner, new BigDecimal(amount), "COINS", owner, "test", "test:" + owner));
        return owner;
    }

    protected static void assertBalance(String expected, UUID owner) {
        BigDecimal actual = await(api.economy().balance(owner, "COINS"));
        // compareTo ignores scale, so "40" matches a stored 40.00.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** Asserts that the operation fails with the domain error code. */
    protected static void assertRefused(String code, CompletionStage<?> stage) {
        CompletionException failure = assertThrows(CompletionException.class, () -> await(stage));
        // A failure that is not a LedgeruneException makes the cast throw, which also fails the
        // test.
        assertEquals(code, ((LedgeruneException) failure.getCause()).code());
    }
}
