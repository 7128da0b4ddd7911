/*
 * Tests /forgotpass e-mail recovery against a GreenMail SMTP server on a free loopback port, which
 * startWithSmtp writes into the plugin's email-recovery settings. One test walks the full path:
 * setemail checks and de-duplicates addresses, email sends a six-digit code with a resend
 * cooldown, emailcode accepts it once, and /rauth newpass sets the new password and logs the
 * player in. The other shows failed code tries counting toward the shared forgot-pass limit.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** E-mail recovery: /forgotpass setemail, email, emailcode against an in-process SMTP server. */
class EmailRecoveryTest extends ServerTest {

    static final UUID ALICE = StandInServer.offlineUuid("Alice");
    GreenMail mail;

    /** Starts GreenMail on a free loopback port and the server with e-mail recovery pointed at it. */
    void startWithSmtp(String moreConfig) throws Exception {
        // Port 0 with dynamicPort lets the system choose a free port; the real one is read back
        // through getSmtp() for the config.
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort());
        mail.start();
        start(NO_BOT_CHECK + moreConfig + "email-recovery:\n  enabled: true\n  smtp:\n    host: 127.0.0.1\n    port: "
                + mail.getSmtp().getPort() + "\n");
    }

    @AfterEach
    void stopMail() {
        // mail is still null when a test failed before startWithSmtp created it.
        if (mail != null) mail.stop();
    }

    boolean loggedIn() {
        // The empty type() lets pending commands finish before needsLogin is read.
        type();
        return !plugin().needsLogin.contains(ALICE);
    }

    @Test // setemail checks the address; the mailed code lets a logged-out player set a new password, with a resend cooldown
    void codeFromTheMailResetsThePassword() throws Exception {
        startWithSmtp("");
        register("Alice", "10.0.0.1");
        register("Bob", "10.0.0.2");
        expect("not look like a valid email", "Alice /forgotpass setemail alice@");
        expect("Recovery email set", "Alice /forgotpass setemail alice@example.com");
        expect("already used by another account", "Bob /forgotpass setemail ALICE@example.com");
        // Alice may replace her own address, and the case is kept as typed, which the recipient
        // check below relies on.
        expect("Recovery email set to Alice@Example.com", "Alice /forgotpass setemail Alice@Example.com");
        expect("No recovery email", "quit Bob", "join Bob 10.0.0.2", "Bob /forgotpass email");

        type("quit Alice", "join Alice 10.0.0.1");
        expect("has been sent", "Alice /forgotpass email");
        // The second request falls within the 60-second cooldown and sends nothing, so exactly one
        // mail is awaited.
        expect("wait 60 seconds", "Alice /forgotpass email");
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Alice@Example.com", sent.getAllRecipients()[0].toString());
        Matcher code = Pattern.compile("Hello Alice, your recovery code is (\\d{6})\\.").matcher(sent.getContent().toString());
        assertTrue(code.find(), sent.getContent().toString());

        expect("Code verified", "Alice /forgotpass emailcode " + code.group(1));
        // A code works only once; reusing it is refused.
        expect("has expired or too many", "Alice /forgotpass emailcode " + code.group(1));
        expect("Logging you in", "Alice /rauth newpass secret9");
        assertTrue(loggedIn());
        // The old password secret1 no longer logs Alice in.
        type("quit Alice", "join Alice 10.0.0.1", "Alice /login secret1");
        assertFalse(loggedIn());
        type("Alice /login secret9");
        assertTrue(loggedIn());
    }

    @Test // no code, wrong codes and a right code after too many tries all fail and add up to the shared recovery block
    void badCodesFailAndBlockRecovery() throws Exception {
        startWithSmtp("forgot-pass:\n  max-attempts: 4\n");
        // Set on the live config after start, so e-mail codes allow 2 wrong tries while the
        // forgot-pass limit stays 4.
        plugin().getConfig().set("email-recovery.max-attempts", 2);
        register("Alice", "10.0.0.1");
        type("Alice /forgotpass setemail alice@example.com", "quit Alice", "join Alice 10.0.0.1");
        // A code check before any code was sent fails and counts as failure 1.
        expect("has expired or too many", "Alice /forgotpass emailcode 123456");
        expect("has been sent", "Alice /forgotpass email");
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        Matcher code = Pattern.compile("\\d{6}").matcher(mail.getReceivedMessages()[0].getContent().toString());
        assertTrue(code.find());
        expect("Invalid code", "Alice /forgotpass emailcode 1");
        expect("Invalid code", "Alice /forgotpass emailcode 2");
        // Two wrong codes (failures 2 and 3) use up the e-mail limit of 2, so even the right code
        // fails; that is failure 4, reaching forgot-pass.max-attempts, so e-mail and
        // security-answer recovery are both refused.
        expect("has expired or too many", "Alice /forgotpass emailcode " + code.group());
        expect("Too many failed recovery attempts", "Alice /forgotpass email");
        expect("Too many failed recovery attempts", "Alice /forgotpass answer rex");
        assertFalse(plugin().allowedNewPass.contains(ALICE));
    }
}
