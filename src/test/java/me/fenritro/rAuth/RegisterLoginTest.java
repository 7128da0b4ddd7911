package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Register and login, as a player types them. */
class RegisterLoginTest extends ServerTest {

    @Test
    void registerChecksThePasswordsThenLogsIn() throws Exception {
        start("");
        join("Alice", "127.0.0.1");
        expect("do not match", "Alice /register secret1 secret2");
        expect("too weak", "Alice /register 1234 1234");
        expect("issued server command", "Alice /register secret1 secret1");
        type();
        assertTrue(plugin().sessionLogged.contains(server.player("Alice").getUniqueId()));
        expect("already logged in", "Alice /register secret1 secret1");
    }

    @Test
    void wrongPasswordsCountDownThenKick() throws Exception {
        start(NO_BOT_CHECK);
        register("Bob", "10.0.0.2");
        type("quit Bob", "join Bob 10.0.0.2");
        expect("Attempts left: 2", "Bob /login nope");
        expect("Attempts left: 1", "Bob /login nope");
        expect("[Bob] kicked: ", "Bob /login nope");
        assertFalse(plugin().sessionLogged.isEmpty());
    }
}
