/*
 * Plays a sound at the player's own location, at volume and pitch 1.0, while sound effects are
 * enabled in config. The Bukkit Sound name comes either from a sound-effects key with a built-in
 * per-key default, or from any config path with a caller-supplied default.
 */
package me.fenritro.rAuth.messaging;

import me.fenritro.rAuth.rAuth;

import org.bukkit.entity.Player;

/**
 * Plays configured sound effects to players.
 */
public class SoundService {

    private final rAuth plugin;

    public SoundService(rAuth plugin) { this.plugin = plugin; }

    /** Play the sound configured under {@code sound-effects.<key>}. */
    public void play(Player p, String key) {
        if (p == null || !plugin.configManager.sfxEnabled) return;
        // The config entry wins, then the DEFAULTS entry, then UI_BUTTON_CLICK for keys missing
        // from DEFAULTS; e.g. play(p, "WARN") with no config entry resolves to
        // BLOCK_NOTE_BLOCK_PLING.
        String name = plugin.getConfig().getString("sound-effects." + key,
                DEFAULTS.getOrDefault(key, "UI_BUTTON_CLICK"));
        try {
            // Sound.valueOf throws IllegalArgumentException for a name that is not a Sound
            // constant, and that is swallowed so a misconfigured name just plays nothing.
            p.playSound(p.getLocation(), org.bukkit.Sound.valueOf(name), 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) { /* unknown sound name */ }
    }

    /** Play a sound at a specific config path with a fallback sound. */
    public void sfx(Player p, String configPath, String defaultSound) {
        if (p == null || !plugin.configManager.sfxEnabled) return;
        try {
            // Unlike play, there is no built-in default table here; the caller's defaultSound
            // applies when the path is absent.
            String name = plugin.getConfig().getString(configPath, defaultSound);
            p.playSound(p.getLocation(), org.bukkit.Sound.valueOf(name), 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }

    private static final java.util.Map<String, String> DEFAULTS = new java.util.HashMap<>();
    static {
        DEFAULTS.put("SUCCESS", "UI_TOAST_CHALLENGE_COMPLETE");
        DEFAULTS.put("ERROR",   "ENTITY_VILLAGER_NO");
        DEFAULTS.put("JOIN",    "ENTITY_PLAYER_LEVELUP");
        DEFAULTS.put("AUTO",    "ENTITY_PLAYER_LEVELUP");
        DEFAULTS.put("WARN",    "BLOCK_NOTE_BLOCK_PLING");
        DEFAULTS.put("PANIC",   "BLOCK_NOTE_BLOCK_PLING");
        DEFAULTS.put("ACTION_BLOCKED", "ENTITY_VILLAGER_NO");
        DEFAULTS.put("RECOVERY_SETUP",   "UI_TOAST_CHALLENGE_COMPLETE");
        DEFAULTS.put("RECOVERY_CORRECT", "UI_TOAST_CHALLENGE_COMPLETE");
        DEFAULTS.put("RECOVERY_INCORRECT", "ENTITY_VILLAGER_NO");
        DEFAULTS.put("RECOVERY_ERROR", "ENTITY_VILLAGER_NO");
        DEFAULTS.put("RECOVERY_WARN", "BLOCK_NOTE_BLOCK_PLING");
    }
}
