// Stand-in for PlaceholderAPI, written from the plug-in's calls; not the real plug-in.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");

    private PlaceholderAPI() {}

    static PlaceholderAPIPlugin plugin() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin
                ? (PlaceholderAPIPlugin) Bukkit.getPluginManager().getPlugin("PlaceholderAPI") : null;
    }

    /** Replaces %identifier_params% through the registered expansion; unknown ones stay as written. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin papi = plugin();
        if (papi == null || text == null) return text;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion ex = papi.expansions.get(m.group(1).toLowerCase(Locale.ROOT));
            String value = ex == null ? null : ex.onRequest(player, m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }
}
