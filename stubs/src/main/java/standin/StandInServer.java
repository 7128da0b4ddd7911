// Stand-in server program for running the plug-in without a real Minecraft server.
package standin;

import com.github.games647.fastlogin.bukkit.FastLoginBukkit;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import org.apache.logging.log4j.LogManager;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A server with a main thread ticking 20 times a second, the plug-in named by plugin.yml and chosen stand-in plug-ins. */
public final class StandInServer implements Server {
    public static final String HELP = "Lines: join <name> [ip] | quit <name> | <name> /<command> [args] | <name> <chat text>"
            + " | console <command> [args] | op <name> | click <name> <slot> [right|shift] | close <name>"
            + " | tab <name> /<command> [args] | papi <name> <text> | premium <name> | wait <seconds> | stop";

    private final File dir;
    private final List<String> out = new ArrayList<>();
    private final boolean echo = Boolean.getBoolean("standin.echo");
    private final PluginManager plugins = new PluginManager();
    private final Scheduler scheduler = new Scheduler();
    private final World world = new World("world");
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<UUID, String> known = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final List<JavaPlugin> enabled = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Runnable> jobs = new LinkedBlockingQueue<>();
    private final CountDownLatch down = new CountDownLatch(1);
    private final Thread mainThread = new Thread(this::loop, "Server thread");
    private volatile boolean running = true, onlineMode;
    private volatile JavaPlugin main;
    private Logger logger;

    private StandInServer(File dir) { this.dir = dir.getAbsoluteFile(); }

    public static StandInServer get() { return (StandInServer) Bukkit.getServer(); }

    /** Stand-in plug-in names: PlaceholderAPI, FastLogin, VPNDetector, bStats; "--online-mode" turns online mode on. */
    public static StandInServer start(File serverDir, String... standInPlugins) {
        StandInServer s = new StandInServer(serverDir);
        s.dir.mkdirs();
        s.readState();
        Bukkit.setServer(s);
        Log.setup(s);
        s.logger = Log.jul("Minecraft", null);
        s.mainThread.start();
        s.runOnMain(() -> s.enablePlugins(standInPlugins));
        return s;
    }

    // ---- the test API ----

