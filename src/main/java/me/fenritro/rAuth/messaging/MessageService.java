package me.fenritro.rAuth.messaging;

import me.fenritro.rAuth.rAuth;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Looks up config messages (locale-aware for players), colorizes and sends them.
 */
public class MessageService {

    private final rAuth plugin;
    private final LocaleService locales;

    public MessageService(rAuth plugin, LocaleService locales) {
        this.plugin = plugin;
        this.locales = locales;
    }

    public String get(String path) {
        return colorize(plugin.getConfig().getString(path, ""));
    }

    public String get(Player p, String path) {
        return colorize(locales.lookup(p, path));
    }

    /** Send a config-templated (locale-aware) message. */
    public void send(CommandSender sender, String path) {
        String msg = (sender instanceof Player) ? get((Player) sender, path) : get(path);
        // An empty or missing message means it is turned off, and nothing is sent.
        if (msg != null && !msg.isEmpty()) sender.sendMessage(msg);
    }

    /**
     * Send the configured message, or the given fallback when the path is
     * missing or empty.
     */
    public void send(CommandSender sender, String path, String fallback) {
        // For players the fallback is applied only after the lookup, since the lookup turns a
        // missing path into "".
        String msg = (sender instanceof Player)
                ? get((Player) sender, path)
                : plugin.getConfig().getString(path, fallback);
        if (msg == null || msg.isEmpty()) msg = fallback;
        sender.sendMessage(colorize(msg));
    }

    private String colorize(String s) {
        // Null becomes "" so the color translation always gets a string.
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}
