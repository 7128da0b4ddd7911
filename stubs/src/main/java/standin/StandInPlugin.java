// Stand-in server program for running the plug-in without a real Minecraft server.
package standin;

import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in that is only present and enabled (used for "bStats"). */
public class StandInPlugin extends JavaPlugin {
}
