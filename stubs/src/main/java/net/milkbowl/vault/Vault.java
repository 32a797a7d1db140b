// Stand-in for the Vault plug-in: its presence is what other plug-ins check before they register or
// look up an economy in the services manager; the stand-in server loads it at start.
package net.milkbowl.vault;

import org.bukkit.plugin.java.JavaPlugin;

public final class Vault extends JavaPlugin {
}
