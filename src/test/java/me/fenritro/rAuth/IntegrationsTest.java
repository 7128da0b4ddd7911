package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.apache.logging.log4j.LogManager;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import standin.StandInServer;

/** PlaceholderAPI, FastLogin, console masking, Discord webhooks, Redis sync, metrics, update check. */
class IntegrationsTest extends ServerTest {

    @Test
    void placeholdersShowThePlayersState() throws Exception {
        start(NO_BOT_CHECK, "PlaceholderAPI");
        type("join Alice 10.0.0.1");
        // Before registering, Alice is unauthenticated and unregistered with no last login yet.
        expect("[papi] unauthenticated false en never", "papi Alice %rauth_status% %rauth_registered% "
                + "%rauth_language% %rauth_lastlogin%");
        // -s on the login asks for a session, which %rauth_session_active% then reports as true.
        type("Alice /register secret1 secret1", "quit Alice", "join Alice 10.0.0.1", "Alice /login secret1 -s");
        String line = expect("[papi]", "papi Alice %rauth_status% %rauth_registered% %rauth_2fa_enabled% "
                + "%rauth_session_active% %rauth_ip% %rauth_nope% %rauth_lastlogin%");
        // An unknown placeholder is left exactly as typed, and the last login is a date and time
        // to the second.
        assertTrue(line.matches("\\[papi] logged_in true false true 10\\.0\\.0\\.1 %rauth_nope% "
                + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), line);
        // after a restart the account holder, offline, is not logged in but still registered
        restart("PlaceholderAPI");
        // Alice is offline after the restart, yet the placeholders still resolve from her stored
        // account.
        expect("[papi] unauthenticated true", "papi Alice %rauth_status% %rauth_registered%");
    }

    @Test
    void fastLoginRegistersThenLogsInAPremiumPlayer() throws Exception {
        start(NO_BOT_CHECK + "fastlogin:\n  auto-login: false\n", "FastLogin");
        server.waitFor("Registered FastLogin auth hook", 1000);
        UUID pete = StandInServer.offlineUuid("Pete");
        // premium marks Pete as a premium account before he joins, so his first join registers him
        // through forceRegister.
        expect("Pete: forceRegister -> true", "premium Pete", "join Pete 10.0.0.3");
        type();
        assertTrue(plugin().isRegistered(pete) && !plugin().isUnauthenticated(pete));
        // The second join logs him in through forceLogin with no password typed.
        expect("Pete: forceLogin -> true", "quit Pete", "join Pete 10.0.0.3");
        type();
        assertFalse(plugin().isUnauthenticated(pete));
    }

    @Test
    void passwordsAreMaskedInTheConsoleLog() throws Exception {
        start(NO_BOT_CHECK);
        String out = type("join Alice 10.0.0.1", "Alice /login secret", "Alice /2fa code 123456");
        assertTrue(out.contains("Alice issued server command: /login ********") && !out.contains("secret"), out);
        // Every argument after /2fa is masked, so the code 123456 is hidden too.
        assertTrue(out.contains("/2fa ******** ********") && !out.contains("123456"), out);
        // Output is cleared so only the new line is checked; the filter masks a /login inside any
        // line on the Minecraft logger, not just issued commands.
        server.clearOutput();
        LogManager.getLogger("Minecraft").info("<Alice> oops /login secret2");
        server.waitFor("<Alice> oops /login ********", 1000);
        assertFalse(server.output().toString().contains("secret2"));
    }

