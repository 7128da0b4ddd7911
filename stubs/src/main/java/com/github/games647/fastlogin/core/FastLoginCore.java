// Stand-in for FastLogin, written from the plug-in's calls; not the real plug-in.
package com.github.games647.fastlogin.core;

import com.github.games647.fastlogin.core.hooks.AuthPlugin;
import org.bukkit.entity.Player;

public class FastLoginCore {
    private volatile AuthPlugin<Player> hook;

    public void setAuthPluginHook(AuthPlugin<Player> hook) { this.hook = hook; }
    public AuthPlugin<Player> getAuthPluginHook() { return hook; }
}
