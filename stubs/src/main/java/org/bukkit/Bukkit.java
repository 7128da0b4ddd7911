// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit;

import java.util.*;
import java.util.logging.Logger;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    /**
     * setServer replaces this on every call, unlike Bukkit, which throws when a server has already
     * been set.
     */
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /** The stand-in allows replacing the server, so tests can restart it in one JVM. */
    public static void setServer(Server s) { server = s; }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getBukkitVersion() { return server.getBukkitVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    public static boolean getOnlineMode() { return server.getOnlineMode(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { return server.getOfflinePlayer(id); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static Inventory createInventory(Object holder, int size, String title) { return server.createInventory(holder, size, title); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static void shutdown() { server.shutdown(); }
    public static Server.Spigot spigot() { return server.spigot(); }
}
