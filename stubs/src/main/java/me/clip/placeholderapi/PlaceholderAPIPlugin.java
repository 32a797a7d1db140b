// Stand-in for the PlaceholderAPI plug-in, loaded by the stand-in server at start. It answers
// "papi parse <player> <text>" by resolving the text through the registered expansions.
package me.clip.placeholderapi;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only parse is answered here, unlike PlaceholderAPI's other papi subcommands.
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            return false;
        }
        OfflinePlayer player = Bukkit.getOfflinePlayerIfCached(args[1]);
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        sender.sendMessage(Component.text(PlaceholderAPI.setPlaceholders(player, text)));
        return true;
    }
}
