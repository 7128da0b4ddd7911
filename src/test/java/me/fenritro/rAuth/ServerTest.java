package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs the plug-in on the stand-in server in a fresh folder; tests type console lines. */
abstract class ServerTest {

    /** The bot check's right answers, by question. */
    private static final Map<String, String> ANSWERS = Map.of(
            "What is 2 + 3?", "5", "Which one is a minecraft mob?", "Creeper",
            "What color is a creeper?", "Green", "How many sides does a crafting table have?", "6",
            "What do you mine to get diamonds?", "Diamond Ore", "Which one is a real block?", "Stone",
            "How many inventory slots does a player have?", "36",
            "What tool mines obsidian fastest?", "Diamond/Netherite Pickaxe",
            "What is the default Minecraft port?", "25565", "Which dimension has End Stone?", "End");

    /** Most tests skip the bot check; the ones about it switch it back on. */
    static final String NO_BOT_CHECK = "bot-protection:\n  enabled: false\n";

    /**
     * A fresh folder for every test.
     */
    @TempDir
    Path dir;
    StandInServer server;

    /** Starts the server with these config.yml lines (the bundled defaults fill in the rest). */
    StandInServer start(String configYaml, String... standInPlugins) throws IOException {
        Path config = dir.resolve("plugins/rAuth/config.yml");
        Files.createDirectories(config.getParent());
        // An existing config.yml is kept; later changes must write the file themselves.
        if (!Files.exists(config)) Files.writeString(config, configYaml);
        server = StandInServer.start(dir.toFile(), standInPlugins);
        return server;
    }

    void restart(String... standInPlugins) {
        server.stop();
        server = StandInServer.start(dir.toFile(), standInPlugins);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    rAuth plugin() { return (rAuth) server.plugin(); }

    File dataFolder() { return plugin().getDataFolder(); }

    /** Types the lines, then waits for the next one that contains expected. */
    String expect(String expected, String... lines) {
        // Cleared first so only lines printed after these commands can match.
        server.clearOutput();
        for (String line : lines) server.run(line);
        return server.waitFor(expected, 5000);
    }

    /** Types the lines and waits a little for scheduled tasks, then returns what was printed. */
    String type(String... lines) {
        server.clearOutput();
        for (String line : lines) server.run(line);
        // Gives scheduled tasks time to run before the output is read.
        server.run("wait 0.2");
        return String.join("\n", server.output());
    }

    /** Joins and registers name (password secret1), answering the bot check when it runs. */
    void register(String name, String ip) {
        join(name, ip);
        expect("issued server command", name + " /register secret1 secret1");
        server.run("wait 0.2");
        assertTrue(plugin().sessionLogged.contains(StandInServer.offlineUuid(name)), name + " is logged in");
    }

    void join(String name, String ip) {
        server.clearOutput();
        server.run("join " + name + " " + ip);
        server.run("wait 0.15");
        // The bot check is answered only if the plug-in started one.
        if (plugin().undergoingBotProtection.contains(StandInServer.offlineUuid(name))) answerBotCheck(name);
    }

    /** Answers the last bot question shown to name with the right letter. */
    void answerBotCheck(String name) {
        server.run(name + " " + botAnswer(name, true));
        server.waitFor("Verification complete", 5000);
        server.run("wait 0.15");
    }

    /** The letter of the right (or a wrong) choice for the last question shown to name. */
    String botAnswer(String name, boolean right) {
        String question = null;
        String letter = null;
        // Matches choice lines such as "[Pat] B) Creeper".
        Pattern choice = Pattern.compile("\\[" + name + "\\] ([A-D])\\) (.*)");
        for (String line : server.output()) {
            for (String q : ANSWERS.keySet()) {
                // The whole output is scanned, so the last question shown wins.
                if (line.endsWith(q)) question = q;
            }
            Matcher m = choice.matcher(line);
            // With right false, any wrong choice's letter is taken.
            if (question != null && m.matches() && ANSWERS.get(question).equals(m.group(2)) == right) {
                letter = m.group(1);
            }
        }
        assertTrue(letter != null, "a bot question was shown to " + name + ": " + server.output());
        return letter;
    }

    /** The current RFC 6238 code (HmacSHA1, 30 s, 6 digits) for a base32 secret. */
    static String totp(String secret) throws Exception {
        // A 32-character secret is 32 × 5 = 160 bits, which fills these 20 bytes exactly.
        ByteBuffer key = ByteBuffer.allocate(20);
        long bits = 0;
        int n = 0;
        for (char c : secret.toCharArray()) {
            bits = bits << 5 | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            // Each character adds 5 bits; once 8 or more are waiting, the top 8 are written as one
            // byte.
            if ((n += 5) >= 8) key.put((byte) (bits >> (n -= 8)));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        // The counter is the number of 30-second steps since the epoch, as 8 big-endian bytes.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
        // The low 4 bits of the last byte pick an offset of 0 to 15.
        int o = h[19] & 15;
        // The sign bit is dropped, the rest kept mod 1,000,000 and padded, so 42 gives "000042".
        return String.format("%06d", (ByteBuffer.wrap(h, o, 4).getInt() & 0x7fffffff) % 1_000_000);
    }
}
