// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }

    public boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
}
