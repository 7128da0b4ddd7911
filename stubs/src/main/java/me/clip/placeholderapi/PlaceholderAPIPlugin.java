// Stand-in for PlaceholderAPI, written from the plug-in's calls; not the real plug-in.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {
    /** Registered expansions by lower-case identifier. */
    public final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();
}
