/*
 * Sends one-time numeric recovery codes by SMTP and later checks what the player types against
 * them. sendCode fills the configured subject and body templates, hands them to send, and only
 * after a successful send records the code with its expiry in pending and starts the resend
 * cooldown in cooldowns. checkCode then consumes that entry, and getRemainingCooldown reads the
 * cooldown. Codes and cooldowns are held only in memory and are lost on restart, while addresses
 * persist in the plugin config through setEmail.
 */
package me.fenritro.rAuth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Email password recovery: stores each player's address under "emails.<uuid>" in the config and
 * mails one-time numeric codes over SMTP. Pending codes and cooldowns live in memory only.
 */
public class EmailManager {

    /**
     * One shared secure generator is used for every code digit.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    private final rAuth plugin;
    /**
     * Holds one entry per player, so a newer sendCode replaces the earlier code and its try count.
     */
    private final Map<UUID, PendingCode> pending = new ConcurrentHashMap<>();
    // Keyed by "<uuid>:<key>", value is the epoch millis the cooldown ends.
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    /**
     * The mutable tries counter is only changed inside the synchronized checkCode.
     */
    private static final class PendingCode {
        final String code;
        final long expiresAt;
        int tries;

        PendingCode(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    public EmailManager(rAuth plugin) {
        this.plugin = plugin;
    }

    public boolean isValidEmail(String email) {
        // A null address returns false before the pattern runs, and anything over 254 characters
        // is rejected up front.
        return email != null && email.length() <= 254 && EMAIL.matcher(email).matches();
    }

    public String getEmail(UUID id) {
        // Returns null when no address is stored for this id.
        return plugin.getConfig().getString("emails." + id);
    }

    public void setEmail(UUID id, String email) {
        // Setting null removes the key in a Bukkit config, and every call writes the whole config
        // file to disk.
        plugin.getConfig().set("emails." + id, email);
        plugin.saveConfig();
    }

    /** Whether any account has this address, ignoring case. */
    public boolean emailInUse(String email) {
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("emails");
        if (section == null || email == null) return false;
        for (String key : section.getKeys(false)) {
            // Only the given address is trimmed; stored values are compared as they are, and a
            // missing stored value never equals it.
            if (email.trim().equalsIgnoreCase(section.getString(key))) return true;
        }
        return false;
    }

    /**
     * Mails a fresh code; only when the mail went out is the code stored (replacing an older one)
     * and the resend cooldown started.
     */
    public boolean sendCode(UUID id, Player player, String email) {
        FileConfiguration cfg = plugin.getConfig();
        // A configured lifetime of 0 or less becomes one minute.
        int minutes = Math.max(1, cfg.getInt("email-recovery.code-ttl-minutes", 15));
        String code = newCode(cfg.getInt("email-recovery.code-length", 6));
        // With no player, %player% is replaced by an empty string.
        String name = player == null ? "" : player.getName();
        String subject = fill(cfg.getString("email-recovery.subject", "Your password recovery code"),
                code, name, minutes);
        String body = fill(cfg.getString("email-recovery.body",
                "Hello %player%,\n\nyour password recovery code is %code%. It is valid for %minutes% minutes.\n\n"
                        + "If you did not ask for it, you can ignore this email."), code, name, minutes);
        try {
            send(cfg, email, subject, body);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not send the recovery email for " + name + ": " + e);
            return false;
        }
        long now = System.currentTimeMillis();
        // The long literal keeps the product in long arithmetic. For example, 15 minutes gives an
        // expiry of now + 900,000 ms.
        pending.put(id, new PendingCode(code, now + minutes * 60_000L));
        // This key matches what getRemainingCooldown builds from the id and the key
        // "email-recovery". A negative setting is clamped to 0, so the cooldown ends at once.
        cooldowns.put(id + ":email-recovery",
                now + Math.max(0, cfg.getInt("email-recovery.resend-cooldown-seconds", 60)) * 1000L);
        return true;
    }

    /** Milliseconds left on the cooldown, 0 when none is running. */
    public long getRemainingCooldown(UUID id, String key) {
        Long until = cooldowns.get(id + ":" + key);
        if (until == null) return 0L;
        long left = until - System.currentTimeMillis();
        // The two-argument remove drops the entry only if it still holds this value, so a cooldown
        // that sendCode has just renewed survives.
        if (left <= 0) cooldowns.remove(id + ":" + key, until);
        return Math.max(0L, left);
    }

    /** 1 right (the code is used up), 0 wrong, -1 expired, missing, or out of tries. */
    public synchronized int checkCode(UUID id, String code) {
        PendingCode p = pending.get(id);
        if (p == null) return -1;
        // At least one attempt is always allowed.
        int maxTries = Math.max(1, plugin.getConfig().getInt("email-recovery.max-attempts", 5));
        // With 5 allowed tries, the fifth wrong guess brings tries to 5. The next call then lands
        // here and returns -1 without comparing, and the entry is removed.
        if (System.currentTimeMillis() > p.expiresAt || p.tries >= maxTries) {
            pending.remove(id);
            return -1;
        }
        String given = code == null ? "" : code.trim();
        // MessageDigest.isEqual compares the byte arrays without returning early at the first byte
        // that differs.
        if (MessageDigest.isEqual(p.code.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8))) {
            pending.remove(id);
            return 1;
        }
        // A wrong code keeps the entry until it expires or runs out of tries.
        p.tries++;
        return 0;
    }

