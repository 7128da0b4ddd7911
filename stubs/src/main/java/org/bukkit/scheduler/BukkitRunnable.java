// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    /**
     * Before the task is scheduled this returns false, whereas Bukkit's BukkitRunnable throws
     * IllegalStateException.
     */
    public synchronized boolean isCancelled() { return task != null && task.isCancelled(); }

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    private BukkitTask set(BukkitTask t) { return task = t; }

    private BukkitScheduler check() {
        if (task != null) throw new IllegalStateException("Already scheduled as " + task.getTaskId());
        return Bukkit.getScheduler();
    }

    public synchronized BukkitTask runTask(Plugin p) { return set(check().runTask(p, this)); }
    public synchronized BukkitTask runTaskLater(Plugin p, long delay) { return set(check().runTaskLater(p, this, delay)); }
    public synchronized BukkitTask runTaskTimer(Plugin p, long delay, long period) { return set(check().runTaskTimer(p, this, delay, period)); }
    public synchronized BukkitTask runTaskAsynchronously(Plugin p) { return set(check().runTaskAsynchronously(p, this)); }
    public synchronized BukkitTask runTaskLaterAsynchronously(Plugin p, long delay) { return set(check().runTaskLaterAsynchronously(p, this, delay)); }
    public synchronized BukkitTask runTaskTimerAsynchronously(Plugin p, long delay, long period) {
        return set(check().runTaskTimerAsynchronously(p, this, delay, period));
    }
}
