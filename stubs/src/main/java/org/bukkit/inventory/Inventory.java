// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.inventory;

public class Inventory {
    private final String title;
    private final ItemStack[] items;

    public Inventory(int size, String title) {
        this.title = title == null ? "Chest" : title;
        this.items = new ItemStack[size];
    }

    public int getSize() { return items.length; }
    public ItemStack getItem(int slot) { return items[slot]; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    /** Stand-in accessor (a real server keeps the title on the view). */
    public String getTitle() { return title; }
}
