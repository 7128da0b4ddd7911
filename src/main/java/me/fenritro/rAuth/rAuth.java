/*
 * Plugin entry point that builds every service, holds the shared player state, and forwards most
 * helper calls to the service that does the work. onEnable constructs the services, loads
 * configuration, optionally opens MySQL, then registers listeners and commands, installs optional
 * hooks and starts the background services. The public sets and maps are state that listeners,
 * commands and Redis sync read and write. Six of the brute-force maps are the same objects
 * BruteForceProtector owns. Lockouts for two-factor and recovery failures are counted here in
 * private maps, while other checks go to AuthService, BruteForceProtector or IpFilter.
 */
package me.fenritro.rAuth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.fenritro.rAuth.auth.AuthService;
import me.fenritro.rAuth.challenge.BotProtection;
import me.fenritro.rAuth.challenge.ChallengeFactory;
import me.fenritro.rAuth.config.ConfigManager;
import me.fenritro.rAuth.listeners.ChatListener;
import me.fenritro.rAuth.listeners.CommandListener;
import me.fenritro.rAuth.listeners.LoginListener;
import me.fenritro.rAuth.messaging.ConsolePasswordMasker;
import me.fenritro.rAuth.messaging.LocaleService;
import me.fenritro.rAuth.messaging.MessageService;
import me.fenritro.rAuth.messaging.SoundService;
import me.fenritro.rAuth.security.AntiVpn;
import me.fenritro.rAuth.security.BruteForceProtector;
import me.fenritro.rAuth.security.GeoFilter;
import me.fenritro.rAuth.security.IpFilter;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: builds the parts, holds the shared player state they read and write, and delegates
 * each helper method to the part that holds its logic.
 */
public class rAuth extends JavaPlugin {

    public ConfigManager configManager;
    public AuthService authService;
    public SoundService soundService;
    public SessionManager sessionManager;
    public TotpManager totpManager;
    public LocaleManager localeManager;
    public SetupWizard setupWizard;
    public EmailManager emailManager;
    public MySQLManager mysqlManager;
    public BotProtection botProtection;
    public LoginListener loginListener;
    /**
     * Field initializers run in declaration order, so ipFilter must exist before bruteForce is
     * built from it. The aliased maps further down also read bruteForce's fields while the object
     * is constructed.
     */
    public final IpFilter ipFilter = new IpFilter(this);
    public final BruteForceProtector bruteForce = new BruteForceProtector(this, ipFilter);
    public GeoFilter geo;
    public AntiVpn antiVpn;
    public RedisSync redisSync;
    public WebhookNotifier webhookNotifier;
    public UpdateChecker updateChecker;
    private MessageService messageService;

    // Copied from configManager on every reload.
    public boolean bruteForceEnabled;
    public boolean trackSubnets;
    public boolean totpEnabled;
    public boolean emailRecoveryEnabled;
    public boolean wizardEnabled;
    public boolean localesEnabled;
    public boolean fastLoginEnabled;
    /**
     * Set only in onEnable from the connection result. False means storage stays in the config
     * file.
     */
    public boolean useMySQL;

    // Player state; chat handlers read it off the main thread.
    public final Set<UUID> needsLogin = ConcurrentHashMap.newKeySet();
    public final Set<UUID> forceRegisterRequired = ConcurrentHashMap.newKeySet();
    public final Set<UUID> undergoingBotProtection = ConcurrentHashMap.newKeySet();
    public final Set<UUID> pendingGeoCheck = ConcurrentHashMap.newKeySet();
    public final Set<UUID> awaiting2FA = ConcurrentHashMap.newKeySet();
    public final Set<UUID> sessionLogged = ConcurrentHashMap.newKeySet();
    public final Set<UUID> finishLoginPendingSession = ConcurrentHashMap.newKeySet();
    public final Set<UUID> allowedNewPass = ConcurrentHashMap.newKeySet();
    public final Map<UUID, Integer> loginAttempts = new ConcurrentHashMap<>();
    public final Map<UUID, Integer> playerBotAttempts = new ConcurrentHashMap<>();
    public final Map<UUID, List<Integer>> playerQuestionHistory = new ConcurrentHashMap<>();
    public final Map<UUID, Long> botVerifiedSessions = new ConcurrentHashMap<>();
    public final Map<UUID, Integer> wordWarnings = new ConcurrentHashMap<>();
    public final Map<UUID, Long> wordBlockedUntil = new ConcurrentHashMap<>();
    public final Map<UUID, String> totpPendingEnable = new ConcurrentHashMap<>();
    /**
     * Keyed by the uuid string, with the epoch millis at which the lock ends.
     */
    public final Map<String, Long> redisAccountLocks = new ConcurrentHashMap<>();
    /**
     * Keyed by IP, with the epoch millis at which the bot ban ends.
     */
    public final Map<String, Long> redisBotBans = new ConcurrentHashMap<>();
    public final Set<String> ipWhitelist = ConcurrentHashMap.newKeySet();
    public final Set<String> ipBlacklist = ConcurrentHashMap.newKeySet();
    /**
     * The wrapper synchronizes single calls, but iterating the list still needs a lock on the list
     * itself.
     */
    public final List<String> authHistory = Collections.synchronizedList(new ArrayList<>());

