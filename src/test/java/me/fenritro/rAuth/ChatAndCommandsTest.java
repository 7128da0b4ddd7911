/*
 * Checks what a player not logged in may do: unregistered Ivy is refused /help and /login and does
 * not see Hal's chat, while Hal, logged in, can use both. Blocked words match regardless of case,
 * and once max-warnings is reached chat stays blocked even for clean text.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What players not logged in may type and read; /help; blocked words in chat. */
class ChatAndCommandsTest extends ServerTest {

    @Test
    void commandsAndChatAreHeldBackBeforeLogin() throws Exception {
        start(NO_BOT_CHECK);
        register("Hal", "10.0.0.8");
        join("Ivy", "10.0.0.9");
        expect("log in or register first", "Ivy /help");
        expect("must register first", "Ivy /login secret1");
        String out = type("Hal hello all");
        assertTrue(out.contains("[Hal] <Hal> hello all") && !out.contains("[Ivy] <Hal>"), out);
        expect("rAuth Commands Guide", "Hal /help");
    }

    @Test
    void blockedWordsWarnThenBlockChat() throws Exception {
        start(NO_BOT_CHECK + "word-blocking:\n  blocked-words: [badword]\n  max-warnings: 2\n"
                + "  block-message: 'Chat blocked until %time%'\n");
        register("Hal", "10.0.0.8");
        expect("Warning: Please do not use", "Hal you badword");
        expect("Chat blocked until", "Hal BADWORD again");
        String out = type("Hal clean text");
        assertTrue(out.contains("Chat blocked until"), out);
        assertFalse(out.contains("<Hal> clean text"), out);
    }
}
