import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BotBrain in a small world built from a map: an enemy spawner's bot (a light unit, kind 3) goes for the
 * local player standing out of its reach and hurts it; with a row of tile objects between them it cannot.
 */
public class BotBrainTest {
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        Phone.wipe();
        phone = Phone.startToMenu();
    }

    @AfterClass
    public static void end() throws Exception {
        phone.stop();
    }

    /** Player start at (1, 2), an enemy spawner (kind 3, one bot, skill 2) at (14, 2) in a 16 x 5 room. */
    static Object[] world(byte[] objects) throws Exception {
        byte[][] records = {
            {0, 1, 2, 0},                                   // start place
            {0, 14, 2, 3, 1, 1, 0, 0, 1, 0, 2},             // spawner: kind 3, count 1, slots 1, enemy team, skill 2
        };
        Object world = MapLoaderTest.load(phone, MapLoaderTest.map(16, 5, new int[0], objects, null, records));
        phone.call(world, "createPlayers");
        Object player = phone.get("Device", "player");
        assertNotNull(player);
        return new Object[] {world, player};
    }

    /** Runs the world's own loop (25 updates a second) on the parsed map; returns the spawned bot. */
    static Object run(Object world) throws Exception {
        phone.call(world, "onShow", Boolean.TRUE, Boolean.TRUE);
        phone.set(world, "loaded", Boolean.TRUE);
        phone.waitFor("the bot", 5000, () -> ((Vector<?>) phone.get("Device", "units")).size() == 2);
        return ((Vector<?>) phone.get("Device", "units")).get(1);
    }

    @After
    public void stopWorld() throws Exception {
        phone.call(phone.get("GameConfig", "world"), "stopMusic");
        phone.set("GameConfig", "frameCount", Integer.valueOf(1));
    }

    @Test
    public void botComesAndAttacks() throws Exception {
        Object[] w = world(null);
        Object bot = run(w[0]);
        assertEquals(-1, phone.getInt(bot, "team"));
        assertEquals(3, phone.getInt(bot, "kind"));
        phone.waitFor("the player hurt", 30000, () -> phone.getInt(w[1], "health") < phone.getInt(w[1], "maxHealth"));
        // it came from its spawner (14, 2) to within its reach (5 cells) of the player at (1, 2)
        assertTrue(phone.getInt(bot, "cellX") <= 1 + 5);
        assertEquals(1, phone.getInt(w[1], "cellX"));
    }

    @Test
    public void wallKeepsThePlayerSafe() throws Exception {
        // tile objects block their cells (section-1 wall tiles do not: PlayerStats.canMoveDir)
        Object[] w = world(new byte[] {7, 1, 0, 0, 0, 0, 7, 2, 0, 0, 0, 0, 7, 3, 0, 0, 0, 0});
        Object bot = run(w[0]);
        Thread.sleep(15000);
        assertTrue(phone.getInt(bot, "cellX") > 7);
        assertEquals(phone.getInt(w[1], "maxHealth"), phone.getInt(w[1], "health"));
    }
}
