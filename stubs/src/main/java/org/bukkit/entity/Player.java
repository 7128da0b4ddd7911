// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import standin.StandInServer;

/** A connected player of the stand-in server; what it shows the client is printed as "[Name] ...". */
public class Player implements OfflinePlayer, CommandSender {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final InetSocketAddress address;
    private final boolean playedBefore;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private volatile Location location;
    private volatile boolean invulnerable;
    private volatile Inventory open;

    public Player(StandInServer server, String name, UUID id, InetSocketAddress address, Location spawn, boolean playedBefore) {
        this.server = server; this.name = name; this.id = id; this.address = address;
        this.location = spawn; this.playedBefore = playedBefore;
    }

    private void show(String text) { if (isOnline()) server.print(name, text); }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return server.getOnlinePlayers().contains(this); }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override public boolean isOp() { return server.isOp(name); }
    public void setOp(boolean op) { server.setOp(name, op); }

    public InetSocketAddress getAddress() { return address; }
    public Location getLocation() { return location.clone(); }

    @Override public void sendMessage(String message) { show(message); }

    /**
     * The fade and stay times are ignored.
     */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    /**
     * The location, volume and pitch are ignored; only the sound is printed.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) { show("sound: " + sound); }

    public boolean teleport(Location to) {
        if (!isOnline()) return false;
        // No teleport cause is attached here, whereas Bukkit fires this event with the PLUGIN
        // cause.
        PlayerTeleportEvent e = new PlayerTeleportEvent(this, getLocation(), to);
        server.getPluginManager().callEvent(e);
        if (e.isCancelled() || e.getTo() == null) return false;
        Location l = e.getTo();
        location = l.clone();
        show("teleported to " + (l.getWorld() == null ? null : l.getWorld().getName()) + " " + l.getX() + " " + l.getY() + " " + l.getZ());
        return true;
    }

    /** Like Spigot, a kick is refused off the main thread. */
    public void kickPlayer(String reason) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("Asynchronous player kick!");
        if (!isOnline()) return;
        show("kicked: " + reason);
        server.disconnect(this);
    }

    /**
     * The duration is never counted down here, so effects stay until removed, unlike a real
     * server.
     */
    public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isInvulnerable() { return invulnerable; }

    /**
     * No InventoryOpenEvent is fired and nothing is returned, whereas Bukkit fires the open event
     * and returns an InventoryView.
     */
    public void openInventory(Inventory inv) {
        if (!isOnline()) return;
        closeInventory();
        open = inv;
        StringBuilder sb = new StringBuilder("opened \"").append(ChatColor.stripColor(inv.getTitle())).append("\":");
        String sep = " ";
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            sb.append(sep).append(i).append('=').append(StandInServer.label(it));
            sep = ", ";
        }
        show(sb.toString());
    }

    public void closeInventory() {
        Inventory was = open;
        if (was == null) return;
        open = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(this, was));
    }

    /** Stand-in member: the top inventory the player has open, or null. */
    public Inventory getOpenTopInventory() { return open; }

    @Override public String toString() { return "Player{" + name + "}"; }
}
