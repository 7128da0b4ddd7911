// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
    boolean isCancelled();
    void cancel();
}
