// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final Player who;
    private final Inventory inventory;
    private final int rawSlot;
    private final boolean right, shift;
    private boolean cancelled;

    public InventoryClickEvent(Player who, Inventory inventory, int rawSlot, boolean right, boolean shift) {
        this.who = who; this.inventory = inventory; this.rawSlot = rawSlot; this.right = right; this.shift = shift;
    }

    public Player getWhoClicked() { return who; }
    public int getRawSlot() { return rawSlot; }
    /**
     * Raw slots past the top inventory give null here; Bukkit returns the item from the player's
     * own inventory.
     */
    public ItemStack getCurrentItem() { return rawSlot >= 0 && rawSlot < inventory.getSize() ? inventory.getItem(rawSlot) : null; }
    public boolean isLeftClick() { return !right; }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
