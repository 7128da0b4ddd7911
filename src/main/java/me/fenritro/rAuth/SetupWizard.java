/*
 * Builds a chest-menu setup wizard that lets a player view and change plugin config values in
 * game. openWizard shows a 27-slot main page with one icon per feature section. Left-clicking an
 * icon flips that section's enabled flag; right-clicking opens a page listing the section's keys.
 * On that page, boolean keys can be flipped in place, and other keys are edited by typing the new
 * value in chat, which onChat passes to processInput on the main thread. Two maps link these
 * steps: openPages holds the page a player is viewing, and pendingInput holds the key that their
 * next chat message will set.
 */
package me.fenritro.rAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a listener, so the click, drag, close and chat handlers below run for every
 * player; each handler first checks openPages or pendingInput and returns early for players who
 * are not using the wizard.
 */
public class SetupWizard implements Listener {

    private final rAuth plugin;

    /** Maps player UUID → which category page they are currently viewing (empty = main page). */
    private final Map<UUID, String> openPages = new HashMap<>();
    /** Maps player UUID → the config path they are about to edit (chat input). */
    private final Map<UUID, String> pendingInput = new ConcurrentHashMap<>();

    // Known feature sections and the keys within them that admins care about
    private static final Map<String, String[]> FEATURE_OPTIONS = new LinkedHashMap<>();
    static {
        // Insertion order matters: openMainPage puts the sections into slots 0, 1, 2… in this
        // order, and resolveFeatureKey maps a clicked slot back to a key with the same order, so
        // for example slot 2 means "two-factor". Within each section, the index of a key in its
        // array is its slot on the feature page.
        FEATURE_OPTIONS.put("session", new String[]{
                "session.enabled",
                "session.max-days",
                "session.max-sessions-per-player",
                "session.auto-login",
                "session.bypass-bot-protection",
                "session.show-tip"
        });
        FEATURE_OPTIONS.put("email-recovery", new String[]{
                "email-recovery.enabled",
                "email-recovery.code-length",
                "email-recovery.code-ttl-minutes",
                "email-recovery.max-attempts",
                "email-recovery.resend-cooldown-seconds"
        });
        FEATURE_OPTIONS.put("two-factor", new String[]{
                "two-factor.enabled",
                "two-factor.code-length",
                "two-factor.code-ttl-seconds",
                "two-factor.max-attempts",
                "two-factor.lock-minutes",
                "two-factor.require-on-auto-login",
                "two-factor.timeout-seconds"
        });
        FEATURE_OPTIONS.put("bot-protection", new String[]{
                "bot-protection.enabled",
                "bot-protection.max-attempts",
                "bot-protection.kick-after",
                "bot-protection.ip-ban-after",
                "bot-protection.ip-ban-time",
                "bot-protection.session-timeout-minutes",
                "bot-protection.kick-on-success"
        });
        FEATURE_OPTIONS.put("brute-force-protection", new String[]{
                "brute-force-protection.enabled",
                "brute-force-protection.max-attempts-per-ip",
                "brute-force-protection.max-attempts-per-account",
                "brute-force-protection.block-duration-minutes",
                "brute-force-protection.reset-attempts-after-hours",
                "brute-force-protection.track-subnets",
                "brute-force-protection.subnet-mask",
                "brute-force-protection.notify-admins-on-block",
                "brute-force-protection.enable-progressive-blocking",
                "brute-force-protection.enable-ip-whitelist",
                "brute-force-protection.enable-ip-blacklist"
        });
        FEATURE_OPTIONS.put("word-blocking", new String[]{
                "word-blocking.enabled",
                "word-blocking.max-warnings",
                "word-blocking.block-time-minutes",
                "word-blocking.increase-block-time"
        });
        FEATURE_OPTIONS.put("anti-vpn", new String[]{
                "anti-vpn.enabled"
        });
        FEATURE_OPTIONS.put("country-filter", new String[]{
                "country-filter.enabled"
        });
        FEATURE_OPTIONS.put("continent-filter", new String[]{
                "continent-filter.enabled"
        });
        FEATURE_OPTIONS.put("argon2", new String[]{
                "argon2.enabled",
                "argon2.iterations",
                "argon2.memory-kib",
                "argon2.parallelism",
                "argon2.upgrade-legacy-hashes"
        });
        FEATURE_OPTIONS.put("redis", new String[]{
                "redis.enabled",
                "redis.host",
                "redis.port",
                "redis.password",
                "redis.database",
                "redis.key-prefix",
                "redis.sync-interval-seconds"
        });
        FEATURE_OPTIONS.put("name-change", new String[]{
                "name-change.enabled",
                "name-change.auto-detect",
                "name-change.notify-admins",
                "name-change.update-stored-name"
        });
        FEATURE_OPTIONS.put("locales", new String[]{
                "locales.enabled",
                "locales.default-locale"
        });
        FEATURE_OPTIONS.put("metrics", new String[]{
                "metrics.enabled",
                "metrics.plugin-id"
        });
        FEATURE_OPTIONS.put("discord-webhooks", new String[]{
                "discord-webhooks.enabled",
                "discord-webhooks.username",
                "discord-webhooks.timeout-seconds",
                "discord-webhooks.queue-capacity"
        });
        FEATURE_OPTIONS.put("placeholders", new String[]{
                "placeholders.enabled"
        });
    }

