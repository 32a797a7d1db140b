/*
 * Turns a MiniMessage template into a component. Each {name} placeholder is first rewritten to a
 * <name> tag, and each tag is then resolved from the matching placeholder.
 */
package io.github.drarario.ledgerune.localization;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

public final class MessageRenderer {
    private final MiniMessage miniMessage;

    public MessageRenderer(MiniMessage miniMessage) {
        this.miniMessage = miniMessage;
    }

    public Component render(String template, Placeholder... placeholders) {
        String normalizedTemplate = template;
        List<TagResolver> resolvers = new ArrayList<>();
        for (Placeholder placeholder : placeholders) {
            // The rewrite lets templates use brace syntax: for a placeholder named amount, "Paid
            // {amount}" becomes "Paid <amount>" before parsing.
            normalizedTemplate = normalizedTemplate.replace(
                "{" + placeholder.name() + "}",
                "<" + placeholder.name() + ">"
            );
            // A component is inserted as is, and a trusted string is parsed as MiniMessage so its
            // tags apply. Any other string is inserted unparsed, so tags inside it show as plain
            // text.
            if (placeholder.component() != null) {
                resolvers.add(net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.component(
                    placeholder.name(),
                    placeholder.component()
                ));
            } else if (placeholder.trustedMiniMessage()) {
                resolvers.add(net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.parsed(
                    placeholder.name(),
                    placeholder.value()
                ));
            } else {
                resolvers.add(net.kyori.adventure.text.minimessage.tag.resolver.Placeholder.unparsed(
                    placeholder.name(),
                    placeholder.value()
                ));
            }
        }
        return miniMessage.deserialize(
            normalizedTemplate,
            TagResolver.resolver(resolvers.toArray(TagResolver[]::new))
        );
    }
}
