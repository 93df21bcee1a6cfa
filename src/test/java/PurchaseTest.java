import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Purchase, Enter code and buying melons, against the stand-in server (it refuses the registration list) and the
 * operator's SMS service (it answers unpaid). No list that passes the game's list check exists here, so after the
 * refused list the test hands the instructions page a country entry itself (what an accepted list would give).
 */
public class PurchaseTest {
    static final String COUNTRY = "Testland;0;0;REG;MEL;1234;1235;1 EUR;1 EUR;150";
    private Phone phone;
    private HttpServer http;
    private Object menu;

    @Before
    public void fresh() throws Exception {
        Phone.wipe();
        http = UpdateTest.standIn();
    }

    @After
    public void end() throws Exception {
        if (phone != null) {
            phone.stop();
        }
        http.stop(0);
    }

    private void start() throws Exception {
        phone = Phone.startToMenu("--propertiesjad", UpdateTest.JAD);
        menu = phone.get("GameConfig", "textFont");
    }

    /** The page an accepted list opens for one country: 2 = buy the key, 6 = buy melons (in the armory). */
    private void countryPage(int subMode) throws Exception {
        phone.set(menu, "infoFields", phone.call("HttpRequest", "split", COUNTRY, ';'));
        phone.set(menu, "registered", subMode == 6);
        phone.set(menu, "subMode", subMode);
        phone.call(menu, "rebuildMenu");
    }

    private void sendSms() throws Exception {
        phone.walk(52);
        phone.key(Phone.FIRE);
        phone.waitFor("the SMS to end", 5000, () -> phone.get(menu, "dialog") == null);
        assertEquals(12, phone.getInt(menu, "resultCode"));   // 12: SMS not sent
    }

    @Test
    public void levelFourLockedListRefusedSmsUnpaidWrongCodeInvalid() throws Exception {
        start();
        phone.set("GameConfig", "subMode", Byte.valueOf((byte) 3));   // the fourth level reached
        phone.choose(1);
        phone.waitFor("the buy screen", 5000, () -> phone.getInt(menu, "screenMode") == 63);
        assertNull(phone.get("GameConfig", "menuSystem"));
        phone.key(Phone.SOFT_RIGHT);                                   // Purchase: asks the server for the list
        phone.waitFor("the list answer", 10000, () -> phone.getInt(menu, "resultCode") != -1);
        assertEquals(11, phone.getInt(menu, "resultCode"));            // 11: no registration list
        assertEquals(0, phone.getInt(menu, "screenMode"));
        assertFalse((Boolean) phone.get(menu, "registrationSaved"));

        countryPage(2);
        sendSms();
        assertEquals(2, phone.getInt(menu, "subMode"));
        // Enter code: type "b" (keyboard cell 35) and press OK (cell 30)
        phone.walk(53);
        phone.key(Phone.FIRE);
        assertEquals(53, phone.getInt(menu, "screenMode"));
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("b", phone.path("TextEntryMenu.menuOwner.label"));
        phone.keys(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(5, phone.getInt(menu, "subMode"));
        assertEquals(phone.call("LangStrings", "getExtraString", 32), phone.path("GameConfig.textFont.items.1.label"));
        assertTrue((Boolean) phone.get(menu, "keyInvalid"));
        assertEquals("", phone.get("GameConfig", "emptyString"));
        phone.stop();

        start();
        assertTrue((Boolean) phone.get(menu, "keyInvalid"));
        phone.walk(14);                                                // Purchase is still offered
    }

    @Test
    public void melonsBoughtBySmsAreNotCredited() throws Exception {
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

        countryPage(6);
        assertEquals(42, phone.getInt(menu, "screenMode"));
        sendSms();
        assertEquals(42, phone.getInt(menu, "screenMode"));
        assertEquals(6, phone.getInt(menu, "subMode"));       // 7 would be "sent", crediting f9 melons after a wait
        assertEquals(melons, ammo[0]);
    }
}
