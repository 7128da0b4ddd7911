/*
 * Loads the plugin's config.yml values into public fields that other classes read directly, for
 * example sfxEnabled in BotProtection. applyDefaults copies any key from the bundled config.yml
 * that the live config lacks, then saves once if anything was added. loadAll fills the fields
 * group by group. Each getter carries its own fallback for a missing key. Fields keep their last
 * loaded values until loadAll runs again.
 */
package me.fenritro.rAuth.config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import me.fenritro.rAuth.rAuth;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final rAuth plugin;

    public boolean sessionEnabled;
    public boolean argon2Enabled;
    public int argon2Iterations;
    public int argon2MemoryKib;
    public int argon2Parallelism;
    public boolean argon2UpgradeLegacy;
    public boolean totpEnabled;
    public boolean emailRecoveryEnabled;
    public boolean nameChangeEnabled;
    public boolean placeholdersEnabled;
    public boolean metricsEnabled;
    public boolean redisEnabled;
    public boolean discordEnabled;
    public boolean wizardEnabled;
    public boolean localesEnabled;
    public String brandingText;

    public boolean antiVpnEnabled;

    public boolean wordBlockingEnabled;
    /**
     * Raw list from config; blockedWordPatterns is rebuilt from it on every loadFeatures call.
     */
    public List<String> blockedWords = new ArrayList<>();
    public List<Pattern> blockedWordPatterns = new ArrayList<>();
    public String wordWarningMsg;
    public String wordBlockMsg;
    public int wordMaxWarnings;
    public int wordBlockMinutes;
    public boolean increaseWordBlockTime;

    public boolean fastLoginEnabled;
    public boolean fastLoginAutoLogin;

    public boolean dropBeforeLogin;
    public boolean dropBeforeRegister;
    public boolean changeSlotBeforeLogin;
    public boolean changeSlotBeforeRegister;
    public boolean openInventoryBeforeLogin;
    public boolean openInventoryBeforeRegister;
    public String dropBlockedMsg;
    public String changeSlotBlockedMsg;
    public String openInventoryBlockedMsg;
    public String genericBlockedMsg;

    public boolean enableBlindness;
    public boolean enableInvisibility;
    public int effectDuration;
    public int effectAmplifier;

    public boolean sfxEnabled;

    public boolean bruteForceEnabled;
    public int maxAttemptsPerIP;
    public int maxAttemptsPerAccount;
    /**
     * Both durations are stored in milliseconds, converted in loadBruteForce.
     */
    public long blockDuration;
    public long resetAttemptsAfter;
    public boolean trackSubnets;
    public int subnetMask;
    public boolean notifyAdmins;
    public String notifyMessage;
    public boolean progressiveBlocking;
    /**
     * Attempt count mapped to block minutes; left empty when progressive blocking is disabled.
     */
    public Map<Integer, Integer> progressiveBlocks = new HashMap<>();
    public boolean enableIPWhitelist;
    public boolean enableIPBlacklist;

    public ConfigManager(rAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Fetched from the plugin on every call rather than cached, so each read uses whatever config
     * object the plugin currently holds.
     */
    public FileConfiguration cfg() {
        return plugin.getConfig();
    }

    public void applyDefaults() {
        try {
            // A jar without a bundled config.yml yields null and the merge is skipped silently.
            InputStream in = plugin.getResource("config.yml");
            if (in == null) {
                return;
            }

            // try-with-resources on the existing stream variable ensures it is closed after
            // parsing.
            try (in) {
                FileConfiguration defaults = YamlConfiguration
                        .loadConfiguration(
                                new InputStreamReader(in, StandardCharsets.UTF_8));

                boolean changed = false;
                // getKeys(true) lists nested paths too. contains with ignoreDefault true checks
                // only values actually present in the config, not registered defaults. A key known
                // only as a default is therefore still written.
                for (String key : defaults.getKeys(true)) {
                    if (!cfg().contains(key, true)) {
                        cfg().set(key, defaults.get(key));
                        changed = true;
                    }
                }

                // Saving only when something was added avoids rewriting the file, and dropping
                // user formatting, on every load.
                if (changed) {
                    plugin.saveConfig();
                    plugin.getLogger().info("Config upgraded with new options.");
                }
            }
        } catch (Exception e) {
            // Any failure, such as a malformed bundled YAML, is only logged. Keys already set in
            // memory stay but are not saved.
            plugin.getLogger().warning("Failed to merge config defaults: " + e.getMessage());
        }
    }

    /**
     * Each loader reads only its own keys and writes only its own fields, so the call order among
     * them does not affect results.
     */
    public void loadAll() {
        loadFeatures();
        loadBruteForce();
        loadRestrictions();
        loadEffects();
        loadSound();
        loadNewFeatures();
    }

    private void loadFeatures() {
        brandingText = cfg().getString("branding-text", "&a&lrAuth");
        antiVpnEnabled = cfg().getBoolean("anti-vpn.enabled", true);
        wordBlockingEnabled = cfg().getBoolean("word-blocking.enabled", true);
        // getStringList gives an empty list when the key is absent, which leaves no patterns.
        blockedWords = cfg().getStringList("word-blocking.blocked-words");
        wordWarningMsg = cfg().getString("word-blocking.warning-message",
                "&cWarning: Please do not use inappropriate language!");
        wordBlockMsg = cfg().getString(
                "word-blocking.block-message",
                "&l&frAuth &r&7>> &cYou have been blocked from chat for using inappropriate language! Blocked until: %time%");
        wordMaxWarnings = cfg().getInt("word-blocking.max-warnings", 3);
        wordBlockMinutes = cfg().getInt("word-blocking.block-time-minutes", 10);
        increaseWordBlockTime = cfg().getBoolean("word-blocking.increase-block-time", true);
        fastLoginEnabled = cfg().getBoolean("fastlogin.enabled", true);
        fastLoginAutoLogin = cfg().getBoolean("fastlogin.auto-login", true);

        // Cleared first so a reload replaces patterns instead of appending duplicates.
        blockedWordPatterns.clear();
        for (String blocked : blockedWords) {
            // Null and blank entries are skipped, because a pattern of just two word boundaries
            // would match almost any message.
            if (blocked == null || blocked.trim().isEmpty()) {
                continue;
            }
            // The word is quoted literally and wrapped in word boundaries, case-insensitive. For
            // example "ass" matches "ASS!" but not "class", and "bad word" must appear as that
            // exact phrase.
            blockedWordPatterns.add(
                    Pattern.compile("\\b" + Pattern.quote(blocked.trim().toLowerCase(Locale.ROOT)) + "\\b",
                            Pattern.CASE_INSENSITIVE));
        }
    }

    private void loadRestrictions() {
        dropBeforeLogin = cfg().getBoolean("restrictions.can-player-drop-item-before-login", false);
        dropBeforeRegister = cfg().getBoolean("restrictions.can-player-drop-item-before-register", false);
        changeSlotBeforeLogin = cfg().getBoolean("restrictions.can-player-change-slot-before-login", false);
        changeSlotBeforeRegister = cfg().getBoolean("restrictions.can-player-change-slot-before-register", false);
        openInventoryBeforeLogin = cfg().getBoolean("restrictions.can-player-open-inventory-before-login", false);
        openInventoryBeforeRegister = cfg().getBoolean("restrictions.can-player-open-inventory-before-register",
                false);
        dropBlockedMsg = cfg().getString("restrictions.messages.drop-blocked",
                "&l&frAuth &r&7>> &cYou cannot drop items before authenticating!");
        changeSlotBlockedMsg = cfg().getString("restrictions.messages.change-slot-blocked",
                "&l&frAuth &r&7>> &cYou cannot change your active hotbar slot before authenticating!");
        openInventoryBlockedMsg = cfg().getString("restrictions.messages.open-inventory-blocked",
                "&l&frAuth &r&7>> &cYou cannot open or interact with inventories before authenticating!");
        genericBlockedMsg = cfg().getString("restrictions.messages.action-blocked",
                "&l&frAuth &r&7>> &cYou cannot do this before authenticating!");
    }

    private void loadEffects() {
        enableBlindness = cfg().getBoolean("effects.enable-blindness", true);
        enableInvisibility = cfg().getBoolean("effects.enable-invisibility", true);
        effectDuration = cfg().getInt("effects.effect-duration", 999999);
        effectAmplifier = cfg().getInt("effects.effect-amplifier", 1);
    }

    private void loadSound() {
        sfxEnabled = cfg().getBoolean("sound-effects.enable-all-sfx", true);
    }

    private void loadNewFeatures() {
        sessionEnabled = cfg().getBoolean("session.enabled", true);
        argon2Enabled = cfg().getBoolean("argon2.enabled", false);
        argon2Iterations = cfg().getInt("argon2.iterations", 10);
        argon2MemoryKib = cfg().getInt("argon2.memory-kib", 65536);
        argon2Parallelism = cfg().getInt("argon2.parallelism", 1);
        argon2UpgradeLegacy = cfg().getBoolean("argon2.upgrade-legacy-hashes", true);
        totpEnabled = cfg().getBoolean("two-factor.enabled", false);
        emailRecoveryEnabled = cfg().getBoolean("email-recovery.enabled", false);
        nameChangeEnabled = cfg().getBoolean("name-change.enabled", true);
        placeholdersEnabled = cfg().getBoolean("placeholders.enabled", true);
        metricsEnabled = cfg().getBoolean("metrics.enabled", false);
        redisEnabled = cfg().getBoolean("redis.enabled", false);
        discordEnabled = cfg().getBoolean("discord-webhooks.enabled", false);
        wizardEnabled = cfg().getBoolean("setup-wizard.enabled", true);
        localesEnabled = cfg().getBoolean("locales.enabled", true);
    }

    private void loadBruteForce() {
        bruteForceEnabled = cfg().getBoolean("brute-force-protection.enabled", true);
        maxAttemptsPerIP = cfg().getInt("brute-force-protection.max-attempts-per-ip", 10);
        maxAttemptsPerAccount = cfg().getInt("brute-force-protection.max-attempts-per-account", 5);
        // Default 30 minutes becomes 30 * 60 * 1000 = 1,800,000 ms; getLong makes the
        // multiplication long, so large values do not wrap as int.
        blockDuration = cfg().getLong("brute-force-protection.block-duration-minutes", 30) * 60 * 1000;
        // Default 24 hours becomes 24 * 60 * 60 * 1000 = 86,400,000 ms.
        resetAttemptsAfter = cfg().getLong("brute-force-protection.reset-attempts-after-hours", 24) * 60 * 60 * 1000;
        trackSubnets = cfg().getBoolean("brute-force-protection.track-subnets", false);
        subnetMask = cfg().getInt("brute-force-protection.subnet-mask", 24);
        notifyAdmins = cfg().getBoolean("brute-force-protection.notify-admins-on-block", true);

        // The nested messages.notify key wins; if absent, the flat notify-message key is used,
        // then the literal text.
        notifyMessage = cfg().getString("brute-force-protection.messages.notify",
                cfg().getString("brute-force-protection.notify-message",
                        "&c[SECURITY] IP &e%ip% &chas been blocked for too many login attempts!"));

        progressiveBlocking = cfg().getBoolean("brute-force-protection.enable-progressive-blocking", true);
        // A new map on each load drops thresholds removed from the config since the last load.
        progressiveBlocks = new HashMap<>();
        if (progressiveBlocking) {

            List<Map<?, ?>> blocks = cfg()
                    .getMapList("brute-force-protection.progressive-blocks");
            for (Map<?, ?> block : blocks) {
                if (block == null) {
                    continue;
                }
                Object attemptsObj = block.get("attempts");
                Object minutesObj = block.get("block-minutes");
                // An entry such as {attempts: 5, block-minutes: 60} maps 5 to 60. Entries missing
                // either number are ignored. A repeated attempts value keeps the later entry's
                // minutes.
                if (attemptsObj instanceof Number && minutesObj instanceof Number) {
                    progressiveBlocks.put(((Number) attemptsObj).intValue(), ((Number) minutesObj).intValue());
                }
            }
        }

        enableIPWhitelist = cfg().getBoolean("brute-force-protection.enable-ip-whitelist", false);
        enableIPBlacklist = cfg().getBoolean("brute-force-protection.enable-ip-blacklist", false);
    }
}
