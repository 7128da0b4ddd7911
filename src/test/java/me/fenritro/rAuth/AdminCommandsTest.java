/*
 * Drives the admin commands through a running server. Each test starts from startWithOpAndBob,
 * which registers Op and Bob and makes only Op an operator, then types commands as a player or the
 * console. Most tests first check that Bob gets the refusal and then that Op's command prints its
 * message and changes plugin state or config.yml, which is read back through config() under each
 * player's offline UUID from id(). blockEve and serverGoesDown are shared setups for several
 * tests, and moveOp moves Op before the spawn commands read where he stands.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The admin commands, typed by the operator "Op" and refused to the player "Bob". */
class AdminCommandsTest extends ServerTest {

    /**
     * Only the start of the refusal text; the expect calls here match fragments such as "too
     * weak", so the full message need not be spelled out.
     */
    static final String DENIED = "You don't have permission";

    /** Starts with Op (an operator) and Bob, both registered and logged in. */
    void startWithOpAndBob(String config) throws Exception {
        // NO_BOT_CHECK comes before the caller's YAML, so every test here can register players
        // directly, and a test's extra settings add to it.
        start(NO_BOT_CHECK + config);
        register("Op", "127.0.0.1");
        // Op is opped only after registering; Bob never is, which is why every refusal below is
        // typed as Bob.
        type("op Op");
        register("Bob", "10.0.0.2");
    }

    FileConfiguration config() { return plugin().getConfig(); }

    /**
     * Accounts are stored as users.<uuid> with the offline UUID derived from the name, so lookups
     * work while the player is offline.
     */
    UUID id(String name) { return StandInServer.offlineUuid(name); }

    @Test
    void reloadReadsTheEditedFile() throws Exception {
        startWithOpAndBob("");
        Path file = dataFolder().toPath().resolve("config.yml");
        String yaml = Files.readString(file);
        // The replace only matches the exact two-line YAML with two-space indent; if the saved
        // layout differed, the file would stay unchanged and the final assert would fail.
        Files.writeString(file, yaml.replace("two-factor:\n  enabled: false", "two-factor:\n  enabled: true"));
        expect(DENIED, "Bob /rauth reload");
        // Bob's refused reload must not read the edited file, so totpEnabled is still false until
        // Op reloads.
        assertFalse(plugin().totpEnabled);
        expect("rAuth configuration reloaded.", "Op /rauth reload");
        assertTrue(plugin().totpEnabled);
    }

    @Test
    void versionIsShownToEveryone() throws Exception {
        startWithOpAndBob("");
        // The version line is open to all, so Bob gets it without operator rights.
        expect("[Bob] Current Version: v3.0.0", "Bob /rauth version");
    }

    @Test
    void maskConsolePasswordsOffShowsPasswordsAfterRestart() throws Exception {
        startWithOpAndBob("");
        expect(DENIED, "Bob /rauth mask_console_passwords false");
        // With no value the command prints its usage and changes nothing.
        expect("Usage: /rauth mask_console_passwords", "Op /rauth mask_console_passwords");
        expect("mask-console-passwords set to false", "Op /rauth mask_console_passwords false");
        // After the restart the setting comes from the saved config, so Bob's /login appears in
        // the console with the password unmasked.
        restart();
        join("Bob", "10.0.0.2");
        expect("issued server command: /login secret1", "Bob /login secret1");
    }

    @Test
    void alreadyOnlineProtectionAndBrandingTextAreStored() throws Exception {
        startWithOpAndBob("");
        expect(DENIED, "Bob /rauth already_online_protection true");
        expect(DENIED, "Bob /rauth branding_text x");
        expect("already-online-protection set to true", "Op /rauth already_online_protection true");
        // The command writes the enabled key inside the already-online-protection section.
        assertTrue(config().getBoolean("already-online-protection.enabled"));
        expect("branding-text set to: &bMine", "Op /rauth branding_text &bMine");
        // With no argument branding_text reports the stored value, showing the earlier set was
        // kept.
        expect("Current branding-text: &bMine", "Op /rauth branding_text");
    }

    @Test
    void configGetSetListAndErrors() throws Exception {
        startWithOpAndBob("");
        expect(DENIED, "Bob /rauth config get branding-text");
        expect("Set session.max-days to 9", "Op /rauth config set session.max-days 9");
        expect("[Op] session.max-days = 9", "Op /rauth config get session.max-days");
        // An unknown path and an unknown subcommand each get their own message.
        expect("Config path not found: no.such.path", "Op /rauth config get no.such.path");
        expect("Unknown subcommand", "Op /rauth config frob");
        expect("[Op] max-login-attempts = 3", "Op /rauth config list");
        // numbers and true/false are stored typed, so the settings take effect
        expect("Set max-login-attempts to 5", "Op /rauth config set max-login-attempts 5");
        // Bob rejoins so he must log in again; one wrong password against the new limit of 5
        // leaves 5 - 1 = 4.
        expect("[Bob] rAuth » Attempts left: 4", "quit Bob", "join Bob 10.0.0.2", "Bob /login nope");
        // The stored false only reaches wizardEnabled on reload, so both commands run before the
        // check.
        type("Op /rauth config set setup-wizard.enabled false", "Op /rauth reload");
        assertFalse(plugin().wizardEnabled);
    }

