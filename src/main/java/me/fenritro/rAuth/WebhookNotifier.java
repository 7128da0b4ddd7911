package me.fenritro.rAuth;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * rAuth's Discord webhook sender.
 *
 * Notifications are posted according to rAuth's own settings
 * (discord-webhooks.enabled + discord-webhooks.webhook-url in
 * config.yml). Different events are separate, individually toggleable
 * entries under discord-webhooks.events, each with its own message,
 * color and cooldown.
 *
 * Delivery goes through a queue drained on an async repeating task.
 */
public class WebhookNotifier {

    private final rAuth plugin;
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<String, Long> lastSent = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AtomicInteger> floodCounters = new ConcurrentHashMap<>();
    private volatile boolean running;

    public WebhookNotifier(rAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * Read fresh from config on each call, so a config reload takes effect without restarting the
     * notifier.
     */
    boolean isEnabled() {
        return plugin.getConfig().getBoolean("discord-webhooks.enabled", false);
    }

    /**
     * Reports the configured state based on a format check of the url
     * (which format rule the url broke). Reachability is verified
     * separately by {@link #verifyWithDiscordAsync()}.
     */
    public String describeStatus() {
        if (!isEnabled()) {
            return "DISABLED";
        }
        String url = plugin.getConfig().getString("discord-webhooks.webhook-url", "").trim();
        if (url.isEmpty()) {
            return "ENABLED but NOT SET UP - discord-webhooks.webhook-url is empty";
        }
        String problem = urlProblem(url);
        if (problem != null) {
            return "ENABLED but NOT SET UP CORRECTLY - " + problem;
        }
        return "ENABLED";
    }

    /** Returns why the url is not a valid Discord webhook address, or null if the format looks right. */
    private String urlProblem(String url) {
        try {
            URL parsed = new URL(url);
            if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
                return "URL must start with https://";
            }
            String host = parsed.getHost() == null ? "" : parsed.getHost();
            boolean discordHost = host.equals("discord.com") || host.endsWith(".discord.com")
                    || host.equals("discordapp.com") || host.endsWith(".discordapp.com");
            if (!discordHost) {
                return "host '" + host + "' is not a discord.com webhook address";
            }
            if (!parsed.getPath().startsWith("/api/webhooks/")) {
                return "URL path must contain /api/webhooks/";
            }
            // Rejects a bare "/api/webhooks/" that has nothing after the prefix.
            if (parsed.getPath().length() <= "/api/webhooks/".length()) {
                return "webhook id/token missing from URL";
            }
            return null;
        } catch (MalformedURLException e) {
            return "invalid URL (" + e.getMessage() + ")";
        }
    }

    /**
     * Reachability verification: a GET on the webhook url, where 200 means
     * OK, 404 a bad id/token and 401 an invalid token. Runs off the main
     * thread and logs the verdict.
     */
    public void verifyWithDiscordAsync() {
        if (!isEnabled()) {
            return;
        }
        String url = plugin.getConfig().getString("discord-webhooks.webhook-url", "").trim();
        // Skips the network check when the format check already fails, because describeStatus
        // reports that case.
        if (url.isEmpty() || urlProblem(url) != null) {
            return;
        }
        // Uses a plain thread rather than the scheduler, so it also works when start() was never
        // called.
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    plugin.getLogger().info("Discord webhook verified: OK.");
                } else if (code == 401) {
                    plugin.getLogger().warning("Discord webhooks NOT SET UP CORRECTLY - Discord rejected the webhook token (HTTP 401)");
                } else if (code == 404) {
                    plugin.getLogger().warning("Discord webhooks NOT SET UP CORRECTLY - webhook not found, deleted or wrong id (HTTP 404)");
                } else {
                    plugin.getLogger().warning("Discord webhooks NOT SET UP CORRECTLY - Discord answered HTTP " + code);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Discord webhooks NOT SET UP CORRECTLY - " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }, "rAuth-webhook-verify").start();
    }

    /**
     * The drain task runs every 5 ticks and is never cancelled. After stop() it keeps running but
     * sends nothing while running is false.
     */
    void start() {
        if (!isEnabled()) {
            return;
        }
        running = true;
        new BukkitRunnable() {
            @Override
            public void run() {
                drainQueue();
            }
        }.runTaskTimerAsynchronously(plugin, 0L, 5L);
    }

    /**
     * Anything still queued is sent before running is cleared.
     */
    void stop() {
        drainQueue();
        running = false;
    }

    private void drainQueue() {
        String payload;
        // Each payload is posted in turn, so one slow post holds up the rest for up to the
        // configured timeout.
        while (running && (payload = queue.poll()) != null) {
            post(payload);
        }
    }

