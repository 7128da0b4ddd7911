/*
 * Exposes rAuth state to PlaceholderAPI under the rauth identifier, so %rauth_<param>% values are
 * resolved in onRequest. Every parameter reads the plugin's live state when it is requested: the
 * session set, registration, locale, TOTP secret, session manager, last-login entry or online
 * address. Returning true from persist keeps the expansion registered across PlaceholderAPI
 * reloads.
 */
package me.fenritro.rAuth;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlaceholderHook extends PlaceholderExpansion {
    private final rAuth plugin;

    public PlaceholderHook(rAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "rauth";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return "3.0.0";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player == null) {
            return "";
        }
        switch (params.toLowerCase()) {
            case "status":
                // The unauthenticated check comes first. Otherwise the player is logged_in only if
                // in sessionLogged; an account holder who is not is unauthenticated.
                if (plugin.isUnauthenticated(player.getUniqueId())) {
                    return "unauthenticated";
                }
                return plugin.sessionLogged.contains(player.getUniqueId()) ? "logged_in"
                        : plugin.isRegistered(player.getUniqueId()) ? "unauthenticated" : "unregistered";
            case "registered":
                return String.valueOf(plugin.isRegistered(player.getUniqueId()));
            case "language":
                // Falls back to "en" when no locale manager exists, whatever the configured
                // default is.
                return plugin.localeManager != null ? plugin.localeManager.getLocale(player.getUniqueId()) : "en";
            case "2fa_enabled":
                // Reports false when the TOTP manager is missing, as session_active does when the
                // session manager is missing.
                return String.valueOf(plugin.totpManager != null && plugin.totpManager.hasSecret(player.getUniqueId()));
            case "session_active":
                return String.valueOf(plugin.sessionManager != null && plugin.sessionManager.hasValidSession(player.getUniqueId()));
            case "lastlogin":
                // Returns the stored date string as saved, or "never" if none exists.
                String date = plugin.getConfig().getString("last-login." + player.getUniqueId() + ".date");
                return date != null ? date : "never";
            case "ip":
                // Only an online Player has an address. Offline players, or an unresolved address,
                // give "unknown".
                if (player instanceof Player) {
                    Player online = (Player) player;
                    if (online.getAddress() != null && online.getAddress().getAddress() != null) {
                        return online.getAddress().getAddress().getHostAddress();
                    }
                }
                return "unknown";
        }
        return null;
    }
}