    /**
     * Icons for the main page; a section with no entry here falls back to PAPER. None of these
     * materials is BARRIER, ARROW or EMERALD_BLOCK, which the click handler treats as buttons.
     */
    private static final Map<String, Material> FEATURE_ICONS = new HashMap<>();
    static {
        FEATURE_ICONS.put("session", Material.CLOCK);
        FEATURE_ICONS.put("email-recovery", Material.WRITABLE_BOOK);
        FEATURE_ICONS.put("two-factor", Material.END_CRYSTAL);
        FEATURE_ICONS.put("bot-protection", Material.ZOMBIE_HEAD);
        FEATURE_ICONS.put("brute-force-protection", Material.IRON_SWORD);
        FEATURE_ICONS.put("word-blocking", Material.NAME_TAG);
        FEATURE_ICONS.put("anti-vpn", Material.SHIELD);
        FEATURE_ICONS.put("country-filter", Material.FILLED_MAP);
        FEATURE_ICONS.put("continent-filter", Material.FILLED_MAP);
        FEATURE_ICONS.put("argon2", Material.CHEST);
        FEATURE_ICONS.put("redis", Material.REDSTONE);
        FEATURE_ICONS.put("name-change", Material.BOOK);
        FEATURE_ICONS.put("locales", Material.OAK_SIGN);
        FEATURE_ICONS.put("metrics", Material.COMPASS);
        FEATURE_ICONS.put("discord-webhooks", Material.PAPER);
        FEATURE_ICONS.put("placeholders", Material.PAINTING);
    }

    public SetupWizard(rAuth plugin) {
        this.plugin = plugin;
    }

    /** Whether the setup wizard is enabled in the config. */
    boolean isEnabled() {
        // If the key is missing, the wizard counts as enabled.
        return plugin.getConfig().getBoolean("setup-wizard.enabled", true);
    }

