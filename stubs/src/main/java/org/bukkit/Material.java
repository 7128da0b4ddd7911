// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, CHEST, CLOCK, COMPASS, EMERALD_BLOCK, END_CRYSTAL, FILLED_MAP, GREEN_WOOL, IRON_SWORD,
    NAME_TAG, OAK_SIGN, PAINTING, PAPER, REDSTONE, RED_WOOL, SHIELD, WRITABLE_BOOK, ZOMBIE_HEAD
}