    private static String newCode(int length) {
        StringBuilder sb = new StringBuilder();
        // Each digit is drawn from 0 to 9 and the result stays a string, so leading zeros such as
        // "042917" are kept. A length of 0 or less gives one digit.
        for (int i = 0; i < Math.max(1, length); i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    private static String fill(String text, String code, String name, int minutes) {
        // String.replace substitutes plain literals rather than regex patterns.
        return text.replace("%code%", code).replace("%player%", name).replace("%minutes%", String.valueOf(minutes));
    }

    private void send(FileConfiguration cfg, String to, String subject, String body) throws Exception {
        String host = cfg.getString("email-recovery.smtp.host", "localhost");
        String user = cfg.getString("email-recovery.smtp.username", "");
        String pass = cfg.getString("email-recovery.smtp.password", "");
        String from = cfg.getString("email-recovery.smtp.from", "");
        // Authentication is on whenever a username is set, even if the password is empty.
        boolean auth = user != null && !user.isEmpty();

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(cfg.getInt("email-recovery.smtp.port", 25)));
        props.put("mail.smtp.auth", String.valueOf(auth));
        // The connect, read and write timeouts are each 5000 ms, so an unreachable server fails
        // within bounded time instead of blocking the calling thread.
        props.put("mail.smtp.connectiontimeout", "5000");
        props.put("mail.smtp.timeout", "5000");
        props.put("mail.smtp.writetimeout", "5000");
        if (cfg.getBoolean("email-recovery.smtp.starttls", false)) {
            // Required, so the password is never sent in the clear when the server lacks STARTTLS.
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.starttls.required", "true");
        }
        // When no sender is configured, the username is used if authenticating; otherwise the
        // sender is "rauth@" plus the host, for example "rauth@localhost".
        if (from == null || from.isEmpty()) from = auth ? user : "rauth@" + host;

        // Jakarta Mail finds its providers through the context class loader, which on a server is
        // not the plug-in's own.
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(getClass().getClassLoader());
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(from));
            // Strict parsing throws on a malformed recipient, and sendCode catches it as a failed
            // send.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, true));
            msg.setSubject(subject, "UTF-8");
            msg.setText(body, "UTF-8");
            msg.setSentDate(new Date());
            // A missing password is sent as an empty string.
            if (auth) Transport.send(msg, user, pass == null ? "" : pass);
            else Transport.send(msg);
        } finally {
            // Restoring in finally puts the thread's own loader back even when building or sending
            // the message throws.
            thread.setContextClassLoader(previous);
        }
    }
}
