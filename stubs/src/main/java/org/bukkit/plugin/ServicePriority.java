// Stand-in for the Paper API (no registry here serves it): when several providers serve one service, the highest wins.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
