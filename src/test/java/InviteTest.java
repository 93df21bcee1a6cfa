import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Misc > Invite friend (on with /info.txt's f5 "N"): a number typed on the keyboard, the invite SMS sent unpaid. */
public class InviteTest extends PhoneTest {
    @Test
    public void inviteSmsToATypedNumberFailsUnpaid() throws Exception {
        phone = Phone.startToMenu();
        final Object menu = phone.get("GameConfig", "menu");
        assertEquals("Try this game", phone.get("GameConfig", "platformName"));
        phone.walk(38, 55);
        phone.key(Phone.FIRE);
        assertEquals(55, phone.getInt(menu, "screenMode"));
        // the keyboard starts on "1": type 1, 2, then go to OK (cell 30) and press it
        phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("12", phone.path("TextEntryMenu.menuOwner.label"));
        phone.keys(Phone.DOWN, Phone.DOWN);
        for (int i = 0; i < 8; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        phone.waitFor("the SMS to end", 5000, () -> phone.get(menu, "dialog") == null);
        assertEquals(12, phone.getInt(menu, "resultCode"));   // 12: SMS not sent
        assertEquals(0, phone.getInt(menu, "screenMode"));
        assertEquals(55, phone.selectedType());
        assertNull(phone.get("TextEntryMenu", "menuOwner"));
    }
}
