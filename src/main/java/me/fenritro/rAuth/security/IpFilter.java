package me.fenritro.rAuth.security;

import me.fenritro.rAuth.rAuth;

import org.bukkit.configuration.ConfigurationSection;

/**
 * IP helpers: subnet keys, the white- and blacklist, and login blocks persisted under
 * "blocked-ips.<ip>" in the config so they survive a restart.
 */
public class IpFilter {

    private final rAuth plugin;

    public IpFilter(rAuth plugin) {
        this.plugin = plugin;
    }

    /** "a.b.c.0/24" style key for an IPv4 address under the configured mask, "" for anything else. */
    public String subnet(String ip) {
        long addr = ipv4(ip);
        if (addr < 0) return "";
        // The configured mask is clamped to 0..32, so a bad value never gives a negative shift.
        int mask = Math.max(0, Math.min(32, plugin.configManager.subnetMask));
        long net = mask == 0 ? 0 : addr & (0xFFFFFFFFL << (32 - mask)) & 0xFFFFFFFFL;
        return (net >>> 24) + "." + ((net >>> 16) & 0xFF) + "." + ((net >>> 8) & 0xFF) + "." + (net & 0xFF)
                + "/" + mask;
    }

    public boolean isWhitelisted(String ip) {
        return plugin.configManager.enableIPWhitelist && plugin.ipWhitelist.contains(ip);
    }

    public boolean isBlacklisted(String ip) {
        return plugin.configManager.enableIPBlacklist && plugin.ipBlacklist.contains(ip);
    }

    public void persistBlock(String ip, long untilMillis) {
        plugin.getConfig().set(path(ip), untilMillis);
        plugin.saveConfig();
    }

    /** At start-up, puts the stored blocks that have not run out back into the map the commands read. */
    public void restoreBlocks() {
        ConfigurationSection blocks = plugin.getConfig().getConfigurationSection("blocked-ips");
        if (blocks == null) return;
        for (String key : blocks.getKeys(false)) {
            long until = blocks.getLong(key);
            // Underscores become dots again. Expired entries are skipped here but stay in the
            // config until isPersistentlyBlocked drops them.
            if (System.currentTimeMillis() < until) plugin.ipBlockedUntil.put(key.replace('_', '.'), until);
        }
    }

    /** Expiry of the stored block in epoch millis, 0 when there is none. */
    public long persistedBlockExpiry(String ip) {
        return plugin.getConfig().getLong(path(ip), 0L);
    }

    public boolean isPersistentlyBlocked(String ip) {
        long until = persistedBlockExpiry(ip);
        // A getLong default of 0 means no block is stored.
        if (until == 0L) return false;
        if (System.currentTimeMillis() < until) return true;
        // Expired entries are dropped when first seen, so the config does not grow forever.
        clearPersistedBlock(ip);
        return false;
    }

    public void clearPersistedBlock(String ip) {
        // Saves only when there was something to remove; this runs on every attempt reset.
        if (!plugin.getConfig().contains(path(ip))) return;
        plugin.getConfig().set(path(ip), null);
        plugin.saveConfig();
    }

    // Dots would split the config path, so they become underscores.
    private static String path(String ip) {
        // String.valueOf turns a null ip into the path "blocked-ips.null" instead of throwing.
        return "blocked-ips." + String.valueOf(ip).replace('.', '_');
    }

    /** The address as an unsigned 32-bit value, or -1 when it is not a dotted IPv4 address. */
    private static long ipv4(String ip) {
        if (ip == null) return -1;
        // The -1 keeps trailing empty parts. Without it, "1.2.3.4." would split into 4 parts and
        // be accepted.
        String[] parts = ip.trim().split("\\.", -1);
        if (parts.length != 4) return -1;
        long addr = 0;
        for (String part : parts) {
            // Only 1 to 3 digits are allowed, so parseInt never throws and signs or spaces are
            // refused. Leading zeros pass, so "010" is 10.
            if (part.isEmpty() || part.length() > 3 || !part.chars().allMatch(c -> c >= '0' && c <= '9')) return -1;
            int octet = Integer.parseInt(part);
            if (octet > 255) return -1;
            addr = (addr << 8) | octet;
        }
        return addr;
    }
}
