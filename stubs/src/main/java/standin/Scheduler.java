// Stand-in server program for running the plug-in without a real Minecraft server.
package standin;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the server thread at each tick; async ones on a thread pool (one tick = 50 ms). */
final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> sync = new ArrayList<>();
    private final List<Task> async = new ArrayList<>();
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin plugin; final Runnable body; final long period;
        long next;
        volatile boolean cancelled;
        volatile Future<?> future;

        Task(Plugin plugin, Runnable body, long period) {
            this.plugin = plugin; this.body = body; this.period = period;
        }

        @Override public int getTaskId() { return id; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() {
            cancelled = true;
            Future<?> f = future;
            if (f != null) f.cancel(false);
        }

        void runOnce() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task #" + id + " for " + plugin.getName() + " generated an exception", t);
            }
        }
    }

    private Task sync(Plugin p, Runnable r, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, which is not an IllegalStateException.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(p, r, period);
        synchronized (this) {
            t.next = tick + Math.max(1, delay);
            sync.add(t);
        }
        return t;
    }

    private Task async(Plugin p, Runnable r, long delay, long period) {
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(p, r, period);
        synchronized (this) {
            async.removeIf(x -> x.cancelled || (x.future != null && x.future.isDone()));
            async.add(t);
            // Async tasks are timed by the wall clock on their own pool, at 50 ms per tick, rather
            // than counted in server ticks as Bukkit does, so they keep their timing even while
            // the main thread stalls.
            t.future = period > 0
                    ? pool.scheduleAtFixedRate(t::runOnce, delay * 50, Math.max(1, period) * 50, TimeUnit.MILLISECONDS)
                    : pool.schedule(t::runOnce, delay * 50, TimeUnit.MILLISECONDS);
        }
        return t;
    }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return sync(p, r, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return sync(p, r, delay, 0); }
    /**
     * Math.max turns a negative period into one tick, here and in the async timer, whereas Bukkit
     * runs a task with a negative period only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return sync(p, r, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return async(p, r, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin p, Runnable r, long delay) { return async(p, r, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin p, Runnable r, long delay, long period) {
        return async(p, r, delay, Math.max(1, period));
    }

    synchronized void cancelTasks(Plugin p) {
        for (Task t : sync) if (t.plugin == p) t.cancel();
        for (Task t : async) if (t.plugin == p) t.cancel();
    }

    /** One server tick: runs the due sync tasks in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            sync.removeIf(t -> t.cancelled);
            for (Task t : sync) if (t.next <= tick) due.add(t);
        }
        for (Task t : due) {
            t.runOnce();
            synchronized (this) {
                if (t.period > 0) t.next = tick + t.period; else sync.remove(t);
            }
        }
    }

    void shutdown() {
        synchronized (this) {
            for (Task t : sync) t.cancel();
            for (Task t : async) t.cancel();
            sync.clear();
            async.clear();
        }
        pool.shutdownNow();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
