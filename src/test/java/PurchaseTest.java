import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Purchase and buying melons against the stand-in server, which refuses the registration list: the fourth level
 * stays locked, nothing is registered or credited. Enter code and the SMS pages lie behind an accepted list.
 */
public class PurchaseTest extends PhoneTest {
    private HttpServer http;
    private Object menu;

    @Before
    public void startServer() throws Exception {
        http = UpdateTest.standIn();
    }

    @After
    public void stopServer() {
        http.stop(0);
    }

    private void start() throws Exception {
        phone = Phone.startToMenu("--propertiesjad", UpdateTest.JAD);
        menu = phone.get("GameConfig", "menu");
    }

    @Test
    public void levelFourStaysLockedWhenTheListIsRefused() throws Exception {
        start();
        phone.set("GameConfig", "subMode", Byte.valueOf((byte) 3));   // the fourth level reached
        phone.choose(1);
        phone.waitFor("the buy screen", 5000, () -> phone.getInt(menu, "screenMode") == 63);
        assertNull(phone.get("GameConfig", "world"));
        phone.key(Phone.SOFT_RIGHT);                                   // Purchase: asks the server for the list
        phone.waitFor("the list answer", 10000, () -> phone.getInt(menu, "resultCode") != -1);
        assertEquals(11, phone.getInt(menu, "resultCode"));            // 11: no registration list
        assertEquals(0, phone.getInt(menu, "screenMode"));
        assertEquals(14, phone.selectedType());                        // back on the menu's Purchase item
        assertFalse((Boolean) phone.get(menu, "registrationSaved"));
        assertTrue((Boolean) phone.get(menu, "keyInvalid"));
        phone.stop();

        start();
        assertTrue((Boolean) phone.get(menu, "keyInvalid"));
        phone.walk(14);                                                // Purchase is still offered
    }

    @Test
    public void melonsAreNotCreditedWhenTheListIsRefused() throws Exception {
        start();
        // win level 1 (as CampaignTest does): the armory opens before level 2
        phone.choose(1);
        CampaignTest.playing(phone);
        phone.goTo(2, 9);
        phone.goTo(9, 9);
        assertEquals(0, CampaignTest.result(phone, 10000));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor("the armory", 30000, () -> phone.getInt("GameConfig", "frameCount") == 1 && phone.getInt(menu, "screenMode") == 42);
        int[] ammo = (int[]) phone.get(phone.get("Device", "player"), "ammo");
        int melons = ammo[0];
        // +melons asks the server for the list: refused
        for (int n = 0; phone.selectedType() != 39 && n < 5; n++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        phone.waitFor("the list answer", 10000, () -> phone.getInt(menu, "resultCode") != -1);
        assertEquals(11, phone.getInt(menu, "resultCode"));
        assertEquals(melons, ammo[0]);
        assertEquals(0, phone.getInt(menu, "screenMode"));             // the code's message for a missing list
    }
}