    @Test
    void webhooksPostEventsWithCooldownAndSwitches() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 picks a free port; the handler queues each body and answers 204 with no body
        // (-1).
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", ex -> {
            posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        http.start();
        try {
            start(NO_BOT_CHECK + "discord-webhooks:\n  enabled: true\n  webhook-url: http://127.0.0.1:"
                    + http.getAddress().getPort() + "/hook\n  events:\n    LOGIN:\n      cooldown-seconds: 60\n");
            server.waitFor("Discord webhooks: ENABLED", 1000);
            register("Alice", "10.0.0.1");
            // This line should post Alice's REGISTER, one wrong-password and one LOGIN.
            type("quit Alice", "join Alice 10.0.0.1", "Alice /login nope", "Alice /login secret1");
            // a second LOGIN within the cooldown and a switched-off wrong-password are not posted
            type("quit Alice", "join Alice 10.0.0.1", "Alice /login secret1", "quit Alice",
                    "console rauth config set discord-webhooks.events.wrong-password.enabled false",
                    "join Alice 10.0.0.1", "Alice /login nope");
            // Bob registers last as a marker: posts are read in order, so any post that should
            // have been skipped would show up before his REGISTER.
            register("Bob", "10.0.0.2");
            assertEquals("REGISTER: Alice registered from 10.0.0.1", embed(posts));
            assertEquals("wrong-password: Alice entered a wrong password from 10.0.0.1 (attempt 1)", embed(posts));
            assertEquals("LOGIN: Alice logged in from 10.0.0.1", embed(posts));
            assertEquals("REGISTER: Bob registered from 10.0.0.2", embed(posts));
        } finally {
            http.stop(0);
        }
    }

    /** "title: description" of the next posted embed. */
    private static String embed(BlockingQueue<String> posts) throws InterruptedException {
        // poll waits up to five seconds for a slow post; null means nothing arrived.
        String body = posts.poll(5, TimeUnit.SECONDS);
        assertTrue(body != null, "a webhook post");
        // Only the first embed of the payload is read.
        JsonObject e = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
        return e.get("title").getAsString() + ": " + e.get("description").getAsString();
    }

    @Test
    void redisSharesBansSessionsAndLists() throws Exception {
        // The nanoTime prefix keeps this run's keys apart from others in the same Redis, and the
        // finally block deletes everything under it.
        String prefix = "rauthtest" + System.nanoTime();
        try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
            long now = System.currentTimeMillis();
            // Keys written before start act as another server's state: a timed IP block, a
            // blacklisted IP, an IPv6 block and a recent bot check for Zed.
            redis.set(prefix + ":ipban:10.0.0.77", String.valueOf(now + 600_000));
            redis.set(prefix + ":bl:10.0.0.88", "1");
            // The IPv6 key is in full form while Ivy later joins as 2001:db8::7, so both forms
            // must be matched to the same address.
            redis.set(prefix + ":ipban:2001:db8:0:0:0:0:0:7", String.valueOf(now + 600_000));
            redis.set(prefix + ":botsession:" + StandInServer.offlineUuid("Zed"), String.valueOf(now));
            try {
                start("redis:\n  enabled: true\n  key-prefix: " + prefix + "\n  sync-interval-seconds: 1\n"
                        + "brute-force-protection:\n  max-attempts-per-ip: 2\n  max-attempts-per-account: 2\n"
                        + "  enable-ip-blacklist: true\n  ip-blacklist: [10.0.0.66]\n");
                register("Bob", "10.0.0.2");
                // Two wrong passwords reach both limits of 2, per IP and per account, so ipban and
                // acclock keys are expected.
                type("quit Bob", "join Bob 10.0.0.2", "Bob /login nope", "Bob /login nope");
                for (String key : new String[] {"ipban:10.0.0.2", "bl:10.0.0.66",
                        "botsession:" + StandInServer.offlineUuid("Bob"), "acclock:" + StandInServer.offlineUuid("Bob")}) {
                    // Keys are published on the one-second sync, so each is polled every 100 ms
                    // for up to 5 seconds.
                    long end = System.currentTimeMillis() + 5000;
                    while (!redis.exists(prefix + ":" + key) && System.currentTimeMillis() < end) Thread.sleep(100);
                    assertTrue(redis.exists(prefix + ":" + key), key + " is in Redis");
                }
                expect("[Ivy] disconnected: Too many failed attempts", "join Ivy 10.0.0.77");
                expect("[Bea] disconnected: Your IP is blacklisted.", "join Bea 10.0.0.88");
                expect("[Ivy] disconnected: Too many failed attempts", "join Ivy 2001:db8::7");
                // 10.0.0.66 taken out of the config here, 10.0.0.88 lapsed on the other server, 10.0.0.77 unblocked
                File file = dir.resolve("plugins/rAuth/config.yml").toFile();
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                yaml.set("brute-force-protection.ip-blacklist", List.of());
                yaml.save(file);
                redis.del(prefix + ":bl:10.0.0.88");
                // wait 2.5 spans more than two one-second sync rounds, so the reload, the unblock
                // and the deleted key all take effect before the joins.
                type("console rauth reload", "console unblockip 10.0.0.77", "wait 2.5");
                assertFalse(redis.exists(prefix + ":bl:10.0.0.66"));
                assertFalse(type("join Bea 10.0.0.88", "join Cal 10.0.0.66", "join Ivy 10.0.0.77").contains("disconnected"));
                // Zed's botsession key from Redis counts as a passed check, so he is not asked the
                // question.
                type("join Zed 10.0.0.5");
                assertFalse(plugin().undergoingBotProtection.contains(StandInServer.offlineUuid("Zed")));
                // another server (a fresh start here) takes the account lock from Redis
                restart();
                expect("This account has been locked", "wait 1.5", "join Bob 10.0.0.3", "Bob /login secret1");
            } finally {
                // Cleanup runs even when an assert fails, so later runs start from an empty
                // prefix.
                for (String key : redis.keys(prefix + ":*")) redis.del(key);
            }
        }
    }

    @Test
    void metricsStartOnlyWhenEnabledWithAnIdAndBStats() throws Exception {
        String on = "metrics:\n  enabled: true\n  plugin-id: 1234\n";
        start(on);
        // Without the bStats plugin nothing starts, even with metrics enabled and an id.
        assertFalse(server.output().toString().contains("bStats metrics enabled"));
        restart("bStats");
        server.waitFor("bStats metrics enabled", 1000);
        // enabled false and a plugin-id of 0 must each keep metrics off with bStats loaded.
        for (String off : new String[] {on.replace("true", "false"), on.replace("1234", "0")}) {
            server.stop();
            // The server is stopped first so the rewritten file, holding only the metrics section,
            // is what the restart reads.
            Files.writeString(dir.resolve("plugins/rAuth/config.yml"), off);
            restart("bStats");
            assertFalse(server.output().toString().contains("bStats metrics enabled"), off);
        }
    }

    @Test
    void adminsAreToldOfAnUpdateOnJoin() throws Exception {
        start(NO_BOT_CHECK);
        // With no network the check fails, and with no result the plugin still reports running the
        // latest version.
        server.waitFor("Failed to check for updates", 10000);
        expect("You are running the latest version of rAuth.", "console rauth version");
        // what a finished check that found 3.1.0 leaves (there is no network here)
        set("updateAvailable", true);
        set("latestVersion", "3.1.0");
        expect("Latest Version: v3.1.0", "console rauth version");
        // Ada, an operator, gets the notice with the download link on join; Ned, not an operator,
        // does not.
        expect("[Ada] You are currently using an older version of rAuth (v3.0.0). Click here to download "
                + "the latest version (v3.1.0).", "op Ada", "join Ada 10.0.0.1");
        assertFalse(type("join Ned 10.0.0.2").contains("older version"));
    }

    private void set(String field, Object value) throws ReflectiveOperationException {
        // setAccessible lets the test write the checker's fields whatever their access.
        Field f = UpdateChecker.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(plugin().updateChecker, value);
    }
}
