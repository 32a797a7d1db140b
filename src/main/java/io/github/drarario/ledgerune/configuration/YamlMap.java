package io.github.drarario.ledgerune.configuration;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Map;

/**
 * Reads typed values from parsed YAML by dotted path. A missing or mistyped key is an error that
 * names the file and the path, so a broken config.yml never falls back to a default.
 */
final class YamlMap {
    /**
     * The parsed document; each nested section is a map keyed by one segment of a dotted path.
     */
    private final Map<?, ?> root;
    /**
     * Used only to name the file in error messages.
     */
    private final Path source;

    YamlMap(Map<?, ?> root, Path source) {
        this.root = root;
        this.source = source;
    }

    /** Empty text is allowed: a blank tax destination means no tax account. */
    String string(String path) throws IOException {
        Object value = value(path);
        if (value instanceof String text) {
            return text;
        }
        throw mistyped(path, "text");
    }

    int integer(String path) throws IOException {
        Object value = value(path);
        // Only Integer matches, so a number the parser returned as Long or as a fractional value
        // is reported as mistyped.
        if (value instanceof Integer number) {
            return number;
        }
        throw mistyped(path, "an integer");
    }

    boolean bool(String path) throws IOException {
        Object value = value(path);
        if (value instanceof Boolean bool) {
            return bool;
        }
        throw mistyped(path, "true or false");
    }

    /** Whole and fractional YAML numbers are both accepted; text is not. */
    BigDecimal decimal(String path) throws IOException {
        Object value = value(path);
        if (value instanceof Number number) {
            // Going through toString keeps the text a Double prints, so 0.1 becomes 0.1 rather
            // than the long binary expansion new BigDecimal(double) would give.
            return new BigDecimal(number.toString());
        }
        throw mistyped(path, "a number");
    }

    private Object value(String path) throws IOException {
        Object current = root;
        // A path such as a.b.c descends one map per segment. Reaching a scalar before the last
        // segment counts as a missing key.
        for (String segment : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> section) || !section.containsKey(segment)) {
                throw new IOException(source.getFileName() + " is missing the key '" + path + "'");
            }
            current = section.get(segment);
        }
        // A key written with no value parses as null and gets its own message, distinct from an
        // absent key.
        if (current == null) {
            throw new IOException(source.getFileName() + " has no value for '" + path + "'");
        }
        return current;
    }

    private IOException mistyped(String path, String expected) {
        return new IOException(source.getFileName() + " key '" + path + "' must be " + expected);
    }
}
