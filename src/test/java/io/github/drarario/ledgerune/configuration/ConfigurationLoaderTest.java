/*
 * Loads the config.yml and currencies.yml shipped as resources. Each is first copied into a
 * temporary data folder, and the loaders read it from there. The tests check key values of the
 * shipped files, and that a required key left out of the file is reported by its full path.
 */
package io.github.drarario.ledgerune.configuration;

import io.github.drarario.ledgerune.database.DatabaseType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Loads the shipped config.yml and currencies.yml the way the plug-in does after saveResource. */
class ConfigurationLoaderTest {
    /**
     * JUnit gives each test a fresh folder, so copies never carry over from one test to the next.
     */
    @TempDir
    Path dataFolder;

    @Test
    void shippedConfigurationLoads() throws IOException {
        LedgeruneConfiguration config = loadShipped();

        assertEquals(DatabaseType.SQLITE, config.database().type());
        // The SQLite file path is resolved inside the data folder.
        assertEquals(dataFolder.resolve("ledgerune.db"), config.database().sqliteFile());
        assertEquals("COINS", config.economy().defaultCurrency());
        // The shipped PIN iteration count must be at least 210,000.
        assertTrue(config.security().pinIterations() >= 210_000);
    }

    @Test
    void shippedCurrenciesHoldTheActiveDefaultAndAConversionPair() throws IOException {
        String defaultCurrency = loadShipped().economy().defaultCurrency();
        // The currency loader takes the path of the copied file itself, not the folder.
        List<CurrencyDefinition> currencies = new CurrencyConfigurationLoader(copy("currencies.yml")).load();

        assertTrue(currencies.stream().anyMatch(c -> c.code().equals(defaultCurrency) && c.active()));
        // Exactly two currencies are both active and convertible, which is enough for one
        // conversion pair.
        assertEquals(2, currencies.stream().filter(c -> c.active() && c.convertible()).count());
    }

    @Test
    void missingKeyIsRefusedByName() throws IOException {
        Path config = copy("config.yml");
        // The multi-line regex removes the first daily-limit line, including its newline.
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^ *daily-limit:.*\\n", ""));

        IOException error = assertThrows(IOException.class, () -> new ConfigurationLoader(dataFolder).load());
        // The message must carry the full dotted path of the missing key.
        assertTrue(error.getMessage().contains("economy.account-defaults.daily-limit"), error.getMessage());
    }

    private LedgeruneConfiguration loadShipped() throws IOException {
        // The copy has to exist before loading, because the loader reads config.yml from the
        // folder.
        copy("config.yml");
        return new ConfigurationLoader(dataFolder).load();
    }

    private Path copy(String resource) throws IOException {
        Path target = dataFolder.resolve(resource);
        // The leading slash looks the resource up from the root of the classpath.
        try (InputStream input = getClass().getResourceAsStream("/" + resource)) {
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }
}
