package me.fenritro.rAuth.messaging;

import me.fenritro.rAuth.rAuth;

/**
 * Scrubs rAuth credentials from server console output.
 *
 * <p>Command echoes such as {@code /login secret} would otherwise put the
 * plaintext password into the console and log files.
 *
 * <p>Two install paths:
 * <ul>
 *   <li><b>Log4j2:</b> install a
 *       {@link org.apache.logging.log4j.core.filter.AbstractFilter} on the
 *       root logger. Lines containing credentials are denied and a masked
 *       copy is logged through the plugin logger instead.</li>
 *   <li><b>JUL (fallback):</b> install a
 *       {@link java.util.logging.Filter} on {@code Bukkit.getLogger()} and the
 *       {@code Minecraft} logger that rewrites the record's message.</li>
 * </ul>
 *
 * <p>{@link #mask(String)} is a static helper usable from anywhere that
 * wants the same scrubbing semantics. It replaces every argument after the
 * command verb of {@code /login}, {@code /register}, {@code /changepass},
 * {@code /forgotpass}, their aliases, and {@code /2fa} / {@code /totp} codes.
 * Other lines are left untouched.
 */
public class ConsolePasswordMasker {

    private final rAuth plugin;

    public ConsolePasswordMasker(rAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Install the best filter available on this server. Returns false when
     * masking is disabled in config.
     */
    public boolean install() {
        // Masking is on unless the config sets this key to false.
        if (!plugin.getConfig().getBoolean("mask-console-passwords", true)) {
            return false;
        }
        // Catching Throwable covers both ClassNotFoundException and NoClassDefFoundError, so any
        // failure to load Log4j core sends setup down the JUL path.
        try {
            // Probe Log4j availability; fall back to JUL when it is missing.
            Class.forName("org.apache.logging.log4j.core.filter.AbstractFilter");
            installLog4j();
            return true;
        } catch (Throwable ignored) {
            installJul();
            return true;
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Install paths
    // ────────────────────────────────────────────────────────────────────

    private void installLog4j() {
        try {
            // If the root logger is not a Log4j core Logger, the ClassCastException is caught
            // below and no filter is installed.
            org.apache.logging.log4j.core.Logger root =
                    (org.apache.logging.log4j.core.Logger) org.apache.logging.log4j.LogManager.getRootLogger();
            root.addFilter(new org.apache.logging.log4j.core.filter.AbstractFilter() {
                @Override
                public Result filter(org.apache.logging.log4j.core.LogEvent event) {
                    if (event == null || event.getMessage() == null) return Result.NEUTRAL;
                    String raw = event.getMessage().getFormattedMessage();
                    // The masked copy logged below comes back through this filter, but masking it
                    // again gives the same text, so it passes as NEUTRAL and does not loop.
                    String masked = mask(raw);
                    if (!raw.equals(masked)) {
                        // Drop the original event and emit the masked variant
                        // through the plugin logger instead.
                        plugin.getLogger().info(masked);
                        return Result.DENY;
                    }
                    return Result.NEUTRAL;
                }
            });
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to register Log4j filter: " + t.getMessage());
        }
    }

    private void installJul() {
        try {
            // This filter never drops a record; it only rewrites the message, and unmatched lines
            // stay the same.
            java.util.logging.Filter jul = record -> {
                if (record == null || record.getMessage() == null) return true;
                String masked = mask(record.getMessage());
                record.setMessage(masked);
                return true;
            };
            // setFilter replaces any filter already on the logger.
            org.bukkit.Bukkit.getLogger().setFilter(jul);
            // Also install on the "Minecraft" logger.
            java.util.logging.Logger.getLogger("Minecraft").setFilter(jul);
        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to register JUL filter: " + t.getMessage());
        }
    }

    // ────────────────────────────────────────────────────────────────────
    // Public masking helper
    // ────────────────────────────────────────────────────────────────────

    /**
     * Scrub credential material from a log line. Returns the input verbatim
     * if no pattern matches. Case-insensitive.
     *
     * <p>Recognised patterns:
     * <ul>
     *   <li>{@code /login <pw>}, {@code /l <pw>}</li>
     *   <li>{@code /register <pw> <pw>}, {@code /reg <pw> <pw>}</li>
     *   <li>{@code /changepass <old> <new>}, {@code /changepassword}, {@code /cp <old> <new>}</li>
     *   <li>{@code /forgotpass <new>}, {@code /forgotpassword}, {@code /forgot <new>}</li>
     *   <li>{@code /2fa <code>}, {@code /totp <code>}</li>
     * </ul>
     */
    public static String mask(String msg) {
        if (msg == null) return null;
        String s = msg;
        String lower = s.toLowerCase();

        // Locate the first trigger anywhere in the line, then inspect the
        // command word that follows it.
        String[] verbs = {"issued server command: ", "issued auth command: ",
                "/login ", "/register ", "/changepass ", "/forgotpass "};
        // Only the first trigger found in the line is used; the method returns inside the loop
        // even when nothing gets masked.
        for (String verb : verbs) {
            int idx = lower.indexOf(verb);
            if (idx < 0) continue;
            // The prefix keeps the original case and everything up to the command word: it ends after
            // an "issued ... command: " trigger and before a bare "/login " style one.
            String prefix = s.substring(0, verb.startsWith("/") ? idx : idx + verb.length());
            String after = s.substring(prefix.length()).trim();
            // Every argument from the first one onward is masked.
            String[] parts = after.split(" ");
            if (parts.length == 0) return s;
            // Characters other than letters and digits are stripped so "/login" becomes "login" and
            // "/2fa" stays "2fa"; for "issued server command: /login pw" the result is
            // "issued server command: /login ********".
            String cmdLower = parts[0].toLowerCase().replaceAll("[^a-z0-9]", "");
            int replaceAt = -1;
            switch (cmdLower) {
                case "login": case "l":                replaceAt = 1; break;          // /login <pw>
                case "register": case "reg":           replaceAt = 1; break;          // /register <pw> <pw>
                case "changepass": case "changepassword": case "cp":
                                                      replaceAt = 1; break;          // /changepass <old> <new>
                case "forgotpass": case "forgot": case "forgotpassword":
                                                      replaceAt = 1; break;          // /forgotpass <new>
                case "2fa": case "totp":               replaceAt = 1; break;
                default: break;
            }
            // A command with no argument, such as a bare "/login", is returned unchanged.
            if (replaceAt >= 0 && parts.length > replaceAt) {
                for (int i = replaceAt; i < parts.length; i++) {
                    parts[i] = "********";
                }
                // Rejoining with single spaces collapses runs of spaces in the arguments.
                return prefix + String.join(" ", parts);
            }
            return s;
        }
        return s;
    }
}
