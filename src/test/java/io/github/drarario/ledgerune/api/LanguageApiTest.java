/*
 * Renders shipped messages through the language service and checks which locale wins: a locale set
 * with setLocale beats a preloaded one, which beats the locale passed to render. Components are
 * flattened to plain text before they are compared. Tests also restart the server to show that a
 * chosen locale is kept, and send a joined player a message on each channel of the message sender.
 */
package io.github.drarario.ledgerune.api;

import io.github.drarario.ledgerune.StandInServerTest;
import io.github.drarario.ledgerune.api.service.LanguageService;
import io.github.drarario.ledgerune.localization.AdventureMessageSender;
import io.github.drarario.ledgerune.localization.Placeholder;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Messages in the shipped en_US and pt_BR files, rendered for players through the API. */
class LanguageApiTest extends StandInServerTest {
    /**
     * Shared placeholder values filled into economy.balance.other in both locales.
     */
    private static final Placeholder PLAYER = Placeholder.of("player", "Ana");
    private static final Placeholder BALANCE = Placeholder.of("balance", "$5");
    private final UUID player = UUID.randomUUID();

    @BeforeAll
    static void begin() throws IOException {
        start();
    }

    @Test
    void rendersInTheClientOrChosenLocale() {
        LanguageService languages = api.languages();
        // Exactly the two shipped language files, with no other locales.
        assertEquals(Set.of("en_US", "pt_BR"), languages.locales());
        assertEquals("Saldo de Ana: $5.", text(languages.render(player, "pt_BR", "economy.balance.other", PLAYER, BALANCE)));
        assertEquals("Balance of Ana: $5.", text(languages.renderLocale("en_US", "economy.balance.other", PLAYER, BALANCE)));
        // A preloaded locale sticks for the player whatever the client reports later.
        assertEquals("pt_BR", await(languages.preload(player, "pt-br")));
        // The en_US argument is ignored because the preloaded pt_BR for this player takes
        // precedence.
        assertEquals("Saldo de Ana: $5.", text(languages.render(player, "en_US", "economy.balance.other", PLAYER, BALANCE)));
        // setLocale accepts "en_us" in lower case, and its choice overrides both the preload and
        // the locale passed to render.
        await(languages.setLocale(player, "en_us"));
        assertEquals("Balance of Ana: $5.", text(languages.render(player, "pt_BR", "economy.balance.other", PLAYER, BALANCE)));
        await(languages.resetLocale(player));
        assertEquals("Saldo de Ana: $5.", text(languages.render(player, "pt_BR", "economy.balance.other", PLAYER, BALANCE)));
        // An unknown locale fails the future; joining it raises a CompletionException that wraps
        // the IllegalArgumentException.
        CompletionException unknown = assertThrows(CompletionException.class, () -> await(languages.setLocale(player, "xx_XX")));
        assertInstanceOf(IllegalArgumentException.class, unknown.getCause());
    }

    @Test
    void aChosenLocaleOutlivesARestart() throws IOException {
        await(api.languages().setLocale(player, "pt_BR"));
        // Stops the server and starts a new one, so the pt_BR that is read back below must have
        // come from storage and not from memory.
        server.stop();
        start();
        assertEquals("pt_BR", await(api.languages().preload(player, "en_US")));
    }

    @Test
    void picksThePluralFormByAmount() {
        // No shipped message has both forms; "economy.balance.other" serves for the ".other" pick.
        LanguageService languages = api.languages();
        // Amount 2 picks the ".other" form.
        assertEquals("Balance of Ana: $5.",
                text(languages.renderPlural(player, "en_US", "economy.balance", new BigDecimal("2"), PLAYER, BALANCE)));
        // "1.00" still picks ".one", so the scale of the amount does not affect the form; the
        // missing key is rendered as a fallback text naming it.
        assertEquals("Missing translation: economy.balance.one",
                text(languages.renderPlural(player, "en_US", "economy.balance", new BigDecimal("1.00"), PLAYER, BALANCE)));
    }

    @Test
    void senderReachesAPlayerOnEveryChannel() {
        run("join erin", "erin joined");
        Player erin = Bukkit.getPlayerExact("erin");
        AdventureMessageSender sender = new AdventureMessageSender();
        sender.chat(erin, Component.text("hello"));
        server.awaitLine("[erin] hello");
        sender.actionBar(erin, Component.text("paid"));
        server.awaitLine("[erin] (action bar) paid");
        sender.title(erin, Component.text("Rich"), Component.text("now"), Duration.ZERO, Duration.ofSeconds(2), Duration.ZERO);
        server.awaitLine("[erin] (title) Rich / now");
        // A progress of 1.4 is clamped to 1.0, both on the returned bar and in the logged line.
        BossBar bar = sender.bossBar(erin, Component.text("Goal"), 1.4f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
        assertEquals(1.0f, bar.progress());
        server.awaitLine("[erin] (boss bar) Goal (1.0, GREEN, PROGRESS)");
    }

    private static String text(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