    /**
     * Opens the setup wizard main page for a player.
     */
    public void openWizard(Player p) {
        // When the wizard is disabled, the player gets only the localized message, and no
        // inventory is opened or recorded.
        if (!isEnabled()) {
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.text(p, "setup-wizard.messages.feature-disabled",
                            "&cThis feature is disabled in the config.")));
            return;
        }
        openMainPage(p);
        p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.text(p, "setup-wizard.messages.opened", "&aSetup wizard opened!")));
        plugin.sfx(p, "setup-wizard.sounds.open", null);
    }

    // ── Main page ────────────────────────────────────────────────────────────

    private void openMainPage(Player p) {
        // The main page and the feature pages use the same 27-slot size. That gives three rows, so
        // onInventoryClick can treat any raw slot from 27 up as the player's own inventory.
        Inventory inv = Bukkit.createInventory(null, 27,
                ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("setup-wizard.main-title", "&8rAuth Setup")));

        int slot = 0;
        for (Map.Entry<String, String[]> entry : FEATURE_OPTIONS.entrySet()) {
            // Stops before slot 26 so the close button always has its place. The 16 sections shown
            // here fill slots 0–15.
            if (slot >= 26) break;
            String feature = entry.getKey();
            // A section with no enabled key shows as enabled, and the left-click toggle uses the
            // same true default.
            boolean enabled = plugin.getConfig().getBoolean(feature + ".enabled", true);

            ItemStack item = new ItemStack(FEATURE_ICONS.getOrDefault(feature, Material.PAPER));
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&',
                    (enabled ? "&a" : "&c") + formatName(feature)));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Status: " + (enabled
                    ? ChatColor.GREEN + "ENABLED"
                    : ChatColor.RED + "DISABLED"));
            lore.add("");
            lore.add(ChatColor.YELLOW + "Left-click: toggle " + formatName(feature));
            lore.add(ChatColor.YELLOW + "Right-click: open options");
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(slot++, item);
        }

        // Slot 26 is not occupied by any feature (27 slots, indices 0-26)
        inv.setItem(26, makeButton(Material.BARRIER,
                "setup-wizard.messages.close", "&cClose", "&7Closes the setup wizard."));

        p.openInventory(inv);
        // Recorded after openInventory. Opening a new inventory closes the previous one, and
        // onInventoryClose then removes the player's entry, so putting the entry first would lose
        // it. The empty string marks the main page.
        openPages.put(p.getUniqueId(), "");
    }

    // ── Category page ─────────────────────────────────────────────────────────

    private void openFeaturePage(Player p, String feature) {
        // The title is the configured main title plus the section name, for example "… - Brute
        // Force Protection".
        Inventory inv = Bukkit.createInventory(null, 27,
                ChatColor.translateAlternateColorCodes('&',
                        plugin.getConfig().getString("setup-wizard.main-title", "&8rAuth Setup"))
                        + " - " + formatName(feature));

        String[] options = FEATURE_OPTIONS.get(feature);
        int slot = 0;
        for (String path : options) {
            // Keeps options in the top two rows (slots 0–17), leaving the third row for Back at 22
            // and Save at 26. The longest section has 11 keys, so none are cut off.
            if (slot >= 18) break;
            inv.setItem(slot++, buildOptionItem(path));
        }

        inv.setItem(22, makeButton(Material.ARROW,
                "setup-wizard.messages.back", "&7Back", "&7Return to the main page."));
        inv.setItem(26, makeButton(Material.EMERALD_BLOCK,
                "setup-wizard.messages.saved", "&aSave & Close", "&7Saves the configuration and closes."));

        p.openInventory(inv);
        openPages.put(p.getUniqueId(), feature);
    }

    private ItemStack buildOptionItem(String path) {
        Object value = plugin.getConfig().get(path);
        // A value that is null or of another type is not a boolean, so it gets PAPER and the "type
        // a value" hint. A missing key shows as "<not set>" through formatValue.
        boolean isBoolean = value instanceof Boolean;
        String display = ChatColor.translateAlternateColorCodes('&', formatValue(value));

        // Mask passwords
        if (path.endsWith("password") && value instanceof String && !((String) value).isEmpty()) {
            // Only non-empty strings under keys ending in "password" are hidden, such as
            // redis.password. An empty value still shows its bare colour code.
            display = "********";
        }

        ItemStack item = new ItemStack(isBoolean
                ? ((Boolean) value ? Material.GREEN_WOOL : Material.RED_WOOL)
                : Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + formatName(path));
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Value: " + ChatColor.WHITE + display);
        lore.add("");
        if (isBoolean) {
            lore.add(ChatColor.YELLOW + "Left-click: toggle");
            lore.add(ChatColor.YELLOW + "Right-click: type a value");
        } else {
            lore.add(ChatColor.YELLOW + "Left-click: type a value");
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a button item whose display name and single lore line both have their '&' colour
     * codes translated. The click handler recognises buttons by material alone, not by name.
     */
    private ItemStack makeButton(Material material, String lorePath, String name, String loreDefault) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
        meta.setLore(Arrays.asList(ChatColor.translateAlternateColorCodes('&', loreDefault)));
        item.setItemMeta(meta);
        return item;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private String formatName(String key) {
        // Gets the last segment of a dotted key and title-cases it
        String base = key.contains(".") ? key.substring(key.lastIndexOf('.') + 1) : key;
        // Uses the part after the last dot, splits it on hyphens and capitalises each word. For
        // example, "brute-force-protection.max-attempts-per-ip" becomes "Max Attempts Per Ip" and
        // "session" becomes "Session". Empty pieces from doubled hyphens are skipped, and trim
        // removes the trailing space.
        String[] words = base.split("-");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (!w.isEmpty()) {
                sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private String formatValue(Object value) {
        // Returns text with '&' colour codes still in it. Callers translate it, and the
        // value-changed message does so after substituting it.
        if (value == null) return "&7<not set>";
        if (value instanceof Boolean) return ((Boolean) value) ? "&atrue" : "&cfalse";
        return "&f" + value.toString();
    }

    // ── Event Handlers ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        String feature = openPages.get(p.getUniqueId());
        // A null entry means the player has no wizard page open. An empty string means the main
        // page, and any other value names the feature page.
        if (feature == null) return; // not our inventory

        // The click is cancelled before any other check, so the player cannot take or move items
        // anywhere while the wizard is open, even in their own inventory.
        e.setCancelled(true);
        if (e.getCurrentItem() == null || !e.getCurrentItem().hasItemMeta()) return;

        Material type = e.getCurrentItem().getType();
        int slot = e.getRawSlot();
        // Raw slots 27 and up belong to the player's own inventory below the menu, so clicks there
        // only stay cancelled.
        if (slot >= 27) return;

        // Close button
        if (type == Material.BARRIER) {
            // closeInventory fires the close event, which also clears the entry; the explicit
            // remove keeps this branch independent of that.
            p.closeInventory();
            openPages.remove(p.getUniqueId());
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.text(p, "setup-wizard.messages.cancelled", "&cSetup cancelled.")));
            plugin.sfx(p, "setup-wizard.sounds.cancel", null);
            return;
        }

        // Save button
        if (type == Material.EMERALD_BLOCK) {
            p.closeInventory();
            openPages.remove(p.getUniqueId());
            // Each toggle and typed edit has already been saved and reloaded. This writes the
            // current config again before closing.
            plugin.saveConfig();
            plugin.reloadConfiguration();
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.text(p, "setup-wizard.messages.saved", "&aConfiguration saved!")));
            plugin.sfx(p, "setup-wizard.sounds.save", null);
            return;
        }

        // Back button
        if (type == Material.ARROW) {
            // Only the feature page has an ARROW, so this always leads back from a feature page to
            // the main page.
            openMainPage(p);
            plugin.sfx(p, "setup-wizard.sounds.click", null);
            return;
        }

        if (feature.isEmpty()) {
            // Main page: find which feature was clicked
            String featureKey = resolveFeatureKey(slot);
            // Returns null for any slot past the last section, such as an empty slot between the
            // icons and the close button.
            if (featureKey == null) return;

            if (e.isRightClick()) {
                openFeaturePage(p, featureKey);
                plugin.sfx(p, "setup-wizard.sounds.click", null);
            } else {
                // Clicks that are not right-clicks, including shift- and middle-clicks, toggle the
                // section. The page is then rebuilt so the icon colour and status match the saved
                // value.
                boolean current = plugin.getConfig().getBoolean(featureKey + ".enabled", true);
                plugin.getConfig().set(featureKey + ".enabled", !current);
                plugin.saveConfig();
                plugin.reloadConfiguration();
                openMainPage(p);
                plugin.sfx(p, "setup-wizard.sounds.click", null);
            }
            return;
        }

        // Feature category page: clicking an item edits that config path
        String[] options = FEATURE_OPTIONS.get(feature);
        // Feature pages put option i in slot i, so the slot number indexes the options array
        // directly. Slots beyond the options are ignored.
        if (slot < 0 || slot >= options.length) return;
        String path = options[slot];
        Object value = plugin.getConfig().get(path);

        if (value instanceof Boolean) {
            // Only a plain left-click flips a boolean. Right-clicks and shift-clicks ask for a
            // typed value instead, which processInput checks against "true" or "false".
            if (e.isLeftClick() && !e.isShiftClick()) {
                plugin.getConfig().set(path, !(Boolean) value);
                plugin.saveConfig();
                plugin.reloadConfiguration();
                openFeaturePage(p, feature);
                plugin.sfx(p, "setup-wizard.sounds.click", null);
            } else {
                requestInput(p, path);
            }
        } else {
            requestInput(p, path);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent e) {
        // Drags come as their own event and not as clicks, so they need a separate cancel while a
        // wizard page is recorded.
        if (e.getWhoClicked() instanceof Player
                && openPages.containsKey(e.getWhoClicked().getUniqueId())) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        if (e.getPlayer() instanceof Player) {
            // Runs on every close, including the automatic one when another wizard page replaces
            // the current inventory. Those openers put the entry back afterwards.
            openPages.remove(e.getPlayer().getUniqueId());
        }
    }

    private void requestInput(Player p, String path) {
        // Stored before the inventory closes, so the next chat message is taken as input even
        // though no wizard page stays open.
        pendingInput.put(p.getUniqueId(), path);
        p.closeInventory();
        p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.text(p, "setup-wizard.messages.input-requested",
                        "&eType the new value in chat (type &ccancel &eto abort):")));
        // Shows the raw key and its current value. Passwords are not masked here, unlike on the
        // option item.
        p.sendMessage(ChatColor.GRAY + path + " = " + ChatColor.translateAlternateColorCodes('&', formatValue(plugin.getConfig().get(path))));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        Player p = e.getPlayer();
        // This event fires off the main thread, which is why pendingInput is a ConcurrentHashMap
        // while openPages, used only by inventory events, is a plain HashMap.
        String path = pendingInput.get(p.getUniqueId());
        if (path == null) return;

        // Cancelling stops the typed value from being broadcast as a normal chat message.
        e.setCancelled(true);
        // The trimmed text is captured now and the config change is deferred with runTask, because
        // config writes and inventory opening belong on the server's main thread.
        String input = e.getMessage().trim();

        // Run on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> processInput(p, path, input));
    }

    private void processInput(Player p, String path, String input) {
        // Removed first, so that after any outcome (cancel, bad value or success) the player's
        // next chat message is ordinary chat again. An invalid value is not asked for a second
        // time.
        pendingInput.remove(p.getUniqueId());

        if (input.equalsIgnoreCase("cancel")) {
            p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    plugin.text(p, "setup-wizard.messages.cancelled", "&cSetup cancelled.")));
            // If no page is recorded for the player, the main page is opened instead of a feature
            // page.
            String cancelledFeature = openPages.get(p.getUniqueId());
            if (cancelledFeature != null && !cancelledFeature.isEmpty()) {
                openFeaturePage(p, cancelledFeature);
            } else {
                openMainPage(p);
            }
            plugin.sfx(p, "setup-wizard.sounds.cancel", null);
            return;
        }

        // The type of the stored value decides how the input is parsed. For example, if
        // two-factor.code-length holds 6 and the player types "8", the Integer 8 is stored, while
        // "8a" is rejected.
        Object current = plugin.getConfig().get(path);
        boolean valid = true;

        // Only "true" or "false" in any letter case are accepted. Boolean.parseBoolean alone would
        // turn any other word into false.
        if (current instanceof Boolean) {
            if (input.equalsIgnoreCase("true") || input.equalsIgnoreCase("false")) {
                plugin.getConfig().set(path, Boolean.parseBoolean(input));
            } else {
                valid = false;
            }
        } else if (current instanceof Integer) {
            try {
                plugin.getConfig().set(path, Integer.parseInt(input));
            } catch (NumberFormatException ignored) {
                valid = false;
            }
        } else if (current instanceof Double) {
            try {
                plugin.getConfig().set(path, Double.parseDouble(input));
            } catch (NumberFormatException ignored) {
                valid = false;
            }
        } else {
            // Values of any other type, including missing keys and longs, are stored as the raw
            // string typed.
            plugin.getConfig().set(path, input);
        }

        if (!valid) {
            String message = plugin.text(p, "setup-wizard.messages.invalid-value", "&cInvalid value!");
            // A failed Double parse uses the generic invalid-value message, because only Integer
            // and Boolean have their own messages.
            if (current instanceof Integer) {
                message = plugin.text(p, "setup-wizard.messages.invalid-number", "&cThat is not a valid number!");
            } else if (current instanceof Boolean) {
                message = plugin.text(p, "setup-wizard.messages.invalid-boolean",
                        "&cThat is not a valid true/false value!");
            }
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            plugin.sfx(p, "setup-wizard.sounds.error", null);
            return;
        }

        // Changes are saved and reloaded only when the value parsed successfully. Invalid input
        // leaves the config untouched.
        plugin.saveConfig();
        plugin.reloadConfiguration();

        // The value is read back from the reloaded config and formatted, and its colour codes are
        // translated together with the rest of the message after %value% is replaced.
        p.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.text(p, "setup-wizard.messages.value-changed",
                        "&aValue updated: &e%value%").replace("%value%",
                        formatValue(plugin.getConfig().get(path)))));

        // Reopens the page recorded for the player, or the main page when none is recorded, then
        // plays the click sound.
        String feature = openPages.get(p.getUniqueId());
        if (feature != null && !feature.isEmpty()) {
            openFeaturePage(p, feature);
        } else {
            openMainPage(p);
        }

        plugin.sfx(p, "setup-wizard.sounds.click", null);
    }

    /**
     * Walks the section keys in insertion order to find the one whose position equals the slot.
     * This matches the order openMainPage used to fill slots 0–15, and returns null for slots past
     * the last section.
     */
    private String resolveFeatureKey(int slot) {
        int i = 0;
        for (String key : FEATURE_OPTIONS.keySet()) {
            if (i == slot) return key;
            i++;
        }
        return null;
    }
}
