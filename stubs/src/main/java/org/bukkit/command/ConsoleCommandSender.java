// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override public void sendMessage(String message) { standin.StandInServer.get().print("CONSOLE", message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
}
