/*
 * Tracks failed logins per IP, per account and per subnet, and decides whether an IP is currently
 * blocked. recordFailedAttempt appends a timestamp to the IP's sliding window, prunes entries
 * older than resetAttemptsAfter, and once the count reaches maxAttemptsPerIP sets a timed block
 * that is persisted through IpFilter, announced to admins and queued for Redis. isBlocked and
 * blockedUntil combine the persisted block, the in-memory IP block and the subnet block.
 * clearIPAttempts and adminUnblockIP undo blocks in memory, storage and Redis.
 */
package me.fenritro.rAuth.security;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.fenritro.rAuth.rAuth;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Brute-force detection and recording. Combines:
 *  - per-IP failed-attempt counter with progressive block times
 *  - sliding-window timestamps for attempt counting
 *  - per-account attempt timestamps for account lockout
 *  - subnet rollup for spray attacks
 *  - persistence + Redis publish + admin notification
 */
public class BruteForceProtector {

    private final rAuth plugin;
    private final IpFilter ipFilter;

    /**
     * Holds the latest pruned window size per IP; the blocking decision reads the window itself,
     * not this map.
     */
    public final ConcurrentHashMap<String, Integer> ipAttempts = new ConcurrentHashMap<>();
    /**
     * Epoch-millisecond expiry times; entries stay after expiry and are simply compared against
     * the current time.
     */
    public final ConcurrentHashMap<String, Long> ipBlockedUntil = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> ipAttemptTimestamps = new ConcurrentHashMap<>();
    /**
     * Timestamps are appended in time order, so each queue is oldest-first and pruneWindow can
     * drop expired entries from the head.
     */
    public final ConcurrentHashMap<UUID, ConcurrentLinkedQueue<Long>> accountAttemptTimestamps = new ConcurrentHashMap<>();
    /**
     * A plain counter with no time window; it is reset only by adminUnblockIP.
     */
    public final ConcurrentHashMap<String, Integer> subnetAttempts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, Long> subnetBlockedUntil = new ConcurrentHashMap<>();

    public BruteForceProtector(rAuth plugin, IpFilter ipFilter) {
        this.plugin = plugin;
        this.ipFilter = ipFilter;
    }

    public boolean isBlocked(String ip) {
        if (ipFilter.isPersistentlyBlocked(ip)) return true;
        Long until = ipBlockedUntil.get(ip);
        if (until != null && System.currentTimeMillis() < until) return true;
        // The subnet block is consulted only when IpFilter yields a non-empty subnet for this IP.
        String subnet = ipFilter.subnet(ip);
        if (!subnet.isEmpty()) {
            Long sUntil = subnetBlockedUntil.get(subnet);
            return sUntil != null && System.currentTimeMillis() < sUntil;
        }
        return false;
    }

    public long blockedUntil(String ip) {
        // Latest expiry across the persisted, in-memory and subnet blocks; 0 when none is known.
        long latest = Math.max(ipFilter.persistedBlockExpiry(ip), ipBlockedUntil.getOrDefault(ip, 0L));
        String subnet = ipFilter.subnet(ip);
        if (!subnet.isEmpty()) {
            latest = Math.max(latest, subnetBlockedUntil.getOrDefault(subnet, 0L));
        }
        return latest;
    }

    public boolean isAccountLocked(UUID uuid) {
        ConcurrentLinkedQueue<Long> q = accountAttemptTimestamps.get(uuid);
        if (q == null) return false;
        pruneWindow(q);
        // E.g. with maxAttemptsPerAccount 5, five failures inside resetAttemptsAfter lock the
        // account until the oldest one ages out of the window.
        return q.size() >= plugin.configManager.maxAttemptsPerAccount;
    }