    private void post(String payload) {
        // The url is read without trimming, unlike in describeStatus and verifyWithDiscordAsync.
        String url = plugin.getConfig().getString("discord-webhooks.webhook-url", "");
        if (url.isEmpty()) {
            return;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // The timeout is in seconds in config, converted to milliseconds. The default 5 gives
            // 5000 ms for both connect and read.
            int timeout = plugin.getConfig().getInt("discord-webhooks.timeout-seconds", 5) * 1000;
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode(); // forces the request
            if (code >= 300) {
                plugin.getLogger().warning("Discord webhook delivery failed: HTTP " + code);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Discord webhook delivery failed: " + e.getMessage());
        }
    }

    /**
     * Queues a notification for the given event. %player% and %ip% in the
     * message are replaced; anything found in the extraPlaceholders map
     * is substituted too. A null player is allowed for player-less events.
     */
    public void send(String event, Player player, Map<String, String> extraPlaceholders) {
        if (!isEnabled()) {
            return;
        }
        String basePath = "discord-webhooks.events." + event;
        if (!plugin.getConfig().getBoolean(basePath + ".enabled", false)) {
            return;
        }
        // The cooldown applies per event name across all players. The timestamp is recorded before
        // the capacity check, so a dropped message still starts the cooldown.
        long cooldown = plugin.getConfig().getLong(basePath + ".cooldown-seconds", 0) * 1000L;
        if (cooldown > 0) {
            long now = System.currentTimeMillis();
            Long last = lastSent.get(event);
            if (last != null && now - last < cooldown) {
                return;
            }
            lastSent.put(event, now);
        }
        String message = plugin.getConfig().getString(basePath + ".message", "");
        // With a null player, %player% and %ip% stay in the text unless extraPlaceholders supplies
        // them.
        if (player != null) {
            String ip = player.getAddress() != null && player.getAddress().getAddress() != null
                    ? player.getAddress().getAddress().getHostAddress()
                    : "unknown";
            message = message.replace("%player%", player.getName()).replace("%ip%", ip);
        }
        if (extraPlaceholders != null) {
            for (Map.Entry<String, String> entry : extraPlaceholders.entrySet()) {
                message = message.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
            }
        }
        int color = plugin.getConfig().getInt(basePath + ".color", 0x2ECC71);
        // The title defaults to the event key itself.
        String title = plugin.getConfig().getString(basePath + ".title", event);

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", message);
        embed.addProperty("color", color);
        JsonObject payload = new JsonObject();
        String username = plugin.getConfig().getString("discord-webhooks.username", "rAuth");
        if (!username.isEmpty()) {
            payload.addProperty("username", username);
        }
        String avatar = plugin.getConfig().getString("discord-webhooks.avatar-url", "");
        if (!avatar.isEmpty()) {
            payload.addProperty("avatar_url", avatar);
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        // The size check and the add are separate steps, so concurrent senders can push the queue
        // slightly past capacity.
        int capacity = plugin.getConfig().getInt("discord-webhooks.queue-capacity", 500);
        if (queue.size() >= capacity) {
            // queue full: drop rather than grow without bounds
            return;
        }
        queue.add(payload.toString());
    }

    /**
     * Sends a login event with the player name and IP passed as plain
     * strings.
     */
    public void queueLogin(String playerName, String ip, String event) {
        if (!isEnabled()) {
            return;
        }
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", playerName == null ? "?" : playerName);
        placeholders.put("ip", ip == null ? "unknown" : ip);
        send(event, null, placeholders);
    }

    /**
     * Counts flood events for one key within a time window. After the
     * window, fires `floodEvent` if at least `threshold` events were
     * counted, with the count as %count% and the window as %window%.
     * Resets afterwards.
     */
    public void trackFlood(String counterKey, String floodEvent, int windowSeconds, int threshold) {
        AtomicInteger counter = floodCounters.computeIfAbsent(counterKey, k -> new AtomicInteger(0));
        counter.incrementAndGet();
        long window = windowSeconds * 1000L;
        // a timer thread: after the window the count is evaluated once and
        // the counter resets
        new Thread(() -> {
            try {
                Thread.sleep(window);
            } catch (InterruptedException ignored) {
            }
            int snapshot = counter.get();
            if (snapshot >= threshold) {
                Map<String, String> placeholders = new LinkedHashMap<>();
                placeholders.put("count", String.valueOf(snapshot));
                placeholders.put("window", String.valueOf(windowSeconds));
                send(floodEvent, null, placeholders);
            }
            // Increments that land between the get() above and this reset are lost.
            counter.set(0);
        }, "rAuth-flood-" + counterKey).start();
    }
}
