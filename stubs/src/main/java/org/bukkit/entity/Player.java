// Stand-in for the Paper API (no registry here serves it): an online player.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {
    /** The client's language, e.g. pt_BR. */
    Locale locale();
}
