import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Music and sounds: the menu music plays through MicroEmulator's MIDI player; sound effects never stop the menu. */
public class SoundTest extends PhoneTest {
    @Test
    public void menuMusicPlays() throws Exception {
        phone = Phone.startToMenu();
        final Object sound = phone.get("GameConfig", "soundPlayer");
        phone.waitFor("the menu music", 10000, new Phone.Check() {
            public boolean ok() throws Exception {
                Object player = phone.get(sound, "player");
                return player != null && ((Integer) phone.call(player, "getState")).intValue() == 400;
            }
        });
        assertEquals("/midi/music_menu.mid", phone.get(sound, "resourceName"));
        assertEquals("audio/midi", phone.call(phone.get(sound, "player"), "getContentType"));
        // moving in the menu plays an effect (a WAV where the JVM has a sound line): the menu goes on
        int before = phone.selectedType();
        phone.key(Phone.DOWN);
        assertTrue(phone.inMenu());
        assertTrue(phone.selectedType() != before);
    }
}
