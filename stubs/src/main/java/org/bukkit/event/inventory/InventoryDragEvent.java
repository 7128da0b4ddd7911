// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Never fired by the stand-in server. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final Player who;
    private boolean cancelled;

    public InventoryDragEvent(Player who) { this.who = who; }

    public Player getWhoClicked() { return who; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