    /** Executes one console line on the main thread; returns when done (for chat: when the async chat thread ended). */
    public void run(String line) {
        String l = line.replaceAll("[\r\n]+$", "").stripLeading(), word = l.split("\\s+", 2)[0];
        if (word.equals("stop")) { stop(); return; }
        if (word.equals("wait")) {
            try {
                Thread.sleep((long) (Double.parseDouble(l.substring(4).trim()) * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                printRaw("wait <seconds>");
            }
            return;
        }
        Thread[] chat = new Thread[1];
        runOnMain(() -> chat[0] = execute(l));
        if (chat[0] != null) try {
            chat[0].join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public List<String> output() { synchronized (out) { return new ArrayList<>(out); } }

    public void clearOutput() { synchronized (out) { out.clear(); } }

    /** The first line printed since the last clear that contains text; AssertionError with the output on timeout. */
    public String waitFor(String text, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (out) {
            while (true) {
                for (String l : out) if (l.contains(text)) return l;
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("No line containing \"" + text + "\" within " + timeoutMillis
                        + " ms. Output:\n" + String.join("\n", out));
                try {
                    out.wait(left);
                } catch (InterruptedException e) {
                    throw new AssertionError("interrupted", e);
                }
            }
        }
    }

    public Player player(String name) { return getPlayer(name); }
    public JavaPlugin plugin() { return main; }
    public boolean isRunning() { return down.getCount() > 0; }
    public void setOnlineMode(boolean onlineMode) { this.onlineMode = onlineMode; }

    /** Disables the plug-ins (onDisable), cancels all tasks, stops the threads; returns when stopped. */
    public void stop() {
        if (isPrimaryThread()) { new Thread(this::stop, "Server shutdown").start(); return; }
        synchronized (this) {
            if (!running) {
                try {
                    down.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            runOnMain(() -> {
                List<JavaPlugin> list = new ArrayList<>(enabled);
                Collections.reverse(list);
                list.forEach(this::disable);
                online.clear();
            });
            running = false;
        }
        try {
            mainThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        scheduler.shutdown();
        printRaw("Server stopped");
        down.countDown();
    }

    // ---- used by the org.bukkit stand-ins ----

    /** What a player (or CONSOLE) is shown: one "[who] text" line per line, colour codes stripped. */
    public void print(String who, String text) {
        for (String l : String.valueOf(text).split("\n")) printRaw("[" + who + "] " + ChatColor.stripColor(l));
    }

    public void printRaw(String line) {
        synchronized (out) {
            out.add(line);
            out.notifyAll();
        }
        if (echo) System.out.println(line);
    }

    /** Ops have every permission, others those that plugin.yml gives "default: true". */
    public boolean hasPermission(CommandSender who, String permission) {
        // Ops pass every check here, even for a permission declared default false. Non-ops pass
        // only when the default is true. Bukkit also honours the default values false and not op.
        return who.isOp() || "true".equalsIgnoreCase(permissionDefaults.get(permission.toLowerCase(Locale.ROOT)));
    }

    public boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT));
        writeState();
    }

    /** Closes the open inventory, fires PlayerQuitEvent, removes the player, prints the quit message. */
    public void disconnect(Player p) {
        if (!online.contains(p)) return;
        p.closeInventory();
        PlayerQuitEvent e = new PlayerQuitEvent(p, ChatColor.YELLOW + p.getName() + " left the game");
        plugins.callEvent(e);
        online.remove(p);
        if (e.getQuitMessage() != null) printRaw(ChatColor.stripColor(e.getQuitMessage()));
    }

    public static String label(ItemStack item) {
        String n = item.hasItemMeta() ? item.getItemMeta().getDisplayName() : "";
        return n.isEmpty() ? item.getType().name() : ChatColor.stripColor(n);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- Server ----

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "StandIn-1.0 (MC: 1.21.4)"; }
    @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    @Override public Logger getLogger() { return logger; }
    @Override public boolean getOnlineMode() { return onlineMode; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online); }
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public org.bukkit.scheduler.BukkitScheduler getScheduler() { return scheduler; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }
    /**
     * The holder argument is dropped here, whereas Bukkit keeps it as the inventory's holder.
     */
    @Override public Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public void shutdown() { stop(); }
    /**
     * Restart only prints a line and stops the server, whereas Spigot first runs a configured
     * restart script and only stops when none is set.
     */
    @Override public Spigot spigot() { return () -> { printRaw("restart requested"); stop(); }; }

    @Override
    public Player getPlayer(String name) {
        // Only a whole name matches, ignoring case. Bukkit's getPlayer(String) also falls back to
        // the closest online name that starts with the given text.
        for (Player p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        for (Player p : online) if (p.getUniqueId().equals(id)) return p;
        String name = known.get(id);
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return name; }
            @Override public boolean isOnline() { return false; }
            @Override public boolean hasPlayedBefore() { return name != null; }
        };
    }

    // ---- main thread and plug-ins ----

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            try {
                long wait = next - System.nanoTime();
                Runnable job = wait > 0 ? jobs.poll(wait, TimeUnit.NANOSECONDS) : null;
                if (job != null) { job.run(); continue; }
                next += 50_000_000L;
                scheduler.tick();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Exception on the server thread", t);
            }
        }
        for (Runnable job; (job = jobs.poll()) != null; ) job.run();
    }

