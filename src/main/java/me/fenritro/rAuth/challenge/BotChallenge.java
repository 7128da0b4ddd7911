/*
 * Holds one multiple-choice question issued to a player: bank index, text, the choice list as
 * given, the correct position in that list, and the time it was created.
 */
package me.fenritro.rAuth.challenge;

import java.util.List;

public class BotChallenge {
    public final int questionIndex;
    public final String question;
    public final List<String> choices;
    public final int correctIndex;
    public final long issuedAtMillis;

    public BotChallenge(int questionIndex, String question, List<String> choices, int correctIndex) {
        this.questionIndex = questionIndex;
        this.question = question;
        this.choices = choices;
        this.correctIndex = correctIndex;
        this.issuedAtMillis = System.currentTimeMillis();
    }

    /**
     * Strict comparison: an answer arriving exactly timeoutMs after issue still counts as live.
     */
    public boolean isExpired(long timeoutMs) {
        return System.currentTimeMillis() - issuedAtMillis > timeoutMs;
    }

    public boolean isCorrect(int answerIndex) {
        return answerIndex == this.correctIndex;
    }
}
