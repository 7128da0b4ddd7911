// Stand-in for FastLogin, written from the plug-in's calls; not the real plug-in.
package com.github.games647.fastlogin.core.hooks;

public interface AuthPlugin<P> {
    boolean forceLogin(P player);
    boolean forceRegister(P player, String password);
    boolean isRegistered(String playerName);
}
