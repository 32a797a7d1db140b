/*
 * Named value for message templates, holding a plain string, a component, or a MiniMessage string
 * marked trusted; each factory builds one of these forms.
 */
package io.github.drarario.ledgerune.localization;

import java.util.Objects;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

public record Placeholder(String name, String value, Component component, boolean trustedMiniMessage) {
    /**
     * A name starts with a lowercase letter followed by up to 63 lowercase letters, digits or
     * underscores, so it has at most 64 characters.
     */
    private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]{0,63}");

    public Placeholder {
        Objects.requireNonNull(name, "name");
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid placeholder name: " + name);
        }
        if (value == null && component == null) {
            throw new IllegalArgumentException("Placeholder requires a value");
        }
    }

    public static Placeholder of(String name, Object value) {
        // A null value becomes an empty string, so of never fails the value check.
        return new Placeholder(name, Objects.toString(value, ""), null, false);
    }

    public static Placeholder component(String name, Component value) {
        return new Placeholder(name, null, Objects.requireNonNull(value, "value"), false);
    }

    public static Placeholder trusted(String name, String miniMessage) {
        return new Placeholder(
            name,
            Objects.requireNonNull(miniMessage, "miniMessage"),
            null,
            true
        );
    }
}
