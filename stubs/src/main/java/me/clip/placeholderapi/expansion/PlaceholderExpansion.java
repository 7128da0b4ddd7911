// Stand-in for PlaceholderAPI, written from the plug-in's calls; not the real plug-in.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Adds this expansion to PlaceholderAPI; false when PlaceholderAPI is not enabled. */
    public boolean register() {
        if (!(Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin)
                || !Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return false;
        ((PlaceholderAPIPlugin) Bukkit.getPluginManager().getPlugin("PlaceholderAPI")).expansions
                .put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }
}