    @Test
    void resetpassGivesAnOfflinePlayerANewPassword() throws Exception {
        startWithOpAndBob("");
        expect(DENIED, "Bob /rauth resetpass Op newpass99");
        // Bob goes offline so the reset below works on a stored, offline account.
        type("quit Bob");
        // 1234 fails the strength rule, so Bob's stored password is left as it was.
        expect("too weak", "Op /rauth resetpass Bob 1234");
        expect("Player not found!", "Op /rauth resetpass Nobody newpass99");
        expect("Successfully reset password for Bob.", "Op /rauth resetpass Bob newpass99");
        join("Bob", "10.0.0.2");
        expect("Wrong password", "Bob /login secret1");
        expect("issued server command", "Bob /login newpass99");
        // The empty type() lets the pending login finish before needsLogin is read.
        type();
        assertFalse(plugin().needsLogin.contains(id("Bob")));
    }

    @Test
    void transferMovesTheRegistration() throws Exception {
        startWithOpAndBob("");
        register("Carl", "10.0.0.3");
        // Bob's hash is kept to check that Carl receives exactly it, not a new one.
        String bobHash = config().getString("users." + id("Bob"));
        expect(DENIED, "Bob /rauth transfer Bob Carl");
        // An unresolvable target and a transfer to oneself are both refused before anything moves.
        expect("Could not resolve one of the players", "Op /rauth transfer Bob Nobody");
        expect("The players are the same!", "Op /rauth transfer Bob Bob");
        expect("Registration transferred from Bob to Carl.", "Op /rauth transfer Bob Carl");
        assertNull(config().getString("users." + id("Bob")));
        assertEquals(bobHash, config().getString("users." + id("Carl")));
    }

    @Test
    void authShowsTheHistoryByPage() throws Exception {
        startWithOpAndBob("");
        expect(DENIED, "Bob /auth");
        // With the two REGISTRATION lines from setup these ten entries make twelve, enough for a
        // second page.
        for (int i = 3; i <= 12; i++) plugin().authHistory.add("entry " + i);
        assertTrue(type("Op /auth").contains("Bob (" + id("Bob") + ") - REGISTRATION"));
        // Page 9 does not exist yet the answer is page 2 of 2, so too large a number falls back to
        // the last page; a non-number gives page 1.
        String page2 = type("Op /auth 9");
        assertTrue(page2.contains("Page 2/2") && page2.contains("[Op] entry 12") && !page2.contains("entry 10"), page2);
        expect("Page 1/2", "Op /auth x");
    }

    @Test
    void unregisterKicksAnOnlinePlayerAndRemovesAnOfflineOne() throws Exception {
        startWithOpAndBob("");
        // Dan registers and leaves, giving an offline account beside the online Bob, so both
        // branches of /unregister run.
        register("Dan", "10.0.0.4");
        type("quit Dan");
        expect(DENIED, "Bob /unregister Dan");
        expect("Player not found or not registered!", "Op /unregister Nobody");
        // An online player is kicked with this message as his registration is removed.
        expect("[Bob] kicked: You have been unregistered by an administrator.", "Op /unregister Bob");
        expect("Player Dan has been unregistered!", "Op /unregister Dan");
        assertFalse(config().contains("users." + id("Bob")) || config().contains("users." + id("Dan")));
    }

    /** Eve (10.0.0.5) fails once with a limit of one attempt per IP, so the IP gets blocked. */
    void blockEve() throws Exception {
        startWithOpAndBob("brute-force-protection:\n  max-attempts-per-ip: 1\n");
        register("Eve", "10.0.0.5");
        // Eve rejoins after registering so she has to log in, which is where the wrong password is
        // counted.
        type("quit Eve", "join Eve 10.0.0.5");
        expect("Wrong password", "Eve /login nope");
        // Eve leaves, so tests built on this begin with the block in force and nobody online from
        // that address.
        type("quit Eve");
    }

    @Test
    void blockedIpsListsActiveBlocks() throws Exception {
        blockEve();
        expect(DENIED, "Bob /blockedips");
        // 29m is the time left on Eve's block, shown in whole minutes shortly after her failed
        // login.
        expect("[Op] 10.0.0.5 - 1 attempts - Unblocks in: 29m", "Op /blockedips 7");
        // A block already past its time is put straight into ipBlockedUntil; the total of 1 shows
        // the listing skips it.
        plugin().ipBlockedUntil.put("10.0.0.6", System.currentTimeMillis() - 1);
        expect("Total blocked: 1", "Op /blockedips");
    }

