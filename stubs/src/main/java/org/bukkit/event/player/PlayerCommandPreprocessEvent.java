// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {
    private final String message;

    /**
     * The message is fixed here; Bukkit has setMessage.
     */
    public PlayerCommandPreprocessEvent(Player player, String message) { super(player, false); this.message = message; }

    public String getMessage() { return message; }
    private boolean cancelled;
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
