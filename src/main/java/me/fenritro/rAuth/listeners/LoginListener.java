/*
 * Puts each connection through the auth gate. At login the address is checked in order against the
 * blacklist, brute-force block, country, continent and VPN rules, and the first failure refuses
 * the connection. On join every player is added to needsLogin and, one tick later, either logged
 * in automatically, sent to bot verification or placed in the auth lobby. Quit saves the location
 * of authenticated players to MySQL. Teleports of unauthenticated players are limited to the two
 * auth spawns.
 */
package me.fenritro.rAuth.listeners;

import me.fenritro.rAuth.rAuth;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class LoginListener implements Listener {

    private final rAuth plugin;

    public LoginListener(rAuth plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onLogin(PlayerLoginEvent e) {
        // A missing address becomes an empty string, so every filter gets a non-null value.
        String ip = e.getAddress() == null ? "" : e.getAddress().getHostAddress();
        if (plugin.ipFilter.isBlacklisted(ip)) {
            e.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.RED + "Your IP is blacklisted.");
            return;
        }
        if (plugin.bruteForce != null && plugin.bruteForce.isBlocked(ip)) {
            // Remaining minutes are floored. 90 s left gives 1, and 30 s gives 0, which Math.max
            // shows as 1.
            long mins = (plugin.bruteForce.blockedUntil(ip) - System.currentTimeMillis()) / 60000L;
            e.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                ChatColor.RED + "Too many failed attempts. Try again in ~" + Math.max(1L, mins) + "m.");
            return;
        }
        // Each optional service is skipped when it is null.
        if (plugin.geo != null && !plugin.geo.countryAllowed(ip)) {
            e.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.RED + "Country not allowed on this server.");
            return;
        }
        if (plugin.geo != null && !plugin.geo.continentAllowed(ip)) {
            e.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.RED + "Region not allowed on this server.");
            return;
        }
        // Last check, so no return is needed after refusing.
        if (plugin.antiVpn != null && plugin.antiVpn.isVpn(ip)) {
            e.disallow(PlayerLoginEvent.Result.KICK_BANNED, ChatColor.RED + "VPN / proxy connections are not allowed.");
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        String ip = p.getAddress() == null ? "" : p.getAddress().getAddress().getHostAddress();
        // The join message is hidden for every player, authenticated or not.
        e.setJoinMessage(null);

        boolean registered = plugin.authService.isRegistered(p.getUniqueId());
        // Every joiner starts in needsLogin, even those about to be logged in automatically.
        // Unregistered players are also flagged as needing to register.
        plugin.needsLogin.add(p.getUniqueId());
        if (!registered) plugin.forceRegisterRequired.add(p.getUniqueId());
        if (p.hasPermission("rlogin.admin") && plugin.updateChecker != null && plugin.updateChecker.isUpdateAvailable()) {
            p.sendMessage(LegacyComponentSerializer.legacySection().serialize(plugin.updateChecker.buildJoinNotification()));
        }

        // Auto-login paths (session, FastLogin, MySQL-IP).
        if (shouldAutoLogin(p, ip)) {
            new BukkitRunnable() {
                public void run() { plugin.authService.finishLogin(p, false); }
            }.runTaskLater(plugin, 1L);
            return;
        }

        if (shouldRunBotProtection(p, ip)) {
            new BukkitRunnable() {
                public void run() { plugin.botProtection.beginFor(p); }
            }.runTaskLater(plugin, 1L);
            return;
        }

        new BukkitRunnable() {
            public void run() { applyLobbyState(p); }
        }.runTaskLater(plugin, 1L);
    }

    /**
     * Any one path is enough, tried in order: a valid session for this UUID and IP, a premium
     * player with FastLogin on, or a MySQL IP match with auto-login on.
     */
    private boolean shouldAutoLogin(Player p, String ip) {
        if (plugin.sessionManager != null && plugin.sessionManager.hasValidSession(p.getUniqueId(), ip)) return true;
        if (plugin.configManager.fastLoginAutoLogin && plugin.fastLoginEnabled
                && plugin.getServer().getPluginManager().isPluginEnabled("FastLogin")
                && plugin.isPremiumPlayer(p.getUniqueId())) return true;
        // Auto-login by IP is off unless the config enables it.
        if (plugin.getConfig().getBoolean("auto-login.enabled", false)
                && plugin.useMySQL && plugin.mysqlManager != null
                && plugin.mysqlManager.checkIPMatch(p.getUniqueId(), ip)) return true;
        return false;
    }

    private boolean shouldRunBotProtection(Player p, String ip) {
        // Bot protection defaults to on when the key is missing.
        if (!plugin.getConfig().getBoolean("bot-protection.enabled", true)) return false;
        if (plugin.botProtection.hasVerifiedSession(p.getUniqueId())) return false;
        if (plugin.configManager.enableIPWhitelist && plugin.ipFilter.isWhitelisted(ip)) return false;
        // Players treated as premium on an online-mode server skip bot verification.
        if (plugin.getServer().getOnlineMode() && isPremium(p)) return false;
        return true;
    }

    private boolean isPremium(Player p) {
        // "Premium" means only a returning player on an online-mode server. A first-time joiner
        // still goes through verification.
        if (p.hasPlayedBefore() && plugin.getServer().getOnlineMode()) return true;
        return false;
    }

    /**
     * Effects use the configured duration and amplifier. The teleport happens only if an
     * auth-lobby location is set. onTeleport lets it through because the target equals that
     * location.
     */
    public void applyLobbyState(Player p) {
        if (plugin.configManager.enableBlindness) p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
            plugin.configManager.effectDuration, plugin.configManager.effectAmplifier));
        if (plugin.configManager.enableInvisibility) p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY,
            plugin.configManager.effectDuration, plugin.configManager.effectAmplifier));
        p.setInvulnerable(true);
        Location lobby = plugin.getConfig().getLocation("spawns.auth-lobby");
        if (lobby != null) p.teleport(lobby);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Quit messages are hidden only for players still unauthenticated.
        if (plugin.authService.isUnauthenticated(p.getUniqueId())) e.setQuitMessage(null);
        // Only authenticated players have their location saved, so a lobby position is never
        // stored.
        if (plugin.useMySQL && plugin.mysqlManager != null && !plugin.authService.isUnauthenticated(p.getUniqueId())) {
            plugin.mysqlManager.saveLastLocation(p.getLocation(), p.getUniqueId());
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        // Unauthenticated players cannot be teleported, except to the auth lobby and the bot-protection spawn.
        if (plugin.authService.isUnauthenticated(e.getPlayer().getUniqueId())
                && !e.getTo().equals(plugin.getConfig().getLocation("spawns.auth-lobby"))
                && !e.getTo().equals(plugin.getConfig().getLocation("bot-protection.spawn"))) e.setCancelled(true);
    }
}
