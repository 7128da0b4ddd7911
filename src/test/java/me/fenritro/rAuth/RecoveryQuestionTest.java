/*
 * Walks one registered player through the recovery question. The player sets it, then changes it,
 * which needs the current answer matched without regard to case. After rejoining, the player
 * answers it before /rauth newpass is accepted. The new password is checked against the users
 * entry in config.yml, and max-attempts 2 then blocks recovery after two wrong answers.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** /forgotpass setup, change and answer, then /rauth newpass; wrong answers block recovery. */
class RecoveryQuestionTest extends ServerTest {

    @Test
    void questionLetsTheOwnerSetANewPassword() throws Exception {
        start(NO_BOT_CHECK + "forgot-pass:\n  max-attempts: 2\n");
        register("Dan", "10.0.0.4");
        expect("no recovery question. Set one", "Dan /forgotpass");
        expect("Recovery question saved", "Dan /forgotpass setup My pet | Rex");
        expect("You have a recovery question", "Dan /forgotpass");
        expect("Wrong answer", "Dan /forgotpass change wrong | Color? | Blue");
        expect("Recovery question changed", "Dan /forgotpass change REX | Color? | Blue");
        type("quit Dan", "join Dan 10.0.0.4");
        // newpass is refused until the question has been answered correctly in this session.
        expect("Finish password recovery first", "Dan /rauth newpass secret9");
        expect("Your question: Color?", "Dan /forgotpass");
        expect("Wrong answer", "Dan /forgotpass answer red");
        expect("Correct!", "Dan /forgotpass answer blue");
        expect("Password reset successfully", "Dan /rauth newpass secret9");
        type();
        assertFalse(plugin().needsLogin.contains(StandInServer.offlineUuid("Dan")));
        assertTrue(plugin().verifyPassword("secret9",
                plugin().getConfig().getString("users." + StandInServer.offlineUuid("Dan"))));
        // A right answer started the count over: two more wrong ones block even the right one.
        type("quit Dan", "join Dan 10.0.0.4");
        expect("Wrong answer", "Dan /forgotpass answer red");
        expect("Wrong answer", "Dan /forgotpass answer red");
        // The third try is refused even though blue is the right answer.
        expect("Too many failed recovery attempts", "Dan /forgotpass answer blue");
    }
}
