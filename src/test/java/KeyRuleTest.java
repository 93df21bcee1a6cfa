import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The registration rules: GameMenu's list check (checkKey) refuses what the stand-in server answers and a list
 * whose checksum is wrong; the key check (verifyKey, and its copy run at start) refuses a stored key that is not
 * the one the game key asks for, so Purchase stays (and the fourth level locked: see PurchaseTest).
 */
public class KeyRuleTest extends PhoneTest {
    private boolean listAccepted(String text) throws Exception {
        return (Boolean) phone.call("GameMenu", "checkKey", text);
    }

    @Test
    public void refusedListsAndAWrongKeyKeepTheGameLocked() throws Exception {
        phone = Phone.startToMenu();
        assertFalse(listAccepted("no"));
        assertFalse(listAccepted(""));
        assertFalse(listAccepted("[Countries]\r" + "Testland;0;0;REG;MEL;1234;1235;1 EUR;1 EUR;150;0000000000\r[end]"));

        Object store = phone.type("SaveStore").getConstructor(String.class, boolean.class).newInstance("settings", true);
        phone.call(store, "setString", "rk", "ba be");
        phone.call(store, "save");
        phone.call(store, "dispose");
        Object menu = phone.get("GameConfig", "menu");
        phone.call(menu, "verifyKey");
        assertEquals("ba be", phone.get("GameConfig", "emptyString"));
        assertTrue((Boolean) phone.get(menu, "keyInvalid"));
        phone.stop();

        phone = Phone.startToMenu();
        menu = phone.get("GameConfig", "menu");
        assertEquals("ba be", phone.get("GameConfig", "emptyString"));
        assertTrue((Boolean) phone.get(menu, "keyInvalid"));
        phone.walk(14);                                                // Purchase is still offered
    }
}
