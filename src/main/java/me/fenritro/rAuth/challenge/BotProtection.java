/*
 * Runs a chat-based quiz that a player must pass before the normal authentication flow continues.
 * beginFor puts the player in plugin.undergoingBotProtection, resets their attempt count, stores a
 * challenge from ChallengeFactory and sends it. onChat then takes over every chat line from
 * players in that set. A stale challenge is reissued. A correct answer records a verified-session
 * timestamp and hands off to authService. Reaching max-attempts wrong answers blocks the IP and
 * kicks the player. hasVerifiedSession later checks that timestamp against the configured session
 * timeout.
 */
package me.fenritro.rAuth.challenge;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.fenritro.rAuth.rAuth;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class BotProtection {
    private final rAuth plugin;
    private final ChallengeFactory factory;

    /**
     * Current challenge per player UUID, concurrent because onChat is driven by
     * AsyncPlayerChatEvent; entries are removed on success and overwritten on each retry or
     * expiry.
     */
    private final Map<UUID, BotChallenge> challenges = new ConcurrentHashMap<>();

    public BotProtection(rAuth plugin, ChallengeFactory factory) {
        this.plugin = plugin;
        this.factory = factory;
    }

    public void beginFor(Player p) {
        UUID id = p.getUniqueId();
        // The player joins the set before a challenge is stored; a chat arriving in between finds
        // no challenge and onChat simply issues one instead of failing.
        plugin.undergoingBotProtection.add(id);
        plugin.playerBotAttempts.put(id, 0);
        challenges.put(id, factory.issueFor(p));
        p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("bot-protection.messages.start",
                        "&a&lrAuth &r&e[BotProtection] &7» &fPlease answer to verify you are not a bot.")));
        sendQuestion(p, challenges.get(id));
        // getLocation yields null when no spawn is configured, in which case the player stays
        // where they are.
        Location spawn = plugin.getConfig().getLocation("bot-protection.spawn");
        if (spawn != null) p.teleport(spawn);
    }

    /**
     * Returns true whenever the player is under bot protection, meaning this method consumed the
     * message; false means the player is not in the set and nothing was touched.
     */
    public boolean onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        UUID id = p.getUniqueId();
        if (!plugin.undergoingBotProtection.contains(id)) {
            return false;
        }

        BotChallenge ch = challenges.get(id);
        // A missing or more-than-30-second-old challenge is replaced without counting an attempt,
        // so the message that triggered it is discarded rather than graded.
        if (ch == null || ch.isExpired(30000)) {
            ch = factory.issueFor(p);
            challenges.put(id, ch);
            sendQuestion(p, ch);
            return true;
        }

        String msg = e.getMessage().trim();
        int chosen = parseChoice(msg);
        // Attempts are counted before grading, so the first wrong answer is logged as attempt 1
        // and, with the default max of 3, the third wrong answer triggers the block.
        int attempts = plugin.playerBotAttempts.getOrDefault(id, 0) + 1;
        plugin.playerBotAttempts.put(id, attempts);

        // parseChoice returns -1 for anything it cannot read, so gibberish is treated as a wrong
        // answer and uses up an attempt.
        if (chosen >= 0 && ch.isCorrect(chosen)) {
            plugin.botVerifiedSessions.put(id, System.currentTimeMillis());
            plugin.undergoingBotProtection.remove(id);
            challenges.remove(id);
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.getConfig().getString("bot-protection.messages.correct",
                            "&a&lrAuth &r&e[BotProtection] &7» &aVerification complete!")));
            playBotSound(p, "correct-answer");
            // The handoff is scheduled with runTask so it runs on the server main thread on a
            // later tick, not on the async chat thread.
            new BukkitRunnable() {
                @Override
                public void run() {
                    plugin.authService.continueToNormalFlow(p);
                }
            }.runTask(plugin);
            return true;
        } else {
            // With no socket address the literal "unknown" is used, and that string then serves as
            // the key for logging and IP blocking.
            String ip = p.getAddress() != null ? p.getAddress().getAddress().getHostAddress() : "unknown";
            plugin.logBotProtectionEvent(p, "FAIL", attempts, ip);
            playBotSound(p, "invalid-answer");
            int maxAttempts = plugin.getConfig().getInt("bot-protection.max-attempts", 3);
            if (attempts >= maxAttempts) {
                // Minutes to milliseconds: the default 60 gives 60 * 60 * 1000 = 3,600,000 ms.
                long blockMs = plugin.getConfig().getLong("bot-protection.block-time-minutes", 60) * 60L * 1000L;
                plugin.setIPBotBlocked(ip, blockMs);
                plugin.incrementIPBotBanCount(ip);
                // Kicks must happen on the main thread; this handler runs on an async chat thread.
                Bukkit.getScheduler().runTask(plugin, () -> p.kickPlayer(ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("bot-protection.messages.failed",
                                "&cFailed bot verification. You have been blocked."))));
                return true;
            } else {
                // A wrong answer gets a fresh question; the factory avoids repeating the player's
                // immediately previous question index.
                challenges.put(id, factory.issueFor(p));
                sendQuestion(p, challenges.get(id));
                return true;
            }
        }
    }

    /**
     * Labels the choices A to D in list order, which matches correctIndex because shuffledChoices
     * keeps the stored order; at most four are shown even if the list were longer.
     */
    private void sendQuestion(Player p, BotChallenge ch) {
        List<String> shuffled = factory.shuffledChoices(ch);
        StringBuilder sb = new StringBuilder(ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("bot-protection.messages.prefix", "&a&lrAuth &r&e[BotProtection] &7» ")
                        + "&f" + ch.question + "\n"));
        char[] labels = new char[] { 'A', 'B', 'C', 'D' };
        for (int i = 0; i < shuffled.size() && i < 4; i++) {
            sb.append(ChatColor.GRAY)
                    .append(labels[i])
                    .append(") ")
                    .append(shuffled.get(i))
                    .append('\n');
        }
        p.sendMessage(sb.toString());
    }

    /**
     * Accepts a letter A to D in either case or a number 1 to 4, both mapped to 0 to 3; for
     * example " c " becomes 2, "4" becomes 3, and "5", "AB" or "" become -1.
     */
    private static int parseChoice(String s) {
        if (s == null) {
            return -1;
        }
        s = s.trim().toUpperCase(Locale.ROOT);
        if (s.length() == 1) {
            switch (s.charAt(0)) {
                case 'A':
                    return 0;
                case 'B':
                    return 1;
                case 'C':
                    return 2;
                case 'D':
                    return 3;
            }
        }

        try {
            int n = Integer.parseInt(s);
            return (n >= 1 && n <= 4) ? n - 1 : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * A configured sound name overrides the per-key default; an unknown name makes Sound.valueOf
     * throw IllegalArgumentException, which is swallowed so no sound plays.
     */
    public void playBotSound(Player p, String key) {
        if (!plugin.configManager.sfxEnabled) {
            return;
        }
        String def = key.equals("correct-answer")
                ? "UI_TOAST_CHALLENGE_COMPLETE"
                : "ENTITY_VILLAGER_NO";
        try {
            String name = plugin.getConfig().getString("sound-effects.bot." + key, def);
            p.playSound(p.getLocation(), Sound.valueOf(name), 1f, 1f);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true if the player's bot-protection session is still valid.
     * If expired, clears the session and returns false.
     */
    public boolean hasVerifiedSession(UUID id) {
        Long t = plugin.botVerifiedSessions.get(id);
        if (t == null) {
            return false;
        }
        long timeout = plugin.getConfig()
                .getLong("bot-protection.session-timeout-minutes", 60) * 60L * 1000L;
        // With the default 60 minutes, a session exactly 3,600,000 ms old fails this strict check
        // and is removed below.
        if (System.currentTimeMillis() - t < timeout) {
            return true;
        }
        plugin.botVerifiedSessions.remove(id);
        return false;
    }
}
