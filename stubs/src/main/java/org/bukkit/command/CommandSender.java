// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
}
