// Stand-in for FastLogin, written from the plug-in's calls; not the real plug-in.
package com.github.games647.fastlogin.bukkit;

import com.github.games647.fastlogin.core.FastLoginCore;
import com.github.games647.fastlogin.core.PremiumStatus;
import com.github.games647.fastlogin.core.hooks.AuthPlugin;
import java.security.SecureRandom;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Premium names are marked from the console ("premium <name>"); their joins go through the auth hook. */
public class FastLoginBukkit extends JavaPlugin {
    private final FastLoginCore core = new FastLoginCore();
    private final ConcurrentMap<UUID, PremiumStatus> premiumPlayers = new ConcurrentHashMap<>();
    private final Set<String> premiumNames = ConcurrentHashMap.newKeySet();

    public FastLoginCore getCore() { return core; }
    public ConcurrentMap<UUID, PremiumStatus> getPremiumPlayers() { return premiumPlayers; }
    public PremiumStatus getStatus(UUID id) { return premiumPlayers.getOrDefault(id, PremiumStatus.UNKNOWN); }

    /** Stand-in member. */
    public void markPremium(String name) {
        premiumNames.add(name.toLowerCase());
        premiumPlayers.put(standin.StandInServer.offlineUuid(name), PremiumStatus.PREMIUM);
    }

    /** Stand-in member: after a join, a premium player is logged in or registered through the hook, off the main thread. */
    public void onJoin(Player p) {
        AuthPlugin<Player> hook = core.getAuthPluginHook();
        if (hook == null || !premiumNames.contains(p.getName().toLowerCase())) return;
        premiumPlayers.put(p.getUniqueId(), PremiumStatus.PREMIUM);
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            if (hook.isRegistered(p.getName())) {
                getLogger().info(p.getName() + ": forceLogin -> " + hook.forceLogin(p));
            } else {
                byte[] b = new byte[12];
                new SecureRandom().nextBytes(b);
                String pw = java.util.HexFormat.of().formatHex(b);
                getLogger().info(p.getName() + ": forceRegister -> " + hook.forceRegister(p, pw));
            }
        });
    }
}
