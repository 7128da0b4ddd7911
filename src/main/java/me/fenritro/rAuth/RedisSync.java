/*
 * Shares ban, lock, bot-session and IP list state between servers through a Redis server, speaking
 * the RESP protocol over a plain socket. start schedules syncLoop on an async Bukkit timer. Each
 * pass first runs writes queued by queuePublish, then connects if needed. For each category
 * enabled in config, it pulls matching keys into the plugin's maps and pushes this server's live
 * entries back with a TTL. Timed entries merge by keeping the later expiry, so servers converge on
 * the longest ban. All traffic goes through command, which writes one request and then blocks
 * reading its one reply.
 */
package me.fenritro.rAuth;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.scheduler.BukkitRunnable;

public class RedisSync {
    private final rAuth plugin;
    /**
     * Writes requested through queuePublish; the concurrent queue lets callers add entries while
     * drainPublishQueue, run only from the timer pass, polls and runs them.
     */
    private final ConcurrentLinkedQueue<Runnable> publishQueue = new ConcurrentLinkedQueue<>();
    /** Per list category, the entries this server's config held at its last publish. */
    private final Map<String, Set<String>> publishedOwn = new HashMap<>();
    /**
     * Connection state: ensureConnected sets all three together and closeSocket clears them
     * together, and command treats a null stream as not connected.
     */
    private Socket socket;
    private BufferedInputStream in;
    private OutputStream out;
    /**
     * Set by start and cleared by stop; volatile so a change made on one thread is seen by the
     * others that read it.
     */
    private volatile boolean running;

    public RedisSync(rAuth plugin) {
        this.plugin = plugin;
    }

    boolean isEnabled() {
        return plugin.getConfig().getBoolean("redis.enabled", false);
    }

    void start() {
        if (!isEnabled()) return;
        running = true;
        // Config seconds become ticks at 20 per second, so 30 becomes 600. The period is floored
        // at 20 ticks, so 0 or a negative value still syncs once a second, and the first run comes
        // one second after start.
        long interval = plugin.getConfig().getInt("redis.sync-interval-seconds", 30) * 20L;
        new BukkitRunnable() {
            public void run() { syncLoop(); }
        }.runTaskTimerAsynchronously(plugin, 20L, Math.max(20L, interval));
    }

    void stop() {
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
    }

    private void syncLoop() {
        // Queued writes run before the connection check because each task connects on its own and
        // swallows its own failure.
        drainPublishQueue();
        if (!ensureConnected()) return;
        try {
            // Each category first merges remote keys into local state, then publishes local
            // entries, so a pass sends back the merged maximum. Any IOException abandons the rest
            // of the pass and drops the connection, which the next pass reopens.
            if (sync("ip-bans")) publishIpBans();
            if (sync("subnet-bans")) publishSubnetBans();
            if (sync("account-locks")) publishAccountLocks();
            if (sync("bot-bans")) publishBotBans();
            if (sync("bot-sessions")) publishBotSessions();
            if (sync("whitelists")) publishSet("wl", plugin.ipWhitelist, "brute-force-protection.ip-whitelist");
            if (sync("blacklists")) publishSet("bl", plugin.ipBlacklist, "brute-force-protection.ip-blacklist");
        } catch (IOException e) {
            closeSocket();
        }
    }

    /**
     * Maps the category names used under redis.sync to the shorter key segment used in Redis, so
     * ip-bans entries live at keys like rauth:ipban:<ip> under the default prefix.
     */
    private static final Map<String, String> CATEGORY_PREFIX = new HashMap<>();
    static {
        CATEGORY_PREFIX.put("ip-bans", "ipban");
        CATEGORY_PREFIX.put("subnet-bans", "subnetban");
        CATEGORY_PREFIX.put("account-locks", "acclock");
        CATEGORY_PREFIX.put("bot-bans", "botban");
        CATEGORY_PREFIX.put("bot-sessions", "botsession");
        CATEGORY_PREFIX.put("whitelists", "wl");
        CATEGORY_PREFIX.put("blacklists", "bl");
    }

    private boolean sync(String category) throws IOException {
        // Categories default to on; a disabled one is neither pulled nor published, since the
        // false return skips its publish call.
        if (!plugin.getConfig().getBoolean("redis.sync." + category, true)) return false;
        String prefix = keyPrefix();
        String keyCategory = CATEGORY_PREFIX.getOrDefault(category, category);
        long now = System.currentTimeMillis();
        Map<String, String> remote = fetchKeys(prefix + keyCategory + ":*");
        for (Map.Entry<String, String> entry : remote.entrySet()) {
            mergeEntry(keyCategory, entry.getKey(), entry.getValue(), now);
        }
        return true;
    }

