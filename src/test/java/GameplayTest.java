import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * In a campaign level: the pause menu, a pickup picked up on the way, the weapon screen (#) and the new weapon fired,
 * and a heal's effect drawn to its end.
 */
public class GameplayTest extends PhoneTest {
    @Before
    public void startLevel() throws Exception {
        phone = Phone.startToMenu();
        phone.choose(1);
        CampaignTest.playing(phone);
    }

    @Test
    public void pauseMenuOpensAndResumes() throws Exception {
        Object menu = phone.get("GameConfig", "menu");
        phone.key(Phone.SOFT_LEFT);
        assertEquals(1, phone.getInt("GameConfig", "frameCount"));
        assertEquals(31, phone.selectedType());
        long tick = phone.getInt("Device", "tick");
        Thread.sleep(300);
        assertEquals(tick, phone.getInt("Device", "tick"));
        // Settings > Tips is switched here too
        boolean tips = (Boolean) phone.get("GameConfig", "hintsEnabled");
        phone.walk(9, 37);
        phone.key(Phone.FIRE);
        assertEquals(!tips, phone.get("GameConfig", "hintsEnabled"));
        phone.back(9);
        phone.key(Phone.UP);
        assertEquals(31, phone.selectedType());
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt("GameConfig", "frameCount"));
        phone.waitFor("the world running", 2000, () -> phone.getInt("Device", "tick") > tick + 5);
        // Quit game asks first, then goes back to the main menu
        phone.key(Phone.SOFT_LEFT);
        phone.walk(31, 32);
        phone.key(Phone.FIRE);
        assertEquals(32, phone.getInt(menu, "screenMode"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor("the main menu", 10000, () -> phone.inMenu() && phone.get("GameConfig", "world") == null);
        assertEquals(1, phone.selectedType());
    }

    @Test
    public void pickupThenWeaponChange() throws Exception {
        Object player = phone.get("Device", "player");
        int[] ammo = (int[]) phone.get(player, "ammo");
        int buildings = ((java.util.Vector<?>) phone.get("Device", "buildings")).size();
        phone.goTo(4, 2);
        phone.goTo(4, 9);
        phone.goTo(7, 9);
        phone.goTo(7, 5);
        phone.goTo(8, 5);
        // the pickup at (8, 5) gives ammo of weapon 2 and is gone
        phone.waitFor("the pickup", 2000, () -> ammo[2] > 0);
        assertTrue(((java.util.Vector<?>) phone.get("Device", "buildings")).size() < buildings);
        assertNull(phone.call("Building", "findAt", Byte.valueOf((byte) 8), Byte.valueOf((byte) 5)));
        // # opens the weapon screen: key 3 picks the third slot (weapon 2), fire makes it the primary one
        phone.key('#');
        Object menu = phone.get("GameConfig", "menu");
        assertEquals(34, phone.getInt(menu, "screenMode"));
        phone.key('3');
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt("GameConfig", "frameCount"));
        assertEquals(2, phone.getInt(player, "extraCount"));
        int before = ammo[2];
        phone.key(Phone.FIRE);
        phone.waitFor("a shot of weapon 2", 2000, () -> ammo[2] == before - 1);
    }

    @Test
    public void healEffectIsDrawnAndTheScreenGoesOn() throws Exception {
        Object player = phone.get("Device", "player");
        int full = phone.getInt(player, "maxHealth");
        phone.call(player, "setHealth", full / 2, -1, -1, false, false);
        phone.waitFor("the player hurt", 2000, () -> phone.getInt(player, "health") < full);
        // healed as the well and pickup 0 heal: with the heal effect
        phone.call(player, "setHealth", full, -1, -1, true, false);
        phone.waitFor("the heal", 2000, () -> phone.getInt(player, "health") == full);
        Object heal = null;
        synchronized (phone.get(phone.get("GameConfig", "world"), "lock")) {
            for (Object a : (java.util.Vector<?>) phone.get("Device", "actors")) {
                if (phone.getInt(a, "kind") == 10) {
                    heal = a;
                }
            }
        }
        Object effect = heal;
        phone.waitFor("the heal effect over", 10000, () -> (Boolean) phone.get(effect, "done"));
        // a paint that failed on the way would have left the flag set, and the screen frozen
        phone.waitFor("the screen painting", 2000, () -> !(Boolean) phone.path("GameScreen2.instance.painting"));
    }
}
