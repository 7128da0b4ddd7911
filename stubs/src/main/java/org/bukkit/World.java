// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Spawn is fixed at 0, 64, 0 here, unlike a real world's set spawn.
     */
    public Location getSpawnLocation() { return new Location(this, 0, 64, 0); }

    @Override public String toString() { return "World{" + name + "}"; }
}
