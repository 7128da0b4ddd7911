/*
 * Exercises two-factor login from start to end. enableThenLogin starts with 2FA on, plus any extra
 * lines indented to fall under two-factor. It registers Cid, reads the secret from the /2fa enable
 * reply and confirms it with a current code from totp. It then rejoins and logs in with the
 * password, so Cid is left waiting for a code with other commands blocked. The tests then either
 * finish the login and disable 2FA, or use up a max-attempts of 2 on wrong codes and check that
 * even a right code is then refused while Cid stays in awaiting2FA.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** /2fa enable, confirm, the code at login, the lock after wrong codes, disable and status. */
class TwoFactorTest extends ServerTest {

    /** Registers Cid, enables 2FA with the secret shown, and logs in again up to the code prompt. */
    String enableThenLogin(String config) throws Exception {
        start(NO_BOT_CHECK + "two-factor:\n  enabled: true\n" + config);
        register("Cid", "10.0.0.3");
        expect("DISABLED", "Cid /2fa");
        // The regex takes the 32 Base32 characters (A-Z, 2-7) that the reply shows on their own
        // line for Cid.
        Matcher m = Pattern.compile("\\[Cid\\] ([A-Z2-7]{32})\n").matcher(type("Cid /2fa enable"));
        assertTrue(m.find(), "a secret was shown");
        String secret = m.group(1);
        expect("Invalid 2FA code", "Cid /2fa enable 000000");
        expect("Two-factor authentication enabled", "Cid /2fa enable " + totp(secret));
        expect("ENABLED", "Cid /2fa");
        type("quit Cid", "join Cid 10.0.0.3");
        expect("/2fa code <code>", "Cid /login secret1");
        expect("log in or register first", "Cid /help");
        return secret;
    }

    @Test
    void codeAtLoginThenDisable() throws Exception {
        String secret = enableThenLogin("");
        expect("Invalid 2FA code", "Cid /2fa code 000000");
        type("Cid /2fa code " + totp(secret));
        assertTrue(plugin().sessionLogged.contains(StandInServer.offlineUuid("Cid"))
                && !plugin().awaiting2FA.contains(StandInServer.offlineUuid("Cid")));
        expect("Invalid 2FA code", "Cid /2fa disable 000000");
        expect("authentication is disabled", "Cid /2fa disable " + totp(secret));
        expect("DISABLED", "Cid /2fa");
    }

    @Test
    void wrongCodesLockTheLogin() throws Exception {
        String secret = enableThenLogin("  max-attempts: 2\n");
        expect("Invalid 2FA code", "Cid /2fa code 000000");
        expect("Invalid 2FA code", "Cid /2fa code 000000");
        expect("Too many failed attempts", "Cid /2fa code " + totp(secret));
        assertTrue(plugin().awaiting2FA.contains(StandInServer.offlineUuid("Cid")));
    }
}
