import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The campaign from the main menu: Play, a level won (walking onto the goal the map's trigger sets) and
 * lost (killed by the level's creatures), the result screens, the progress saved and loaded back after a
 * restart (Play continues, Level replays), and the registration lock on the fourth level.
 */
public class CampaignTest extends PhoneTest {
    /** Waits until a level is loaded and playing; returns its map. */
    static String playing(Phone p) throws Exception {
        p.waitFor("the level", 30000, () -> p.get("Device", "player") != null && p.getInt("GameConfig", "frameCount") == 0
                && !((Boolean) p.get("GameConfig", "soundEnabled")).booleanValue() && p.path("Device.player.mode").equals(Byte.valueOf((byte) 0)));
        return (String) p.get("Device", "currentMap");
    }

    /** Waits for a result screen (GameMenu screenMode 45) and returns its kind: 0 level completed, 2 try again. */
    static int result(Phone p, long ms) throws Exception {
        Object menu = p.get("GameConfig", "menu");
        p.waitFor("a result screen", ms, () -> p.getInt("GameConfig", "frameCount") == 1 && p.getInt(menu, "screenMode") == 45);
        return p.getInt(menu, "shopType");
    }

    @Test
    public void wonLevelIsSavedAndContinuedAfterRestart() throws Exception {
        phone = Phone.startToMenu();
        phone.choose(1);
        assertEquals("campaign/map0.map", playing(phone));
        phone.goTo(2, 9);
        phone.goTo(9, 9);
        assertEquals(0, result(phone, 10000));
        assertEquals(1, phone.getInt("GameConfig", "mode"));
        phone.key(Phone.SOFT_RIGHT);
        // the next level; from the second on the armory opens first
        phone.waitFor("level 2 in the armory", 30000, () -> "campaign/map1.map".equals(phone.get("Device", "currentMap"))
                && phone.getInt("GameConfig", "frameCount") == 1 && phone.getInt(phone.get("GameConfig", "menu"), "screenMode") == 42);
        phone.stop();

        phone = Phone.startToMenu();
        assertEquals(1, phone.getInt("GameConfig", "mode"));
        assertEquals(1, phone.getInt("GameConfig", "subMode"));
        phone.choose(1);
        phone.waitFor("level 2 in the armory", 30000, () -> "campaign/map1.map".equals(phone.get("Device", "currentMap"))
                && phone.getInt(phone.get("GameConfig", "menu"), "screenMode") == 42);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor("the game", 5000, () -> phone.getInt("GameConfig", "frameCount") == 0);
        phone.key(Phone.SOFT_LEFT);
        phone.walk(31, 32);
        phone.key(Phone.FIRE);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", 10000, () -> phone.inMenu() && phone.get("GameConfig", "world") == null);
        // Level replays a reached one
        phone.walk(1, 17);
        phone.key(Phone.DOWN);
        assertEquals(0, phone.getInt("GameConfig", "subMode"));
        phone.key(Phone.FIRE);
        phone.waitFor("level 1", 30000, () -> "campaign/map0.map".equals(phone.get("Device", "currentMap")));
    }

    @Test
    public void lostLevelIsPlayedAgain() throws Exception {
        phone = Phone.startToMenu();
        phone.choose(1);
        playing(phone);
        phone.goTo(4, 2);
        assertEquals(2, result(phone, 90000));
        assertEquals(0, phone.getInt("GameConfig", "mode"));
        phone.key(Phone.SOFT_RIGHT);
        assertEquals("campaign/map0.map", playing(phone));
    }

    /** Match options saved (Team Red, Balance Off) leave the hero on level 1's spawn point, and its walls stop it. */
    @Test
    public void heroIsPlacedWhateverTheMatchTeamsAndWallsStopIt() throws Exception {
        phone = Phone.startToMenu();
        phone.set("GameConfig", "teamColor", Byte.valueOf((byte) 1));
        phone.set("GameConfig", "teamBalance", Byte.valueOf((byte) 1));
        phone.choose(1);
        playing(phone);
        phone.goTo(4, 4);
        // the wall column x = 5..6 of map0
        phone.holdUntil(Phone.RIGHT, 2000, () -> false);
        phone.waitFor("the player standing", 5000, () -> phone.path("Device.player.phase").equals(Byte.valueOf((byte) 0)));
        assertEquals(4, phone.getInt(phone.get("Device", "player"), "cellX"));
        assertEquals(0, phone.getInt("GameConfig", "frameCount"));
    }

    @Test
    public void fourthLevelStaysLocked() throws Exception {
        phone = Phone.startToMenu();
        phone.set("GameConfig", "subMode", Byte.valueOf((byte) 3));
        phone.choose(1);
        phone.waitFor("the buy screen", 5000, () -> phone.getInt(phone.get("GameConfig", "menu"), "screenMode") == 63);
        assertNull(phone.get("GameConfig", "world"));
    }
}
