// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    protected PlayerEvent(Player player, boolean async) { super(async); this.player = player; }

    public Player getPlayer() { return player; }
}
