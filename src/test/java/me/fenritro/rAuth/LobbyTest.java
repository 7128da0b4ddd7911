package me.fenritro.rAuth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/**
 * New players take the bot check at its spawn; players not logged in wait blind and invisible in
 * the auth lobby, then go to the main spawn.
 */
class LobbyTest extends ServerTest {

    /**
     * One YAML map entry for a Location in world "world" at y 64, z 0; spawn("main", 5) places
     * main at 5, 64, 0.
     */
    static String spawn(String name, int x) {
        return "  " + name + ": {==: org.bukkit.Location, world: world, x: " + x + ", y: 64, z: 0}\n";
    }

    @Test
    void botCheckSpawnThenLobbyUntilLoginThenMainSpawn() throws Exception {
        // Each spawn gets its own x (300 bot check, 100 lobby, 5 main), so each teleport line
        // shows which spawn was used.
        start("bot-protection:\n" + spawn("spawn", 300) + "spawns:\n" + spawn("auth-lobby", 100) + spawn("main", 5));
        expect("[Pat] teleported to world 300.0 64.0 0.0", "join Pat 10.0.0.10");
        expect("[Pat] teleported to world 100.0 64.0 0.0", "Pat " + botAnswer("Pat", true));
        Player pat = server.player("Pat");
        assertTrue(pat.hasPotionEffect(PotionEffectType.BLINDNESS) && pat.hasPotionEffect(PotionEffectType.INVISIBILITY));
        expect("[Pat] teleported to world 5.0 64.0 0.0", "Pat /register secret1 secret1");
        // Registering lifts both effects along with the lobby.
        assertFalse(pat.hasPotionEffect(PotionEffectType.BLINDNESS) || pat.hasPotionEffect(PotionEffectType.INVISIBILITY));
        // a rejoin within the bot session skips the check and goes straight to the lobby
        expect("[Pat] teleported to world 100.0 64.0 0.0", "quit Pat", "join Pat 10.0.0.10");
    }
}
