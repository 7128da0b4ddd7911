package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** Players not logged in wait blind and invisible in the auth lobby, then go to the main spawn. */
class LobbyTest extends ServerTest {

    static String spawn(String name, int x) {
        return "  " + name + ": {==: org.bukkit.Location, world: world, x: " + x + ", y: 64, z: 0}\n";
    }

    @Test
    void lobbyUntilLoginThenMainSpawn() throws Exception {
        start(NO_BOT_CHECK + "spawns:\n" + spawn("auth-lobby", 100) + spawn("main", 5));
        expect("[Pat] teleported to world 100.0 64.0 0.0", "join Pat 10.0.0.10");
        Player pat = server.player("Pat");
        assertTrue(pat.hasPotionEffect(PotionEffectType.BLINDNESS) && pat.hasPotionEffect(PotionEffectType.INVISIBILITY));
        expect("[Pat] teleported to world 5.0 64.0 0.0", "Pat /register secret1 secret1");
        assertFalse(pat.hasPotionEffect(PotionEffectType.BLINDNESS) || pat.hasPotionEffect(PotionEffectType.INVISIBILITY));
    }
}
