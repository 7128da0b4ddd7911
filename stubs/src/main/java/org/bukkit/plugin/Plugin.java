// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Server getServer();
}
