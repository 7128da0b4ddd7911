// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.potion;

/**
 * Only two effect types exist here; Bukkit defines many more.
 */
public final class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }
    @Override public String toString() { return name; }
}
