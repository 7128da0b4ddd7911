/*
 * Decides who may join or keep trying. Each test writes config.yml lines and starts the server,
 * types join and login lines from chosen addresses, then waits for the expected disconnect text or
 * asserts that none was printed. The tests cover IP blacklist and whitelist, per-IP blocks that
 * survive a restart, subnet blocks, country and continent filters backed by a database file copied
 * into the data folder, and a VPN list kept by a second plug-in.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Who may join: IP lists, brute-force blocks, country, continent and VPN filters. */
class LoginRefusalTest extends ServerTest {

    @Test
    void blacklistRefusesAndWhitelistSkipsBotCheckAndCounting() throws Exception {
        // The bot check stays on here because NO_BOT_CHECK is left out, so the whitelist test
        // below shows that the whitelist, not the config, keeps Wes out of it.
        start("brute-force-protection:\n  max-attempts-per-ip: 2\n  enable-ip-blacklist: true\n"
                + "  ip-blacklist: [10.0.0.9]\n  enable-ip-whitelist: true\n  ip-whitelist: [10.0.0.8]\n");
        expect("[Eve] disconnected: Your IP is blacklisted.", "join Eve 10.0.0.9");
        type("join Wes 10.0.0.8");
        assertFalse(plugin().undergoingBotProtection.contains(StandInServer.offlineUuid("Wes")));
        expect("issued server command", "Wes /register secret1 secret1");
        type("quit Wes", "join Wes 10.0.0.8", "Wes /login nope", "Wes /login nope", "quit Wes");
        assertFalse(type("join Wes 10.0.0.8").contains("disconnected"));
    }

    @Test
    void wrongPasswordsBlockTheIpAcrossRestartUntilUnblocked() throws Exception {
        // The progressive step for 2 attempts sets 45 minutes in place of block-duration-minutes
        // 30, so just after the block the remaining time prints as ~44m.
        start(NO_BOT_CHECK + "brute-force-protection:\n  max-attempts-per-ip: 2\n  block-duration-minutes: 30\n"
                + "  progressive-blocks:\n    - attempts: 2\n      block-minutes: 45\n");
        register("Bob", "10.0.0.2");
        type("quit Bob", "join Bob 10.0.0.2", "Bob /login nope", "Bob /login nope", "quit Bob");
        expect("[Bob] disconnected: Too many failed attempts. Try again in ~44m.", "join Bob 10.0.0.2");
        // The refusal after the restart shows that the block is stored, not only held in memory.
        restart();
        expect("[Bob] disconnected: Too many failed attempts", "join Bob 10.0.0.2");
        expect("Total blocked: 1", "console blockedips");
        expect("IP 10.0.0.2 has been unblocked", "console unblockip 10.0.0.2");
        assertFalse(type("join Bob 10.0.0.2").contains("disconnected"));
    }

    @Test
    void failuresFromOneIpBlockItsSubnet() throws Exception {
        // With max-login-attempts at 10, Carl stays connected through the failures below.
        start(NO_BOT_CHECK + "max-login-attempts: 10\nbrute-force-protection:\n  track-subnets: true\n  max-attempts-per-ip: 6\n");
        register("Carl", "10.0.1.5");
        type("quit Carl", "join Carl 10.0.1.5", "Carl /login a", "Carl /login b", "Carl /login c");
        expect("[Dan] disconnected: Too many failed attempts", "join Dan 10.0.1.7");
        // once the block has run out, the next failure blocks the subnet again
        plugin().subnetBlockedUntil.replaceAll((subnet, until) -> 0L);
        // Carl is still connected, so one more failure is counted after the subnet block has been
        // zeroed.
        type("Carl /login d");
        expect("[Dan] disconnected: Too many failed attempts", "join Dan 10.0.1.7");
    }

    @Test
    void countryAndContinentFiltersUseTheDatabase() throws Exception {
        Path db = dir.resolve("plugins/rAuth/GeoLite2-Country.mmdb");
        Files.createDirectories(db.getParent());
        // The database comes from the path in the geolite.db system property and must exist before
        // start for the filter to use it.
        Files.copy(Path.of(System.getProperty("geolite.db")), db);
        start(NO_BOT_CHECK + "country-filter:\n  enabled: true\n  countries: [US]\n");
        expect("[Ann] disconnected: Country not allowed", "join Ann 8.8.8.8");
        assertFalse(type("join Lee 127.0.0.1").contains("disconnected"));
        restartWith("country-filter:\n  enabled: true\n  mode: whitelist\n  countries: [DE]\n");
        expect("[Ann] disconnected: Country not allowed", "join Ann 8.8.8.8");
        restartWith("continent-filter:\n  enabled: true\n  continents: [NA]\n");
        expect("[Ann] disconnected: Region not allowed", "join Ann 8.8.8.8");
        // With the file gone, the continent filter still configured lets Ann in, and the plug-in
        // logs that the database is missing.
        Files.delete(db);
        restart();
        assertFalse(type("join Ann 8.8.8.8").contains("disconnected"));
        server.waitFor("GeoIP country database not found", 1000);
    }

    /** Restarts with only these config.yml lines (bot check off). */
    private void restartWith(String yaml) throws Exception {
        // The server is stopped before config.yml is rewritten, and restart starts a new server
        // that reads the new file.
        server.stop();
        Files.writeString(dir.resolve("plugins/rAuth/config.yml"), NO_BOT_CHECK + yaml);
        restart();
    }

    @Test
    void addressListedByTheVpnDetectorIsRefused() throws Exception {
        Path list = dir.resolve("plugins/VPNDetector/vpn-ips.txt");
        Files.createDirectories(list.getParent());
        Files.writeString(list, "10.6.6.6\n");
        // The second argument also starts the VPNDetector plug-in, which reads the list written
        // above.
        start(NO_BOT_CHECK, "VPNDetector");
        expect("[Val] disconnected: VPN / proxy connections are not allowed.", "join Val 10.6.6.6");
        assertFalse(type("join Nia 10.6.6.7").contains("disconnected"));
    }
}
