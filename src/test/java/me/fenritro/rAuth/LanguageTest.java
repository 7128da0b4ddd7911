/*
 * Starts a server offering en and de and writes a German message file into the data folder. One
 * joined player then checks the current locale, lists both, is refused xx, switches to de and gets
 * a German message.
 */
package me.fenritro.rAuth;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** /language lists the languages, refuses unknown ones, and switches a player's messages. */
class LanguageTest extends ServerTest {

    @Test
    void secondLanguageFromTheDataFolder() throws Exception {
        start(NO_BOT_CHECK + "locales:\n  available: [en, de]\n");
        Files.writeString(dataFolder().toPath().resolve("languages/de.yml"),
                "locales:\n  messages:\n    changed: 'Sprache: %locale%'\npassword:\n  weak: 'Zu schwach.'\n");
        join("Eve", "10.0.0.5");
        expect("Your language: en", "Eve /language");
        expect("(en, de)", "Eve /language");
        expect("not available", "Eve /language xx");
        expect("Sprache: de", "Eve /language de");
        expect("Zu schwach.", "Eve /register 1234 1234");
    }
}