    /** Runs r on the main thread and waits for it (directly when already on it). */
    public void runOnMain(Runnable r) {
        if (!running) throw new IllegalStateException("server is stopped");
        if (isPrimaryThread()) { r.run(); return; }
        CompletableFuture<Void> done = new CompletableFuture<>();
        jobs.add(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    private void enablePlugins(String[] standIns) {
        for (String name : standIns) {
            if (name.equals("--online-mode")) { onlineMode = true; continue; }
            JavaPlugin p = name.equals("PlaceholderAPI") ? new me.clip.placeholderapi.PlaceholderAPIPlugin()
                    : name.equals("FastLogin") ? new FastLoginBukkit() : name.equals("VPNDetector") ? new VpnDetector()
                    : name.equals("bStats") ? new StandInPlugin() : null;
            if (p == null) throw new IllegalArgumentException("No stand-in plug-in named " + name);
            enable(p, new PluginDescriptionFile(name, "stand-in", p.getClass().getName()));
        }
        PluginDescriptionFile desc;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml is not on the classpath");
            desc = new PluginDescriptionFile(new Yaml(new SafeConstructor(new LoaderOptions())).load(in));
            main = (JavaPlugin) Class.forName(desc.getMain()).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load the plug-in", e);
            return;
        }
        desc.getPermissionDefaults().forEach((k, v) -> permissionDefaults.put(k.toLowerCase(Locale.ROOT), v));
        desc.getCommands().forEach((name, m) -> {
            Object perm = m.get("permission"), usage = m.get("usage");
            List<String> aliases = PluginDescriptionFile.list(m.get("aliases"));
            PluginCommand c = new PluginCommand(name, aliases, perm == null ? null : perm.toString(),
                    usage == null ? "" : usage.toString(), main);
            commands.put(name.toLowerCase(Locale.ROOT), c);
            for (String a : aliases) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
        });
        enable(main, desc);
    }

    private void enable(JavaPlugin p, PluginDescriptionFile desc) {
        p.init(desc, new File(dir, "plugins/" + desc.getName()), Log.jul(desc.getName(), desc.getName()));
        plugins.addPlugin(p);
        p.getLogger().info("Enabling " + desc.getName() + " v" + desc.getVersion());
        try {
            // A failure while enabling is only logged, and the plug-in is still added to the
            // enabled list afterwards, whereas Bukkit disables a plug-in whose enabling throws.
            p.setEnabled(true);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while enabling " + desc.getName(), t);
        }
        enabled.add(p);
    }

    private void disable(JavaPlugin p) {
        p.getLogger().info("Disabling " + p.getName());
        try {
            p.setEnabled(false);
        } catch (Throwable t) {
            p.getLogger().log(Level.SEVERE, "Error occurred while disabling " + p.getName(), t);
        }
        scheduler.cancelTasks(p);
        plugins.unregisterAll(p);
        enabled.remove(p);
    }

    // ---- console lines (on the main thread) ----

    private Thread execute(String line) {
        String[] w = line.split("\\s+", 3);
        String name = w.length > 1 ? w[1] : "", rest = w.length > 2 ? w[2] : "";
        Player p = getPlayer(name);
        switch (w[0]) {
            case "": return null;
            case "join": join(name, w.length > 2 ? rest.trim() : "127.0.0.1"); return null;
            case "quit": if (need(p, name)) disconnect(p); return null;
            case "console": dispatch(console, line.substring(7).trim().replaceFirst("^/", "")); return null;
            case "op": setOp(name, true); printRaw("Made " + name + " a server operator"); return null;
            case "close": if (need(p, name)) p.closeInventory(); return null;
            case "click": if (need(p, name)) click(p, rest.trim().split("\\s+")); return null;
            case "tab": tab(name.equalsIgnoreCase("console") ? console : p, name, line.replaceFirst("^tab\\s+\\S+\\s*", "")); return null;
            case "papi":
                printRaw("[papi] " + PlaceholderAPI.setPlaceholders(p != null ? p : getOfflinePlayer(offlineUuid(name)), rest));
                return null;
            case "premium":
                if (!(plugins.getPlugin("FastLogin") instanceof FastLoginBukkit)) { printRaw("FastLogin is not loaded"); return null; }
                ((FastLoginBukkit) plugins.getPlugin("FastLogin")).markPremium(name);
                printRaw(name + " is premium for FastLogin");
                return null;
            default:
        }
        Player speaker = getPlayer(w[0]);
        String text = line.length() > w[0].length() ? line.substring(w[0].length() + 1) : "";
        if (speaker == null || text.isBlank()) { printRaw((speaker == null ? "No online player \"" + w[0] + "\". " : "") + HELP); return null; }
        if (text.startsWith("/")) { command(speaker, text); return null; }
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, speaker, text, new LinkedHashSet<>(online));
        Thread t = new Thread(() -> {
            plugins.callEvent(e);
            // Each recipient gets a fixed "<name> message" line and nothing is logged to the
            // console. Bukkit renders the message through the event's format and logs the chat
            // line.
            if (!e.isCancelled()) for (Player r : e.getRecipients()) r.sendMessage("<" + speaker.getName() + "> " + e.getMessage());
        }, "Async Chat Thread - " + speaker.getName());
        t.start();
        return t;
    }

    private boolean need(Player p, String name) {
        if (p == null) printRaw("No online player \"" + name + "\"");
        return p != null;
    }

    private void join(String name, String ip) {
        if (name.isEmpty() || getPlayer(name) != null) { printRaw(name.isEmpty() ? HELP : name + " is already online"); return; }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (IOException e) {
            printRaw("Bad address " + ip);
            return;
        }
        // Players always get the offline-mode UUID, even with online mode on, whereas a real
        // online-mode server uses the account's UUID.
        UUID id = offlineUuid(name);
        // The remote port is made up: 50000 plus the number of players already online, so the
        // third player to join gets 50002.
        Player p = new Player(this, name, id, new InetSocketAddress(address, 50000 + online.size()),
                world.getSpawnLocation(), known.containsKey(id));
        // Only PlayerLoginEvent runs before the player is added. A real server fires
        // AsyncPlayerPreLoginEvent first, so listeners for that event are never called here.
        PlayerLoginEvent login = new PlayerLoginEvent(p, address);
        plugins.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) { print(name, "disconnected: " + login.getKickMessage()); return; }
        online.add(p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        plugins.callEvent(e);
        if (e.getJoinMessage() != null) printRaw(ChatColor.stripColor(e.getJoinMessage()));
        known.put(id, name);
        writeState();
        if (plugins.isPluginEnabled("FastLogin") && plugins.getPlugin("FastLogin") instanceof FastLoginBukkit) {
            ((FastLoginBukkit) plugins.getPlugin("FastLogin")).onJoin(p);
        }
    }

