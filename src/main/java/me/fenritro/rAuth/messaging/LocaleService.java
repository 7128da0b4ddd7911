/*
 * Resolves message text for a player and stores per-player locale codes, delegating to the wrapped
 * LocaleManager when one is present. Without it, or while it reports itself disabled, lookup reads
 * the plugin config (empty string when absent), getLocale answers "en" and setLocale returns
 * false.
 */
package me.fenritro.rAuth.messaging;

import java.util.UUID;

import me.fenritro.rAuth.LocaleManager;
import me.fenritro.rAuth.rAuth;

import org.bukkit.entity.Player;

/**
 * Wrapper over the legacy {@link LocaleManager}.
 */
public class LocaleService {

    private final rAuth plugin;
    private final LocaleManager legacy;

    public LocaleService(rAuth plugin, LocaleManager legacy) {
        this.plugin = plugin;
        this.legacy = legacy;
    }

    public boolean isEnabled() {
        return legacy != null && legacy.isEnabled();
    }

    public String lookup(Player p, String path) {
        if (!isEnabled()) {
            return plugin.getConfig().getString(path, "");
        }
        // The config value is handed over as the fallback for the localized lookup.
        return legacy.text(p, path, plugin.getConfig().getString(path, ""));
    }

    public String getLocale(UUID id) {
        return legacy != null ? legacy.getLocale(id) : "en";
    }

    public boolean setLocale(UUID id, String code) {
        if (legacy == null) return false;
        legacy.setLocale(id, code);
        return true;
    }
}
