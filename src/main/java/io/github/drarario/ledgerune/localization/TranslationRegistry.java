package io.github.drarario.ledgerune.localization;

import io.github.drarario.ledgerune.lib.snakeyaml.LoaderOptions;
import io.github.drarario.ledgerune.lib.snakeyaml.Yaml;
import io.github.drarario.ledgerune.lib.snakeyaml.constructor.SafeConstructor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Holds validated, immutable translation snapshots and provides safe
 * fallback-aware key lookup.
 */
public final class TranslationRegistry {

    /**
     * Only exact names like en_US.yml are loaded; other files in the directory are skipped
     * silently, and the file name minus ".yml" becomes the locale key.
     */
    private static final java.util.regex.Pattern LOCALE_FILE =
            java.util.regex.Pattern.compile("[a-z]{2}_[A-Z]{2}\\.yml");
    /**
     * Two mebibytes (2 * 1024 * 1024 = 2097152 bytes); the same number caps parsed code points in
     * load.
     */
    private static final long MAX_LANGUAGE_FILE_BYTES = 2L * 1024L * 1024L;
    private final Path directory;
    private final String fallbackLocale;
    private final boolean warnMissingKeys;
    private final java.util.function.Consumer<String> warningSink;
    /**
     * Replaced as a whole on apply so readers see either the old or the new snapshot, never a
     * half-loaded one.
     */
    private final AtomicReference<Map<String, Map<String, String>>> translations =
            new AtomicReference<>(Map.of());
    /**
     * Identities already warned about; cleared on apply so a new snapshot can warn again.
     */
    private final Set<String> warnedKeys = ConcurrentHashMap.newKeySet();

    /**
     * Creates a lookup registry for a directory of translation files.
     *
     * @param directory translation directory
     * @param fallbackLocale fallback locale identifier
     * @param warnMissingKeys whether missing-key warnings are logged
     * @param warningSink warning output sink
     */
    public TranslationRegistry(Path directory, String fallbackLocale, boolean warnMissingKeys,
                                java.util.function.Consumer<String> warningSink) {
        this.directory = directory;
        this.fallbackLocale = fallbackLocale;
        this.warnMissingKeys = warnMissingKeys;
        this.warningSink = warningSink;
    }

    /**
     * Loads all YAML files and atomically replaces the active snapshot only if
     * the fallback locale is valid.
     *
     * @return validation report for the loaded locales
     * @throws IOException when the fallback locale or any file is invalid
     */
    public ValidationReport reload() throws IOException {
        Snapshot snapshot = prepareReload();
        apply(snapshot);
        return snapshot.report();
    }

    /**
     * Loads and validates all translation files without publishing them to the
     * active registry.
     *
     * @return immutable prepared translation snapshot
     * @throws IOException when a file or fallback locale is invalid
     */
    public Snapshot prepareReload() throws IOException {
        if (!Files.isDirectory(directory)) {
            throw new IOException("Language directory does not exist: " + directory);
        }

        Map<String, Map<String, String>> loaded = new LinkedHashMap<>();
        try (Stream<Path> paths = Files.list(directory)) {
            // Sorting makes load order, and so the report and map iteration order, independent of
            // the file system listing order.
            for (Path path : paths.filter(Files::isRegularFile).sorted().toList()) {
                if (!LOCALE_FILE.matcher(path.getFileName().toString()).matches()) {
                    continue;
                }
                // Checked before parsing so an oversized file fails the whole reload instead of
                // being read.
                if (Files.size(path) > MAX_LANGUAGE_FILE_BYTES) {
                    throw new IOException("Language file is too large: " + path.getFileName());
                }
                String locale = path.getFileName().toString().replace(".yml", "");
                loaded.put(locale, load(path));
            }
        }

        // A missing or empty fallback aborts before anything is published, so the active snapshot
        // stays unchanged.
        Map<String, String> fallback = loaded.get(fallbackLocale);
        if (fallback == null || fallback.isEmpty()) {
            throw new IOException("Fallback locale is missing or empty: " + fallbackLocale);
        }

        Map<String, java.util.List<String>> missing = new LinkedHashMap<>();
        // The fallback key set is the reference; keys present only in other locales are not
        // reported. The fallback itself always compares clean.
        for (Map.Entry<String, Map<String, String>> entry : loaded.entrySet()) {
            java.util.List<String> absent = fallback.keySet().stream()
                    .filter(key -> !entry.getValue().containsKey(key)).sorted().toList();
            if (!absent.isEmpty()) {
                missing.put(entry.getKey(), absent);
            }
        }

        // Both levels are frozen so a published snapshot cannot be changed by later reloads.
        Map<String, Map<String, String>> copy = deepCopy(loaded);
        ValidationReport report = new ValidationReport(Set.copyOf(loaded.keySet()), fallback.size(),
                Map.copyOf(missing));
        return new Snapshot(copy, report);
    }

    /**
     * Publishes a prepared translation snapshot atomically.
     *
     * @param snapshot prepared snapshot
     */
    public void apply(Snapshot snapshot) {
        // Snapshots are not checked here; a caller may publish any prepared snapshot, including an
        // older one.
        translations.set(snapshot.translations());
        warnedKeys.clear();
    }

