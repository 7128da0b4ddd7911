// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private final List<String> aliases;
    private final String permission;
    private final String usage;

    protected Command(String name, List<String> aliases, String permission, String usage) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
        this.permission = permission;
        this.usage = usage;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getPermission() { return permission; }
    public String getUsage() { return usage; }
}
