// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
