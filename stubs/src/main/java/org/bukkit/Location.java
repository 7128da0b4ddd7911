// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit;

import java.util.Objects;

public class Location {
    private final World world;
    private final double x, y, z;
    private final float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public Location clone() { return new Location(world, x, y, z, yaw, pitch); }

    private String worldName() { return world == null ? null : world.getName(); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Location)) return false;
        Location l = (Location) o;
        // Compares the numbers with ==, so 0.0 equals -0.0 and a NaN coordinate never equals
        // itself, unlike Bukkit, which compares their bit patterns.
        return Objects.equals(worldName(), l.worldName()) && x == l.x && y == l.y && z == l.z
                && yaw == l.yaw && pitch == l.pitch;
    }

    @Override public int hashCode() { return Objects.hash(worldName(), x, y, z, yaw, pitch); }

    @Override public String toString() {
        return "Location{world=" + worldName() + ",x=" + x + ",y=" + y + ",z=" + z + ",yaw=" + yaw + ",pitch=" + pitch + "}";
    }
}
