package me.fenritro.rAuth.auth;

import me.fenritro.rAuth.rAuth;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Centralised validation for the password-strength rules sourced from
 * {@code config.yml → password.*}.
 */
public final class PasswordStrength {

    private final rAuth plugin;

    public PasswordStrength(rAuth plugin) { this.plugin = plugin; }

    /**
     * Read from the config on every call, so changes apply after a reload without restarting.
     */
    public int minLength() { return plugin.getConfig().getInt("password.min-length", 6); }
    public int maxLength() { return plugin.getConfig().getInt("password.max-length", 64); }

    /**
     * Reject the password (sending the localised message) if it violates the
     * configured policy. Returns {@code true} when the password fails the
     * policy and the caller should abort, {@code false} when it's acceptable.
     */
    public boolean rejectIfWeak(String password, CommandSender sender) {
        // Returns true to mean abort, so callers stop when this is true.
        if (isWeak(password)) {
            if (sender instanceof Player) {
                sender.sendMessage(plugin.msg((Player) sender, "password.weak"));
            } else {
                sender.sendMessage(plugin.msg("password.weak"));
            }
            return true;
        }
        return false;
    }

    public boolean isWeak(String password) {
        if (password == null) return true;
        if (password.length() < minLength()) return true;
        if (password.length() > maxLength()) return true;
        // Short all-digit passwords are rejected regardless of length limits
        if (password.matches("\\d{1,8}")) return true;
        return false;
    }
}