    private void mergeEntry(String category, String fullKey, String value, long now) {
        // The id is whatever follows "<prefix><category>:", so an IPv6 address keeps its colons.
        String id = fullKey.substring(keyPrefix().length() + category.length() + 1);
        // A value that is not a number becomes -1, which mergeUntil treats as expired and skips.
        long parsed = parseLong(value, -1L);
        switch (category) {
            case "ipban":
                mergeUntil(plugin.ipBlockedUntil, id, parsed, now);
                break;
            case "subnetban":
                mergeUntil(plugin.subnetBlockedUntil, id, parsed, now);
                break;
            case "acclock":
                mergeUntil(plugin.redisAccountLocks, id, parsed, now);
                break;
            case "botban":
                mergeUntil(plugin.redisBotBans, id, parsed, now);
                break;
            case "botsession":
                // Ids that are not UUIDs are skipped. A valid one keeps the larger of the local
                // and remote values, with no expiry check here.
                try {
                    UUID uuid = UUID.fromString(id);
                    plugin.botVerifiedSessions.merge(uuid, parsed, Math::max);
                } catch (IllegalArgumentException ignored) {
                }
                break;
            // The whitelist and blacklist only gain members here; members are removed in
            // publishSet.
            case "wl":
                plugin.ipWhitelist.add(id);
                break;
            case "bl":
                plugin.ipBlacklist.add(id);
                break;
        }
    }

    private void mergeUntil(Map<String, Long> map, String id, long until, long now) {
        // Expired or unparsable remote entries are not imported; otherwise the later expiry wins,
        // so a local 1000 and a remote 5000 leave 5000.
        if (until <= now) return;
        map.merge(id, until, Math::max);
    }

    private void publishIpBans() throws IOException {
        long now = System.currentTimeMillis();
        // Entries merged from other servers sit in this map too, so they are re-published each
        // pass until they expire.
        for (Map.Entry<String, Long> entry : plugin.ipBlockedUntil.entrySet()) {
            if (entry.getValue() > now) {
                // The TTL is the remaining time in whole seconds plus a minute. For example, 90500
                // ms left gives 90 + 60 = 150 seconds, so the key outlives the ban slightly
                // instead of vanishing before it ends.
                publishValue("ipban:" + entry.getKey(), String.valueOf(entry.getValue()), ((entry.getValue() - now) / 1000L) + 60L);
            }
        }
    }

