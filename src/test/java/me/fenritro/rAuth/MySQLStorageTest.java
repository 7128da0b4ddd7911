package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Storage in the machine's MariaDB (database test) with mysql.enabled. */
class MySQLStorageTest extends ServerTest {

    /**
     * Tests append more YAML to this base, so it ends with a newline and the bot check is off.
     */
    static final String MYSQL = NO_BOT_CHECK + "mysql:\n  enabled: true\n  database: test\n";
    static final UUID ALICE = StandInServer.offlineUuid("Alice"), BOB = StandInServer.offlineUuid("Bob");

    @BeforeEach
    void dropTables() throws Exception {
        // Dropping before rather than after each test also clears tables left by a run that
        // stopped part-way.
        sql("DROP TABLE IF EXISTS rauth_users, rauth_sessions, rauth_recovery, rauth_totp,"
                + " rauth_last_locations, rauth_auth_log, rauth_security_log");
    }

    /** Runs one statement; a query gives its rows, columns joined by '|', rows by ';'. */
    static String sql(String statement) throws Exception {
        // Connects as root with an empty password and SSL off; allowPublicKeyRetrieval lets the
        // driver fetch the server's key for password exchange without SSL.
        try (Connection c = DriverManager.getConnection(
                "jdbc:mysql://127.0.0.1:3306/test?useSSL=false&allowPublicKeyRetrieval=true", "root", "");
             Statement st = c.createStatement()) {
            // execute returns false for updates and DDL, so those give null instead of rows.
            if (!st.execute(statement)) return null;
            List<String> rows = new ArrayList<>();
            try (ResultSet rs = st.getResultSet()) {
                while (rs.next()) {
                    List<String> cols = new ArrayList<>();
                    // JDBC columns are numbered from 1; a SQL NULL becomes the text null once
                    // joined.
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) cols.add(rs.getString(i));
                    rows.add(String.join("|", cols));
                }
            }
            return String.join(";", rows);
        }
    }

    boolean loggedIn(UUID id) {
        // type() with no lines still waits 0.2 s, so scheduled login work finishes before
        // needsLogin is read.
        type();
        return !plugin().needsLogin.contains(id);
    }

    /**
     * The extra lines are typed only after the rejoin, while the player is back at the login step.
     */
    void relogin(String name, String ip, String... lines) {
        type("quit " + name, "join " + name + " " + ip);
        type(lines);
    }

    @Test // accounts, the login check, /changepass, the per-IP cap and /auth pages are rows in MySQL
    void accountsLiveInMySQL() throws Exception {
        start(MYSQL + "max-accounts-per-ip:\n  enabled: true\n  max: 1\n");
        register("Alice", "10.0.0.1");
        assertEquals("Alice|10.0.0.1", sql("SELECT name, ip FROM rauth_users WHERE uuid = '" + ALICE + "'"));
        // A missing users section in config.yml shows that the account went only to MySQL.
        assertFalse(plugin().getConfig().contains("users"));
        join("Bob", "10.0.0.1");
        // Bob is refused because the per-IP count comes from the MySQL rows.
        expect("maximum number of accounts", "Bob /register secret1 secret1");
        type("quit Alice", "join Alice 10.0.0.1");
        expect("Wrong password", "Alice /login nope");
        type("Alice /login secret1");
        assertTrue(loggedIn(ALICE));
        expect("old password is wrong", "Alice /changepass nope secret2 secret2");
        expect("password has been changed", "Alice /changepass secret1 secret2 secret2");
        relogin("Alice", "10.0.0.1", "Alice /login secret1");
        // After the change, the old password secret1 no longer logs Alice in.
        assertFalse(loggedIn(ALICE));
        type("Alice /login secret2");
        assertTrue(loggedIn(ALICE));

        String page1 = type("console auth");
        assertTrue(page1.contains("History - MySQL") && page1.contains("Alice (" + ALICE + ") - REGISTRATION"), page1);
        // Ten filler rows make a second page, and it must show fillers but not the registration
        // that page one showed.
        for (int i = 0; i < 10; i++) sql("INSERT INTO rauth_auth_log (name, event_type, created_at) VALUES ('F', 'FILL" + i + "', NOW())");
        String page2 = type("console auth 2");
        assertTrue(page2.contains("FILL") && !page2.contains("REGISTRATION"), page2);
    }

    @Test // -s sessions are rows bound to the IP: counted, cleared, pruned when expired; auto-login matches the stored IP
    void sessionsAndAutoLogin() throws Exception {
        start(MYSQL);
        register("Alice", "10.0.0.1");
        relogin("Alice", "10.0.0.1", "Alice /login secret1 -s");
        expect("You have 1 remembered session", "Alice /rauth sessions");
        relogin("Alice", "10.0.0.2");
        assertFalse(loggedIn(ALICE));
        relogin("Alice", "10.0.0.1");
        assertTrue(loggedIn(ALICE));
        expect("Cleared 1 remembered", "Alice /rauth clearsessions");
        assertEquals("0", sql("SELECT COUNT(*) FROM rauth_sessions"));

        relogin("Alice", "10.0.0.1", "Alice /login secret1 -s");
        // expires_at 1 puts the session in the past, so the rejoin neither logs in nor leaves the
        // row in place.
        sql("UPDATE rauth_sessions SET expires_at = 1");
        relogin("Alice", "10.0.0.1");
        assertFalse(loggedIn(ALICE));
        assertEquals("0", sql("SELECT COUNT(*) FROM rauth_sessions"));

        // Set only in memory and never saved, so it lasts until the next reload. No session row
        // exists now, so the login that follows comes from auto-login matching the stored IP.
        plugin().getConfig().set("auto-login.enabled", true);
        relogin("Alice", "10.0.0.1");
        assertTrue(loggedIn(ALICE));
        relogin("Alice", "10.0.0.3");
        assertFalse(loggedIn(ALICE));
    }

    @Test // the 2FA secret, recovery question and last location are read back from MySQL; a quit before login keeps the location
    void secretRecoveryAndLocation() throws Exception {
        start(MYSQL + "two-factor:\n  enabled: true\n");
        register("Alice", "10.0.0.1");
        type("Alice /2fa enable");
        // The secret is read from the pending map before /2fa enable confirms it with a current
        // code.
        String secret = plugin().totpPendingEnable.get(ALICE);
        expect("enabled!", "Alice /2fa enable " + totp(secret));
        assertEquals(secret, sql("SELECT secret FROM rauth_totp"));
        expect("question saved", "Alice /forgotpass setup Pet name | Rex");
        assertEquals("Pet name", sql("SELECT question FROM rauth_recovery"));
        // The teleport runs on the server's main thread through runOnMain.
        server.runOnMain(() -> server.player("Alice").teleport(new Location(server.getWorld("world"), 5, 70, 9)));
        type("quit Alice");
        // The quit stores the last location as world and coordinates, here 5, 70, 9.
        assertEquals("world|5.0|70.0|9.0", sql("SELECT world, x, y, z FROM rauth_last_locations"));

        // An auth lobby at y 99 is saved so that the unlogged join and quit below end while Alice
        // stands elsewhere; the stored location must stay 5, 70, 9.
        plugin().saveLocation(new Location(server.getWorld("world"), 0, 99, 0), "spawns.auth-lobby");
        type("join Alice 10.0.0.1", "wait 0.2", "quit Alice", "join Alice 10.0.0.1");
        expect("/2fa code", "Alice /login secret1");
        expect("teleported to world 5.0 70.0 9.0", "Alice /2fa code " + totp(secret));
        relogin("Alice", "10.0.0.1");
        expect("Your question: Pet name", "Alice /forgotpass");
        // The answer rex matches the stored Rex, and the new password still waits for a 2FA code.
        expect("Enter the code", "Alice /forgotpass answer rex", "Alice /rauth newpass secret7");
        type("Alice /2fa code " + totp(secret));
        assertTrue(loggedIn(ALICE));
        relogin("Alice", "10.0.0.1", "Alice /login secret7");
        // The new password secret7 works, but the login still stops at the 2FA step.
        assertTrue(plugin().awaiting2FA.contains(ALICE));
    }

    @Test // admin commands find MySQL accounts by name in any case; unblockip and stopserver log security events
    void adminCommands() throws Exception {
        start(MYSQL + "stop-title:\n  duration: 1\n");
        register("Alice", "10.0.0.1");
        register("Bob", "10.0.0.2");
        type("quit Alice", "quit Bob");
        // Names are matched without regard to case: aLiCe finds Alice's row.
        expect("Successfully reset password for aLiCe", "console rauth resetpass aLiCe secret5");
        expect("Registration transferred", "console rauth transfer ALICE bob");
        assertEquals(BOB.toString(), sql("SELECT uuid FROM rauth_users WHERE ip = '10.0.0.1'"));
        // Bob's own secret1 fails and Alice's reset password secret5 logs him in.
        relogin("Bob", "10.0.0.9", "Bob /login secret1", "Bob /login secret5");
        assertTrue(loggedIn(BOB));
        type("join Alice 10.0.0.1");
        // Alice has no account after the transfer, so she is made to register again.
        assertTrue(plugin().forceRegisterRequired.contains(ALICE));

        expect("has been unblocked", "console unblockip 10.0.0.9");
        expect("has been unregistered", "quit Bob", "console unregister BOB");
        assertEquals("0", sql("SELECT COUNT(*) FROM rauth_users"));
        expect("Server stopped", "console stopserver");
        // Rows are ordered by id: the unblock comes first, and the stop is logged with SYSTEM in
        // the ip column.
        assertEquals("10.0.0.9|IP_UNBLOCKED;SYSTEM|SERVER_STOP_BY_RLOGIN",
                sql("SELECT ip, event_type FROM rauth_security_log ORDER BY id"));
    }

    @Test // /rauth reload connects or drops MySQL as the file says; an unreachable server falls back to YAML
    void reloadSwitchesStorage() throws Exception {
        // Port 3399 is expected to have no server, so start-up fails to connect and storage falls
        // back to YAML.
        start(MYSQL.replace("test\n", "test\n  port: 3399\n"));
        assertFalse(plugin().useMySQL);
        register("Alice", "10.0.0.1");
        // Alice is stored in config.yml because MySQL is not in use.
        assertTrue(plugin().getConfig().contains("users." + ALICE));
        reload("mysql.port", 3306);
        register("Bob", "10.0.0.2");
        assertEquals("Bob", sql("SELECT name FROM rauth_users"));
        // A failed reconnect returns to YAML, where Alice exists and the MySQL-only Bob does not.
        assertTrue(reload("mysql.port", 3399).contains("Failed to reconnect to MySQL"));
        assertTrue(plugin().isRegistered(ALICE) && !plugin().isRegistered(BOB));
        reload("mysql.port", 3306);
        assertTrue(plugin().isRegistered(BOB));
        reload("mysql.enabled", false);
        type("quit Alice", "join Alice 10.0.0.1", "Alice /login secret1");
        // With MySQL disabled, the manager is dropped and Alice logs in from YAML.
        assertTrue(plugin().mysqlManager == null && !plugin().needsLogin.contains(ALICE));
    }

    /**
     * The value is saved to disk because reload reads config.yml again; the printed output is
     * returned so callers can check it.
     */
    String reload(String key, Object value) {
        plugin().getConfig().set(key, value);
        plugin().saveConfig();
        return type("console rauth reload");
    }
}