    private void command(Player p, String text) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, text);
        plugins.callEvent(e);
        if (e.isCancelled()) return;
        LogManager.getLogger("Minecraft").info(p.getName() + " issued server command: " + e.getMessage());
        dispatch(p, e.getMessage().substring(1));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1), args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand c = findCommand(parts[0]);
        // For a disabled plug-in, Bukkit's PluginCommand throws a CommandException instead of the
        // command being reported unknown.
        if (c == null || !c.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (c.getPermission() != null && !sender.hasPermission(c.getPermission())) {
            sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command.");
        } else try {
            if (!c.getExecutor().onCommand(sender, c, parts[0], args) && !c.getUsage().isEmpty()) {
                sender.sendMessage(c.getUsage().replace("<command>", parts[0]));
            }
        } catch (Throwable t) {
            c.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    private PluginCommand findCommand(String label) {
        String key = label.toLowerCase(Locale.ROOT);
        // Any prefix before a colon is dropped, so "other:cmd" still finds cmd. Bukkit only
        // accepts the owning plug-in's name as that prefix.
        return commands.get(key.substring(key.indexOf(':') + 1));
    }

    /** An uncancelled click takes the item out of the slot, as a real client would. */
    private void click(Player p, String[] a) {
        Inventory inv = p.getOpenTopInventory();
        if (inv == null || !a[0].matches("\\d+")) { print(p.getName(), inv == null ? "has no open inventory" : "click <name> <slot> [right|shift]"); return; }
        int slot = Integer.parseInt(a[0]);
        String how = a.length > 1 ? a[1] : "";
        InventoryClickEvent e = new InventoryClickEvent(p, inv, slot, how.equals("right"), how.equals("shift"));
        plugins.callEvent(e);
        ItemStack item = e.getCurrentItem();
        if (!e.isCancelled() && item != null && p.getOpenTopInventory() == inv) {
            inv.setItem(slot, null);
            print(p.getName(), "took " + label(item) + " from slot " + slot);
        }
    }

    private void tab(CommandSender sender, String name, String text) {
        if (sender == null) { printRaw("No online player \"" + name + "\""); return; }
        String[] parts = text.replaceFirst("^/", "").split(" ", -1), args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand c = findCommand(parts[0]);
        List<String> result = null;
        // With no argument yet (no space after the command), nothing is completed here, whereas
        // Bukkit offers matching command names.
        if (c != null && args.length > 0) {
            TabCompleter tc = c.getTabCompleter() != null ? c.getTabCompleter()
                    : c.getExecutor() instanceof TabCompleter ? (TabCompleter) c.getExecutor() : null;
            if (tc != null) result = tc.onTabComplete(sender, c, parts[0], args);
            if (result == null) {
                result = new ArrayList<>();
                String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                for (Player p : online) if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) result.add(p.getName());
            }
        }
        printRaw("[tab] " + (result == null ? "" : String.join(", ", result)));
    }

    // ---- state kept in the server dir: known players ("uuid name" lines) and ops ----

    private void readState() {
        try {
            File f = new File(dir, "standin-players.txt"), o = new File(dir, "standin-ops.txt");
            if (f.exists()) for (String l : Files.readAllLines(f.toPath())) {
                String[] kv = l.split(" ", 2);
                if (kv.length == 2) known.put(UUID.fromString(kv[0]), kv[1]);
            }
            if (o.exists()) for (String l : Files.readAllLines(o.toPath())) if (!l.isBlank()) ops.add(l.trim());
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot read server state in " + dir, e);
        }
    }

    private void writeState() {
        synchronized (known) {
            List<String> players = new ArrayList<>();
            known.forEach((k, v) -> players.add(k + " " + v));
            try {
                Files.write(new File(dir, "standin-players.txt").toPath(), players);
                Files.write(new File(dir, "standin-ops.txt").toPath(), ops);
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot save server state", e);
            }
        }
    }
}
