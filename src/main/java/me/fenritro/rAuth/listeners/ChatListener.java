/*
 * Filters chat at the lowest priority, so its decisions come before other handlers. Bot protection
 * may cancel a message first. For players not marked unauthenticated, with word blocking on,
 * blocked words add warnings until the configured maximum starts a timed block. Players still
 * logging in, in bot verification or awaiting a geo check are then removed from the recipients, so
 * they never see chat.
 */
package me.fenritro.rAuth.listeners;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import me.fenritro.rAuth.rAuth;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private final rAuth plugin;

    public ChatListener(rAuth plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        // A true result from bot protection means the message is cancelled and no later check
        // runs.
        if (plugin.botProtection != null && plugin.botProtection.onChat(e)) {
            e.setCancelled(true);
            return;
        }

        if (plugin.configManager.wordBlockingEnabled && !plugin.authService.isUnauthenticated(p.getUniqueId())) {
            String lower = e.getMessage().toLowerCase(Locale.ROOT);
            if (matchesBlockedWord(lower)) {
                int warnings = plugin.wordWarnings.getOrDefault(p.getUniqueId(), 0) + 1;
                plugin.wordWarnings.put(p.getUniqueId(), warnings);
                // With wordMaxWarnings 3, the first two matches are cancelled with a warning. The
                // third sets the block and resets the count to 0. It falls through, and the block
                // check below cancels that same message.
                if (warnings >= plugin.configManager.wordMaxWarnings) {
                    long blockMs = plugin.configManager.wordBlockMinutes * 60_000L;
                    plugin.wordBlockedUntil.put(p.getUniqueId(), System.currentTimeMillis() + blockMs);
                    plugin.wordWarnings.put(p.getUniqueId(), 0);
                } else {
                    e.setCancelled(true);
                    p.sendMessage(plugin.configManager.wordWarningMsg.replace("&", "\u00a7"));
                    return;
                }
            }
            // A blocked player's chat is held back until the block ends.
            Long blockedUntil = plugin.wordBlockedUntil.get(p.getUniqueId());
            if (blockedUntil != null && blockedUntil > System.currentTimeMillis()) {
                e.setCancelled(true);
                // The end of the block is shown as an absolute time in the server's default time
                // zone. & becomes a colour code only after %time% is filled in.
                p.sendMessage(plugin.configManager.wordBlockMsg.replace("%time%",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(blockedUntil))).replace("&", "\u00a7"));
                return;
            }
        }

        e.getRecipients().removeIf(recipient ->
            plugin.needsLogin.contains(recipient.getUniqueId()) ||
            plugin.undergoingBotProtection.contains(recipient.getUniqueId()) ||
            plugin.pendingGeoCheck.contains(recipient.getUniqueId()));
    }

    /**
     * Patterns run against lower-cased text with find, so a match anywhere in the message counts.
     */
    private boolean matchesBlockedWord(String lower) {
        for (Pattern pat : plugin.configManager.blockedWordPatterns) {
            if (pat.matcher(lower).find()) return true;
        }
        return false;
    }
}
