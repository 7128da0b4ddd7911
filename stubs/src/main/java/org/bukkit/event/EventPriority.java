// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
