package io.github.drarario.ledgerune.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores a string map in one text column as sorted, URL-encoded {@code key=value} pairs joined by
 * {@code &}. Sorting keeps the text identical for equal maps, which the audit hash chain needs; the
 * encoding keeps any key or value lossless. An empty map is the empty string.
 */
public final class MapCodec {
    private MapCodec() {
    }

    public static String encode(Map<String, String> values) {
        StringBuilder encoded = new StringBuilder();
        // The TreeMap copy orders entries by natural string order, so equal maps encode to
        // identical text whatever their own iteration order.
        for (Map.Entry<String, String> entry : new TreeMap<>(values).entrySet()) {
            if (encoded.length() > 0) {
                encoded.append('&');
            }
            encoded.append(escape(entry.getKey())).append('=').append(escape(entry.getValue()));
        }
        return encoded.toString();
    }

    /** Null and blank text both mean an empty map, since several tables start metadata as "". */
    public static Map<String, String> decode(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isBlank()) {
            return values;
        }
        // Escaped keys and values never hold a raw & or =, so splitting here and at the first =
        // recovers every pair.
        for (String pair : encoded.split("&")) {
            int separator = pair.indexOf('=');
            if (separator < 0) {
                throw new IllegalArgumentException("Malformed encoded map entry: " + pair);
            }
            // If a key repeats, the later pair wins; encode never writes a key twice.
            values.put(unescape(pair.substring(0, separator)), unescape(pair.substring(separator + 1)));
        }
        return values;
    }

    private static String escape(String value) {
        // Spaces become "+" and a literal "+" becomes %2B, so "a b+c" encodes as "a+b%2Bc" and
        // decodes back unchanged.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String unescape(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
