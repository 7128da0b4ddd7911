/*
 * Gates commands before they run. Players in bot verification are refused every command. Players
 * needing login or awaiting 2FA may use only the login, register, password-reset, 2FA and language
 * aliases, or "rauth newpass". Other players pass through unchecked.
 */
package me.fenritro.rAuth.listeners;

import me.fenritro.rAuth.rAuth;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandListener implements Listener {

    private final rAuth plugin;

    public CommandListener(rAuth plugin) { this.plugin = plugin; }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        String message = e.getMessage();
        String[] parts = message.split(" ");
        // The label is the first word without its slash, lower-cased; a bare "/" gives an empty
        // label.
        String label = parts[0].substring(1).toLowerCase();
        // A plugin prefix is stripped, so "/rAuth:L" becomes "l" and matches the same aliases as
        // "/l".
        if (label.contains(":")) label = label.substring(label.indexOf(":") + 1);

        // Players still in bot verification may not run any command.
        if (plugin.undergoingBotProtection.contains(p.getUniqueId())) {
            e.setCancelled(true);
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("bot-protection.messages.prefix", "&a&lrAuth &r&e[BotProtection] &7\u00bb ")
                + "&cYou must complete bot verification first!"));
            return;
        }

        // Commands that are always allowed while un-authenticated.
        if (plugin.needsLogin.contains(p.getUniqueId()) || plugin.awaiting2FA.contains(p.getUniqueId())) {
            // Only the first argument is checked for rauth, so "/rauth newpass ..." passes
            // whatever follows.
            boolean allowed = label.equals("login") || label.equals("l")
                    || label.equals("register") || label.equals("reg")
                    || label.equals("forgotpass") || label.equals("forgotpassword") || label.equals("forgot")
                    || label.equals("2fa") || label.equals("totp") || label.equals("twofactor")
                    || label.equals("language") || label.equals("lang") || label.equals("locale")
                    || (label.equals("rauth") && parts.length > 1 && parts[1].equalsIgnoreCase("newpass"));
            if (!allowed) {
                e.setCancelled(true);
                p.sendMessage(plugin.msg("command-blocked"));
                plugin.soundService.play(p, "ERROR");
            }
        }
    }
}
