/*
 * Reads the currency catalogue from one YAML file and builds a CurrencyDefinition for each entry
 * under the currencies mapping. read parses the file and checks the root. load then walks each
 * entry and pulls every field through the typed helpers text, decimal, integer and bool. Each
 * helper turns a missing or wrongly typed key into an IOException naming that key.
 */
package io.github.drarario.ledgerune.configuration;

import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.lib.snakeyaml.LoaderOptions;
import io.github.drarario.ledgerune.lib.snakeyaml.Yaml;
import io.github.drarario.ledgerune.lib.snakeyaml.constructor.SafeConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class CurrencyConfigurationLoader {
    private final Path file;

    public CurrencyConfigurationLoader(Path file) {
        this.file = file;
    }

    public List<CurrencyDefinition> load() throws IOException {
        Map<?, ?> root = read();
        Object configured = root.get("currencies");
        // A missing, non-mapping or empty currencies section is rejected, so load never returns an
        // empty list.
        if (!(configured instanceof Map<?, ?> currencies) || currencies.isEmpty()) {
            throw new IOException("currencies.yml must define at least one currency");
        }
        List<CurrencyDefinition> result = new ArrayList<>();
        for (Map.Entry<?, ?> entry : currencies.entrySet()) {
            if (!(entry.getKey() instanceof String rawCode) || !(entry.getValue() instanceof Map<?, ?> values)) {
                throw new IOException("Every currency must be a named mapping");
            }
            // Codes are upper-cased with Locale.ROOT, so a key usd yields the code USD and an id
            // that is the name-based UUID of "ledgerune:currency:USD". The same code gives the
            // same id on every load.
            String code = rawCode.toUpperCase(Locale.ROOT);
            result.add(new CurrencyDefinition(
                    UUID.nameUUIDFromBytes(("ledgerune:currency:" + code).getBytes(StandardCharsets.UTF_8)),
                    code,
                    text(values, "name"),
                    text(values, "plural-name"),
                    text(values, "symbol"),
                    integer(values, "decimal-places"),
                    decimal(values, "minimum-transaction"),
                    decimal(values, "maximum-transaction"),
                    text(values, "display-format"),
                    RoundingMode.valueOf(text(values, "rounding-mode")),
                    text(values, "usage-permission"),
                    text(values, "transfer-permission"),
                    text(values, "conversion-permission"),
                    decimal(values, "exchange-rate"),
                    decimal(values, "buy-spread"),
                    decimal(values, "sell-spread"),
                    decimal(values, "issuance-fee"),
                    decimal(values, "conversion-fee"),
                    bool(values, "active"),
                    bool(values, "premium"),
                    bool(values, "tradable"),
                    bool(values, "transferable"),
                    bool(values, "convertible"),
                    Map.of()));
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    private Map<?, ?> read() throws IOException {
        LoaderOptions options = new LoaderOptions();
        options.setAllowDuplicateKeys(false);
        // Unlike ConfigurationLoader.read, only duplicate keys are restricted here; no alias or
        // code point limits are set.
        Yaml yaml = new Yaml(new SafeConstructor(options));
        try (InputStream input = Files.newInputStream(file)) {
            Object loaded = yaml.load(input);
            if (!(loaded instanceof Map<?, ?> map)) {
                throw new IOException("currencies.yml root must be a mapping");
            }
            return map;
        } catch (RuntimeException error) {
            throw new IOException("Invalid currencies.yml", error);
        }
    }

    /**
     * Only a YAML string is accepted. A missing key yields null, and an unquoted number such as 2
     * is not a String, so both fail.
     */
    private String text(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (value instanceof String text) {
            return text;
        }
        throw new IOException("Currency key '" + key + "' must be text");
    }

    /**
     * Converts through toString, so a YAML float 0.25 becomes "0.25" and a quoted "0.25" works the
     * same way. A missing key gives null, whose toString throws NullPointerException, which is
     * caught and reported as IOException.
     */
    private BigDecimal decimal(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        try {
            return new BigDecimal(value.toString());
        } catch (RuntimeException error) {
            throw new IOException("Currency key '" + key + "' must be decimal", error);
        }
    }

    /**
     * Numbers are narrowed with intValue, so 2.9 becomes 2. Other values are parsed as text, and a
     * missing key or non-numeric text ends in IOException.
     */
    private int integer(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return Integer.parseInt(value.toString());
        } catch (RuntimeException error) {
            throw new IOException("Currency key '" + key + "' must be an integer", error);
        }
    }

    /**
     * Accepts only a YAML boolean; the quoted string "true" or a missing key fails.
     */
    private boolean bool(Map<?, ?> values, String key) throws IOException {
        Object value = values.get(key);
        if (value instanceof Boolean bool) {
            return bool;
        }
        throw new IOException("Currency key '" + key + "' must be boolean");
    }
}
