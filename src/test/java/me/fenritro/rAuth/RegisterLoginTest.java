/*
 * Plays register and login as typed player commands and checks the plug-in's needsLogin and
 * sessionLogged sets after the steps, using type() to wait for scheduled work first. The tests
 * cover password mismatch and strength, refusal of a taken name or a full IP, the attempt
 * countdown and kick, account locks set apart from IP blocks, remembered sessions tied to the
 * joining IP, and /changepass.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Register, login, brute-force limits, remembered sessions and /changepass, as a player types them. */
class RegisterLoginTest extends ServerTest {

    /**
     * Only needsLogin is read, so a player who has not joined also counts as logged in.
     */
    boolean loggedIn(String name) { return !plugin().needsLogin.contains(StandInServer.offlineUuid(name)); }

    @Test
    void registerChecksThePasswordsThenLogsIn() throws Exception {
        // The empty config leaves the bot check on; join answers it before /register is typed.
        start("");
        join("Alice", "127.0.0.1");
        expect("do not match", "Alice /register secret1 secret2");
        expect("too weak", "Alice /register 1234 1234");
        expect("issued server command", "Alice /register secret1 secret1");
        // type() with no lines waits so the login finished by /register is recorded before
        // sessionLogged is read.
        type();
        assertTrue(plugin().sessionLogged.contains(server.player("Alice").getUniqueId()));
        expect("already logged in", "Alice /register secret1 secret1");
    }

    @Test
    void registerRefusesARegisteredNameAndAFullIp() throws Exception {
        start(NO_BOT_CHECK + "max-accounts-per-ip:\n  enabled: true\n  max: 1\n");
        register("Alice", "10.0.0.1");
        type("quit Alice", "join Alice 10.0.0.1");
        expect("already registered", "Alice /register secret1 secret1");
        join("Bob", "10.0.0.1");
        expect("maximum number of accounts", "Bob /register secret1 secret1");
        register("Carol", "10.0.0.2");
    }

    @Test
    void wrongPasswordsCountDownThenKick() throws Exception {
        start(NO_BOT_CHECK);
        register("Bob", "10.0.0.2");
        type("quit Bob", "join Bob 10.0.0.2");
        // After one failure two attempts are left, so the third wrong password kicks.
        expect("Attempts left: 2", "Bob /login nope");
        // a right password starts the count over
        type("Bob /login secret1", "quit Bob", "join Bob 10.0.0.2");
        expect("Attempts left: 2", "Bob /login nope");
        expect("Attempts left: 1", "Bob /login nope");
        expect("[Bob] kicked: ", "Bob /login nope");
        assertFalse(plugin().sessionLogged.isEmpty());
    }

    // Each failure counts once for the account lock; failures of all accounts on an IP block it.
    @Test
    void failuresLockTheAccountThenBlockTheIp() throws Exception {
        // max-login-attempts 10 keeps the countdown far from a kick, so the lower brute-force
        // limits take effect first.
        start(NO_BOT_CHECK + "max-login-attempts: 10\nbrute-force-protection:\n"
                + "  max-attempts-per-account: 3\n  max-attempts-per-ip: 5\n");
        register("Bob", "10.0.0.2");
        register("Carol", "10.0.0.2");
        type("quit Bob", "quit Carol", "join Bob 10.0.0.2", "join Carol 10.0.0.2");
        expect("Attempts left: 9", "Bob /login nope");
        expect("Attempts left: 8", "Bob /login nope");
        expect("Attempts left: 7", "Bob /login nope");
        // Three failures reach max-attempts-per-account 3, so even the right password is refused.
        expect("account has been locked", "Bob /login secret1");
        // Carol's countdown starts again at 9, because the account count is kept per player.
        expect("Attempts left: 9", "Carol /login nope");
        expect("Attempts left: 8", "Carol /login nope");
        expect("Your IP is blocked", "Carol /login secret1");
        // A player who never failed is refused at join from the blocked IP.
        expect("[Dave] disconnected: Too many failed attempts", "join Dave 10.0.0.2");
    }

    @Test
    void rememberedSessionLogsInAgainFromTheSameIpOnly() throws Exception {
        start(NO_BOT_CHECK);
        register("Bob", "10.0.0.2");
        type("quit Bob", "join Bob 10.0.0.2");
        expect("Session saved", "Bob /login secret1 -s");
        expect("You have 1 remembered session", "Bob /rauth sessions");
        type("quit Bob", "join Bob 10.0.0.2");
        assertTrue(loggedIn("Bob"));
        type("quit Bob", "join Bob 10.0.0.3");
        assertFalse(loggedIn("Bob"));
        expect("issued server command", "Bob /login secret1");
        expect("Cleared 1 remembered session", "Bob /rauth clearsessions");
        type("quit Bob", "join Bob 10.0.0.2");
        // After clearsessions, even the original IP needs a login.
        assertFalse(loggedIn("Bob"));
    }

    @Test
    void changePasswordChecksOldAndNewThenTakesTheNewOne() throws Exception {
        start(NO_BOT_CHECK);
        register("Bob", "10.0.0.2");
        expect("old password is wrong", "Bob /changepass wrong secret2 secret2");
        expect("do not match", "Bob /changepass secret1 secret2 secret3");
        expect("has been changed", "Bob /changepass secret1 secret2 secret2");
        type("quit Bob", "join Bob 10.0.0.2");
        // The old password secret1 is refused once the change has been made.
        expect("Wrong password", "Bob /login secret1");
        expect("issued server command", "Bob /login secret2");
        type();
        assertTrue(loggedIn("Bob"));
    }
}
