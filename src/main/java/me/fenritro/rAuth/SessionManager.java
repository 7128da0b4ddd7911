/*
 * Issues and checks login sessions for players. createSession makes a random 64-hex-character
 * token and returns it to the caller. Only the token's SHA-256 hash is stored, with an expiry and
 * the creating IP, either through mysqlManager when MySQL is in use or under
 * sessions.<uuid>.<hash> in the plugin config. The validity checks look up a player's hashes,
 * optionally filtered by IP, and delete expired entries as they go. Each method picks its backend
 * per call from plugin.useMySQL and mysqlManager, and both branches mirror each other.
 */
package me.fenritro.rAuth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

public class SessionManager {
    private final rAuth plugin;
    private static final SecureRandom RANDOM = new SecureRandom();

    public SessionManager(rAuth plugin) {
        this.plugin = plugin;
    }

    boolean isEnabled() {
        return plugin.getConfig().getBoolean("session.enabled", true);
    }

    long maxSessionMillis() {
        // Converts days to milliseconds in long arithmetic. 30 days gives 2,592,000,000 ms, which
        // would overflow an int.
        return plugin.getConfig().getInt("session.max-days", 30) * 24L * 60L * 60L * 1000L;
    }

    int maxSessionsPerPlayer() {
        return plugin.getConfig().getInt("session.max-sessions-per-player", 5);
    }

    String createSession(UUID uuid, String ip) {
        // Returns null when sessions are off or the player is at the cap; with the default of 5,
        // five stored sessions block a sixth. In the config store, expired entries still count
        // until a validity check prunes them.
        if (!isEnabled()) return null;
        if (countSessions(uuid) >= maxSessionsPerPlayer()) return null;

        // 32 random bytes become 64 lowercase hex characters. Only this plain token leaves the
        // method, while storage gets its hash.
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        String token = sb.toString();

        long expiresAt = System.currentTimeMillis() + maxSessionMillis();
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.saveSession(uuid, sha256(token), expiresAt, ip == null ? "" : ip);
        } else {
            ConfigurationSection root = plugin.getConfig().getConfigurationSection("sessions." + uuid);
            if (root == null) root = plugin.getConfig().createSection("sessions." + uuid);
            // The hash is the section key, so each token has one entry, and saveConfig writes it
            // to disk at once.
            ConfigurationSection entry = root.createSection(sha256(token));
            entry.set("expires", expiresAt);
            entry.set("ip", ip == null ? "" : ip);
            plugin.saveConfig();
        }
        return token;
    }

    public boolean hasValidSession(UUID uuid) {
        // Only asks whether any unexpired session exists for the player; no token is taken or
        // compared.
        return !getValidHashes(uuid, null).isEmpty();
    }

    public boolean hasValidSession(UUID uuid, String ip) {
        // With an IP, only sessions created from exactly that IP string count.
        return !getValidHashes(uuid, ip).isEmpty();
    }

    private List<String> getValidHashes(UUID uuid, String wantedIp) {
        List<String> valid = new ArrayList<>();
        if (!isEnabled()) return valid;

        long now = System.currentTimeMillis();
        boolean changed = false;
        List<String> stored = new ArrayList<>();
        ConfigurationSection root = null;
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            // Without an IP, each stored hash costs one expiry query, and expired ones are deleted
            // during the check. With an IP, the MySQL manager does the filtering.
            if (wantedIp == null) {
                stored = plugin.mysqlManager.getSessionHashes(uuid);
                for (String hash : stored) {
                    if (plugin.mysqlManager.getSessionExpiry(uuid, hash) > now) {
                        valid.add(hash);
                    } else {
                        plugin.mysqlManager.deleteSession(uuid, hash);
                    }
                }
                return valid;
            }
            return plugin.mysqlManager.getValidSessionHashesForIp(uuid, wantedIp, now);
        } else {
            root = plugin.getConfig().getConfigurationSection("sessions." + uuid);
            if (root == null) return valid;
            stored = new ArrayList<>(root.getKeys(false));
        }

        for (String hash : stored) {
            long expiresAt = 0L;
            String createdIp = null;
            ConfigurationSection entry = root.getConfigurationSection(hash);
            if (entry != null) {
                expiresAt = entry.getLong("expires", 0L);
                createdIp = entry.getString("ip", "");
            }
            // An entry that is not a section is malformed and is removed like an expired one.
            if (entry == null) {
                root.set(hash, null);
                changed = true;
                continue;
            }
            if (expiresAt > now) {
                // A live session from another IP is kept but not counted.
                if (wantedIp != null && !wantedIp.equals(createdIp)) {
                    continue;
                }
                valid.add(hash);
            } else {
                root.set(hash, null);
                changed = true;
            }
        }
        // The config is rewritten only when something was removed, and an emptied player section
        // is dropped first.
        if (changed) {
            cleanupEmptySection(uuid);
            plugin.saveConfig();
        }
        return valid;
    }

    public int countSessions(UUID uuid) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            return plugin.mysqlManager.countSessions(uuid);
        } else {
            ConfigurationSection section = plugin.getConfig().getConfigurationSection("sessions." + uuid);
            // Counts every stored key, expired or not.
            return section == null ? 0 : section.getKeys(false).size();
        }
    }

    void removeSession(UUID uuid, String hash) {
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.deleteSession(uuid, hash);
        } else {
            // This change stays in memory; this method does not call saveConfig.
            plugin.getConfig().set("sessions." + uuid + "." + hash, null);
        }
    }

    public int clearSessions(UUID uuid) {
        // Returns how many sessions were removed, counted before deletion; a count of 0 skips the
        // backend call.
        int count = countSessions(uuid);
        if (count == 0) return 0;
        if (plugin.useMySQL && plugin.mysqlManager != null) {
            plugin.mysqlManager.clearSessions(uuid);
        } else {
            plugin.getConfig().set("sessions." + uuid, null);
            plugin.saveConfig();
        }
        return count;
    }

    private void cleanupEmptySection(UUID uuid) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("sessions." + uuid);
        if (section != null && section.getKeys(false).isEmpty()) {
            plugin.getConfig().set("sessions." + uuid, null);
        }
    }

    private static String sha256(String input) {
        try {
            // Gives the lowercase hex of the digest of the UTF-8 bytes, always 64 characters, the
            // same format as the token itself.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM is missing SHA-256; refusing to store session tokens in plaintext", e);
        }
    }
}
