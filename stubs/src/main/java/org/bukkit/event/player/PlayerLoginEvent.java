// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event.player;

import java.net.InetAddress;
import org.bukkit.entity.Player;

/**
 * Lacks Bukkit's allow() and setResult(), so a disallowed login cannot be re-allowed.
 */
public class PlayerLoginEvent extends PlayerEvent {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private String message = "";

    public PlayerLoginEvent(Player player, InetAddress address) { super(player, false); this.address = address; }

    public InetAddress getAddress() { return address; }
    public Result getResult() { return result; }
    public String getKickMessage() { return message; }
    public void disallow(Result result, String message) { this.result = result; this.message = message; }
}
