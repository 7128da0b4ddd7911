/*
 * Holds the plugin's login logic: it picks the active password hasher from configuration, verifies
 * and upgrades stored hashes, and moves players between the plugin's shared authentication sets.
 * Hashes live either in MySQL through plugin.mysqlManager or in the plugin config under
 * users.<uuid>, and each read and write chooses between them by plugin.useMySQL. A player counts
 * as unauthenticated while in any of five sets on the plugin. continueToNormalFlow adds them to
 * needsLogin, and finishLogin clears all five, marks the session, records the time and teleports
 * them. Audit entries go to plugin.authHistory and, with MySQL, to the database.
 */
package me.fenritro.rAuth.auth;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import me.fenritro.rAuth.rAuth;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class AuthService {

    private final rAuth plugin;
    private final BcryptHasher bcrypt = new BcryptHasher();
    private final LegacySha256Hasher legacy = new LegacySha256Hasher();
    /**
     * Cached so rebuildHasher only builds a new Argon2 instance when the configured costs change;
     * null until Argon2 is first enabled.
     */
    private Argon2Hasher argon2;
    /**
     * Used for all new hashes and tried first in verifyPassword.
     */
    private PasswordHasher primaryHasher;
    private final PasswordStrength strength;

    public AuthService(rAuth plugin) {
        this.plugin = plugin;
        this.strength = new PasswordStrength(plugin);
        rebuildHasher();
    }

    /**
     * Rerunning this after the configuration changes picks up new Argon2 costs; when configManager
     * is null or Argon2 is disabled, bcrypt becomes primary.
     */
    public void rebuildHasher() {
        if (plugin.configManager != null && plugin.configManager.argon2Enabled) {
            // Example: a cached t=10, m=65536, p=1 is kept while the config matches, and changing
            // m to 131072 builds a new instance; salt and digest lengths always use the defaults.
            if (argon2 == null
                    || argon2.getIterations()  != plugin.configManager.argon2Iterations
                    || argon2.getMemoryKib()   != plugin.configManager.argon2MemoryKib
                    || argon2.getParallelism() != plugin.configManager.argon2Parallelism) {
                argon2 = new Argon2Hasher(
                        plugin.configManager.argon2Iterations,
                        plugin.configManager.argon2MemoryKib,
                        plugin.configManager.argon2Parallelism,
                        Argon2Hasher.DEFAULT_SALT_LEN, Argon2Hasher.DEFAULT_HASH_LEN);
            }
            primaryHasher = argon2;
        } else {
            primaryHasher = bcrypt;
        }
    }

    public PasswordHasher primaryHasher() { return primaryHasher; }
    public PasswordStrength strength() { return strength; }

    public String hash(String raw) { return primaryHasher.hash(raw); }

    public boolean verifyPassword(String raw, String storedHash) {
        if (storedHash == null) return false;
        // Hashers are tried in the order primary, bcrypt, SHA-256, so a row in any of the three
        // formats can log in; when bcrypt is primary it is simply tried twice.
        if (primaryHasher.verify(raw, storedHash)) return true;
        if (bcrypt.verify(raw, storedHash)) return true;
        if (legacy.verify(raw, storedHash)) return true;
        return false;
    }

    /**
     * Takes the plaintext from a successful login and rehashes it only when the upgrade option is
     * on and the primary hasher's isLegacy flags the stored row; with Argon2 primary, a $2a$ or
     * SHA-256 row is rewritten in Argon2id format.
     */
    public void upgradePasswordIfNeeded(UUID id, String rawPassword) {
        if (!plugin.configManager.argon2UpgradeLegacy) return;
        String stored = readHash(id);
        if (stored == null) return;
        if (!primaryHasher.isLegacy(stored)) return;

        String fresh = hash(rawPassword);
        writeHash(id, fresh);
    }

    /**
     * MySQL is used only when it is enabled and its manager exists; otherwise the hash is read
     * from users.<uuid> in the config.
     */
    private String readHash(UUID id) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            return plugin.mysqlManager.getPasswordHash(id);
        }
        return plugin.getConfig().getString("users." + id);
    }

    private void writeHash(UUID id, String newHash) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.changePassword(id, newHash);
        } else {
            plugin.getConfig().set("users." + id, newHash);
            // Saved at once so the new hash survives a restart.
            plugin.saveConfig();
        }
    }

    public boolean isRegistered(UUID id) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            return plugin.mysqlManager.isPlayerRegistered(id);
        }
        return plugin.getConfig().contains("users." + id);
    }

    /**
     * A registered player can still be required to register again while listed in
     * forceRegisterRequired.
     */
    public boolean mustRegister(UUID id) {
        return !isRegistered(id) || plugin.forceRegisterRequired.contains(id);
    }

    public boolean isUnauthenticated(UUID id) {
        return plugin.needsLogin.contains(id)
                || plugin.forceRegisterRequired.contains(id)
                || plugin.undergoingBotProtection.contains(id)
                || plugin.pendingGeoCheck.contains(id)
                || plugin.awaiting2FA.contains(id);
    }

    public void finishLogin(Player p, boolean isFirstTime) {
        UUID id = p.getUniqueId();
        // Removing the player from all five sets checked by isUnauthenticated makes it return
        // false for them from here on.
        plugin.needsLogin.remove(id);
        plugin.forceRegisterRequired.remove(id);
        plugin.undergoingBotProtection.remove(id);
        plugin.pendingGeoCheck.remove(id);
        plugin.awaiting2FA.remove(id);
        plugin.sessionLogged.add(id);
        plugin.finishLoginPendingSession.remove(id);
        // The login time goes to the config file even when MySQL is in use.
        plugin.getConfig().set("last-login." + id + ".date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        plugin.saveConfig();

        p.removePotionEffect(PotionEffectType.BLINDNESS);
        p.removePotionEffect(PotionEffectType.INVISIBILITY);

        // The player goes to the last MySQL location when use-last-location is on (default true)
        // and MySQL is active, and otherwise to spawns.main; with neither, there is no teleport.
        boolean useLast = plugin.getConfig().getBoolean("use-last-location", true);
        Location resolved = null;
        if (useLast && plugin.useMySQL && plugin.mysqlManager != null) {
            resolved = plugin.mysqlManager.getLastLocation(id);
        }
        if (resolved == null) {
            resolved = plugin.getConfig().getLocation("spawns.main");
        }
        final Location target = resolved;
        if (target != null) {
            // runTask moves the teleport onto the server's main thread on a later tick, as Bukkit
            // requires for teleports.
            new BukkitRunnable() {
                @Override public void run() {
                    p.teleport(target);
                }
            }.runTask(plugin);
        }

        // The same first-time event is logged as REGISTRATION but sent to the webhook as REGISTER.
        logAuthEvent(p, isFirstTime ? "REGISTRATION" : "LOGIN", null);
        String ip = (p.getAddress() != null) ? p.getAddress().getAddress().getHostAddress() : "unknown";
        if (plugin.webhookNotifier != null) {
            plugin.webhookNotifier.queueLogin(p.getName(), ip, isFirstTime ? "REGISTER" : "LOGIN");
        }
    }

    /**
     * Sends a player who has finished bot protection on to the normal flow: login is required,
     * registration is required too if unregistered, and then the login listener applies the lobby
     * state.
     */
    public void continueToNormalFlow(Player p) {
        UUID id = p.getUniqueId();
        plugin.undergoingBotProtection.remove(id);
        plugin.needsLogin.add(id);
        if (!isRegistered(id)) {
            plugin.forceRegisterRequired.add(id);
        }
        plugin.loginListener.applyLobbyState(p);
    }

    /**
     * Deletes the MySQL data when MySQL is enabled, but always clears the four config entries as
     * well and saves.
     */
    public void cleanupUnregisteredPlayer(UUID playerId) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.deletePlayerData(playerId);
        }
        plugin.getConfig().set("users." + playerId, null);
        plugin.getConfig().set("users-ip." + playerId, null);
        plugin.getConfig().set("recovery." + playerId, null);
        plugin.getConfig().set("sessions." + playerId, null);
        plugin.saveConfig();
    }

    /**
     * The sets are changed even when player is null or offline; only the kick depends on the
     * player being online.
     */
    public void forceLogoutPlayer(Player player, UUID playerId, String kickMessage) {
        plugin.needsLogin.add(playerId);
        plugin.sessionLogged.remove(playerId);
        if (player != null && player.isOnline()) {
            player.kickPlayer(kickMessage);
        }
    }

    public void logAuthEvent(Player p, String eventType, String subType) {
        // A null player is logged with the name ? and a null id.
        logAuthEvent(p != null ? p.getUniqueId() : null,
                p != null ? p.getName() : "?",
                eventType, subType);
    }

    public void logAuthEvent(UUID id, String name, String eventType, String subType) {
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Example entry: [<timestamp>] <name> (<uuid>) - LOGIN, with a subType such as TOTP
        // appended as " (TOTP)".
        String entry = String.format("[%s] %s (%s) - %s%s",
                timestamp, name, id, eventType,
                subType != null ? (" (" + subType + ")") : "");
        plugin.authHistory.add(entry);

        if (plugin.useMySQL && plugin.mysqlManager != null) {
            // A null subType is stored in the database as an empty string.
            plugin.mysqlManager.logAuthEvent(id, name, eventType,
                    subType == null ? "" : subType);
        }
    }

    /**
     * Off by default; registration is allowed only while the count of accounts for this IP is
     * below max, so with max 3 and three existing accounts it is refused.
     */
    public boolean canRegisterFromIP(Player p) {
        if (!plugin.getConfig().getBoolean("max-accounts-per-ip.enabled", false)) return true;
        int max = plugin.getConfig().getInt("max-accounts-per-ip.max", 3);
        String ip = (p.getAddress() != null) ? p.getAddress().getAddress().getHostAddress() : "unknown";
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            return plugin.mysqlManager.countAccountsByIP(ip) < max;
        }
        // Without MySQL, counts the users-ip entries whose stored address equals this one; a
        // missing users-ip section counts as zero.
        int count = 0;
        for (String key : (plugin.getConfig().getConfigurationSection("users-ip") == null
                ? Collections.<String>emptyList()
                : plugin.getConfig().getConfigurationSection("users-ip").getKeys(false))) {
            if (ip.equals(plugin.getConfig().getString("users-ip." + key))) count++;
        }
        return count < max;
    }
}
