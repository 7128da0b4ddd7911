/*
 * Resolves player-facing messages from per-language YAML files in the data folder's languages
 * directory. When a text is missing it falls back to the default language, then to the main
 * config. reload reads the locales settings, empties the cache and copies bundled language files
 * that are not yet on disk. text uses the player's stored language and reads files through load,
 * which parses each file once per reload. Player choices live in the main config under
 * languages.<uuid>. Until reload runs, the defaults hold: enabled, "en", and an empty available
 * list.
 */
package me.fenritro.rAuth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LocaleManager {

    private final rAuth plugin;
    private final File languagesFolder;
    /**
     * Keyed by lower-case code and holding only parsed files. A missing file is looked up on disk
     * again on every request.
     */
    private final Map<String, FileConfiguration> cache = new HashMap<>();
    private String defaultLocale = "en";
    private boolean enabled = true;
    private List<String> available = new ArrayList<>();

    public LocaleManager(rAuth plugin) {
        this.plugin = plugin;
        this.languagesFolder = new File(plugin.getDataFolder(), "languages");
    }

    void reload() {
        this.enabled = plugin.getConfig().getBoolean("locales.enabled", true);
        this.defaultLocale = plugin.getConfig().getString("locales.default-locale", "en");
        this.available = plugin.getConfig().getStringList("locales.available");
        // An empty list falls back to the default locale, so at least that file is copied and
        // counted as available.
        if (available.isEmpty()) {
            available.add(defaultLocale);
        }
        cache.clear();
        if (!languagesFolder.exists()) {
            languagesFolder.mkdirs();
        }
        copyBundledLanguages();
    }

    /**
     * Files already on disk are never overwritten, so edits survive reload. A code with no bundled
     * resource is skipped without a warning.
     */
    private void copyBundledLanguages() {
        for (String code : available) {
            File target = new File(languagesFolder, code + ".yml");
            if (target.exists()) {
                continue;
            }
            try (InputStream in = plugin.getResource("languages/" + code + ".yml")) {
                if (in != null) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to copy language file '" + code + "': " + e.getMessage());
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public List<String> getAvailable() {
        return Collections.unmodifiableList(available);
    }

    /**
     * The lower-cased code must appear in available and have a file on disk. A list entry written
     * with capitals therefore never matches.
     */
    public boolean isAvailable(String code) {
        if (code == null) {
            return false;
        }
        String normalized = code.toLowerCase(Locale.ROOT);
        return available.contains(normalized) && new File(languagesFolder, normalized + ".yml").exists();
    }

    public String getLocale(UUID id) {
        if (id == null) {
            return defaultLocale;
        }
        // Returns the code as saved, which setLocale lower-cases, or the default locale when
        // nothing is stored.
        return plugin.getConfig().getString("languages." + id, defaultLocale);
    }

    /**
     * The code is not checked against available, and the config is saved immediately.
     */
    public void setLocale(UUID id, String code) {
        plugin.getConfig().set("languages." + id, code.toLowerCase(Locale.ROOT));
        plugin.saveConfig();
    }

    /**
     * Example: a player stored as "de" with default "en" asking for messages.login gets the de
     * file's value, else the en file's, else the main config's value at that path, else def. When
     * locales are disabled the lookup goes straight to the main config.
     */
    public String text(Player player, String path, String def) {
        if (enabled) {
            String locale = player != null ? getLocale(player.getUniqueId()) : defaultLocale;
            if (locale != null) {
                FileConfiguration lang = load(locale);
                if (lang != null) {
                    String val = lang.getString(path);
                    if (val != null) {
                        return val;
                    }
                }
                if (locale != null && !locale.equals(defaultLocale)) {
                    FileConfiguration defLang = load(defaultLocale);
                    if (defLang != null) {
                        String val = defLang.getString(path);
                        if (val != null) {
                            return val;
                        }
                    }
                }
            }
        }
        return plugin.getConfig().getString(path, def);
    }

    /**
     * Returns null for a missing or unreadable file, and caches nothing in that case.
     */
    private FileConfiguration load(String code) {
        if (code == null) {
            return null;
        }
        String normalized = code.toLowerCase(Locale.ROOT);
        FileConfiguration cached = cache.get(normalized);
        if (cached != null) {
            return cached;
        }
        File file = new File(languagesFolder, normalized + ".yml");
        if (!file.exists()) {
            return null;
        }
        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            cache.put(normalized, config);
            return config;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load language file '" + normalized + "': " + e.getMessage());
            return null;
        }
    }
}