    private void publishSubnetBans() throws IOException {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : plugin.subnetBlockedUntil.entrySet()) {
            if (entry.getValue() > now) {
                publishValue("subnetban:" + entry.getKey(), String.valueOf(entry.getValue()), ((entry.getValue() - now) / 1000L) + 60L);
            }
        }
    }

    private void publishAccountLocks() throws IOException {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : plugin.redisAccountLocks.entrySet()) {
            if (entry.getValue() > now) {
                publishValue("acclock:" + entry.getKey(), String.valueOf(entry.getValue()), ((entry.getValue() - now) / 1000L) + 60L);
            }
        }
    }

    private void publishBotBans() throws IOException {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : plugin.redisBotBans.entrySet()) {
            if (entry.getValue() > now) {
                publishValue("botban:" + entry.getKey(), String.valueOf(entry.getValue()), ((entry.getValue() - now) / 1000L) + 60L);
            }
        }
    }

    private void publishBotSessions() throws IOException {
        for (Map.Entry<UUID, Long> entry : plugin.botVerifiedSessions.entrySet()) {
            // Only sessions that botProtection still reports as verified are sent. The TTL is the
            // configured session timeout plus one minute, so 20 minutes gives 1260 seconds.
            if (plugin.botProtection.hasVerifiedSession(entry.getKey())) {
                publishValue("botsession:" + entry.getKey(), String.valueOf(entry.getValue()),
                        plugin.getConfig().getInt("bot-protection.session-timeout-minutes", 20) * 60 + 60);
            }
        }
    }

    /**
     * values is the live plugin set, which this method both publishes from and prunes. own is the
     * config list, and publishedOwn holds the previous pass's list, so a value dropped from config
     * can be told apart from one learned from another server.
     */
    private void publishSet(String category, Set<String> values, String configPath) throws IOException {
        List<String> own = plugin.getConfig().getStringList(configPath);
        Set<String> ownBefore = publishedOwn.getOrDefault(category, Set.of());
        for (String value : values) {
            String key = keyPrefix() + category + ":" + value;
            // Set members carry no expiry of their own, so each pass refreshes this server's own
            // entries for one day. One taken out of its config is deleted, and one merged from
            // another server is dropped once its key is gone.
            if (own.contains(value)) {
                command("SET", key, "1", "EX", "86400");
            } else if (ownBefore.contains(value)) {
                command("DEL", key);
                values.remove(value);
            } else if (Long.valueOf(0L).equals(command("EXISTS", key))) {
                values.remove(value);
            }
        }
        // A copy of this pass's config list, stored after the loop so the next pass compares
        // against it.
        publishedOwn.put(category, new HashSet<>(own));
    }

    private Map<String, String> fetchKeys(String pattern) throws IOException {
        Map<String, String> result = new HashMap<>();
        // KEYS returns an array reply; any other reply, such as an error string, yields an empty
        // map. Each key then costs one GET round trip, and a key that expired in between returns
        // null and is left out.
        Object reply = command("KEYS", pattern);
        if (!(reply instanceof List)) return result;
        for (Object keyObj : (List<?>) reply) {
            if (keyObj == null) continue;
            Object value = command("GET", (String) keyObj);
            if (value instanceof String) {
                result.put((String) keyObj, (String) value);
            }
        }
        return result;
    }

    private void publishValue(String key, String value, long ttlSeconds) throws IOException {
        command("SET", keyPrefix() + key, value, "EX", String.valueOf(ttlSeconds));
    }

    public void queuePublish(String key, String value, long ttlSeconds) {
        // Dropped when sync is stopped or disabled; otherwise the write waits for the next timer
        // pass, so the caller never touches the socket.
        if (!running || !isEnabled()) return;
        publishQueue.add(() -> {
            try {
                if (ensureConnected()) {
                    // Connection and write failures are swallowed, so a failed queued write is
                    // lost rather than retried.
                    command("SET", keyPrefix() + key, value, "EX", String.valueOf(ttlSeconds));
                }
            } catch (IOException ignored) {
            }
        });
    }

    private void drainPublishQueue() {
        Runnable task;
        while ((task = publishQueue.poll()) != null) {
            task.run();
        }
    }

    private String keyPrefix() {
        // Read from config on every call, so keys look like rauth:ipban:... unless
        // redis.key-prefix is set.
        return plugin.getConfig().getString("redis.key-prefix", "rauth") + ":";
    }

    private boolean ensureConnected() {
        // Only a closed or never-opened socket triggers a reconnect; a connection the server
        // dropped shows up when command fails.
        if (socket != null && socket.isConnected() && !socket.isClosed()) return true;
        try {
            String host = plugin.getConfig().getString("redis.host", "localhost");
            int port = plugin.getConfig().getInt("redis.port", 6379);
            // The same timeout, in milliseconds, bounds both the connect and each blocking read.
            int timeout = plugin.getConfig().getInt("redis.timeout-seconds", 3) * 1000;
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            String password = plugin.getConfig().getString("redis.password", "");
            if (!password.isEmpty()) {
                // AUTH has to succeed before other commands; readReply marks error replies with a
                // leading dash, which is what this check looks for.
                Object reply = command("AUTH", password);
                if (reply instanceof String && ((String) reply).startsWith("-")) {
                    plugin.getLogger().warning("Redis AUTH failed: " + reply);
                    closeSocket();
                    return false;
                }
            }
            int database = plugin.getConfig().getInt("redis.database", 0);
            // Database 0 is the Redis default, so SELECT is sent only for a higher index.
            if (database > 0) {
                command("SELECT", String.valueOf(database));
            }
            plugin.getLogger().info("Redis connection established.");
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Redis connection failed: " + e.getMessage());
            closeSocket();
            return false;
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        socket = null;
        in = null;
        out = null;
    }

    private Object command(String... args) throws IOException {
        if (out == null || in == null) throw new IOException("Not connected");
        // Encodes the request as a RESP array of bulk strings, so GET k becomes
        // *2\r\n$3\r\nGET\r\n$1\r\nk\r\n. Lengths count UTF-8 bytes, matching the bytes actually
        // written.
        StringBuilder sb = new StringBuilder("*").append(args.length).append("\r\n");
        for (String arg : args) {
            byte[] bytes = arg.getBytes(StandardCharsets.UTF_8);
            sb.append("$").append(bytes.length).append("\r\n");
            sb.append(arg).append("\r\n");
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Exactly one reply is read per request, which keeps requests and replies paired on the
        // stream.
        return readReply();
    }

    private Object readReply() throws IOException {
        // Returns simple strings as String, errors as String with a leading dash, and integers as
        // Long (0 if unparsable). Bulk strings come back as String or null, and arrays as a List
        // of these, parsed recursively.
        int first = in.read();
        if (first == -1) throw new IOException("Connection closed");
        char type = (char) first;
        String line = readLine();
        switch (type) {
            case '+':
                return line;
            case '-':
                return "-" + line;
            case ':':
                return parseLong(line, 0L);
            case '$': {
                int length = (int) parseLong(line, -1L);
                // Length -1 is the RESP null bulk string, which GET returns for a missing key.
                if (length == -1) return null;
                byte[] data = new byte[length];
                int read = 0;
                while (read < length) {
                    int n = in.read(data, read, length - read);
                    if (n == -1) throw new IOException("Connection closed");
                    read += n;
                }
                // trailing CRLF after the bulk payload
                in.read();
                in.read();
                return new String(data, StandardCharsets.UTF_8);
            }
            case '*': {
                int count = (int) parseLong(line, -1L);
                if (count == -1) return null;
                List<Object> list = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    list.add(readReply());
                }
                return list;
            }
            default:
                throw new IOException("Unexpected RESP type: " + type);
        }
    }

    private String readLine() throws IOException {
        // Reads up to CR and discards the next byte as the LF; end of stream ends the line early.
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\r') {
                in.read();
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * Any parse failure, including null input, returns the fallback.
     */
    private static long parseLong(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception e) {
            return fallback;
        }
    }

}
