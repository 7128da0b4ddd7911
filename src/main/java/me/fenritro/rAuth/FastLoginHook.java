/*
 * Connects rAuth to FastLogin when that plugin is loaded as FastLoginBukkit and enabled. Each of
 * the three entry points checks this first and otherwise does nothing or returns false. register
 * installs a callback through which FastLogin can force a login, create an account with a given
 * password, or ask whether a name is registered. Each of these is routed to rAuth storage: MySQL
 * when useMySQL is set and a manager exists, otherwise the plugin config. isPremium reads
 * FastLogin's stored status, and notifyPremium writes rAuth's own premium decision into
 * FastLogin's map. Failures are logged or turned into false.
 */
package me.fenritro.rAuth;

import com.github.games647.fastlogin.bukkit.FastLoginBukkit;
import com.github.games647.fastlogin.core.PremiumStatus;
import com.github.games647.fastlogin.core.hooks.AuthPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class FastLoginHook {

    private FastLoginHook() {}

    /**
     * Installs nothing if FastLogin is absent or disabled at call time. Catching Throwable means
     * class-loading errors from the FastLogin API are logged as well, rather than reaching the
     * caller.
     */
    public static void register(rAuth plugin) {
        Plugin fastLoginPlugin = Bukkit.getPluginManager().getPlugin("FastLogin");
        if (!(fastLoginPlugin instanceof FastLoginBukkit) || !fastLoginPlugin.isEnabled()) {
            return;
        }

        try {
            ((FastLoginBukkit) fastLoginPlugin).getCore()
                .setAuthPluginHook(new AuthPlugin<Player>() {
                    
                    @Override
                    public boolean forceLogin(Player player) {
                        try {
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                try {
                                    plugin.finishLogin(player, false);
                                } catch (Exception e) {
                                    plugin.getLogger().warning("Error during forceLogin: " + e.getMessage());
                                }
                            });
                            return true;
                        } catch (Exception e) {
                            plugin.getLogger().warning("Error scheduling forceLogin: " + e.getMessage());
                            return false;
                        }
                    }

                    @Override
                    public boolean forceRegister(Player player, String password) {
                        try {
                            String ip = null;
                            if (player.getAddress() != null && player.getAddress().getAddress() != null) {
                                ip = player.getAddress().getAddress().getHostAddress();
                            }

                            if (plugin.useMySQL && plugin.mysqlManager != null) {
                                plugin.mysqlManager.registerPlayer(player.getUniqueId(), player.getName(), plugin.hash(password), ip);
                            } else {
                                plugin.getConfig().set("users." + player.getUniqueId(), plugin.hash(password));
                                if (ip != null) {
                                    plugin.getConfig().set("users-ip." + player.getUniqueId(), ip);
                                }
                                plugin.saveConfig();
                            }

                            Bukkit.getScheduler().runTask(plugin, () -> plugin.finishLogin(player, true));
                            return true;

                        } catch (Exception e) {
                            plugin.getLogger().warning("Error during forceRegister: " + e.getMessage());
                            return false;
                        }
                    }

                    @Override
                    public boolean isRegistered(String playerName) {
                        if (plugin.useMySQL && plugin.mysqlManager != null) {
                            return plugin.mysqlManager.getUUIDFromName(playerName) != null;
                        } else {
                            if (plugin.getConfig().contains("users")) {
                                for (String key : plugin.getConfig().getConfigurationSection("users").getKeys(false)) {
                                    try {
                                        UUID uuid = UUID.fromString(key);
                                        OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(uuid);
                                        if (offPlayer.getName() != null && offPlayer.getName().equalsIgnoreCase(playerName)) {
                                            return true;
                                        }
                                    } catch (IllegalArgumentException ignored) {
                                    }
                                }
                            }
                            return false;
                        }
                    }
                });

            plugin.getLogger().info("Registered FastLogin auth hook");

        } catch (Throwable t) {
            plugin.getLogger().warning("Failed to register FastLogin auth hook: " + t.getMessage());
        }
    }

    /**
     * Only PREMIUM counts. Any other status, or an exception from FastLogin, gives false.
     */
    public static boolean isPremium(UUID id) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("FastLogin");
        if (!(plugin instanceof FastLoginBukkit) || !plugin.isEnabled()) {
            return false;
        }
        try {
            PremiumStatus st = ((FastLoginBukkit) plugin).getStatus(id);
            return st == PremiumStatus.PREMIUM;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Overwrites this UUID's entry in FastLogin's premium map with PREMIUM or CRACKED. The value
     * comes from rAuth's isPremiumPlayer, not from FastLogin's own status. Each call logs at info
     * level.
     */
    public static void notifyPremium(Player p, rAuth mainPlugin) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("FastLogin");
        if (!(plugin instanceof FastLoginBukkit) || !plugin.isEnabled()) {
            return;
        }
        try {
            FastLoginBukkit flb = (FastLoginBukkit) plugin;
            boolean isPremium = mainPlugin.isPremiumPlayer(p.getUniqueId());
            
            flb.getPremiumPlayers().put(p.getUniqueId(), isPremium ? 
                PremiumStatus.PREMIUM : PremiumStatus.CRACKED);
            
            mainPlugin.getLogger().info("Notified FastLogin about " + p.getName() + " - Premium: " + isPremium);
            
        } catch (Throwable e) {
            mainPlugin.getLogger().warning("Failed to notify FastLogin about player " + p.getName() + ": " + e.getMessage());
        }
    }
}
