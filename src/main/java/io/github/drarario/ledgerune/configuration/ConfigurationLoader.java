/*
 * Reads config.yml from the data directory into one immutable LedgeruneConfiguration, with one
 * settings group per section. read parses the YAML with duplicate keys rejected and caps on
 * aliases and size, then load fetches each value from YamlMap by dotted key. Checks sit in several
 * places: the server-id pattern, enum and UUID parsing, and the constructors of AccountDefaults
 * and EconomySettings. Their IllegalArgumentException leaves load unwrapped, while unreadable or
 * malformed files surface as IOException.
 */
package io.github.drarario.ledgerune.configuration;

import io.github.drarario.ledgerune.database.DatabaseSettings;
import io.github.drarario.ledgerune.database.DatabaseType;
import io.github.drarario.ledgerune.lib.snakeyaml.LoaderOptions;
import io.github.drarario.ledgerune.lib.snakeyaml.Yaml;
import io.github.drarario.ledgerune.lib.snakeyaml.constructor.SafeConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Pattern;

public final class ConfigurationLoader {
    /**
     * Server ids are 1 to 64 ASCII letters, digits, underscores or hyphens. matches() requires the
     * whole string to fit, so "hub-1" passes and "hub 1" fails on the space.
     */
    private static final Pattern SERVER_ID = Pattern.compile("[a-zA-Z0-9_-]{1,64}");
    private final Path dataDirectory;

    public ConfigurationLoader(Path dataDirectory) {
        this.dataDirectory = dataDirectory;
    }

    public LedgeruneConfiguration load() throws IOException {
        Path configFile = dataDirectory.resolve("config.yml");
        YamlMap config = new YamlMap(read(configFile), configFile);
        String serverId = config.string("server-id");
        if (!SERVER_ID.matcher(serverId).matches()) {
            throw new IllegalArgumentException("server-id must match " + SERVER_ID.pattern());
        }
        // The type is upper-cased with Locale.ROOT before the enum lookup, so lower-case values
        // match on any JVM locale; an unknown name throws IllegalArgumentException.
        DatabaseType databaseType = DatabaseType.valueOf(
                config.string("database.type").toUpperCase(Locale.ROOT));
        // The SQLite path is resolved against the data directory and normalized, so
        // data/../ledger.db becomes a file directly inside it, while an absolute path replaces the
        // directory. Pool timeouts are read as milliseconds.
        DatabaseSettings database = new DatabaseSettings(databaseType,
                dataDirectory.resolve(config.string("database.sqlite-file")).normalize(),
                config.string("database.host"), config.integer("database.port"),
                config.string("database.name"), config.string("database.username"),
                config.string("database.password"), config.bool("database.use-ssl"),
                config.integer("database.pool.minimum-idle"),
                config.integer("database.pool.maximum-size"),
                Duration.ofMillis(config.integer("database.pool.connection-timeout-millis")),
                Duration.ofMillis(config.integer("database.pool.max-lifetime-millis")),
                config.integer("database.pool.worker-threads"));
        AccountDefaults accountDefaults = new AccountDefaults(
                config.decimal("economy.account-defaults.minimum-balance"),
                config.decimal("economy.account-defaults.maximum-balance"),
                config.decimal("economy.account-defaults.transaction-limit"),
                config.decimal("economy.account-defaults.daily-limit"));
        // The id comes from a fixed string through a name-based UUID (MD5, version 3), so the
        // system owner id is identical on every load and every server rather than stored in the
        // file.
        UUID systemOwnerId = UUID.nameUUIDFromBytes(
                "ledgerune:system-owner".getBytes(StandardCharsets.UTF_8));
        EconomySettings economy = new EconomySettings(config.string("economy.default-currency"),
                config.decimal("economy.transfer-fee.fixed"),
                config.decimal("economy.transfer-fee.percentage"), systemOwnerId, serverId);
        LedgeruneConfiguration.LanguageSettings language =
                new LedgeruneConfiguration.LanguageSettings(config.string("language.default"),
                        config.string("language.fallback"),
                        config.bool("language.detect-client-locale"),
                        config.bool("language.allow-player-selection"),
                        config.bool("language.warn-about-missing-keys"));
        // A blank destination means no tax account. Any other text must be a valid UUID, or
        // UUID.fromString throws IllegalArgumentException out of load.
        String destination = config.string("tax.destination-account-id");
        LedgeruneConfiguration.TaxSettings tax = new LedgeruneConfiguration.TaxSettings(
                config.decimal("tax.transfer-rate"), destination.isBlank()
                ? Optional.empty() : Optional.of(UUID.fromString(destination)));
        LedgeruneConfiguration.SecuritySettings security =
                new LedgeruneConfiguration.SecuritySettings(
                        config.integer("security.command-rate-limit.operations"),
                        config.integer("security.command-rate-limit.window-seconds"),
                        config.integer("security.pin.pbkdf2-iterations"),
                        config.integer("security.pin.maximum-attempts"),
                        config.integer("security.pin.lock-seconds"));
        LedgeruneConfiguration.ModuleSettings modules =
                new LedgeruneConfiguration.ModuleSettings(
                        config.bool("modules.banking"), config.bool("modules.loans"),
                        config.bool("modules.companies"), config.bool("modules.marketplace"),
                        config.bool("modules.auctions"), config.bool("modules.investments"),
                        config.bool("modules.contracts"));
        LedgeruneConfiguration.IntegrationSettings integrations =
                new LedgeruneConfiguration.IntegrationSettings(config.bool("integrations.vault"),
                        config.bool("integrations.placeholderapi"),
                        config.bool("integrations.metrics"));
        LedgeruneConfiguration.MaintenanceSettings maintenance =
                new LedgeruneConfiguration.MaintenanceSettings(
                        config.integer("maintenance.contract-batch-size"),
                        config.integer("maintenance.auction-batch-size"),
                        config.integer("maintenance.cache-cleanup-minutes"));
        return new LedgeruneConfiguration(serverId, database, economy, accountDefaults,
                language, tax, security, modules, integrations, maintenance);
    }

    /**
     * Parses with SafeConstructor, which builds only plain maps, lists and scalars, and requires
     * the document root to be a mapping.
     */
    private Map<?, ?> read(Path file) throws IOException {
        LoaderOptions options = new LoaderOptions();
        // Duplicate keys are errors rather than silent overrides. The alias cap limits anchor
        // expansion, and the code point limit bounds how much text is read.
        options.setAllowDuplicateKeys(false);
        options.setMaxAliasesForCollections(50);
        options.setCodePointLimit(2_000_000);
        Yaml yaml = new Yaml(new SafeConstructor(options));
        try (InputStream input = Files.newInputStream(file)) {
            Object loaded = yaml.load(input);
            // An empty file loads as null and fails this check too.
            if (!(loaded instanceof Map<?, ?> map)) {
                throw new IOException("YAML root must be a mapping: " + file.getFileName());
            }
            return map;
        } catch (RuntimeException error) {
            throw new IOException("Invalid YAML configuration: " + file.getFileName(), error);
        }
    }
}
