/*
 * Runs the join-time chat question with it left on (start("") adds no NO_BOT_CHECK), using
 * answerBotCheck and botAnswer to give a player right or wrong answers. A right answer unlocks
 * /register and is remembered across a rejoin; reaching max-attempts wrong answers kicks and
 * blocks the IP; in online mode only players not seen before are asked.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** The chat question on join: right answers lead on to /register, wrong ones kick and block. */
class BotCheckTest extends ServerTest {

    @Test
    void rightAnswerLeadsToRegisterAndIsRemembered() throws Exception {
        start("");
        type("join Gus 10.0.0.7");
        server.run("Gus /register secret1 secret1");
        server.waitFor("complete bot verification first", 5000);
        answerBotCheck("Gus");
        expect("issued server command", "Gus /register secret1 secret1");
        type("quit Gus", "join Gus 10.0.0.7");
        // On rejoin Gus is not asked again but still has to log in.
        assertFalse(plugin().undergoingBotProtection.contains(StandInServer.offlineUuid("Gus")));
        assertTrue(plugin().needsLogin.contains(StandInServer.offlineUuid("Gus")));
    }

    @Test
    void wrongAnswersKickAndBlockTheIp() throws Exception {
        start("bot-protection:\n  max-attempts: 2\n");
        type("join Fay 10.0.0.6");
        // The first wrong answer asks again, shown by the A) option line; the second reaches
        // max-attempts of 2.
        expect("[Fay] A) ", "Fay " + botAnswer("Fay", false));
        expect("[Fay] kicked: Failed bot verification", "Fay " + botAnswer("Fay", false));
        expect("[Fay] disconnected: Too many failed attempts", "join Fay 10.0.0.6");
    }

    @Test
    void onlineModeChecksNewPlayersOnly() throws Exception {
        start("", "--online-mode");
        type("join Hal 10.0.0.8");
        assertTrue(plugin().undergoingBotProtection.contains(StandInServer.offlineUuid("Hal")));
        restart("--online-mode");
        type("join Hal 10.0.0.8");
        assertFalse(plugin().undergoingBotProtection.contains(StandInServer.offlineUuid("Hal")));
    }
}
