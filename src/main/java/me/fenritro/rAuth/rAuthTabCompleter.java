/*
 * Supplies tab-completion suggestions for the plugin's commands, switching on the lowercase
 * command name and the argument position. Most cases pass a fixed option list to filter, which
 * suggests only when the word being typed is at the expected position. Player names, IPs and
 * config keys come from online players, the plugin's attempt and block maps, and the loaded
 * config. Admin-only suggestions depend on the rlogin.admin permission, and each path returns a
 * new mutable list, which is empty when nothing applies.
 */
package me.fenritro.rAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class rAuthTabCompleter implements TabCompleter {

    private final rAuth plugin;

    public rAuthTabCompleter(rAuth plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        String name = cmd.getName().toLowerCase();
        // Checked once and reused to hide admin-only arguments from other senders.
        boolean isAdm = sender.hasPermission("rlogin.admin");

        switch (name) {
            case "forgotpass":
            case "forgotpassword":
                // Offered to any sender, and only for the first argument.
                return filter(Arrays.asList("setup", "answer", "change", "setemail", "email", "emailcode"), args, 0);
            case "clearloginattempts": {
                if (isAdm && args.length == 1) {
                    List<String> out = onlinePlayerNames(args[0]);
                    // IPs match by a case-sensitive prefix; a blocked IP already added from the
                    // attempts map or as a name is not added twice.
                    for (String ip : plugin.ipAttemptTimestamps.keySet()) {
                        if (ip.startsWith(args[0])) out.add(ip);
                    }
                    for (String ip : plugin.ipBlockedUntil.keySet()) {
                        if (ip.startsWith(args[0]) && !out.contains(ip)) out.add(ip);
                    }
                    return out;
                }
                return noSuggestions();
            }
            case "blockedips": {
                if (isAdm && args.length == 1) return filter(Arrays.asList("1", "2", "3"), args, 0);
                return noSuggestions();
            }
            case "unregister": {
                if (isAdm && args.length == 1) return onlinePlayerNames(args[0]);
                return noSuggestions();
            }
            case "2fa":
            case "totp":
            case "twofactor": {
                // 2FA options appear only when TOTP is enabled and its manager exists.
                if (plugin.totpEnabled && plugin.totpManager != null) {
                    return filter(Arrays.asList("enable", "disable", "code"), args, 0);
                }
                return noSuggestions();
            }
            case "locale":
            case "language":
            case "lang": {
                if (plugin.localeManager != null && plugin.localesEnabled && args.length == 1) {
                    return filter(new ArrayList<>(plugin.localeManager.getAvailable()), args, 0);
                }
                return noSuggestions();
            }
            case "rauth": {
                return completeRauth(sender, args, isAdm);
            }
            default: {
                return noSuggestions();
            }
        }
    }

    /**
     * The first argument lists subcommands, with admin extras appended; later arguments depend on
     * args[0], and a sender without admin permission gets nothing past the first argument.
     */
    private List<String> completeRauth(CommandSender sender, String[] args, boolean isAdm) {
        if (args.length == 1) {
            List<String> subs = new ArrayList<String>();
            subs.add("version");
            subs.add("sessions");
            subs.add("clearsessions");
            subs.add("newpass");
            if (isAdm) {
                subs.add("reload");
                subs.add("setup");
                subs.add("transfer");
                subs.add("resetpass");
                subs.add("mask_console_passwords");
                subs.add("already_online_protection");
                subs.add("branding_text");
                subs.add("config");
            }
            return filter(subs, args, 0);
        }
        String sub = args[0].toLowerCase();
        if (sub.equals("config") && isAdm) {
            if (args.length == 2) {
                return filter(Arrays.asList("get", "set", "list"), args, 1);
            }
            // Config paths are completed for get and set but not for list.
            if (args.length == 3 && (args[1].equalsIgnoreCase("get") || args[1].equalsIgnoreCase("set"))) {
                return completeConfigPath(args[2]);
            }
            return noSuggestions();
        }
        if (sub.equals("resetpass") && isAdm) {
            if (args.length == 2) return onlinePlayerNames(args[1]);
            return noSuggestions();
        }
        if (sub.equals("transfer") && isAdm) {
            if (args.length == 2 || args.length == 3) {
                // The second and the third argument both complete to player names from the word
                // currently being typed.
                return onlinePlayerNames(args[args.length - 1]);
            }
            return noSuggestions();
        }
        if ((sub.equals("mask_console_passwords") || sub.equals("already_online_protection")) && isAdm) {
            if (args.length == 2) return filter(Arrays.asList("true", "false"), args, 1);
            return noSuggestions();
        }
        return noSuggestions();
    }

    /**
     * Completes one dotted level at a time: password.mi splits into parent password and prefix mi,
     * lists that section's keys starting with mi in any case, and returns full paths such as
     * password.min-length; without a dot, the empty path selects the root section.
     */
    private List<String> completeConfigPath(String partial) {
        List<String> out = new ArrayList<String>();
        int lastDot = partial.lastIndexOf('.');
        String parentPath = lastDot >= 0 ? partial.substring(0, lastDot) : "";
        String childPrefix = lastDot >= 0 ? partial.substring(lastDot + 1) : partial;
        String base = childPrefix.toLowerCase();
        ConfigurationSection section = parentPath.isEmpty()
                ? plugin.getConfig().getConfigurationSection("")
                : plugin.getConfig().getConfigurationSection(parentPath);
        // An unknown parent or a path that names a plain value gives no suggestions.
        if (section == null) return out;
        for (String k : section.getKeys(false)) {
            if (k.toLowerCase().startsWith(base)) {
                out.add(parentPath.isEmpty() ? k : parentPath + "." + k);
            }
        }
        return out;
    }

    private List<String> onlinePlayerNames(String input) {
        List<String> out = new ArrayList<String>();
        String lower = input.toLowerCase();
        // Matching ignores case, but the real name is returned with its case intact.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().toLowerCase().startsWith(lower)) out.add(p.getName());
        }
        return out;
    }

    private List<String> filter(List<String> options, String[] args, int index) {
        // Returns nothing unless exactly index+1 arguments exist; for example, once a second word
        // has started, the options for args[0] are no longer shown.
        if (args.length != index + 1) return noSuggestions();
        String input = args[index].toLowerCase();
        List<String> out = new ArrayList<String>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(input)) out.add(option);
        }
        return out;
    }

    private List<String> noSuggestions() {
        return new ArrayList<String>();
    }
}
