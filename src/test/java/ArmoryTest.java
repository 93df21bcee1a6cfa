import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The armory that opens before each campaign level after the first: a weapon picked up in level 1 can be
 * bought there with melons; what was bought goes into the next level and is saved when that level is won.
 */
public class ArmoryTest extends PhoneTest {
    @Test
    public void boughtWeaponIsCarriedAndSaved() throws Exception {
        phone = Phone.startToMenu();
        phone.choose(1);
        CampaignTest.playing(phone);
        // level 1: the weapon-2 pickup at (8, 5) on the way to the goal (9, 9)
        phone.goTo(4, 2);
        phone.goTo(4, 9);
        phone.goTo(7, 9);
        phone.goTo(7, 5);
        phone.goTo(9, 5);
        phone.goTo(9, 9);
        assertEquals(0, CampaignTest.result(phone, 10000));
        phone.key(Phone.SOFT_RIGHT);
        Object menu = phone.get("GameConfig", "menu");
        phone.waitFor("the armory", 30000, () -> phone.getInt("GameConfig", "frameCount") == 1 && phone.getInt(menu, "screenMode") == 42);

        Object player = phone.get("Device", "player");
        int[] ammo = (int[]) phone.get(player, "ammo");
        int melons = ammo[0], weapon2 = ammo[2];
        assertTrue(weapon2 > 0);
        int price = ((int[]) phone.get("BattleUnit", "prices"))[2], pack = ((int[]) phone.get("BattleUnit", "costs"))[2];
        // the armory's top row: Resume, +melons, weapons, pickups, skills; a group's slots open below it
        for (int n = 0; phone.selectedType() != 40 && n < 5; n++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(7, phone.getInt(menu, "selected")); // the weapon-2 slot
        phone.key(Phone.FIRE);
        assertEquals(melons - price, ammo[0]);
        assertEquals(weapon2 + pack, ammo[2]);
        phone.key('1'); // Resume
        assertEquals(0, phone.getInt("GameConfig", "frameCount"));

        // level 2 won: the purchase is saved with the progress
        CampaignTest.playing(phone);
        phone.goTo(13, 5);
        phone.goTo(13, 9);
        assertEquals(0, CampaignTest.result(phone, 10000));
        int savedMelons = ammo[0], savedWeapon2 = ammo[2];
        Thread.sleep(1000); // the save runs on its own thread (StatsBackupThread)
        phone.stop();
        phone = Phone.startToMenu();
        assertEquals(2, phone.getInt("GameConfig", "mode"));
        assertEquals(savedMelons, ((int[]) phone.get("GameConfig", "levelScores"))[0]);
        assertEquals(savedWeapon2, ((int[]) phone.get("GameConfig", "levelScores"))[2]);
    }
}
