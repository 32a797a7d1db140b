// Stand-in for the Paper API (no registry here serves it): the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private volatile boolean enabled;

    /** Called by the stand-in server right after it constructs the main class, as Bukkit's loader does. */
    public final void init(String name, File dataFolder, ClassLoader classLoader) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        // This is a plain logger named after the plug-in, whereas Bukkit's PluginLogger also
        // prefixes each message with that name.
        this.logger = Logger.getLogger(name);
    }

    /** Called by the stand-in server: marks the plug-in, then runs onEnable or onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    /** The command plugin.yml declares under this name or alias for this plug-in, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = Bukkit.getServer().getPluginCommand(name.toLowerCase(Locale.ROOT));
        // Unlike Bukkit, this does not retry the lookup as the plug-in's name, a colon, then the
        // alias.
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** Copies a file from the plug-in's jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        resourcePath = resourcePath.replace('\\', '/');
        URL resource = classLoader.getResource(resourcePath);
        if (resource == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + name);
        File outFile = new File(dataFolder, resourcePath);
        if (outFile.exists() && !replace) {
            logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because "
                + outFile.getName() + " already exists.");
            return;
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(outFile.toPath().getParent());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException error) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, error);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
