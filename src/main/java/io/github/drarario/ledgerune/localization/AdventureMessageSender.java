/*
 * Thin wrapper over Adventure audiences that sends chat, action-bar, title and boss-bar messages;
 * each method delivers at once and keeps no state between calls.
 */
package io.github.drarario.ledgerune.localization;

import java.time.Duration;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class AdventureMessageSender {
    public void chat(Audience audience, Component message) {
        audience.sendMessage(message);
    }

    public void actionBar(Audience audience, Component message) {
        audience.sendActionBar(message);
    }

    public void title(
        Audience audience,
        Component title,
        Component subtitle,
        Duration fadeIn,
        Duration stay,
        Duration fadeOut
    ) {
        audience.showTitle(Title.title(title, subtitle, Title.Times.times(fadeIn, stay, fadeOut)));
    }

    public BossBar bossBar(
        Audience audience,
        Component name,
        float progress,
        BossBar.Color color,
        BossBar.Overlay overlay
    ) {
        // Progress is clamped to the range 0 to 1 that boss bars require, so 1.5 becomes 1.0 and
        // -0.2 becomes 0.0.
        BossBar bossBar = BossBar.bossBar(
            name,
            Math.max(0.0f, Math.min(1.0f, progress)),
            color,
            overlay
        );
        audience.showBossBar(bossBar);
        // The bar is returned so the caller can later update or hide it.
        return bossBar;
    }
}
