/*
 * Checks the suggestions offered for the plug-in's commands. Each case is typed as "tab <player>
 * <partial line>" and compared as one comma-separated string. startWithOpAndBob turns on
 * two-factor on top of the no-bot-check config, joins Op and Bob, and makes only Op an operator,
 * so each admin-only subcommand or argument is checked as present for Op and missing for Bob.
 * tab() cuts the "[tab] " prefix off the text expect returns, so an empty string means no
 * suggestions.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Tab completion: "Op" is an operator, "Bob" is not and never sees the admin suggestions. */
class TabCompletionTest extends ServerTest {

    void startWithOpAndBob() throws Exception {
        start(NO_BOT_CHECK + "two-factor:\n  enabled: true\n");
        type("join Op 127.0.0.1", "op Op", "join Bob 10.0.0.2");
    }

    /** The suggestions for "tab <line>". */
    String tab(String line) {
        return expect("[tab]", "tab " + line).substring("[tab] ".length());
    }

    @Test
    void rauthSubcommandsAndTheirArguments() throws Exception {
        startWithOpAndBob();
        assertEquals("version, sessions, clearsessions, newpass, reload, setup, transfer, resetpass, "
                + "mask_console_passwords, already_online_protection, branding_text, config", tab("Op /rauth "));
        assertEquals("version, sessions, clearsessions, newpass", tab("Bob /rauth "));
        assertEquals("reload, resetpass", tab("Op /rauth re"));
        assertEquals("get, set, list", tab("Op /rauth config "));
        assertEquals("", tab("Bob /rauth config "));
        // Under "config get" the prefix matches top-level keys only. Under "config set" a dotted
        // prefix lists full paths below session.
        assertEquals("session, setup-wizard", tab("Op /rauth config get se"));
        assertEquals("session.max-days, session.max-sessions-per-player", tab("Op /rauth config set session.ma"));
        assertEquals("", tab("Op /rauth config list "));
        assertEquals("Bob", tab("Op /rauth resetpass B"));
        assertEquals("", tab("Bob /rauth resetpass B"));
        // Lower-case "b" still suggests Bob, so matching ignores case.
        assertEquals("Bob", tab("Op /rauth transfer Op b"));
        assertEquals("true", tab("Op /rauth mask_console_passwords t"));
        assertEquals("true, false", tab("Op /rauth already_online_protection "));
        assertEquals("", tab("Bob /rauth already_online_protection "));
    }

    @Test
    void otherCommands() throws Exception {
        startWithOpAndBob();
        // The blocked IP is kept until Long.MAX_VALUE, so it is listed after the online names for
        // /clearloginattempts.
        plugin().ipBlockedUntil.put("10.0.0.9", Long.MAX_VALUE);
        assertEquals("setup, answer, change, setemail, email, emailcode", tab("Bob /forgotpass "));
        assertEquals("email, emailcode", tab("Bob /forgot e"));
        assertEquals("Op, Bob, 10.0.0.9", tab("Op /clearloginattempts "));
        assertEquals("", tab("Bob /clearloginattempts "));
        assertEquals("1, 2, 3", tab("Op /blockedips "));
        assertEquals("", tab("Bob /blockedips "));
        assertEquals("Bob", tab("Op /unregister b"));
        assertEquals("", tab("Bob /unregister "));
        assertEquals("enable, disable, code", tab("Bob /2fa "));
        // /totp and /forgot give the same words as /2fa and /forgotpass, filtered by the typed
        // prefix.
        assertEquals("disable", tab("Bob /totp d"));
        assertEquals("en", tab("Bob /lang e"));
        // /login suggests nothing, even for an operator.
        assertEquals("", tab("Op /login "));
    }
}
