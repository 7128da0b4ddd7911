/*
 * Drives the /rauth setup chest wizard as an operator and checks both the pages it opens and the
 * configuration values it writes. Each test first calls startWithOp, which starts without the bot
 * check, registers Op and sends "op Op"; every later click and chat line assumes Op already has
 * operator rights. One test covers toggling and moving between pages. The other covers typed
 * values, how they are checked, and cancel.
 */
package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /rauth setup: the wizard's pages, clicks and chat input, as the operator "Op" uses them. */
class SetupWizardTest extends ServerTest {

    void startWithOp() throws Exception {
        start(NO_BOT_CHECK);
        register("Op", "127.0.0.1");
        type("op Op");
    }

    @Test
    void clicksToggleFeaturesAndMoveBetweenPages() throws Exception {
        startWithOp();
        register("Bob", "10.0.0.2");
        // Bob has no operator status, so the same command is refused for him before Op gets the
        // main page with slots 0, 1 and 2.
        expect("You don't have permission", "Bob /rauth setup");
        expect("opened \"rAuth Setup\": 0=Session, 1=Email Recovery, 2=Two Factor", "Op /rauth setup");
        expect("opened \"rAuth Setup\"", "click Op 2");
        // A left-click on slot 2 flips two-factor in the saved config and in the plug-in's live
        // flag, while a right-click on that slot opens its sub-page instead.
        assertTrue(plugin().getConfig().getBoolean("two-factor.enabled") && plugin().totpEnabled);
        expect("opened \"rAuth Setup - Two Factor\": 0=Enabled", "click Op 2 right");
        expect("opened \"rAuth Setup - Two Factor\"", "click Op 0");
        assertFalse(plugin().getConfig().getBoolean("two-factor.enabled") || plugin().totpEnabled);
        // Slot 22 on a sub-page leads back to the main page, and slot 26 saves and closes the
        // inventory, hence the null top inventory.
        expect("opened \"rAuth Setup\":", "click Op 22");
        expect("opened \"rAuth Setup - Session\"", "click Op 0 right");
        expect("Configuration saved!", "click Op 26");
        assertNull(server.player("Op").getOpenTopInventory());
    }

    @Test
    void typedValuesAreCheckedAndStored() throws Exception {
        startWithOp();
        type("Op /rauth setup", "click Op 0 right");
        String lore = server.player("Op").getOpenTopInventory().getItem(1).getItemMeta().getLore().get(0);
        // The lore must show translated colour codes, not raw '&' codes.
        assertFalse(lore.contains("&"), lore);
        expect("[Op] session.max-days = 30", "click Op 1");
        expect("not a valid number", "Op 12x");
        // After the rejected "12x", the same page and field are opened again to get a fresh
        // prompt.
        type("Op /rauth setup", "click Op 0 right", "click Op 1");
        expect("Value updated: 12", "Op 12");
        assertEquals(12, plugin().getConfig().getInt("session.max-days"));
        // Typed values are consumed as wizard input and never reach public chat as "<Op>" lines.
        assertFalse(String.join("\n", server.output()).contains("<Op>"));
        type("click Op 0 right", "click Op 0 right");
        expect("not a valid true/false value", "Op maybe");
        type("Op /rauth setup", "click Op 0 right", "click Op 0 right");
        // "cancel" returns to the main page and leaves session.enabled at true.
        expect("opened \"rAuth Setup\"", "Op cancel");
        assertTrue(plugin().getConfig().getBoolean("session.enabled"));
    }
}
