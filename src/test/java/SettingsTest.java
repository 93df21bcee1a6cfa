/*
 * Raises the music volume and flips each settings switch by key presses, retypes the nickname on
 * the on-screen keyboard and sets the team colour. It then quits and starts again to check that
 * every value came back. The flags are read from GameConfig before any change and are expected
 * inverted afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Settings (music volume, switches), nickname (on-screen keyboard) and team colour: set by keys, saved by Quit, back after a restart. */
public class SettingsTest extends PhoneTest {
    /**
     * Same order as the item types in row below: each index pairs a flag with the menu item whose
     * Fire flips it.
     */
    private static final String[] FLAGS = {"vibrateOn", "lowGfx", "bloodOn", "ericssonDetected", "hintsEnabled"};
    private boolean flag(String name) throws Exception {
        return ((Boolean) phone.get("GameConfig", name)).booleanValue();
    }

    /**
     * The menu item under the cursor: the menu's items array indexed by its selected field.
     */
    private Object selected() throws Exception {
        Object menu = phone.get("GameConfig", "menu");
        return ((Object[]) phone.get(menu, "items"))[phone.getInt(menu, "selected")];
    }

    @Test
    public void settingsNicknameAndTeamAreKeptAfterRestart() throws Exception {
        phone = Phone.startToMenu();
        boolean[] was = new boolean[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) {
            was[i] = flag(FLAGS[i]);
        }
        // Settings: Music volume one step up (4 to 5), then Vibra, Graphics, Blood, Weather, Tips, each flipped by Fire
        phone.walk(9, 10);
        phone.key(Phone.UP);
        assertEquals(5, phone.getInt(selected(), "value"));
        // Volume step 5 gives an effect volume of 50.
        assertEquals(50, phone.call("GameConfig", "getSfxVolume"));
        int[] row = {11, 18, 47, 43, 37};
        for (int i = 0; i < row.length; i++) {
            // Steps right until the item of the wanted type is selected.
            while (phone.selectedType() != row[i]) {
                phone.key(Phone.RIGHT);
            }
            phone.key(Phone.FIRE);
            assertEquals(FLAGS[i], !was[i], flag(FLAGS[i]));
        }
        phone.back(9);
        // Multiplayer > Nickname: clear it on the keyboard's delete cell, type "bob", confirm on OK
        phone.walk(3, 33);
        phone.key(Phone.FIRE);
        assertEquals(33, phone.getInt(phone.get("GameConfig", "menu"), "screenMode"));
        int len = ((String) phone.get("GameConfig", "nickname")).length();
        phone.key(Phone.LEFT);
        // With the cursor on the delete cell, each Fire removes one character, so len presses
        // empty the name.
        for (int i = 0; i < len; i++) {
            phone.key(Phone.FIRE);
        }
        phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE,
                Phone.UP, Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE,
                Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE,
                Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(0, phone.getInt(phone.get("GameConfig", "menu"), "screenMode"));
        assertEquals("Bob", phone.get("GameConfig", "nickname"));
        // Team colour
        phone.key(Phone.RIGHT);
        assertEquals(58, phone.selectedType());
        phone.key(Phone.FIRE);
        assertEquals(1, phone.getInt("GameConfig", "teamColor"));
        phone.back(3);
        phone.walk(16);
        phone.key(Phone.FIRE);

        // A new start with no wipe in between, since wipe runs only before each test, so the
        // record stores written by Quit are the ones loaded.
        phone = Phone.startToMenu();
        for (int i = 0; i < FLAGS.length; i++) {
            assertEquals(FLAGS[i], !was[i], flag(FLAGS[i]));
        }
        assertEquals("Bob", phone.get("GameConfig", "nickname"));
        assertEquals(1, phone.getInt("GameConfig", "teamColor"));
        phone.walk(3, 33);
        assertEquals("Bob", phone.get(selected(), "label"));
        phone.back(3);
        phone.walk(9, 10);
        assertEquals(5, phone.getInt(selected(), "value"));
        assertEquals(50, phone.call("GameConfig", "getSfxVolume"));
    }
}
