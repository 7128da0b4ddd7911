// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name, aliases, permission, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    /** Defaults to the owning plug-in, as on a real server. */
    public CommandExecutor getExecutor() {
        return executor != null ? executor : owner instanceof CommandExecutor ? (CommandExecutor) owner : null;
    }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }
}
