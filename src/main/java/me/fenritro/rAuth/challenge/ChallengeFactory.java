/*
 * Builds bot-protection questions from a fixed in-memory bank. issueFor draws a random index with
 * SecureRandom, avoiding the player's most recent one, using the per-player history list kept on
 * the plugin. It records the pick, shuffles the four answers and finds where the correct one
 * landed. shuffledChoices hands back a copy in that same stored order.
 */
package me.fenritro.rAuth.challenge;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import me.fenritro.rAuth.rAuth;

import org.bukkit.entity.Player;

public class ChallengeFactory {
    private final rAuth plugin;
    private final Random random = new SecureRandom();

    /**
     * Each entry is {question, correct answer, three wrong answers}; issueFor reads indices 0 to
     * 4, so every entry needs exactly that layout.
     */
    private static final List<String[]> QUESTION_BANK = new ArrayList<>();

    static {

        QUESTION_BANK.add(new String[] { "What is 2 + 3?", "5", "4", "6", "7" });
        QUESTION_BANK.add(new String[] { "Which one is a minecraft mob?", "Creeper", "Cyclops", "Hydra", "Phoenix" });

        QUESTION_BANK.add(new String[] { "What color is a creeper?", "Green", "Red", "Blue", "Purple" });
        QUESTION_BANK.add(new String[] { "How many sides does a crafting table have?", "6", "4", "5", "3" });
        QUESTION_BANK.add(new String[] { "What do you mine to get diamonds?", "Diamond Ore", "Wood", "Dirt", "Sand" });

        QUESTION_BANK.add(new String[] { "Which one is a real block?", "Stone", "Quib", "Flurbo", "Zorbon" });

        QUESTION_BANK.add(new String[] { "How many inventory slots does a player have?", "36", "27", "45", "54" });
        QUESTION_BANK.add(new String[] { "What tool mines obsidian fastest?", "Diamond/Netherite Pickaxe", "Stone Pickaxe",
                "Iron Pickaxe", "Wood Pickaxe" });

        QUESTION_BANK.add(new String[] { "What is the default Minecraft port?", "25565", "27015", "8080", "80" });

        QUESTION_BANK.add(new String[] { "Which dimension has End Stone?", "End", "Nether", "Overworld", "Aether" });

    }

    public ChallengeFactory(rAuth plugin) {
        this.plugin = plugin;
    }

    public BotChallenge issueFor(Player p) {

        List<Integer> history = plugin.playerQuestionHistory.computeIfAbsent(p.getUniqueId(), k -> new ArrayList<>());
        // -1 when the history is empty; it never equals a real index, so the first draw is
        // unrestricted.
        int lastIdx = history.isEmpty() ? -1 : history.get(history.size() - 1);
        int idx;
        if (QUESTION_BANK.size() <= 1) {

            idx = 0;
        } else {
            // Rerolls only on a repeat of the last question; with ten entries each draw repeats
            // with probability 1/10.
            do {
                idx = random.nextInt(QUESTION_BANK.size());
            } while (idx == lastIdx);
        }

        history.add(idx);
        // Keeps just the four most recent picks; only the last one is consulted here.
        if (history.size() > 4) {
            history.remove(0);
        }

        String[] q = QUESTION_BANK.get(idx);

        List<String> choices = new ArrayList<>(Arrays.asList(q[1], q[2], q[3], q[4]));
        Collections.shuffle(choices, random);

        // Every entry's answers are distinct strings, so indexOf finds the exact shuffled position
        // of the correct answer.
        int correct = choices.indexOf(q[1]);
        return new BotChallenge(idx, q[0], choices, correct);
    }

    /**
     * A copy in stored order, not reshuffled, so display labels line up with correctIndex.
     */
    public List<String> shuffledChoices(BotChallenge ch) {
        return new ArrayList<>(ch.choices);
    }
}
