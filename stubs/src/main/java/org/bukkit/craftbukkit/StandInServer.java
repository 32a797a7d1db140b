// Stand-in for the Paper server: loads plug-in jars as a server does and drives them from a console on stdin.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.Vault;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Run as {@code java -jar ledgerune-stubs-1.0.0-server.jar <plugin.jar>...} with console actions on
 * stdin, or inside a JVM through {@link #start(Path)} for tests.
 */
public final class StandInServer implements Server {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final Logger LOG = Logger.getLogger("");

    private final Path workingDirectory;
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    /** Commands by lower-case name and alias. */
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** plugin.yml permissions by lower-case name. */
    private final Map<String, Permission> permissions = new HashMap<>();
    /** Everyone who ever joined, so quit players stay in the offline cache. */
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final List<String> output = new ArrayList<>();
    private volatile int mark;
    private volatile boolean stopped;
    private final Handler[] savedHandlers = LOG.getHandlers();
    private final Handler logHandler = new LogPrinter();

    final World world = (location, item) -> {
        ItemStack dropped = item.clone();
        print("[world] (dropped) " + describe(dropped) + " at " + location);
        return () -> dropped;
    };

    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        /** The console is an operator, as on Paper. */
        @Override
        public boolean hasPermission(String permission) {
            return StandInServer.this.hasPermission(permission, true);
        }

        @Override
        public void sendMessage(Component message) {
            show("console", "", message);
        }
    };

    private record Permission(String fallback, Map<String, Boolean> children) {
    }

    private StandInServer(Path workingDirectory) {
        this.workingDirectory = workingDirectory;
        for (Handler handler : savedHandlers) LOG.removeHandler(handler);
        LOG.addHandler(logHandler);
    }

    /** Sets Bukkit's server and starts the main thread; data folders go to workingDirectory/plugins/<name>. */
    public static StandInServer start(Path workingDirectory) {
        StandInServer server = new StandInServer(workingDirectory.toAbsolutePath());
        Bukkit.setServer(server);
        // The stand-in Vault and PlaceholderAPI plug-ins are installed on every stand-in server.
        server.load(StandInServer.class.getClassLoader(), Map.of("name", "Vault", "main", Vault.class.getName(), "version", "1.7"));
        server.load(StandInServer.class.getClassLoader(), Map.of("name", "PlaceholderAPI", "main", PlaceholderAPIPlugin.class.getName(),
            "version", "2.11", "commands", Map.of("papi", Map.of("usage", "/papi parse <player> <text>"))));
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer server = start(Path.of(""));
        server.loadJars(Arrays.stream(args).map(Path::of).toList());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.execute(line);
        }
        server.stop();
        System.exit(0);
    }

    // ---- plug-ins ----

    /** Loads every jar, each after the plug-ins it (soft)depends on, as a server does at start. */
    private void loadJars(List<Path> jars) {
        Map<String, PluginClassLoader> jarLoaders = new HashMap<>();
        Map<String, Map<String, Object>> descriptions = new LinkedHashMap<>();
        for (Path jar : jars) {
            try {
                PluginClassLoader loader = new PluginClassLoader(jar, getClass().getClassLoader(), loaders);
                Map<String, Object> description = description(loader.findResource("plugin.yml"));
                descriptions.put((String) description.get("name"), description);
                jarLoaders.put((String) description.get("name"), loader);
            } catch (RuntimeException error) {
                LOG.log(Level.SEVERE, "Could not load '" + jar + "'", error);
            }
        }
        // Only depend and softdepend set the order here, and loadbefore, which Paper also honours,
        // is ignored. A cycle of hard dependencies, which Paper refuses to load, is broken here by
        // taking the first pending plug-in.
        List<String> pending = new ArrayList<>(descriptions.keySet());
        while (!pending.isEmpty()) {
            // The first plug-in whose present dependencies are all loaded; the first one at all on a cycle.
            String next = pending.stream().filter(name -> dependencies(descriptions.get(name)).stream().noneMatch(pending::contains))
                .findFirst().orElse(pending.get(0));
            pending.remove(next);
            // A hard dependency counts as present if its jar had a plugin.yml, even if loading it
            // later failed. Paper refuses a plug-in whose dependency did not load.
            List<String> missing = strings(descriptions.get(next).get("depend")).stream().filter(name -> !descriptions.containsKey(name)).toList();
            if (!missing.isEmpty()) {
                LOG.severe("Could not load '" + next + "': Unknown/missing dependency plugins: " + missing);
                continue;
            }
            try {
                load(jarLoaders.get(next), descriptions.get(next));
            } catch (RuntimeException error) {
                LOG.log(Level.SEVERE, "Could not load '" + next + "'", error);
            }
        }
    }

    private static List<String> dependencies(Map<String, Object> description) {
        List<String> names = new ArrayList<>(strings(description.get("depend")));
        names.addAll(strings(description.get("softdepend")));
        return names;
    }

    /** A YAML value that may be a single text or a list of them. */
    private static List<String> strings(Object value) {
        if (value == null) return List.of();
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return List.of(String.valueOf(value));
    }

    /** Reads plugin.yml from the thread context class loader, instantiates its main class there and enables it. */
    public Plugin loadPluginFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return load(loader, description(loader.getResource("plugin.yml")));
    }

    /** Loads a plug-in jar in its own class loader and enables it. */
    public Plugin loadPlugin(Path jar) {
        PluginClassLoader loader = new PluginClassLoader(jar, getClass().getClassLoader(), loaders);
        return load(loader, description(loader.findResource("plugin.yml")));
    }

    private static Map<String, Object> description(URL pluginYml) {
        if (pluginYml == null) throw new IllegalArgumentException("No plugin.yml found");
        try (InputStream in = pluginYml.openStream()) {
            return new Yaml().load(in);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    @SuppressWarnings("unchecked")
    private JavaPlugin load(ClassLoader loader, Map<String, Object> description) {
        String name = (String) description.get("name");
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw new IllegalArgumentException("Cannot instantiate the main class of " + name, error);
        }
        plugin.init(name, workingDirectory.resolve("plugins").resolve(name).toFile(), loader);
        pluginManager.add(plugin, String.valueOf(description.get("version")));
        Map<String, Map<String, Object>> declaredCommands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declaredCommands.forEach((label, attributes) -> {
            Map<String, Object> values = attributes == null ? Map.of() : attributes;
            PluginCommand command = new PluginCommand(label, plugin);
            command.setAliases(strings(values.get("aliases")));
            command.setUsage((String) values.get("usage"));
            // Of a command's keys only aliases, usage and permission are read here. Keys Paper
            // also reads, such as description and permission-message, are ignored.
            command.setPermission((String) values.get("permission"));
            synchronized (commands) {
                // As on Paper, the first plug-in to claim a label keeps it.
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                command.getAliases().forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
            }
        });
        Map<String, Map<String, Object>> declaredPermissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        declaredPermissions.forEach((permission, attributes) -> {
            Map<String, Object> values = attributes == null ? Map.of() : attributes;
            Map<String, Boolean> children = new HashMap<>();
            ((Map<String, Object>) values.getOrDefault("children", Map.of()))
                .forEach((child, value) -> children.put(child.toLowerCase(Locale.ROOT), Boolean.TRUE.equals(value)));
            synchronized (permissions) {
                // A later plug-in declaring the same permission replaces the earlier one here. On
                // Paper the duplicate is refused with a warning and the first declaration stays.
                permissions.put(permission.toLowerCase(Locale.ROOT), new Permission(fallback(values.get("default")), children));
            }
        });
        // Each plug-in is enabled as soon as it is loaded, before the next jar is loaded. Paper
        // loads every plug-in first and enables them afterwards.
        scheduler.callOnMain(() -> {
            pluginManager.enablePlugin(plugin);
            return null;
        });
        return plugin;
    }

    /** plugin.yml's default: true, false, op or not op; op when absent, as on Paper. */
    private static String fallback(Object value) {
        String text = String.valueOf(value).toLowerCase(Locale.ROOT).replace(" ", "");
        // Only "notop" and "!op" give not op here. Bukkit also accepts forms such as "!operator"
        // and "notadmin" for not op, and rejects an unknown value, which this switch turns into
        // op.
        return switch (text) {
            case "true", "false" -> text;
            case "notop", "!op" -> "not op";
            default -> "op";
        };
    }

    /**
     * Bukkit's rule: permissions whose default applies are granted with their children (a child set
     * to false is denied); any other declared permission follows its default; an undeclared one is
     * for operators only.
     */
    boolean hasPermission(String permission, boolean op) {
        synchronized (permissions) {
            Map<String, Boolean> granted = new HashMap<>();
            permissions.forEach((name, declared) -> {
                if (applies(declared.fallback(), op)) grant(name, true, granted);
            });
            String name = permission.toLowerCase(Locale.ROOT);
            if (granted.containsKey(name)) return granted.get(name);
            Permission declared = permissions.get(name);
            return declared == null ? op : applies(declared.fallback(), op);
        }
    }

    private void grant(String name, boolean value, Map<String, Boolean> granted) {
        granted.put(name, value);
        Permission declared = permissions.get(name);
        if (declared != null) declared.children().forEach((child, childValue) -> grant(child, childValue == value, granted));
    }

    private static boolean applies(String fallback, boolean op) {
        return switch (fallback) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    // ---- console ----

    /** Runs one console line on the main thread and waits until it has been processed; "stop" stops the server. */
    public void execute(String consoleLine) {
        if (stopped) throw new IllegalStateException("The server has stopped");
        synchronized (output) {
            mark = output.size();
        }
        if (consoleLine.strip().equals("stop")) {
            stop();
            return;
        }
        scheduler.callOnMain(() -> {
            try {
                handle(consoleLine);
            } catch (RuntimeException error) {
                print("[console] Could not run '" + consoleLine + "': " + error);
            }
            return null;
        });
    }

    private void handle(String line) {
        if (line.isBlank()) return;
        String[] words = line.strip().split("\\s+");
        // For "as" and "tab" the rest of the line is kept as typed, trailing space included.
        String[] head = line.stripLeading().split("\\s+", 3);
        String rest = head.length == 3 ? head[2] : "";
        switch (words[0]) {
            case "join" -> join(words);
            case "quit" -> {
                StandInPlayer player = online(words[1]);
                if (player == null) return;
                player.closeInventory();
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.online = false;
                LOG.info(player.getName() + " left the game");
            }
            case "as" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) dispatch(player, rest);
            }
            case "hold" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) {
                    int amount = words.length > 3 ? Integer.parseInt(words[3]) : 1;
                    player.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), amount));
                }
            }
            case "click" -> {
                StandInPlayer player = online(words[1]);
                if (player == null) return;
                InventoryView view = player.getOpenInventory();
                if (view == null) {
                    print("[console] " + player.getName() + " has no screen open");
                    return;
                }
                InventoryClickEvent event = new InventoryClickEvent(view, Integer.parseInt(words[2]));
                pluginManager.callEvent(event);
                // A click no listener cancelled would move the item on a real server.
                if (!event.isCancelled()) print("[" + player.getName() + "] (click " + words[2] + " not cancelled)");
            }
            case "close" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) player.closeInventory();
            }
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : online(words[1]);
                if (sender != null) show(sender == console ? "console" : sender.getName(), "(tab) ", Component.text(complete(sender, rest).toString()));
            }
            case "inventory" -> {
                StandInPlayer player = online(words[1]);
                if (player != null) printSlots(player.getName(), "(inventory) ", player.getInventory());
            }
            default -> dispatch(console, line.strip());
        }
    }

    /** join <name> [locale] [op]: an offline-mode player connects with the given client locale (default en_US). */
    private void join(String[] words) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = players.stream().filter(known -> known.getUniqueId().equals(id)).findFirst().orElseGet(() -> {
            StandInPlayer created = new StandInPlayer(this, id, words[1]);
            players.add(created);
            return created;
        });
        if (player.online) {
            print("[console] " + player.getName() + " is already online");
            return;
        }
        player.op = false;
        player.locale = Locale.US;
        for (String option : Arrays.copyOfRange(words, 2, words.length)) {
            if (option.equalsIgnoreCase("op")) {
                player.op = true;
            } else {
                String[] parts = option.split("_", 2);
                player.locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        player.online = true;
        LOG.info(player.getName() + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) print("[console] No player named " + name + " is online");
        return player;
    }

    /** Runs a command line (leading "/" allowed) as the sender, the way Bukkit's command map does. */
    private void dispatch(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable error) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + pluginManager.describe(command.getPlugin()), error);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
        }
    }

    /** Completes a partial command line; without a space it completes the command's label. */
    private List<String> complete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        int space = line.indexOf(' ');
        if (space < 0) {
            TreeSet<String> labels = new TreeSet<>();
            synchronized (commands) {
                commands.forEach((label, command) -> {
                    if (label.startsWith(line.toLowerCase(Locale.ROOT)) && command.testPermissionSilent(sender)) labels.add(label);
                });
            }
            return List.copyOf(labels);
        }
        String label = line.substring(0, space).toLowerCase(Locale.ROOT);
        PluginCommand command = getPluginCommand(label);
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        return command.tabComplete(sender, label, line.substring(space + 1).split(" ", -1));
    }

    // ---- output ----

    /** Prints a component to someone as "[who] kind text", one line per line of its plain text. */
    void show(String who, String kind, Component message) {
        for (String line : PlainTextComponentSerializer.plainText().serialize(message).split("\n", -1)) {
            print("[" + who + "] " + kind + line);
        }
    }

    void printSlots(String who, String kind, Inventory inventory) {
        boolean empty = true;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            empty = false;
            String hand = inventory instanceof StandInPlayerInventory && slot == StandInPlayerInventory.HELD_SLOT ? " (main hand)" : "";
            print("[" + who + "] " + kind + "slot " + slot + hand + ": " + describe(item));
        }
        if (empty) print("[" + who + "] " + kind + "empty");
    }

    /** Material, amount, then the display name and lore lines in quotes, e.g. GOLD_INGOT x1 "Balance" / "100 USD". */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.displayName() != null) text.append(" \"").append(plain(meta.displayName())).append('"');
        if (meta != null && meta.lore() != null) meta.lore().forEach(line -> text.append(" / \"").append(plain(line)).append('"'));
        return text.toString();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void print(String line) {
        synchronized (output) {
            output.add(line);
            System.out.println(line);
            output.notifyAll();
        }
    }

    /** Every line printed so far, log lines included. */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Waits up to 15 s for a line containing the fragment, printed since the last execute call (or since start). */
    public String awaitLine(String fragment) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        synchronized (output) {
            for (int index = mark; ; ) {
                for (; index < output.size(); index++) {
                    if (output.get(index).contains(fragment)) return output.get(index);
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    List<String> recent = output.subList(Math.max(mark, output.size() - 100), output.size());
                    throw new AssertionError("No line containing \"" + fragment + "\" within 15 s; output since then:\n" + String.join("\n", recent));
                }
                try {
                    output.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for \"" + fragment + "\"");
                }
            }
        }
    }

    /** Prints each log record as one line, "[time LEVEL]: [logger] message", then any stack trace. */
    private final class LogPrinter extends Handler {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            String logger = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
            print("[" + LocalTime.now().format(TIME) + " " + record.getLevel() + "]: " + logger + formatter.formatMessage(record));
            if (record.getThrown() != null) {
                StringWriter trace = new StringWriter();
                record.getThrown().printStackTrace(new PrintWriter(trace));
                trace.toString().lines().forEach(StandInServer.this::print);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    /** Disables the plug-ins (last loaded first), stops the threads and clears Bukkit's server. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        scheduler.callOnMain(() -> {
            List<JavaPlugin> loaded = pluginManager.plugins();
            for (int index = loaded.size() - 1; index >= 0; index--) pluginManager.disablePlugin(loaded.get(index));
            return null;
        });
        scheduler.shutdown();
        LOG.removeHandler(logHandler);
        for (Handler handler : savedHandlers) LOG.addHandler(handler);
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    // ---- Server ----

    @Override
    public String getName() {
        // A fixed name; on Paper this returns "Paper".
        return "StandInServer";
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot copied on each call. Paper returns a live, unmodifiable view of the online
        // players.
        return players.stream().filter(player -> player.online).toList();
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.online && player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Online or not, anyone who joined before; no remote lookup. */
    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size % 9 != 0 || size < 9 || size > 54) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        synchronized (commands) {
            return commands.get(name.toLowerCase(Locale.ROOT));
        }
    }
}