    // The brute-force maps themselves, so Redis merges and the login check see the same entries.
    public final ConcurrentHashMap<String, Long> ipBlockedUntil = bruteForce.ipBlockedUntil;
    public final ConcurrentHashMap<String, Long> subnetBlockedUntil = bruteForce.subnetBlockedUntil;
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> ipAttemptTimestamps = bruteForce.ipAttemptTimestamps;
    public final ConcurrentHashMap<String, Integer> ipAttempts = bruteForce.ipAttempts;
    public final ConcurrentHashMap<String, Integer> subnetAttempts = bruteForce.subnetAttempts;
    public final ConcurrentHashMap<UUID, ConcurrentLinkedQueue<Long>> accountAttemptTimestamps = bruteForce.accountAttemptTimestamps;

    /**
     * Failure counts per player, cleared when a lock is set or a two-factor login succeeds.
     */
    private final Map<UUID, Integer> twoFactorFailures = new ConcurrentHashMap<>();
    private final Map<UUID, Long> twoFactorLockedUntil = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> recoveryFailures = new ConcurrentHashMap<>();
    private final Map<UUID, Long> recoveryBlockedUntil = new ConcurrentHashMap<>();
    private final Map<String, Integer> ipBotBanCounts = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        soundService = new SoundService(this);
        localeManager = new LocaleManager(this);
        messageService = new MessageService(this, new LocaleService(this, localeManager));
        authService = new AuthService(this);
        sessionManager = new SessionManager(this);
        totpManager = new TotpManager(this);
        emailManager = new EmailManager(this);
        geo = new GeoFilter(this);
        antiVpn = new AntiVpn(this);
        botProtection = new BotProtection(this, new ChallengeFactory(this));
        setupWizard = new SetupWizard(this);
        redisSync = new RedisSync(this);
        webhookNotifier = new WebhookNotifier(this);
        updateChecker = new UpdateChecker(this);
        // The services have to exist first, because reloading calls into configManager,
        // authService, localeManager and antiVpn.
        reloadConfiguration();
        // Runs after the configuration is loaded.
        ipFilter.restoreBlocks();

        // Same steps as /rauth reload: a failed connection falls back to the YAML config.
        if (getConfig().getBoolean("mysql.enabled", false)) {
            mysqlManager = new MySQLManager(this);
            // mysqlManager stays assigned even when the connection failed, which is why code such
            // as logBotProtectionEvent also checks useMySQL.
            useMySQL = mysqlManager.connect();
            if (useMySQL) {
                mysqlManager.createTables();
            } else {
                getLogger().warning("Could not connect to MySQL; using the config file for storage.");
            }
        }

        // The assignment inside the call keeps the listener in a field while it is registered.
        getServer().getPluginManager().registerEvents(loginListener = new LoginListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandListener(this), this);
        getServer().getPluginManager().registerEvents(setupWizard, this);
        CommandManager commands = new CommandManager(this);
        rAuthTabCompleter completer = new rAuthTabCompleter(this);
        // Every command declared in plugin.yml gets the same executor and tab completer. A name
        // that getCommand cannot resolve is skipped.
        for (String name : getDescription().getCommands().keySet()) {
            PluginCommand command = getCommand(name);
            if (command != null) {
                command.setExecutor(commands);
                command.setTabCompleter(completer);
            }
        }
        new ConsolePasswordMasker(this).install();