    @Test
    void unblockIpLetsTheAddressIn() throws Exception {
        blockEve();
        // While blocked, Eve is turned away at join.
        expect("[Eve] disconnected:", "join Eve 10.0.0.5");
        expect(DENIED, "Bob /unblockip 10.0.0.5");
        expect("IP 10.9.9.9 is not blocked", "Op /unblockip 10.9.9.9");
        expect("IP 10.0.0.5 has been unblocked", "Op /unblockip 10.0.0.5");
        join("Eve", "10.0.0.5");
        assertTrue(server.player("Eve") != null);
    }

    @Test
    void clearLoginAttemptsByPlayerAndByIp() throws Exception {
        startWithOpAndBob("");
        register("Eve", "10.0.0.5");
        // With max-login-attempts at 3, one wrong password leaves 2.
        type("quit Eve", "join Eve 10.0.0.5");
        expect("Attempts left: 2", "Eve /login nope");
        expect(DENIED, "Bob /clearloginattempts Eve");
        // Counters by player and by IP are cleared separately: clearing Eve by name leaves the IP
        // count, which the IP command then clears, and a second clear of either finds nothing.
        expect("Cleared login attempts for player: Eve", "Op /clearloginattempts Eve");
        expect("Player Eve has no login attempts.", "Op /clearloginattempts Eve");
        expect("Cleared login attempts for IP: 10.0.0.5", "Op /clearloginattempts 10.0.0.5");
        expect("IP 10.0.0.5 has no login attempts", "Op /clearloginattempts 10.0.0.5");
        // A name that is neither a known player nor a valid address gets one combined error.
        expect("Player not found or invalid IP address!", "Op /clearloginattempts Nobody");
        // With both counters back at zero the next wrong password again leaves 2.
        expect("Attempts left: 2", "Eve /login nope");
    }

    void serverGoesDown(String command, String title, String kick) throws Exception {
        // Title durations of 1 keep the delay before the kick within the waits below.
        startWithOpAndBob("stop-title:\n  duration: 1\nrestart-title:\n  duration: 1\n");
        expect(DENIED, "Bob /" + command);
        expect("[Bob] title: " + title, "Op /" + command);
        // Timeouts are in milliseconds and the waits follow the order of events: sound, kick, then
        // server stop.
        server.waitFor("[Bob] sound: BLOCK_NOTE_BLOCK_PLING", 1000);
        server.waitFor("[Bob] kicked: rAuth >> " + kick, 3000);
        server.waitFor("Server stopped", 5000);
    }

    @Test
    void stopServerWarnsKicksAndStops() throws Exception {
        serverGoesDown("stopserver", "Server Stopping | Goodbye!", "Server is stopping");
    }

    @Test
    void restartServerWarnsKicksAndRestarts() throws Exception {
        serverGoesDown("restartserver", "Server Restarting | Please wait...", "Server is restarting");
        // The restart request is already logged by the time the server has stopped, so it is
        // checked with no further wait.
        server.waitFor("restart requested", 0);
    }

    void moveOp(double xyz) {
        // The teleport runs on the main thread, where Bukkit expects world changes; y is 70 and
        // yaw and pitch are 0.
        server.runOnMain(() -> server.player("Op").teleport(new Location(Bukkit.getWorld("world"), xyz, 70, xyz, 0, 0)));
    }

    @Test
    void spawnCommandsSaveTheSpawnsThatJoinsUse() throws Exception {
        startWithOpAndBob("");
        expect(DENIED, "Bob /setbotprotectionspawn");
        // Bob's spawn commands leave no text worth matching, so the check is that nothing was
        // stored.
        type("Bob /setauthspawn", "Bob /setmainspawn");
        assertNull(config().get("spawns.auth-lobby"));
        moveOp(10);
        expect("Bot Protection spawn location has been set!", "Op /setbotprotectionspawn");
        expect("Auth spawn set.", "Op /setauthspawn");
        moveOp(20);
        expect("Main spawn set.", "Op /setmainspawn");
        // The bot-protection spawn is stored as a Location under bot-protection.spawn.
        assertEquals(10, config().getLocation("bot-protection.spawn").getX());
        // On rejoin Bob is sent to the auth spawn at 10, and after logging in to the main spawn at
        // 20.
        expect("[Bob] teleported to world 10.0 70.0 10.0", "quit Bob", "join Bob 10.0.0.2");
        expect("[Bob] teleported to world 20.0 70.0 20.0", "Bob /login secret1");
    }
}