    /**
     * Looks up a leaf translation key in the requested locale, then fallback.
     *
     * @param locale requested locale
     * @param key leaf translation key
     * @return translation text when present in either selected locale
     */
    public Optional<String> find(String locale, String key) {
        Map<String, Map<String, String>> current = translations.get();
        // An unknown locale reads the fallback map directly, so a key found there raises no
        // per-locale warning.
        Map<String, String> selected = current.getOrDefault(locale, current.get(fallbackLocale));
        String value = selected == null ? null : selected.get(key);

        // The per-locale warning fires even when the fallback also lacks the key; then both
        // warnings are emitted.
        if (value == null && !locale.equals(fallbackLocale)) {
            Map<String, String> fallback = current.get(fallbackLocale);
            value = fallback == null ? null : fallback.get(key);
            warnOnce(locale + ":" + key, "Missing translation key '" + key + "' in " + locale + "; using fallback");
        }

        if (value == null) {
            warnOnce("global:" + key, "Unknown translation key: " + key);
        }

        return Optional.ofNullable(value);
    }

    /**
     * Returns the loaded locale identifiers in deterministic order.
     *
     * @return sorted locale identifiers
     */
    public Set<String> locales() {
        // A fresh sorted copy, so callers can neither see nor change snapshot order.
        return new TreeSet<>(translations.get().keySet());
    }

    /**
     * Returns the required fallback locale identifier.
     *
     * @return fallback locale identifier
     */
    public String fallbackLocale() {
        return fallbackLocale;
    }

    private Map<String, String> load(Path path) throws IOException {
        LoaderOptions options = new LoaderOptions();
        // Duplicate keys fail the parse instead of letting a later value overwrite an earlier one
        // silently.
        options.setAllowDuplicateKeys(false);
        // Limits alias expansion so a small file cannot expand into a huge structure.
        options.setMaxAliasesForCollections(50);
        options.setCodePointLimit((int) MAX_LANGUAGE_FILE_BYTES);
        Yaml yaml = new Yaml(new SafeConstructor(options));
        Object root;
        try (InputStream input = Files.newInputStream(path)) {
            root = yaml.load(input);
        } catch (RuntimeException error) {
            throw new IOException("Invalid language file " + path.getFileName(), error);
        }
        // An empty file yields null and a top-level list or scalar is not a Map, so both are
        // rejected here.
        if (!(root instanceof Map<?, ?> map)) {
            throw new IOException("Language root must be a mapping: " + path);
        }

        Map<String, String> flattened = new LinkedHashMap<>();
        flatten("", map, flattened);
        return Map.copyOf(flattened);
    }

    /**
     * Nested mappings become dotted keys, e.g. {menu: {title: "Hi"}} gives "menu.title" -> "Hi".
     * Numbers, booleans, lists and nulls are rejected, not converted.
     */
    private void flatten(String prefix, Map<?, ?> values, Map<String, String> output) throws IOException {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof String key) || key.isBlank()) {
                throw new IOException("Translation keys must be non-empty strings");
            }
            String path = prefix.isEmpty() ? key : prefix + "." + key;
            if (entry.getValue() instanceof Map<?, ?> nested) {
                flatten(path, nested, output);
            } else if (entry.getValue() instanceof String text) {
                output.put(path, text);
            } else {
                throw new IOException("Translation value must be text at key " + path);
            }
        }
    }

    private Map<String, Map<String, String>> deepCopy(Map<String, Map<String, String>> source) {
        Map<String, Map<String, String>> copy = new LinkedHashMap<>();
        source.forEach((locale, values) -> copy.put(locale, Map.copyOf(values)));
        return Map.copyOf(copy);
    }

    /**
     * Set.add is atomic, so concurrent lookups emit each identity at most once per snapshot.
     */
    private void warnOnce(String identity, String warning) {
        if (warnMissingKeys && warnedKeys.add(identity)) {
            warningSink.accept(warning);
        }
    }

    /**
     * Summarizes validation of loaded locale files.
     *
     * @param locales loaded locale identifiers
     * @param fallbackKeyCount key count in fallback locale
     * @param missingKeys missing keys grouped by locale
     */
    public record ValidationReport(Set<String> locales, int fallbackKeyCount,
                                    Map<String, java.util.List<String>> missingKeys) {

        public int missingKeyCount() {
            return missingKeys.values().stream().mapToInt(java.util.List::size).sum();
        }
    }

    /**
     * Immutable parsed translation data and its validation report. Both values
     * are captured before the active lookup map is replaced.
     *
     * @param translations frozen locale-to-key-value mapping
     * @param report prepared validation summary
     */
    public record Snapshot(Map<String, Map<String, String>> translations, ValidationReport report) {

        /**
         * Copies again so a Snapshot built outside prepareReload is still immutable at the top
         * level.
         */
        public Snapshot {
            translations = Map.copyOf(translations);
        }
    }
}