        // Each hook needs both its config flag and the other plugin to be enabled.
        if (fastLoginEnabled && getServer().getPluginManager().isPluginEnabled("FastLogin")) {
            FastLoginHook.register(this);
        }
        if (configManager.placeholdersEnabled && getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
        }
        new MetricsManager(this).start();
        redisSync.start();
        webhookNotifier.start();
        getLogger().info("Discord webhooks: " + webhookNotifier.describeStatus());
        webhookNotifier.verifyWithDiscordAsync();
        updateChecker.checkForUpdates();
    }

    @Override
    public void onDisable() {
        // Each service is checked for null because onDisable can run after onEnable stopped
        // partway.
        if (redisSync != null) redisSync.stop();
        if (webhookNotifier != null) webhookNotifier.stop();
        // Does nothing when no connection is open.
        if (mysqlManager != null) mysqlManager.disconnect();
    }

    public void reloadConfiguration() {
        // Rereads the file from disk before defaults are applied and the values are copied below.
        reloadConfig();
        configManager.applyDefaults();
        configManager.loadAll();
        bruteForceEnabled = configManager.bruteForceEnabled;
        trackSubnets = configManager.trackSubnets;
        totpEnabled = configManager.totpEnabled;
        emailRecoveryEnabled = configManager.emailRecoveryEnabled;
        wizardEnabled = configManager.wizardEnabled;
        localesEnabled = configManager.localesEnabled;
        fastLoginEnabled = configManager.fastLoginEnabled;
        // Rebuilding the hasher makes changed hashing settings apply to new hashes without a
        // restart.
        authService.rebuildHasher();
        localeManager.reload();
        // Both IP lists are replaced as a whole, so addresses removed from the config drop out.
        ipWhitelist.clear();
        ipWhitelist.addAll(getConfig().getStringList("brute-force-protection.ip-whitelist"));
        ipBlacklist.clear();
        ipBlacklist.addAll(getConfig().getStringList("brute-force-protection.ip-blacklist"));
        if (configManager.antiVpnEnabled) antiVpn.init();
    }

    // ── Messages and sounds ─────────────────────────────────────────────────

    public String msg(String path) { return messageService.get(path); }
    public String msg(Player p, String path) { return messageService.get(p, path); }
    public String text(Player p, String path, String def) { return localeManager.text(p, path, def); }
    public void playSound(Player p, String key) { soundService.play(p, key); }
    public void sfx(Player p, String path, String def) { soundService.sfx(p, path, def); }

    // ── Accounts (AuthService) ──────────────────────────────────────────────

    public String hash(String raw) { return authService.hash(raw); }
    public boolean verifyPassword(String raw, String storedHash) { return authService.verifyPassword(raw, storedHash); }
    public boolean isPasswordWeak(String password, CommandSender sender) { return authService.strength().rejectIfWeak(password, sender); }
    public void upgradePasswordIfNeeded(UUID id, String raw) { authService.upgradePasswordIfNeeded(id, raw); }
    public boolean canRegisterFromIP(Player p) { return authService.canRegisterFromIP(p); }
    public void cleanupUnregisteredPlayer(UUID id) { authService.cleanupUnregisteredPlayer(id); }
    public void logAuthEvent(Player p, String type, String subType) { authService.logAuthEvent(p, type, subType); }
    public boolean isRegistered(UUID id) { return authService.isRegistered(id); }
    public boolean isUnauthenticated(UUID id) { return authService.isUnauthenticated(id); }
    public boolean isPremiumPlayer(UUID id) { return FastLoginHook.isPremium(id); }

    public void forceLogoutPlayer(Player p, UUID id, String kickMessage) {
        authService.forceLogoutPlayer(p, id, ChatColor.translateAlternateColorCodes('&', kickMessage));
    }

    /** Players with a 2FA secret confirm a login (not a registration) with /2fa code first. */
    public void finishLogin(Player p, boolean firstTime) {
        UUID id = p.getUniqueId();
        // Only a non-first login is held for two-factor, and only while the feature is on and the
        // player has a secret.
        if (!firstTime && totpEnabled && totpManager.hasSecret(id)) {
            awaiting2FA.add(id);
            p.sendMessage(ChatColor.translateAlternateColorCodes('&', text(p, "two-factor.messages.code-required",
                    "&eEnter the code from your authenticator app: &b/2fa code <code>")));
            // Returning here leaves the login unfinished until finish2FA completes it.
            return;
        }
        authService.finishLogin(p, firstTime);
    }

    public void finish2FA(Player p) {
        // Only the failure count is cleared; a running lock is not touched.
        twoFactorFailures.remove(p.getUniqueId());
        authService.finishLogin(p, false);
    }

    public boolean is2FABlocked(UUID id) { return isLocked(twoFactorLockedUntil, id); }

    public void record2FAFailure(UUID id) {
        // The defaults are 5 attempts and a 10-minute lock.
        recordFailure(twoFactorFailures, twoFactorLockedUntil, id, "two-factor.max-attempts", "two-factor.lock-minutes", 10);
    }

    public boolean isRecoveryBlocked(UUID id) { return isLocked(recoveryBlockedUntil, id); }

    public void recordRecoveryFailure(UUID id) {
        // The defaults are 5 attempts and a 15-minute block.
        recordFailure(recoveryFailures, recoveryBlockedUntil, id, "forgot-pass.max-attempts", "forgot-pass.block-minutes", 15);
    }

    /**
     * Only the counter is cleared; a running block remains.
     */
    public void resetRecoveryAttempts(UUID id) { recoveryFailures.remove(id); }

    private static boolean isLocked(Map<UUID, Long> lockedUntil, UUID id) {
        // A missing id reads as 0 and so as unlocked. Expired entries are not removed, but they
        // read as unlocked.
        return lockedUntil.getOrDefault(id, 0L) > System.currentTimeMillis();
    }

    /** At maxPath failures the id is locked for minutesPath minutes and its count starts over. */
    private void recordFailure(Map<UUID, Integer> failures, Map<UUID, Long> lockedUntil, UUID id,
                               String maxPath, String minutesPath, int defaultMinutes) {
        // merge returns the new count. With the default of 5, the fifth failure sets lockedUntil
        // to now + minutes × 60,000 ms, and after that lock the next failure counts from 1 again.
        if (failures.merge(id, 1, Integer::sum) >= getConfig().getInt(maxPath, 5)) {
            failures.remove(id);
            lockedUntil.put(id, System.currentTimeMillis() + getConfig().getInt(minutesPath, defaultMinutes) * 60_000L);
        }
    }

    // ── Brute force and IPs ─────────────────────────────────────────────────

    public boolean isIPBlocked(String ip) { return bruteForce.isBlocked(ip); }
    public boolean isAccountLocked(UUID id) {
        // Either a local brute-force lock or one shared through Redis locks the account.
        return bruteForce.isAccountLocked(id) || redisAccountLocks.getOrDefault(id.toString(), 0L) > System.currentTimeMillis();
    }

    /**
     * An account that becomes locked here goes into redisAccountLocks (shared through Redis) until
     * its oldest counted failure leaves the window, which is when its lock ends.
     */
    public void recordFailedAttempt(String ip, Player p) {
        bruteForce.recordFailedAttempt(ip, p);
        // peek reads the head of the queue without removing it.
        if (p != null && bruteForce.isAccountLocked(p.getUniqueId())) redisAccountLocks.put(p.getUniqueId().toString(),
                accountAttemptTimestamps.get(p.getUniqueId()).peek() + configManager.resetAttemptsAfter);
    }

    public void clearIPAttempts(String ip) { bruteForce.clearIPAttempts(ip); }
    public String getSubnet(String ip) { return ipFilter.subnet(ip); }

    public void logBotProtectionEvent(Player p, String result, int attempts, String ip) {
        // Any result other than "FAIL", in any case and including null, is logged as passed.
        String type = "FAIL".equalsIgnoreCase(result) ? "BOT_PROTECTION_FAILED" : "BOT_PROTECTION_PASSED";
        authService.logAuthEvent(p, type, "Attempt " + attempts + ", IP " + ip);
        // Security events go to the database only while MySQL storage is active.
        if (useMySQL && mysqlManager != null) {
            mysqlManager.logSecurityEvent(ip, p.getUniqueId(), p.getName(), type, "Attempt " + attempts);
        }
    }

    /** Blocked in the map the login check reads, and shared through Redis as a bot ban. */
    public void setIPBotBlocked(String ip, long millis) {
        // For example, millis of 600,000 blocks the IP until ten minutes from now in both maps.
        long until = System.currentTimeMillis() + millis;
        ipBlockedUntil.put(ip, until);
        redisBotBans.put(ip, until);
    }

    /**
     * Adds one to the per-IP count, starting at 1 for an unseen IP.
     */
    public void incrementIPBotBanCount(String ip) { ipBotBanCounts.merge(ip, 1, Integer::sum); }

    public void saveLocation(Location location, String path) {
        // Bukkit serializes the Location into the config, and saveConfig writes the file right
        // away.
        getConfig().set(path, location);
        saveConfig();
    }
}