    public void recordFailedAttempt(String ip, Player player) {
        if (!plugin.configManager.bruteForceEnabled) return;
        if (ipFilter.isWhitelisted(ip)) return;

        long now = System.currentTimeMillis();
        ConcurrentLinkedQueue<Long> window =
                ipAttemptTimestamps.computeIfAbsent(ip, k -> new ConcurrentLinkedQueue<>());
        window.add(now);
        // Adding before pruning makes the count include this attempt.
        pruneWindow(window);
        int effectiveAttempts = window.size();
        ipAttempts.put(ip, effectiveAttempts);

        if (player != null) {
            accountAttemptTimestamps
                    .computeIfAbsent(player.getUniqueId(), k -> new ConcurrentLinkedQueue<>())
                    .add(now);
        }

        int max = plugin.configManager.maxAttemptsPerIP;
        // An IP already blocked, including through its subnet, gets no new or extended block and
        // no repeat notification.
        if (effectiveAttempts >= max && !isBlocked(ip)) {
            long blockMinutes = progressiveMinutes(effectiveAttempts);
            // E.g. blockDuration 600000 without progressive blocking gives 10 minutes, so blockMs
            // is 600000.
            long blockMs = blockMinutes * 60L * 1000L;

            ipBlockedUntil.put(ip, now + blockMs);
            ipFilter.persistBlock(ip, now + blockMs);
            notifyAdmins(ip, effectiveAttempts, blockMinutes);

            if (plugin.redisSync != null) {
                plugin.redisSync.queuePublish(
                        "ipban:" + ip, String.valueOf(now + blockMs), (blockMs / 1000L) + 60L);
            }
        }

        if (plugin.configManager.trackSubnets) {
            String subnet = ipFilter.subnet(ip);
            if (!subnet.isEmpty()) {
                // Half the per-IP limit but at least 3: a limit of 10 gives 5, a limit of 4 gives
                // 3.
                int sMax = Math.max(plugin.configManager.maxAttemptsPerIP / 2, 3);
                subnetAttempts.merge(subnet, 1, Integer::sum);
                // A new subnet block is set only when none is active, so an active one is not
                // extended while the counter keeps growing.
                if (subnetAttempts.getOrDefault(subnet, 0) >= sMax
                        && subnetBlockedUntil.getOrDefault(subnet, 0L) <= now) {
                    // Subnet blocks always use blockDuration in milliseconds, never the
                    // progressive tiers.
                    subnetBlockedUntil.put(subnet,
                            now + plugin.configManager.blockDuration);
                }
            }
        }
    }

    /**
     * Records only an account timestamp; no IP counter, block or notification is touched, and
     * player is not read.
     */
    public void recordFailedAccountAttempt(UUID uuid, Player player) {
        accountAttemptTimestamps.computeIfAbsent(uuid, k -> new ConcurrentLinkedQueue<>())
                .add(System.currentTimeMillis());
    }

    public void clearIPAttempts(String ip) {
        ipAttempts.remove(ip);
        ipAttemptTimestamps.remove(ip);
        ipBlockedUntil.remove(ip);
        // The persisted block is cleared too, so the IP is not blocked again from storage, and the
        // shared Redis entry is overwritten as already expired, so no sync merges it back.
        ipFilter.clearPersistedBlock(ip);
        if (plugin.redisSync != null) plugin.redisSync.queuePublish("ipban:" + ip, "0", 1L);
    }

    public void adminUnblockIP(String ip) {
        clearIPAttempts(ip);
        String subnet = ipFilter.subnet(ip);
        if (!subnet.isEmpty()) {
            subnetAttempts.remove(subnet);
            subnetBlockedUntil.remove(subnet);
            if (plugin.redisSync != null) plugin.redisSync.queuePublish("subnetban:" + subnet, "0", 1L);
        }
    }

    private void pruneWindow(ConcurrentLinkedQueue<Long> window) {
        // E.g. resetAttemptsAfter 300000 drops every timestamp five or more minutes old.
        long cutoff = System.currentTimeMillis() - plugin.configManager.resetAttemptsAfter;
        Long head;
        while ((head = window.peek()) != null && head <= cutoff) window.poll();
    }

    /**
     * Returns minutes; the base is blockDuration converted from milliseconds.
     */
    private long progressiveMinutes(int attempts) {
        if (!plugin.configManager.progressiveBlocking) {
            return plugin.configManager.blockDuration / 60000L;
        }
        // Fall back to the base duration if no progressive tier matches.
        int chosen = (int) (plugin.configManager.blockDuration / 60000L);
        // Tiers map an attempt threshold to minutes and the base acts as a floor: with
        // blockDuration 600000 and tiers {3:5, 5:30}, 4 attempts give max(10, 5) = 10 and 5
        // attempts give 30.
        for (Map.Entry<Integer, Integer> e : plugin.configManager.progressiveBlocks.entrySet()) {
            if (attempts >= e.getKey()) {
                // Keep the LARGEST matching tier so escalation is monotonic.
                chosen = Math.max(chosen, e.getValue());
            }
        }
        return chosen;
    }

    private void notifyAdmins(String ip, int attempts, long minutes) {
        if (!plugin.configManager.notifyAdmins) return;
        String msg = plugin.configManager.notifyMessage
                .replace("%ip%", ip)
                .replace("%attempts%", String.valueOf(attempts))
                .replace("%blocktime%", String.valueOf(minutes));
        // Only online holders of rlogin.admin see the colorized message; the console gets it with
        // colors stripped.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.hasPermission("rlogin.admin")) {
                online.sendMessage(ChatColor.translateAlternateColorCodes('&', msg));
            }
        }
        plugin.getLogger().warning(ChatColor.stripColor(msg));
    }
}
