/*
 * Handles every command the plugin registers in one onCommand method that branches on the
 * lowercased command name. The branches cover admin tools under /rauth, a help guide, password and
 * email recovery, auth history, IP and attempt clearing, server stop and restart, and the player
 * commands register, login, 2fa, language and changepass. All shared state lives on the plugin
 * object: login and bot-protection sets, attempt and block maps, and the choice between MySQL and
 * config storage through useMySQL. Recovery takes two calls: a correct answer or email code adds
 * the player to allowedNewPass, and a later /rauth newpass uses that entry up and logs the player
 * in.
 */
package me.fenritro.rAuth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class CommandManager implements CommandExecutor {
    /**
     * Set once in the constructor and never replaced; every branch reaches config, storage and the
     * shared sets and maps through it, so this class keeps no state of its own.
     */
    private final rAuth plugin;

    public CommandManager(rAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so the platform never prints a command's configured usage text by
     * itself; each branch sends its own usage or error message. Branches are tried top to bottom
     * and the first matching command name returns.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        String commandName = cmd.getName().toLowerCase();
        
        // Any player still undergoing bot protection is stopped here before every command,
        // including /login and /register further down. Console and other non-player senders skip
        // this check.
        if (sender instanceof Player) {
            Player p = (Player) sender;
            if (plugin.undergoingBotProtection.contains(p.getUniqueId())) {
                String prefix = plugin.getConfig().getString("bot-protection.messages.prefix", "&a&lrAuth &r&e[BotProtection] &7» ");
                // The configured prefix and the fixed text are joined first, so one translation
                // turns the & codes in both into colors.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "&cYou must complete bot verification first!"));
                return true;
            }
        }

        // Handle rAuth commands
        if (commandName.equals("rauth")) {
            // Subcommands of /rauth are matched case-insensitively on args[0]. The first matching
            // block returns, and anything unmatched falls through to the usage line at the end of
            // this block.
            if (args.length >= 1 && args[0].equalsIgnoreCase("version")) {
                try {
                    Component versionMessage;
                    if (plugin.updateChecker != null) {
                        versionMessage = plugin.updateChecker.buildVersionCommandMessage();
                    } else {
                        versionMessage = Component.text("Update checker is unavailable.");
                    }
                    // The Component is flattened to a legacy section-sign string so it can go
                    // through the String form of sendMessage.
                    sender.sendMessage(LegacyComponentSerializer.legacySection().serialize(versionMessage));
                } catch (Exception ex) {
                    plugin.getLogger().warning("[rAuth] Failed to send version message: " + ex.getMessage());
                    sender.sendMessage("Current Version: v" + (plugin.updateChecker != null ? plugin.updateChecker.getCurrentVersion() : "unknown"));
                    sender.sendMessage("Latest Version: v" + (plugin.updateChecker != null && plugin.updateChecker.getLatestVersion() != null ? plugin.updateChecker.getLatestVersion() : "unknown"));
                }
                return true;
            }
            if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                // The config is reloaded first, so the mysql.enabled read below sees the freshly
                // loaded file.
                plugin.reloadConfiguration();
                // Handle MySQL reconnection
                boolean mysqlEnabled = plugin.getConfig().getBoolean("mysql.enabled", false);
                // When MySQL is enabled, an existing manager is reused and a new one is made only
                // if none exists. A failed connect turns useMySQL off, so later branches use
                // config storage. A successful connect turns it on and calls createTables.
                if (mysqlEnabled) {
                    if (plugin.mysqlManager == null) {
                        plugin.mysqlManager = new MySQLManager(plugin);
                    }
                    if (!plugin.mysqlManager.connect()) {
                        sender.sendMessage(ChatColor.RED + "Failed to reconnect to MySQL. MySQL support has been disabled.");
                        plugin.useMySQL = false;
                    } else {
                        plugin.useMySQL = true;
                        plugin.mysqlManager.createTables();
                    }
                } else {
                    // When MySQL is now disabled, a live manager is disconnected and dropped. If
                    // there was none, useMySQL is left as it was.
                    if (plugin.mysqlManager != null) {
                        plugin.mysqlManager.disconnect();
                        plugin.mysqlManager = null;
                        plugin.useMySQL = false;
                    }
                }
                sender.sendMessage(ChatColor.GREEN + "rAuth configuration reloaded.");
                if (sender instanceof Player) {
                    plugin.playSound((Player) sender, "SUCCESS");
                }
                return true;
            }
            
            // This toggle and the next two share one shape: permission check, usage check, write
            // the config key, save to disk, then confirm with a sound. playSound is given null
            // when the sender is not a player, such as the console.
            if (args.length >= 1 && args[0].equalsIgnoreCase("mask_console_passwords")) {
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /rauth mask_console_passwords <true/false>");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                // Boolean.parseBoolean gives true only for the word true in any letter case; any
                // other text, such as yes or 1, stores false.
                boolean value = Boolean.parseBoolean(args[1]);
                plugin.getConfig().set("mask-console-passwords", value);
                plugin.saveConfig();
                sender.sendMessage(ChatColor.GREEN + "mask-console-passwords set to " + args[1]);
                plugin.playSound(sender instanceof Player ? (Player) sender : null, "SUCCESS");
                return true;
            }

            if (args.length >= 1 && args[0].equalsIgnoreCase("already_online_protection")) {
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /rauth already_online_protection <true/false>");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                boolean value = Boolean.parseBoolean(args[1]);
                plugin.getConfig().set("already-online-protection.enabled", value);
                plugin.saveConfig();
                sender.sendMessage(ChatColor.GREEN + "already-online-protection set to " + args[1]);
                plugin.playSound(sender instanceof Player ? (Player) sender : null, "SUCCESS");
                return true;
            }

            // With no value given, the current branding text is shown instead of being changed.
            if (args.length >= 1 && args[0].equalsIgnoreCase("branding_text")) {
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                if (args.length < 2) {
                    String current = plugin.getConfig().getString("branding-text", "&a&lrAuth");
                    sender.sendMessage(ChatColor.YELLOW + "Current branding-text: " + current);
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "WARN");
                    return true;
                }
                // Only args[1] is stored, so a value typed with spaces keeps just its first word.
                // The text is saved with its & codes untranslated.
                String newText = args[1];
                plugin.getConfig().set("branding-text", newText);
                plugin.saveConfig();
                sender.sendMessage(ChatColor.GREEN + "branding-text set to: " + newText);
                plugin.playSound(sender instanceof Player ? (Player) sender : null, "SUCCESS");
                return true;
            }

            // Config editing has three subcommands: get prints one path, set writes one typed
            // value, and list prints top-level keys through listConfig.
            if (args.length >= 1 && args[0].equalsIgnoreCase("config")) {
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /rauth config <get|set|list> [path] [value]");
                    plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                    return true;
                }
                String subcommand = args[1].toLowerCase();
                
                switch (subcommand) {
                    case "get":
                        if (args.length < 3) {
                            sender.sendMessage(ChatColor.RED + "Usage: /rauth config get <path>");
                            plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                            return true;
                        }
                        String path = args[2];
                        // get returns null for an absent path, which is reported as not found. A
                        // path that names a section prints that section's toString.
                        Object value = plugin.getConfig().get(path);
                        if (value == null) {
                            sender.sendMessage(ChatColor.RED + "Config path not found: " + path);
                        } else {
                            sender.sendMessage(ChatColor.GREEN + path + " = " + value);
                        }
                        // The sound follows the lookup result: success for a found path, error for
                        // a missing one.
                        plugin.playSound(sender instanceof Player ? (Player) sender : null, value != null ? "SUCCESS" : "ERROR");
                        return true;
                        
                    case "set":
                        if (args.length < 4) {
                            sender.sendMessage(ChatColor.RED + "Usage: /rauth config set <path> <value>");
                            plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                            return true;
                        }
                        String setPath = args[2];
                        String setValue = args[3];
                        
                        try {
                            // "true"/"false" are stored as a boolean, "5" as an int and "1.5" as a double,
                            // as the setup wizard stores them, so the typed getters read them; anything
                            // else (a longer number too) is stored as text.
                            Object typedValue = setValue;
                            if (setValue.equalsIgnoreCase("true") || setValue.equalsIgnoreCase("false")) {
                                typedValue = Boolean.valueOf(setValue);
                            } else if (setValue.matches("-?\\d{1,9}")) {
                                typedValue = Integer.valueOf(setValue);
                            } else if (setValue.matches("-?\\d+\\.\\d+")) {
                                typedValue = Double.valueOf(setValue);
                            }
                            // The path is written exactly as typed. Dotted paths create their
                            // intermediate sections, and the whole config is saved to disk at
                            // once.
                            plugin.getConfig().set(setPath, typedValue);
                            plugin.saveConfig();
                            sender.sendMessage(ChatColor.GREEN + "Set " + setPath + " to " + setValue);
                        } catch (Exception e) {
                            sender.sendMessage(ChatColor.RED + "Failed to set config value: " + e.getMessage());
                        }
                        plugin.playSound(sender instanceof Player ? (Player) sender : null, "SUCCESS");
                        return true;
                        
                    case "list":
                        // list only reads the config, so it always ends with the success sound.
                        listConfig(sender);
                        plugin.playSound(sender instanceof Player ? (Player) sender : null, "SUCCESS");
                        return true;
                        
                    default:
                        sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use: get, set, or list");
                        plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                        sender.sendMessage(ChatColor.RED + "Usage: /rauth config <get|set|list> [path] [value]");
                        return true;
                }
            }
            
            // resetpass needs a player name and a password. With fewer than three arguments this
            // block is skipped and the /rauth usage line is shown instead.
            if (args.length >= 3 && (args[0].equalsIgnoreCase("resetpass") || args[0].equalsIgnoreCase("resetpassword"))) {
                if(!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                
                String targetName = args[1];
                String rawPass = args[2];
                
                // isPasswordWeak is handed the sender so it can send its own explanation; this
                // branch just stops without changing anything.
                if (plugin.isPasswordWeak(rawPass, sender)) {
                    return true;
                }
                
                // An online player is resolved directly. Otherwise the name is looked up among
                // registered accounts by resolveUUIDByName, which returns null when nothing
                // matches.
                Player target = Bukkit.getPlayer(targetName);
                UUID targetUUID = null;
                if (target != null) {
                    targetUUID = target.getUniqueId();
                } else {
                    targetUUID = resolveUUIDByName(targetName);
                }
                
                if (targetUUID == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found!");
                    return true;
                }
                
                // The new password is hashed once and written to whichever store is active,
                // replacing the previous hash for that UUID.
                String hashed = plugin.hash(rawPass);
                if (plugin.useMySQL) {
                    plugin.mysqlManager.changePassword(targetUUID, hashed);
                } else {
                    plugin.getConfig().set("users." + targetUUID, hashed);
                    plugin.saveConfig();
                }
                
                sender.sendMessage(ChatColor.GREEN + "Successfully reset password for " + targetName + ".");
                
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // The history line hides the password behind a fixed mask and names only the
                // target. The acting sender's name goes only into the MySQL event details.
                String logEntry = String.format("[%s] %s password reset to ******** by administrative command", timestamp, targetName);
                plugin.authHistory.add(logEntry);
                if (plugin.useMySQL) {
                    plugin.mysqlManager.logAuthEvent(targetUUID, targetName, "PASSWORD_RESET_BY_ADMIN", "Initiated by: " + sender.getName());
                }
                
                return true;
            }
            
            // Second step of recovery: a player admitted to allowedNewPass by a correct recovery
            // answer or email code sets a new password here.
            if (args.length >= 1 && args[0].equalsIgnoreCase("newpass")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command is only available to players!");
                    return true;
                }
                Player p = (Player) sender;
                UUID id = p.getUniqueId();
                
                if (!plugin.allowedNewPass.contains(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("forgot-pass.messages.newpass-no-permission")));
                    return true;
                }
                
                if (args.length < 2) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("forgot-pass.messages.newpass-usage", "&eUsage: /rauth newpass <newpassword>")));
                    return true;
                }
                
                String rawPass = args[1];
                if (plugin.isPasswordWeak(rawPass, p)) {
                    return true;
                }
                
                String hashed = plugin.hash(rawPass);
                if (plugin.useMySQL) {
                    plugin.mysqlManager.changePassword(id, hashed);
                } else {
                    plugin.getConfig().set("users." + id, hashed);
                    plugin.saveConfig();
                }
                
                // The permission is removed only after the new hash is stored. A rejected weak
                // password therefore leaves the player free to try again, but a successful reset
                // uses the permission up.
                plugin.allowedNewPass.remove(id);
                p.sendMessage(ChatColor.GREEN + "Password reset successfully! Logging you in...");
                // finishLogin gets false here, the same as after a password login; registration
                // passes true.
                plugin.finishLogin(p, false);
                return true;
            }
            
            if (args.length >= 1 && args[0].equalsIgnoreCase("setup")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                    return true;
                }
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                // The wizard opens only when it is enabled and its object exists; if either is
                // missing, the feature is reported as disabled.
                if (plugin.wizardEnabled && plugin.setupWizard != null) {
                    plugin.setupWizard.openWizard((Player) sender);
                } else {
                    sender.sendMessage(ChatColor.RED + "The setup wizard is disabled in the config.");
                }
                return true;
            }
            
            if (args.length >= 1 && args[0].equalsIgnoreCase("sessions")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                    return true;
                }
                Player p = (Player) sender;
                // Without a session manager the count is shown as zero rather than as an error.
                int count = plugin.sessionManager != null ? plugin.sessionManager.countSessions(p.getUniqueId()) : 0;
                p.sendMessage(ChatColor.GRAY + "You have " + ChatColor.YELLOW + count
                        + ChatColor.GRAY + " remembered session(s).");
                return true;
            }
            
            if (args.length >= 1 && args[0].equalsIgnoreCase("clearsessions")) {
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                    return true;
                }
                Player p = (Player) sender;
                if (plugin.sessionManager == null) {
                    sender.sendMessage(ChatColor.RED + "Sessions are disabled.");
                    return true;
                }
                // clearSessions returns how many sessions it removed, and that number is echoed
                // back.
                int count = plugin.sessionManager.clearSessions(p.getUniqueId());
                p.sendMessage(ChatColor.GREEN + "Cleared " + count + " remembered session(s).");
                plugin.playSound(p, "SUCCESS");
                return true;
            }

            // transfer needs both the old and the new name. With fewer arguments it falls through
            // to the usage line.
            if (args.length >= 3 && args[0].equalsIgnoreCase("transfer")) {
                if (!sender.hasPermission("rlogin.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                    return true;
                }
                // Both names go through resolveUUIDByName, so both must already map to stored
                // registrations, not merely to known players.
                UUID oldUuid = resolveUUIDByName(args[1]);
                UUID newUuid = resolveUUIDByName(args[2]);

                if (oldUuid == null || newUuid == null) {
                    sender.sendMessage(ChatColor.RED + "Could not resolve one of the players. They must be registered.");
                    return true;
                }

                if (oldUuid.equals(newUuid)) {
                    sender.sendMessage(ChatColor.RED + "The players are the same!");
                    return true;
                }

                // MySQL mode hands both UUIDs and the new name to the manager. File mode copies
                // the old hash and IP under the new UUID before clearing the old keys.
                if (plugin.useMySQL) {
                    plugin.mysqlManager.transferRegistration(oldUuid, newUuid, args[2]);
                } else {
                    // A missing hash in file mode stops the transfer before anything is written.
                    String passwordHash = plugin.getConfig().getString("users." + oldUuid);
                    if (passwordHash == null) {
                        sender.sendMessage(ChatColor.RED + "The old player is not registered.");
                        return true;
                    }
                    // Any entries already stored for the new UUID are overwritten. Setting the old
                    // paths to null removes them, so after the save only the new UUID holds the
                    // registration.
                    plugin.getConfig().set("users." + newUuid, passwordHash);
                    plugin.getConfig().set("users-ip." + newUuid, plugin.getConfig().getString("users-ip." + oldUuid));
                    plugin.getConfig().set("users." + oldUuid, null);
                    plugin.getConfig().set("users-ip." + oldUuid, null);
                    plugin.saveConfig();
                }
                sender.sendMessage(ChatColor.GREEN + "Registration transferred from " + args[1] + " to " + args[2] + ".");
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String logEntry = String.format("[%s] REGISTRATION TRANSFERRED from %s (%s) to %s (%s) by %s", timestamp, args[1], oldUuid, args[2], newUuid, sender.getName());
                plugin.authHistory.add(logEntry);
                return true;
            }

            // Reached when no /rauth subcommand matched, or when resetpass or transfer had too few
            // arguments.
            sender.sendMessage(ChatColor.RED + "Usage: /rauth reload | version | setup | sessions | clearsessions | transfer <oldname> <newname> | resetpass <player> <newpass> | newpass <newpassword>");
            return true;
        }
        
        // Handle /help and /guids guide
        if (commandName.equals("help") || commandName.equals("guids")) {
            // The guide needs rlogin.use, not the admin permission, and it lists the admin
            // commands even to players who cannot run them.
            if (!sender.hasPermission("rlogin.use")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                plugin.playSound(sender instanceof Player ? (Player) sender : null, "ERROR");
                return true;
            }
            // The version printed in the guide header is a fixed literal, separate from the update
            // checker's version that /rauth version reports.
            String version = "3.0.0";
            plugin.playSound(sender instanceof Player ? (Player) sender : null, "WARN");
            sender.sendMessage(ChatColor.AQUA + "=== rAuth Commands Guide ===");
            sender.sendMessage(ChatColor.GRAY + "Plugin: rAuth v" + version);
            sender.sendMessage("");
            sender.sendMessage(ChatColor.YELLOW + "§lBasic Authentication Commands:");
            sender.sendMessage(ChatColor.WHITE + "/login <password> [-s] - Login to your account");
            sender.sendMessage(ChatColor.WHITE + "/register <password> <confirmPassword> - Register a new account");
            sender.sendMessage(ChatColor.WHITE + "/changepass <old> <new> <confirm> - Change your password");
            sender.sendMessage(ChatColor.WHITE + "/forgotpass [setup|answer|change|setemail|email|emailcode] - Password recovery");
            sender.sendMessage(ChatColor.WHITE + "/2fa [enable|disable|code] - Two-factor authentication");
            sender.sendMessage(ChatColor.WHITE + "/language <code> - Change your language");
            sender.sendMessage("");
            sender.sendMessage(ChatColor.YELLOW + "§lAdmin Commands:");
            sender.sendMessage(ChatColor.WHITE + "/rauth reload - Reload configuration");
            sender.sendMessage(ChatColor.WHITE + "/rauth version - Show version info");
            sender.sendMessage(ChatColor.WHITE + "/rauth setup - Open setup wizard GUI");
            sender.sendMessage(ChatColor.WHITE + "/rauth sessions - Show your session count");
            sender.sendMessage(ChatColor.WHITE + "/rauth clearsessions - Clear all remembered sessions");
            sender.sendMessage(ChatColor.WHITE + "/rauth transfer <old> <new> - Transfer registration between players");
            sender.sendMessage(ChatColor.WHITE + "/rauth resetpass <player> <newpass> - Reset password administratively");
            sender.sendMessage(ChatColor.WHITE + "/rauth newpass <password> - Reset your own password via recovery");
            sender.sendMessage(ChatColor.WHITE + "/rauth auth [page] - View authentication history");
            sender.sendMessage(ChatColor.WHITE + "/rauth unregister <player> - Unregister a player");
            sender.sendMessage(ChatColor.WHITE + "/rauth unblockip <ip> - Unblock an IP address");
            sender.sendMessage(ChatColor.WHITE + "/rauth blockedips [page] - List blocked IPs");
            sender.sendMessage(ChatColor.WHITE + "/rauth clearloginattempts <player/ip> - Clear login attempts");
            sender.sendMessage(ChatColor.WHITE + "/rauth stopserver <seconds> - Stop server with countdown");
            sender.sendMessage(ChatColor.WHITE + "/rauth restartserver <seconds> - Restart server with countdown");
            sender.sendMessage("");
            sender.sendMessage(ChatColor.YELLOW + "§lConfiguration Commands:");
            sender.sendMessage(ChatColor.WHITE + "/rauth mask_console_passwords <true/false> - Mask console passwords");
            sender.sendMessage(ChatColor.WHITE + "/rauth already_online_protection <true/false> - Enable/disable anti-alts");
            sender.sendMessage(ChatColor.WHITE + "/rauth branding_text <text> - Set server branding text");
            sender.sendMessage(ChatColor.WHITE + "/rauth config get <path> - Get config value");
            sender.sendMessage(ChatColor.WHITE + "/rauth config set <path> <value> - Set config value");
            sender.sendMessage(ChatColor.WHITE + "/rauth config list - List all config values");
            sender.sendMessage("");
            sender.sendMessage(ChatColor.YELLOW + "§lGuides & Documentation:");
            sender.sendMessage(ChatColor.WHITE + "- rAuth User Guide: https://plugins.example/rauth");
            sender.sendMessage(ChatColor.WHITE + "- Configuration Reference: See config.yml in plugin folder");
            sender.sendMessage(ChatColor.WHITE + "- All config values can be viewed with: /rauth config list");
            sender.sendMessage(ChatColor.WHITE + "- Specific values can be changed with: /rauth config set <path> <value>");
            sender.sendMessage("");
            sender.sendMessage(ChatColor.AQUA + "============================");
            return true;
        }
        
        // Handle other admin commands
        if (commandName.equals("setbotprotectionspawn")) {
            // Permission is checked before the sender type, so a console without the permission
            // gets the permission error first.
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
                return true;
            }
            Player p = (Player) sender;
            // The player's current location is stored under bot-protection.spawn through
            // saveLocation.
            plugin.saveLocation(p.getLocation(), "bot-protection.spawn");
            p.sendMessage(ChatColor.GREEN + "Bot Protection spawn location has been set!");
            plugin.playSound(p, "SUCCESS");
            return true;
        }
        
        // Password recovery, reachable under three command names. Only registered players may use
        // it. A player counts as logged in when in neither needsLogin nor undergoingBotProtection,
        // and each subcommand requires one of those two states.
        if (commandName.equals("forgotpass") || commandName.equals("forgotpassword") || commandName.equals("forgot")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can use password recovery commands!");
                return true;
            }
            
            Player p = (Player) sender;
            UUID id = p.getUniqueId();
            String prefix = plugin.getConfig().getString("forgot-pass.messages.prefix", "&a&lrAuth &r&b[Recovery] &7» ");
            // Registration is checked in the active store: a MySQL lookup, or the presence of a
            // users.<uuid> key in the config.
            boolean isRegisteredPlayer = plugin.useMySQL ? plugin.mysqlManager.isPlayerRegistered(id) : plugin.getConfig().contains("users." + id);
            
            if (!isRegisteredPlayer) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + "&cYou must be registered to use password recovery!"));
                plugin.playSound(p, "RECOVERY_ERROR");
                return true;
            }
            
            // With no arguments, the reply depends on login state and on whether a recovery
            // question exists. Logged-in players are told to set one up or change it; logged-out
            // players see their question, or a no-recovery error.
            if (args.length == 0) {
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                
                if (loggedIn) {
                    String question = plugin.useMySQL ? plugin.mysqlManager.getRecoveryQuestion(id) : plugin.getConfig().getString("recovery." + id + ".question");
                    if (question != null && !question.isEmpty()) {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.change-prompt")));
                        plugin.playSound(p, "RECOVERY_WARN");
                    } else {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.setup-prompt")));
                        plugin.playSound(p, "RECOVERY_WARN");
                    }
                } else {
                    String question = plugin.useMySQL ? plugin.mysqlManager.getRecoveryQuestion(id) : plugin.getConfig().getString("recovery." + id + ".question");
                    if (question != null && !question.isEmpty()) {
                        // The stored question replaces %question% in the configured prompt.
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.question-prompt").replace("%question%", question)));
                        plugin.playSound(p, "RECOVERY_WARN");
                    } else {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.no-recovery")));
                        plugin.playSound(p, "RECOVERY_ERROR");
                    }
                }
                return true;
            }
            
            // setup is open only to logged-in players, so a recovery question can be set only by
            // someone who has already passed the password check.
            if (args[0].equalsIgnoreCase("setup")) {
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                if (!loggedIn) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.msg("must-login-first")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                // The words after setup are joined with spaces and split on the pipe character.
                // For example, /forgotpass setup Pet name | Rex gives the question Pet name and
                // the answer Rex. Parts after the second are ignored.
                StringBuilder builder = new StringBuilder();
                for (int i = 1; i < args.length; i++) builder.append(args[i]).append(" ");
                String combine = builder.toString().trim();
                String[] split = combine.split("\\|");
                
                if (split.length < 2) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.setup-usage")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                String question = split[0].trim();
                String answer = split[1].trim();
                if (question.isEmpty() || answer.isEmpty()) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.setup-usage")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                // The answer is lowercased before hashing, and answer and change lowercase the
                // typed input before verifying, so recovery answers match in any letter case.
                String hashedAnswer = plugin.hash(answer.toLowerCase());
                if (plugin.useMySQL) {
                    plugin.mysqlManager.saveRecoveryData(id, question, hashedAnswer);
                } else {
                    plugin.getConfig().set("recovery." + id + ".question", question);
                    plugin.getConfig().set("recovery." + id + ".answer", hashedAnswer);
                    plugin.saveConfig();
                }
                
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.setup-success")));
                plugin.playSound(p, "RECOVERY_SETUP");
                return true;
            }
            
            // answer is for players not yet logged in; a correct answer grants the one-time right
            // to use /rauth newpass.
            if (args[0].equalsIgnoreCase("answer")) {
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                if (loggedIn) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.already-logged")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                if (args.length < 2) {
                    p.sendMessage(ChatColor.RED + "Usage: /forgotpass answer <your_answer>");
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                // A blocked player is turned away before the answer is read or compared, so
                // attempts made while blocked add no further failures.
                if (plugin.isRecoveryBlocked(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.recovery-blocked", "&cToo many failed recovery attempts! Please wait before trying again.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                StringBuilder builder = new StringBuilder();
                for (int i = 1; i < args.length; i++) builder.append(args[i]).append(" ");
                // Every word after answer forms the answer, joined by single spaces and lowercased
                // to match how setup stored it.
                String answerInput = builder.toString().trim().toLowerCase();
                
                String storedHash = plugin.useMySQL ? plugin.mysqlManager.getRecoveryAnswer(id) : plugin.getConfig().getString("recovery." + id + ".answer");
                if (storedHash == null || storedHash.isEmpty()) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.no-recovery")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                // verifyPassword compares the typed answer with the stored hash. Success clears
                // the failure count and adds the player to allowedNewPass; failure records one
                // more recovery failure toward the block.
                if (plugin.verifyPassword(answerInput, storedHash)) {
                    plugin.resetRecoveryAttempts(id);
                    plugin.allowedNewPass.add(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.correct-answer")));
                    plugin.playSound(p, "RECOVERY_CORRECT");
                } else {
                    plugin.recordRecoveryFailure(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.incorrect-answer")));
                    plugin.playSound(p, "RECOVERY_INCORRECT");
                }
                return true;
            }
            
            // change replaces both question and answer and requires the current answer. The input
            // is three pipe-separated parts: current answer | new question | new answer.
            if (args[0].equalsIgnoreCase("change")) {
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                if (!loggedIn) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.msg("must-login-first")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                StringBuilder builder = new StringBuilder();
                for (int i = 1; i < args.length; i++) builder.append(args[i]).append(" ");
                String combine = builder.toString().trim();
                String[] split = combine.split("\\|");
                
                if (split.length < 3) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.change-usage")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                // Only the current answer is lowercased here; the new answer is lowercased when it
                // is hashed below.
                String currentAnswer = split[0].trim().toLowerCase();
                String newQuestion = split[1].trim();
                String newAnswer = split[2].trim();
                
                String storedHash = plugin.useMySQL ? plugin.mysqlManager.getRecoveryAnswer(id) : plugin.getConfig().getString("recovery." + id + ".answer");
                if (storedHash == null || storedHash.isEmpty()) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.no-recovery")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                if (!plugin.verifyPassword(currentAnswer, storedHash)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.incorrect-answer")));
                    plugin.playSound(p, "RECOVERY_INCORRECT");
                    return true;
                }
                
                String hashedNewAnswer = plugin.hash(newAnswer.toLowerCase());
                if (plugin.useMySQL) {
                    plugin.mysqlManager.saveRecoveryData(id, newQuestion, hashedNewAnswer);
                } else {
                    plugin.getConfig().set("recovery." + id + ".question", newQuestion);
                    plugin.getConfig().set("recovery." + id + ".answer", hashedNewAnswer);
                    plugin.saveConfig();
                }
                
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.getConfig().getString("forgot-pass.messages.change-success")));
                plugin.playSound(p, "RECOVERY_SETUP");
                return true;
            }
            
            // Email recovery: register or update the recovery email.
            if (args[0].equalsIgnoreCase("setemail")) {
                // setemail needs a logged-in player, email recovery switched on, and an address
                // that passes isValidEmail.
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                if (!loggedIn) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.msg(p, "must-login-first")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                // Email recovery counts as off when its flag is false or when no email manager
                // exists.
                if (!plugin.emailRecoveryEnabled || plugin.emailManager == null) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.disabled", "&cEmail recovery is disabled on this server.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                if (args.length < 2) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.setemail-usage", "&eUsage: /forgotpass setemail <email>")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                String email = args[1];
                if (!plugin.emailManager.isValidEmail(email)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.invalid-email", "&cThat does not look like a valid email address.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                String existing = plugin.emailManager.getEmail(id);
                // The in-use check runs only when the address differs from the player's own,
                // ignoring case, so setting the same address again is not reported as taken.
                if (existing == null || !existing.equalsIgnoreCase(email)) {
                    if (plugin.emailManager.emailInUse(email)) {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.email-in-use", "&cThat email is already used by another account.")));
                        plugin.playSound(p, "RECOVERY_ERROR");
                        return true;
                    }
                }
                plugin.emailManager.setEmail(id, email);
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.email-set", "&aRecovery email set to &e%email%&a.").replace("%email%", email)));
                plugin.playSound(p, "RECOVERY_SETUP");
                return true;
            }
            
            // Email recovery step 1: send a code to the registered email.
            if (args[0].equalsIgnoreCase("email")) {
                // The checks run in this order: not logged in, feature enabled, an email on file,
                // not recovery-blocked, no cooldown left. Only then is a code sent.
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                if (loggedIn) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.already-logged", "&cYou are already logged in!")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                if (!plugin.emailRecoveryEnabled || plugin.emailManager == null) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.disabled", "&cEmail recovery is disabled on this server.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                String email = plugin.emailManager.getEmail(id);
                if (email == null || email.isEmpty()) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.no-email", "&cNo recovery email is set for your account.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                if (plugin.isRecoveryBlocked(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "forgot-pass.messages.recovery-blocked", "&cToo many failed recovery attempts! Please wait before trying again.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                // getRemainingCooldown returns milliseconds; a positive value means a code was
                // requested too recently.
                long remaining = plugin.emailManager.getRemainingCooldown(id, "email-recovery");
                if (remaining > 0) {
                    // Adding 999 before dividing rounds up to whole seconds: 1500 ms shows 2 and 1
                    // ms shows 1, so a wait that is still running never displays as 0.
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.cooldown", "&cPlease wait %seconds% seconds before requesting another code.")
                            .replace("%seconds%", String.valueOf((remaining + 999L) / 1000L))));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                
                // sendCode reports whether sending worked. A failed send only shows an error and
                // records no recovery failure.
                if (plugin.emailManager.sendCode(id, p, email)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.code-sent", "&aA recovery code has been sent to your email. Use &e/forgotpass emailcode <code>")));
                    plugin.playSound(p, "RECOVERY_SETUP");
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.send-failed", "&cFailed to send the recovery email. Please try again later.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                }
                return true;
            }
            
            // Email recovery step 2: validate the code; on success let player set a new password.
            if (args[0].equalsIgnoreCase("emailcode")) {
                boolean loggedIn = !plugin.needsLogin.contains(id) && !plugin.undergoingBotProtection.contains(id);
                if (loggedIn) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.already-logged", "&cYou are already logged in!")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                if (!plugin.emailRecoveryEnabled || plugin.emailManager == null) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.disabled", "&cEmail recovery is disabled on this server.")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                if (args.length < 2) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.emailcode-usage", "&eUsage: /forgotpass emailcode <code>")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                    return true;
                }
                // checkCode returns 1 for a matching code, 0 for a wrong one, and any other value
                // for an expired or used-up code. Both kinds of failure count toward the recovery
                // block.
                int result = plugin.emailManager.checkCode(id, args[1]);
                // Success works like a correct security answer: the failure count resets and the
                // player may now use /rauth newpass.
                if (result == 1) {
                    plugin.resetRecoveryAttempts(id);
                    plugin.allowedNewPass.add(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.code-correct", "&aCode verified! Use &e/rauth newpass <newpassword>")));
                    plugin.playSound(p, "RECOVERY_CORRECT");
                } else if (result == 0) {
                    plugin.recordRecoveryFailure(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.code-wrong", "&cInvalid code! Please try again.")));
                    plugin.playSound(p, "RECOVERY_INCORRECT");
                } else {
                    plugin.recordRecoveryFailure(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + plugin.text(p, "email-recovery.messages.code-expired", "&cThe code has expired or too many attempts were made. Request a new one with &e/forgotpass email")));
                    plugin.playSound(p, "RECOVERY_ERROR");
                }
                return true;
            }
            
            // Any unknown recovery subcommand lands here.
            p.sendMessage(ChatColor.RED + "Usage: /forgotpass [setup|answer|change|setemail|email|emailcode]");
            return true;
        }
        
        // Auth history: MySQL returns a ready page of ten entries, while the file path pages the
        // in-memory authHistory list and adds page and total lines in front.
        if (commandName.equals("auth")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            // A non-numeric page argument is ignored and page 1 is used.
            int page = 1;
            if (args.length > 0) {
                try {
                    page = Integer.parseInt(args[0]);
                } catch (NumberFormatException ignored) {}
            }
            List<String> historyToShow;
            if (plugin.useMySQL) {
                // In MySQL mode the page number is passed on as parsed, with no clamping here.
                historyToShow = plugin.mysqlManager.getAuthHistory(page, 10);
                sender.sendMessage(ChatColor.GOLD + "==========[ Auth History - MySQL ]==========");
            } else {
                int entriesPerPage = 10;
                // Pages are counted by rounding up: 23 entries at 10 per page give ceil(2.3) = 3
                // pages.
                int totalPages = (int) Math.ceil((double) plugin.authHistory.size() / entriesPerPage);
                // Out-of-range pages are clamped: 0 or below becomes 1, and page 7 of 3 becomes 3.
                // An empty history gives totalPages 0, and page stays 1. For page 3 of 23 entries
                // the slice is indices 20 to 22, because endIndex = min(30, 23) = 23.
                if (page < 1) {
                    page = 1;
                }
                if (page > totalPages && totalPages > 0) {
                    page = totalPages;
                }
                int startIndex = (page - 1) * entriesPerPage;
                int endIndex = Math.min(startIndex + entriesPerPage, plugin.authHistory.size());
                historyToShow = new ArrayList<>();
                historyToShow.add("Page " + page + "/" + totalPages);
                historyToShow.add("Total entries: " + plugin.authHistory.size());
                historyToShow.add("");
                // The entries are read while holding the list's monitor. The repeated size check
                // keeps the loop inside the list if it shrank after endIndex was computed outside
                // the lock.
                synchronized (plugin.authHistory) {
                    for (int i = startIndex; i < endIndex; i++) {
                        if (i < plugin.authHistory.size()) {
                            historyToShow.add(plugin.authHistory.get(i));
                        }
                    }
                }
                sender.sendMessage(ChatColor.GOLD + "==========[ Auth History ]==========");
            }
            for (String entry : historyToShow) {
                // Lines are colored by substring. LOGIN_SUCCESS excludes AUTO_LOGIN_SUCCESS
                // because the latter contains the former, and header lines fall through to the
                // white default.
                if (entry.contains("LOGIN_SUCCESS") && !entry.contains("AUTO_LOGIN_SUCCESS")) {
                    sender.sendMessage(ChatColor.GREEN + entry);
                } else if (entry.contains("AUTO_LOGIN_SUCCESS")) {
                    sender.sendMessage(ChatColor.AQUA + entry);
                } else if (entry.contains("BOT_PROTECTION_PASSED")) {
                    sender.sendMessage(ChatColor.DARK_AQUA + entry);
                } else if (entry.contains("BOT_PROTECTION_FAILED")) {
                    sender.sendMessage(ChatColor.RED + entry);
                } else if (entry.contains("UNREGISTER")) {
                    sender.sendMessage(ChatColor.RED + entry);
                } else if (entry.contains("WRONG_PASSWORD")) {
                    sender.sendMessage(ChatColor.YELLOW + entry);
                } else {
                    sender.sendMessage(ChatColor.WHITE + entry);
                }
            }
            return true;
        }
        
        // Unregistering looks for an online player first, then for a registered name; stored data
        // is cleaned up before any kick.
        if (commandName.equals("unregister")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /unregister <player>");
                return true;
            }
            String playerName = args[0];
            Player target = Bukkit.getPlayer(playerName);
            UUID targetUUID = null;
            if (target != null) {
                targetUUID = target.getUniqueId();
            } else {
                targetUUID = resolveUUIDByName(playerName);
            }
            if (targetUUID == null) {
                sender.sendMessage(ChatColor.RED + "Player not found or not registered!");
                return true;
            }
            // cleanupUnregisteredPlayer runs for online and offline targets alike; only the forced
            // logout and the log text differ.
            plugin.cleanupUnregisteredPlayer(targetUUID);
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            if (target != null && target.isOnline()) {
                plugin.forceLogoutPlayer(target, targetUUID, "&cYou have been unregistered by an administrator.");
                String logEntry = String.format("[%s] %s (%s) - UNREGISTERED by %s", timestamp, target.getName(), targetUUID, sender.getName());
                plugin.authHistory.add(logEntry);
            } else {
                // An offline player whose name the server does not know is logged as Unknown.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetUUID);
                String logEntry = String.format("[%s] %s (%s) - UNREGISTERED by %s (OFFLINE)", timestamp,
                        offlinePlayer.getName() != null ? offlinePlayer.getName() : "Unknown", targetUUID, sender.getName());
                plugin.authHistory.add(logEntry);
            }
            sender.sendMessage(ChatColor.GREEN + "Player " + playerName + " has been unregistered!");
            if (sender instanceof Player) {
                plugin.playSound((Player) sender, "SUCCESS");
            }
            return true;
        }
        
        // unblockip acts only when the address is blocked now, has recorded attempts, or, with
        // subnet tracking on, lies in a blocked subnet.
        if (commandName.equals("unblockip")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /unblockip <ip>");
                return true;
            }
            String ip = args[0];
            boolean isBlocked = false;
            // A block counts only while its expiry time is still in the future; an expired entry
            // is treated as not blocked.
            Long blockUntil = plugin.bruteForce.blockedUntil(ip);
            if (blockUntil != null && System.currentTimeMillis() < blockUntil) {
                isBlocked = true;
            }
            boolean hasAttempts = plugin.ipAttemptTimestamps.containsKey(ip) && !plugin.ipAttemptTimestamps.get(ip).isEmpty();
            boolean subnetBlocked = false;
            if (plugin.trackSubnets) {
                // The subnet is checked only when subnet tracking is on. adminUnblockIP decides
                // what is actually cleared.
                String subnet = plugin.getSubnet(ip);
                Long subnetBlockUntil = plugin.subnetBlockedUntil.get(subnet);
                if (subnetBlockUntil != null && System.currentTimeMillis() < subnetBlockUntil) {
                    subnetBlocked = true;
                }
            }
            // When none of the three conditions holds, nothing is changed and the sender gets an
            // error.
            if (!isBlocked && !hasAttempts && !subnetBlocked) {
                sender.sendMessage(ChatColor.RED + "IP " + ip + " is not blocked and has no login attempts.");
                if (sender instanceof Player) {
                    plugin.playSound((Player) sender, "ERROR");
                }
                return true;
            }
            // bruteForce.adminUnblockIP does the clearing; the checks above only decide whether to
            // call it.
            plugin.bruteForce.adminUnblockIP(ip);
            sender.sendMessage(ChatColor.GREEN + "IP " + ip + " has been unblocked and attempts cleared.");
            if (sender instanceof Player) {
                plugin.playSound((Player) sender, "SUCCESS");
            }
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String logEntry = String.format("[%s] IP %s - UNBLOCKED by %s", timestamp, ip, sender.getName());
            plugin.authHistory.add(logEntry);
            if (plugin.useMySQL) {
                plugin.mysqlManager.logSecurityEvent(ip, null, null, "IP_UNBLOCKED", "Unblocked by: " + sender.getName());
            }
            return true;
        }
        
        // blockedips lists IP blocks, and subnet blocks when subnet tracking is on, whose expiry
        // lies in the future, ten per page.
        if (commandName.equals("blockedips")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            int page = 1;
            if (args.length > 0) {
                try {
                    page = Integer.parseInt(args[0]);
                } catch (NumberFormatException ignored) {}
            }
            List<String> blockedIPs = new ArrayList<>();
            long currentTime = System.currentTimeMillis();
            for (Map.Entry<String, Long> entry : plugin.ipBlockedUntil.entrySet()) {
                if (currentTime < entry.getValue()) {
                    // Remaining time is cut down to whole seconds, then split: 125 s shows as 2m
                    // 5s, and 59999 ms shows as 0m 59s.
                    long remaining = (entry.getValue() - currentTime) / 1000L;
                    int minutes = (int) (remaining / 60L);
                    int seconds = (int) (remaining % 60L);
                    // Attempt counts come from the separate ipAttempts map and default to 0 when
                    // no count is kept.
                    int attempts = plugin.ipAttempts.getOrDefault(entry.getKey(), 0);
                    blockedIPs.add(ChatColor.RED + entry.getKey() + ChatColor.GRAY + " - " + ChatColor.YELLOW
                            + attempts + " attempts" + ChatColor.GRAY + " - " + ChatColor.GREEN
                            + "Unblocks in: " + minutes + "m " + seconds + "s");
                }
            }
            if (plugin.trackSubnets) {
                for (Map.Entry<String, Long> entry : plugin.subnetBlockedUntil.entrySet()) {
                    if (currentTime < entry.getValue()) {
                        long remaining = (entry.getValue() - currentTime) / 1000L;
                        int minutes = (int) (remaining / 60L);
                        int seconds = (int) (remaining % 60L);
                        int attempts = plugin.subnetAttempts.getOrDefault(entry.getKey(), 0);
                        blockedIPs.add(ChatColor.DARK_RED + "[SUBNET] " + entry.getKey() + ChatColor.GRAY
                                + " - " + ChatColor.YELLOW + attempts + " attempts" + ChatColor.GRAY + " - "
                                + ChatColor.GREEN + "Unblocks in: " + minutes + "m " + seconds + "s");
                    }
                }
            }
            int entriesPerPage = 10;
            // Paging uses the same rounding and clamping as auth history: 11 blocked entries give
            // 2 pages, and the second page shows only index 10.
            int totalPages = (int) Math.ceil((double) blockedIPs.size() / entriesPerPage);
            if (page < 1) {
                page = 1;
            }
            if (page > totalPages && totalPages > 0) {
                page = totalPages;
            }
            int startIndex = (page - 1) * entriesPerPage;
            int endIndex = Math.min(startIndex + entriesPerPage, blockedIPs.size());
            sender.sendMessage(ChatColor.GOLD + "==========[ Blocked IPs - Page " + page + "/" + totalPages + " ]==========");
            sender.sendMessage(ChatColor.GRAY + "Total blocked: " + blockedIPs.size());
            // The header and total are sent before the empty check, so an empty list still shows
            // page 1/0 and a total of 0.
            if (blockedIPs.isEmpty()) {
                sender.sendMessage(ChatColor.GREEN + "No IPs are currently blocked.");
                return true;
            }
            for (int i = startIndex; i < endIndex; i++) {
                sender.sendMessage(blockedIPs.get(i));
            }
            return true;
        }
        
        if (commandName.equals("clearloginattempts")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            if (args.length < 1) {
                sender.sendMessage(ChatColor.RED + "Usage: /clearloginattempts <player/ip>");
                return true;
            }
            String input = args[0];
            // Input made of four dot-separated groups of one to three digits is handled as an IPv4
            // address; anything else is taken as the name of an online player.
            Pattern ipPattern = Pattern.compile("^([0-9]{1,3}\\.){3}[0-9]{1,3}$");
            if (ipPattern.matcher(input).matches()) {
                // The IP has something to clear when it has recorded attempt timestamps or an
                // unexpired block.
                boolean hasAttempts = plugin.ipAttemptTimestamps.containsKey(input) && !plugin.ipAttemptTimestamps.get(input).isEmpty();
                boolean isBlocked = plugin.ipBlockedUntil.containsKey(input) && System.currentTimeMillis() < plugin.ipBlockedUntil.get(input);
                if (!hasAttempts && !isBlocked) {
                    sender.sendMessage(ChatColor.RED + "IP " + input + " has no login attempts and is not blocked.");
                    if (sender instanceof Player) {
                        plugin.playSound((Player) sender, "ERROR");
                    }
                    return true;
                }
                // clearIPAttempts does the clearing. Unlike the player path, the IP path writes no
                // history line.
                plugin.clearIPAttempts(input);
                sender.sendMessage(ChatColor.GREEN + "Cleared login attempts for IP: " + input);
            } else {
                // Only online players can be cleared by name; offline names are reported as not
                // found.
                Player target = Bukkit.getPlayer(input);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found or invalid IP address!");
                    if (sender instanceof Player) {
                        plugin.playSound((Player) sender, "ERROR");
                    }
                    return true;
                }
                UUID targetId = target.getUniqueId();
                // A player with no entry in loginAttempts, or a count of zero, is reported as
                // having nothing to clear.
                int attempts = plugin.loginAttempts.getOrDefault(targetId, 0);
                if (attempts == 0) {
                    sender.sendMessage(ChatColor.RED + "Player " + target.getName() + " has no login attempts.");
                    if (sender instanceof Player) {
                        plugin.playSound((Player) sender, "ERROR");
                    }
                    return true;
                }
                // The counter, the per-account timestamps and the shared lock entry are cleared, so
                // neither the kick limit nor the account lock carries over.
                plugin.loginAttempts.remove(targetId);
                plugin.accountAttemptTimestamps.remove(targetId);
                plugin.redisAccountLocks.remove(targetId.toString());
                sender.sendMessage(ChatColor.GREEN + "Cleared login attempts for player: " + target.getName());
                String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                String logEntry = String.format("[%s] %s (%s) - LOGIN_ATTEMPTS_CLEARED by %s", timestamp, target.getName(), targetId, sender.getName());
                plugin.authHistory.add(logEntry);
            }
            if (sender instanceof Player) {
                plugin.playSound((Player) sender, "SUCCESS");
            }
            return true;
        }
        
        // stopserver shows a title to every online player and plays a repeating warning sound.
        // After duration seconds it kicks everyone, and it shuts the server down one second later.
        if (commandName.equals("stopserver")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            // duration is in seconds and converted to ticks at 20 per second. The default of 5
            // keeps the title up for 100 ticks, with 10-tick fades in and out.
            int duration = plugin.getConfig().getInt("stop-title.duration", 5);
            String title = plugin.getConfig().getString("stop-title.title", "&cServer Stopping");
            String subtitle = plugin.getConfig().getString("stop-title.subtitle", "&eGoodbye!");
            String disconnectMessage = plugin.getConfig().getString("disconnect-messages.stop", "&6&lrAuth &r&7>> &cServer is stopping");
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendTitle(ChatColor.translateAlternateColorCodes('&', title),
                        ChatColor.translateAlternateColorCodes('&', subtitle), 10, duration * 20, 10);
            }
            // Warning sound every half second until everyone is kicked
            BukkitRunnable warningSoundTask = new BukkitRunnable() {
                @Override
                public void run() {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        plugin.playSound(player, "PANIC");
                    }
                }
            };
            // A period of 10 ticks is half a second at 20 ticks per second, and the first run
            // happens without delay.
            warningSoundTask.runTaskTimer(plugin, 0L, 10L);
            // This task fires once after duration*20 ticks, for example 100 ticks for 5 seconds.
            new BukkitRunnable() {
                @Override
                public void run() {
                    // The repeating sound task is cancelled first, so it does not keep running
                    // while players are being kicked.
                    warningSoundTask.cancel();
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        player.kickPlayer(ChatColor.translateAlternateColorCodes('&', disconnectMessage));
                    }
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    // The delayed task holds on to sender and reads its name when the task runs,
                    // not when the command was typed.
                    String logEntry = String.format("[%s] SERVER_STOP (by rAuth) initiated by %s", timestamp, sender.getName());
                    plugin.authHistory.add(logEntry);
                    if (plugin.useMySQL) {
                        plugin.mysqlManager.logSecurityEvent("SYSTEM", null, null, "SERVER_STOP_BY_RLOGIN", "Initiated by: " + sender.getName());
                    }
                    // Shutdown is scheduled 20 ticks (one second) after the kicks instead of
                    // running in the same tick.
                    Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 20L);
                }
            }.runTaskLater(plugin, duration * 20L);
            sender.sendMessage(ChatColor.GREEN + "Server will stop in " + duration + " seconds!");
            return true;
        }
        
        // restartserver follows the same steps as stopserver, with its own config keys and a
        // restart at the end.
        if (commandName.equals("restartserver")) {
            if (!sender.hasPermission("rlogin.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
                return true;
            }
            int duration = plugin.getConfig().getInt("restart-title.duration", 5);
            String title = plugin.getConfig().getString("restart-title.title", "&cServer Restarting");
            String subtitle = plugin.getConfig().getString("restart-title.subtitle", "&ePlease wait...");
            String disconnectMessage = plugin.getConfig().getString("disconnect-messages.restart", "&6&lrAuth &r&7>> &cServer is restarting");
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendTitle(ChatColor.translateAlternateColorCodes('&', title),
                        ChatColor.translateAlternateColorCodes('&', subtitle), 10, duration * 20, 10);
            }
            BukkitRunnable warningSoundTask = new BukkitRunnable() {
                @Override
                public void run() {
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        plugin.playSound(player, "PANIC");
                    }
                }
            };
            warningSoundTask.runTaskTimer(plugin, 0L, 10L);
            new BukkitRunnable() {
                @Override
                public void run() {
                    warningSoundTask.cancel();
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        player.kickPlayer(ChatColor.translateAlternateColorCodes('&', disconnectMessage));
                    }
                    String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    String logEntry = String.format("[%s] SERVER_RESTART (by rAuth) initiated by %s", timestamp, sender.getName());
                    plugin.authHistory.add(logEntry);
                    if (plugin.useMySQL) {
                        plugin.mysqlManager.logSecurityEvent("SYSTEM", null, null, "SERVER_RESTART_BY_RLOGIN", "Initiated by: " + sender.getName());
                    }
                    // Fall back to a plain shutdown when restart is unavailable
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        try {
                            // Catching Throwable rather than Exception also covers linkage errors,
                            // which are Errors and not Exceptions, so the shutdown fallback still
                            // runs.
                            Bukkit.spigot().restart();
                        } catch (Throwable t) {
                            Bukkit.shutdown();
                        }
                    }, 20L);
                }
            }.runTaskLater(plugin, duration * 20L);
            sender.sendMessage(ChatColor.GREEN + "Server will restart in " + duration + " seconds!");
            return true;
        }
        
        // Player authentication commands
        if (!(sender instanceof Player)) {
            // Everything below needs a Player, because register, login and the rest work on the
            // sender's UUID and address.
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        Player p = (Player) sender;
        UUID id = p.getUniqueId();
        // The address string feeds IP blocking and is stored on registration, so a player whose
        // address cannot be resolved is kicked instead of going on without one.
        if (p.getAddress() == null || p.getAddress().getAddress() == null) {
            p.kickPlayer(ChatColor.RED + "Connection failed. Could not resolve address.");
            return true;
        }
        // getHostAddress gives the textual IP without a port, which is the key used in the IP
        // maps.
        String ip = p.getAddress().getAddress().getHostAddress();
        
        // Checks run in a fixed order: the player must still need login, must be unregistered
        // unless forced to re-register, must give two arguments, must not be IP-blocked, must be
        // within the per-IP account limit, must pass the strength check, and the two passwords
        // must match.
        if (commandName.equals("register") || commandName.equals("reg")) {
            boolean isRegisteredPlayer = plugin.useMySQL ? plugin.mysqlManager.isPlayerRegistered(id) : plugin.getConfig().contains("users." + id);
            boolean forceRegisterPlayer = plugin.forceRegisterRequired.contains(id);
            // Membership in needsLogin marks an unauthenticated player; anyone not in it is
            // treated as already logged in.
            if (!plugin.needsLogin.contains(id)) {
                p.sendMessage(plugin.msg("already-logged"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            // A player in forceRegisterRequired may register again over an existing registration.
            if (isRegisteredPlayer && !forceRegisterPlayer) {
                p.sendMessage(plugin.msg("already-registered"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (args.length < 2) {
                p.sendMessage(plugin.msg("register-usage"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (plugin.bruteForceEnabled && plugin.isIPBlocked(ip)) {
                Long blockUntil = plugin.ipBlockedUntil.get(ip);
                // The message shows the time left from ipBlockedUntil, truncated to whole seconds;
                // 125 seconds left reads as 2 minutes and 5 seconds.
                if (blockUntil != null) {
                    long remaining = (blockUntil - System.currentTimeMillis()) / 1000L;
                    int minutes = (int) (remaining / 60L);
                    int seconds = (int) (remaining % 60L);
                    p.sendMessage(ChatColor.RED + "Your IP is blocked for " + minutes + " minutes and " + seconds + " seconds.");
                    plugin.playSound(p, "ERROR");
                    return true;
                }
            }
            // canRegisterFromIP decides the per-IP account limit; on refusal the text comes from
            // the max-accounts-per-ip.message key.
            if (!plugin.canRegisterFromIP(p)) {
                p.sendMessage(plugin.msg("max-accounts-per-ip.message"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            // Strength is checked before the confirmation match, so a weak password is rejected
            // even when the confirmation was mistyped.
            if (plugin.isPasswordWeak(args[0], p)) {
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (!args[0].equals(args[1])) {
                p.sendMessage(plugin.msg("password-mismatch"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            // The hash is stored together with the registering IP in either store; file mode
            // writes both keys before a single save.
            if (plugin.useMySQL) {
                plugin.mysqlManager.registerPlayer(id, p.getName(), plugin.hash(args[0]), ip);
            } else {
                plugin.getConfig().set("users." + id, plugin.hash(args[0]));
                plugin.getConfig().set("users-ip." + id, ip);
                plugin.saveConfig();
            }
            // Registration finishes authentication at once, passing true where the login and
            // newpass paths pass false.
            plugin.finishLogin(p, true);
            return true;
        }
        
        // Login order: the player must need login, must not be flagged for forced re-registration,
        // must be registered and must give a password. Then the IP block, the account lock and the
        // per-account attempt limit are checked, and only after that is the password compared.
        if (commandName.equals("login") || commandName.equals("l")) {
            boolean isRegisteredPlayer = plugin.useMySQL ? plugin.mysqlManager.isPlayerRegistered(id) : plugin.getConfig().contains("users." + id);
            boolean forceRegisterPlayer = plugin.forceRegisterRequired.contains(id);
            if (!plugin.needsLogin.contains(id)) {
                p.sendMessage(plugin.msg("already-logged"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            // Forced re-registration comes first: such a player is told to register even when a
            // registration already exists.
            if (forceRegisterPlayer) {
                p.sendMessage(plugin.msg("must-register-first"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (!isRegisteredPlayer) {
                p.sendMessage(plugin.msg("must-register-first"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (args.length < 1) {
                p.sendMessage(plugin.msg(p, "login-usage"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            // "-s" anywhere in the arguments asks to remember this session
            boolean saveSession = false;
            String passwordArg = args[0];
            // "-s" may appear in any position. The password is the first argument, or the second
            // when the flag comes first.
            for (String arg : args) {
                if (arg.equalsIgnoreCase("-s")) {
                    saveSession = true;
                }
            }
            // Example: /login -s secret gives args [-s, secret] and password secret; /login secret
            // -s keeps args[0].
            if (saveSession && args.length >= 2) {
                passwordArg = args[0].equalsIgnoreCase("-s") ? args[1] : args[0];
            }
            if (plugin.bruteForceEnabled && plugin.isIPBlocked(ip)) {
                Long blockUntil = plugin.ipBlockedUntil.get(ip);
                if (blockUntil != null) {
                    long remaining = (blockUntil - System.currentTimeMillis()) / 1000L;
                    int minutes = (int) (remaining / 60L);
                    int seconds = (int) (remaining % 60L);
                    p.sendMessage(ChatColor.RED + "Your IP is blocked for " + minutes + " minutes and " + seconds + " seconds.");
                    plugin.playSound(p, "ERROR");
                    return true;
                }
            }
            // isAccountLocked is consulted only when brute-force protection is on; the per-account
            // attempt limit below applies either way.
            if (plugin.bruteForceEnabled && plugin.isAccountLocked(id)) {
                p.sendMessage(ChatColor.RED + "This account has been locked due to too many failed login attempts! Please try again later.");
                plugin.playSound(p, "ERROR");
                return true;
            }
            // A player who has already used up max-login-attempts (default 3) is kicked before the
            // password is even checked.
            int maxAccountAttempts = plugin.getConfig().getInt("max-login-attempts", 3);
            int accountAttempts = plugin.loginAttempts.getOrDefault(id, 0);
            if (accountAttempts >= maxAccountAttempts) {
                p.kickPlayer(plugin.msg(p, "too-many-attempts"));
                return true;
            }
            // In MySQL mode the manager checks the plain password against its stored hash; file
            // mode reads users.<uuid> and verifies here.
            boolean passwordMatches;
            if (plugin.useMySQL) {
                passwordMatches = plugin.mysqlManager.checkPassword(id, passwordArg);
            } else {
                String storedHash = plugin.getConfig().getString("users." + id);
                passwordMatches = plugin.verifyPassword(passwordArg, storedHash);
            }
            if (passwordMatches) {
                // A right password starts the failure count over.
                plugin.loginAttempts.remove(id);
                // upgradePasswordIfNeeded receives the UUID and the verified plain password. It
                // runs on every successful login, before the session step and finishLogin.
                plugin.upgradePasswordIfNeeded(id, passwordArg);
                // A session is created only when -s was given, a session manager exists and it
                // reports itself enabled. A null token means the session limit was reached; login
                // still goes ahead.
                if (saveSession && plugin.sessionManager != null && plugin.sessionManager.isEnabled()) {
                    String token = plugin.sessionManager.createSession(id, ip);
                    if (token != null) {
                        // The player is put in finishLoginPendingSession before finishLogin is
                        // called, so the entry is already present while finishLogin runs.
                        plugin.finishLoginPendingSession.add(id);
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "session.messages.session-created", "&aSession saved! You will be remembered for %days% days on this server.")
                                .replace("%days%", String.valueOf(plugin.getConfig().getInt("session.max-days", 30)))));
                        plugin.playSound(p, "SUCCESS");
                    } else {
                        p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "session.messages.session-limit-reached", "&cSession limit reached! Use &e/rauth clearsessions &cto remove old sessions.")));
                    }
                }
                plugin.finishLogin(p, false);
            } else {
                // With the default limit of 3, failures take the count from 0 to 1 to 2 to 3. The
                // first two report 2 and then 1 attempts left, and the third kicks.
                accountAttempts++;
                plugin.loginAttempts.put(id, accountAttempts);
                if (plugin.bruteForceEnabled) {
                    // The IP-level failure is recorded separately from the per-account count, and
                    // only when brute-force protection is on.
                    plugin.recordFailedAttempt(ip, p);
                }
                // The failure that reaches the limit kicks in the same call, so no wrong-password
                // text is sent for it.
                if (accountAttempts >= maxAccountAttempts) {
                    p.kickPlayer(plugin.msg(p, "too-many-attempts"));
                } else {
                    p.sendMessage(plugin.msg(p, "wrong-password"));
                    p.sendMessage(plugin.msg(p, "attempts-left").replace("%left%", String.valueOf(maxAccountAttempts - accountAttempts)));
                    plugin.playSound(p, "ERROR");
                }
                // The webhook receives the new attempt number. The webhook notice and the
                // WRONG_PASSWORD history event go out on both the warning path and the kick path.
                if (plugin.webhookNotifier != null) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("attempt", String.valueOf(accountAttempts));
                    plugin.webhookNotifier.send("wrong-password", p, placeholders);
                }
                plugin.logAuthEvent(p, "WRONG_PASSWORD", "Attempt " + accountAttempts + "/" + maxAccountAttempts);
            }
            return true;
        }
        
        // Two-factor commands: code answers a pending login challenge, enable starts or confirms
        // setup, disable removes 2FA with a valid code, and anything else shows status. The player
        // must be registered, and TOTP must be enabled with its manager present.
        if (commandName.equals("2fa") || commandName.equals("totp") || commandName.equals("twofactor")) {
            boolean isRegisteredPlayer = plugin.useMySQL ? plugin.mysqlManager.isPlayerRegistered(id) : plugin.getConfig().contains("users." + id);
            if (!isRegisteredPlayer) {
                p.sendMessage(plugin.msg(p, "must-register-first"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (!plugin.totpEnabled || plugin.totpManager == null) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.disabled", "&cTwo-factor authentication is disabled.")));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (args.length >= 1 && args[0].equalsIgnoreCase("code")) {
                // code is accepted only while the player is in awaiting2FA.
                if (!plugin.awaiting2FA.contains(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.not-required", "&cNo 2FA code is required right now.")));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                if (args.length < 2) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.code-usage", "&eUsage: /2fa code <code>")));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                // A blocked player gets the lock message with two-factor.lock-minutes filled in
                // (default 10), and the code is not checked.
                if (plugin.is2FABlocked(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.locked", "&cToo many failed attempts! Please wait %minutes% minutes.")
                            .replace("%minutes%", String.valueOf(plugin.getConfig().getInt("two-factor.lock-minutes", 10)))));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                // The typed code is checked against the stored secret. Success hands over to
                // finish2FA; failure records a 2FA failure toward the lock and logs WRONG_2FA.
                String secret = plugin.totpManager.getSecret(id);
                if (plugin.totpManager.validateCode(secret, args[1])) {
                    plugin.finish2FA(p);
                } else {
                    plugin.record2FAFailure(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.invalid-code", "&cInvalid 2FA code!")));
                    plugin.playSound(p, "ERROR");
                    plugin.logAuthEvent(p, "WRONG_2FA", "Attempt");
                }
                return true;
            }
            // Second step of enabling: confirm the pending secret with a code
            if (args.length >= 2 && args[0].equalsIgnoreCase("enable")) {
                // This two-argument form must be tested before the one-argument enable below,
                // which would otherwise also match /2fa enable 123456. It confirms the secret held
                // in totpPendingEnable.
                String secret = plugin.totpPendingEnable.get(id);
                if (secret == null) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.enable-start-first", "&cRun &e/2fa enable &cfirst to generate your secret.")));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                // Only a code that is valid for the pending secret makes it permanent, and the
                // pending entry is removed after the secret is saved. A wrong code leaves it
                // pending for another try.
                if (plugin.totpManager.validateCode(secret, args[1])) {
                    plugin.totpManager.setSecret(id, secret);
                    plugin.totpPendingEnable.remove(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.enabled", "&aTwo-factor authentication enabled! You will need a code on every login.")));
                    plugin.playSound(p, "SUCCESS");
                    plugin.logAuthEvent(p, "TWO_FA_ENABLED", null);
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.invalid-code", "&cInvalid 2FA code!")));
                    plugin.playSound(p, "ERROR");
                }
                return true;
            }
            // First step of enabling: generate and show a secret
            if (args.length >= 1 && args[0].equalsIgnoreCase("enable")) {
                // Setup may start only after full login: a player who still needs login or is
                // still awaiting 2FA is refused.
                if (plugin.needsLogin.contains(id) || plugin.awaiting2FA.contains(id)) {
                    p.sendMessage(plugin.msg(p, "must-login-first"));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                if (plugin.totpManager.hasSecret(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.already-enabled", "&cTwo-factor authentication is already enabled for your account.")));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                // An existing pending secret is reused, so running /2fa enable again shows the
                // same secret instead of replacing one already scanned.
                String secret = plugin.totpPendingEnable.get(id);
                if (secret == null) {
                    secret = plugin.totpManager.generateSecret();
                    plugin.totpPendingEnable.put(id, secret);
                }
                // The secret and the player's name are filled into the message; the default text
                // also shows an otpauth URI for authenticator apps.
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.enable-secret",
                        "&aScan this secret with your authenticator app:\n&b%secret%\n&7(or use: &fotpauth://totp/rAuth:%player%?secret=%secret%&issuer=rAuth&7)\n&eThen confirm with &b/2fa enable <code>")
                        .replace("%secret%", secret).replace("%player%", p.getName())));
                plugin.playSound(p, "WARN");
                return true;
            }
            // Disabling needs a code that is currently valid for the stored secret; the account
            // password plays no part here.
            if (args.length >= 1 && args[0].equalsIgnoreCase("disable")) {
                if (!plugin.totpManager.hasSecret(id)) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.not-enabled", "&cTwo-factor authentication is not enabled for your account.")));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                if (args.length < 2) {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.disable-usage", "&eUsage: /2fa disable <code>")));
                    plugin.playSound(p, "ERROR");
                    return true;
                }
                String secret = plugin.totpManager.getSecret(id);
                if (plugin.totpManager.validateCode(secret, args[1])) {
                    plugin.totpManager.removeSecret(id);
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.disabled", "&aTwo-factor authentication disabled.")));
                    plugin.playSound(p, "SUCCESS");
                    plugin.logAuthEvent(p, "TWO_FA_DISABLED", null);
                } else {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.invalid-code", "&cInvalid 2FA code!")));
                    plugin.playSound(p, "ERROR");
                }
                return true;
            }
            // With no subcommand or an unknown one, the current status is shown; both status words
            // come from config with their own defaults.
            boolean hasSecret = plugin.totpManager.hasSecret(id);
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "two-factor.messages.status", "&7Two-factor authentication: &e%status%")
                    .replace("%status%", hasSecret ? plugin.text(p, "two-factor.messages.status-enabled", "&aENABLED")
                            : plugin.text(p, "two-factor.messages.status-disabled", "&cDISABLED"))));
            plugin.playSound(p, "WARN");
            return true;
        }
        
        // Language selection needs the locale system enabled and its manager present.
        if (commandName.equals("language") || commandName.equals("lang") || commandName.equals("locale")) {
            if (plugin.localeManager == null || !plugin.localesEnabled) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "locales.messages.disabled", "&cThe language system is disabled.")));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (args.length < 1) {
                // With no argument, the current locale and the available codes are listed.
                String current = plugin.localeManager.getLocale(id);
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "locales.messages.current", "&7Your language: &e%locale%").replace("%locale%", current)));
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "locales.messages.usage", "&eUsage: /language <code>")
                        + " &7(" + String.join(", ", plugin.localeManager.getAvailable()) + ")"));
                plugin.playSound(p, "WARN");
                return true;
            }
            // The code is lowercased before the availability check and stored in that form.
            String code = args[0].toLowerCase();
            if (!plugin.localeManager.isAvailable(code)) {
                p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "locales.messages.not-available", "&cThat language is not available.")
                        + " &7(" + String.join(", ", plugin.localeManager.getAvailable()) + ")"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            plugin.localeManager.setLocale(id, code);
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.text(p, "locales.messages.changed", "&aLanguage set to &e%locale%&a!").replace("%locale%", code)));
            plugin.playSound(p, "SUCCESS");
            return true;
        }
        
        // changepass needs a logged-in player and three arguments: old, new and confirm. The new
        // password's strength is checked first, then the old password, then the confirmation
        // match.
        if (commandName.equals("changepass")) {
            if (plugin.needsLogin.contains(id)) {
                p.sendMessage(plugin.msg("must-login-first"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (args.length < 3) {
                p.sendMessage(plugin.msg("changepass-usage"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (plugin.isPasswordWeak(args[1], p)) {
                plugin.playSound(p, "ERROR");
                return true;
            }
            boolean oldPasswordCorrect;
            if (plugin.useMySQL) {
                oldPasswordCorrect = plugin.mysqlManager.checkPassword(id, args[0]);
            } else {
                String storedHash = plugin.getConfig().getString("users." + id);
                oldPasswordCorrect = plugin.verifyPassword(args[0], storedHash);
            }
            if (!oldPasswordCorrect) {
                p.sendMessage(plugin.msg("old-password-wrong"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            if (!args[1].equals(args[2])) {
                p.sendMessage(plugin.msg("password-mismatch"));
                plugin.playSound(p, "ERROR");
                return true;
            }
            // The new hash replaces the old one in whichever store is active.
            if (plugin.useMySQL) {
                plugin.mysqlManager.changePassword(id, plugin.hash(args[1]));
            } else {
                plugin.getConfig().set("users." + id, plugin.hash(args[1]));
                plugin.saveConfig();
            }
            p.sendMessage(plugin.msg("password-changed"));
            plugin.playSound(p, "SUCCESS");
            return true;
        }
        
        // The admin permission is part of the match condition; without it the command goes on to
        // the final return with no message.
        if (commandName.equals("setauthspawn") && p.hasPermission("rlogin.admin")) {
            plugin.saveLocation(p.getLocation(), "spawns.auth-lobby");
            p.sendMessage(plugin.msg("auth-spawn-set"));
            plugin.playSound(p, "SUCCESS");
            return true;
        }
        
        if (commandName.equals("setmainspawn") && p.hasPermission("rlogin.admin")) {
            plugin.saveLocation(p.getLocation(), "spawns.main");
            p.sendMessage(plugin.msg("main-spawn-set"));
            plugin.playSound(p, "SUCCESS");
            return true;
        }
        
        // Any command name not matched above ends here silently, still returning true.
        return true;
    }
    
    /**
     * Prints only top-level config keys, one line each, and stops after 50 entries.
     */
    private void listConfig(CommandSender sender) {
        // The section at the empty path is requested; if it comes back null, a message is sent and
        // nothing is listed.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("");
        if (section == null) {
            sender.sendMessage(ChatColor.RED + "No configuration sections found.");
            return;
        }
        
        // List root level keys
        int count = 0;
        // getKeys(false) yields direct children only, so nested settings appear through their
        // section's toString.
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            String displayValue;
            
            // Strings, ints, booleans and doubles print as text; lists print as an item count such
            // as [3 items]; any other value uses toString.
            if (value instanceof String) {
                displayValue = (String) value;
            } else if (value instanceof Integer) {
                displayValue = value.toString();
            } else if (value instanceof Boolean) {
                displayValue = value.toString();
            } else if (value instanceof Double) {
                displayValue = value.toString();
            } else if (value instanceof List) {
                displayValue = "[" + ((List<?>) value).size() + " items]";
            } else {
                displayValue = value.toString();
            }
            
            sender.sendMessage(ChatColor.YELLOW + key + ChatColor.GRAY + " = " + ChatColor.WHITE + displayValue);
            count++;
            // The count is checked after each line, so at most 50 entries print before the notice
            // and the loop ends.
            if (count >= 50) {
                sender.sendMessage(ChatColor.GRAY + "... (showing first 50 entries)");
                break;
            }
        }
        
        if (count == 0) {
            sender.sendMessage(ChatColor.GRAY + "No entries found in root section.");
        }
    }
    
    /**
     * Maps a player name to the UUID of a registered account, or returns null when none matches.
     */
    private UUID resolveUUIDByName(String playerName) {
        // MySQL mode leaves the lookup entirely to the database.
        if (plugin.useMySQL) {
            return plugin.mysqlManager.getUUIDFromName(playerName);
        }
        // File mode scans the users section, skips keys that are not valid UUIDs, and returns the
        // first entry whose offline-player name matches ignoring case. An account whose name the
        // server does not know cannot be found this way.
        if (plugin.getConfig().contains("users")) {
            for (String key : plugin.getConfig().getConfigurationSection("users").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(key);
                    OfflinePlayer off = Bukkit.getOfflinePlayer(uuid);
                    // getName can be null for a player the server has no record of, so it is
                    // checked before comparing.
                    if (off.getName() != null && off.getName().equalsIgnoreCase(playerName)) {
                        return uuid;
                    }
                } catch (IllegalArgumentException ignored) {}
            }
        }
        // Callers treat null as player not found.
        return null;
    }
}
