/*
 * Drives the main menu by key presses in the Headless host and checks its Misc entries and Quit.
 * About scrolls its text by itself and then by keys. Help sends the site request to the host,
 * which reports it through MicroEmulator's Message listeners, while the same MIDlet stays current.
 * Quit lets the host take the MIDlet back. interrupt pauses the MIDlet behind another Displayable
 * and then restores the canvas and calls startApp. This checks that both the menu music and a
 * running level stop while the game is hidden and go on afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu's Misc entries (About, Help), Quit, and the pause while another screen hides the game's. */
public class MenuTest extends PhoneTest {
    private Object menu() throws Exception {
        return phone.get("GameConfig", "menu");
    }

    @Test
    public void aboutScrollsByItselfThenByKeysAndCloses() throws Exception {
        phone = Phone.startToMenu();
        phone.walk(38, 15);
        phone.key(Phone.FIRE);
        assertEquals(15, phone.getInt(menu(), "screenMode"));
        // The scroll offset falls while the credits run, so a drop of more than 5 shows they move
        // without keys. The first FIRE switches to key scrolling (scrollMode), and the second
        // closes About, returning to screenMode 0 with the cursor on About (15).
        final int start = phone.getInt(menu(), "textScroll");
        phone.waitFor("the credits to scroll", 3000, () -> phone.getInt(menu(), "textScroll") < start - 5);
        phone.key(Phone.FIRE);
        assertTrue((Boolean) phone.get(menu(), "scrollMode"));
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt(menu(), "screenMode"));
        assertEquals(15, phone.selectedType());
    }

    @Test
    public void helpHandsTheSiteToTheHostAndStaysInTheMenu() throws Exception {
        final List<String> told = new Vector<String>();
        // The listener is added before the start so that the message the host shows for Help's
        // platform request is caught. The test looks for the site address in it.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                told.add(text);
            }
        });
        phone = Phone.startToMenu();
        Object game = MIDletBridge.getCurrentMIDlet();
        phone.walk(38, 35);
        phone.key(Phone.FIRE);
        phone.waitFor("the platform request", 3000, () -> told.toString().contains("http://studio.example"));
        assertSame(game, MIDletBridge.getCurrentMIDlet());
        assertEquals(0, phone.getInt(menu(), "screenMode"));
        assertEquals(35, phone.selectedType());
    }

    @Test
    public void quitEndsTheMidletThroughTheHost() throws Exception {
        phone = Phone.startToMenu();
        Object game = MIDletBridge.getCurrentMIDlet();
        phone.walk(16);
        phone.key(Phone.FIRE);
        // After Quit, the host swaps in a different current MIDlet. The game leaves soundEnabled
        // true and its menu thread no longer running.
        phone.waitFor("the host to take the MIDlet back", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        assertTrue((Boolean) phone.get("GameConfig", "soundEnabled"));
        assertFalse((Boolean) phone.get(menu(), "threadRunning"));
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * A sound counts as playing when its player field is set and getState() returns 400.
     * Reflection errors become AssertionError so that this can run inside a Runnable, which cannot
     * throw checked exceptions.
     */
    private boolean playing(Object sound) {
        try {
            Object player = phone.get(sound, "player");
            return player != null && ((Integer) phone.call(player, "getState")).intValue() == 400;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An interruption as the host brings it: the MIDlet is paused and another screen is shown, then the game's again. */
    private void interrupt(Runnable whileHidden) throws Exception {
        // The canvas is kept so it can be shown again. The game is hidden by pauseApp and a Form,
        // then shown by setting the canvas back before startApp; each step waits on
        // GameScreen2.hidden.
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable canvas = display.getCurrent();
        MIDletBridge.getMIDletAccess().pauseApp();
        display.setCurrent(new Form("Incoming call"));
        phone.waitFor("the game to be hidden", 3000, () -> (Boolean) phone.get("GameScreen2", "hidden"));
        whileHidden.run();
        display.setCurrent(canvas);
        MIDletBridge.getMIDletAccess().startApp();
        phone.waitFor("the game to be shown", 3000, () -> !(Boolean) phone.get("GameScreen2", "hidden"));
    }

    @Test
    public void pauseAndResumeInTheMenuAndInTheWorld() throws Exception {
        phone = Phone.startToMenu();
        final Object sound = phone.get("GameConfig", "soundPlayer");
        // The music has to be running before the interruption, or the check that it is off while
        // hidden would prove nothing.
        phone.waitFor("the menu music", 10000, () -> playing(sound));
        interrupt(() -> assertFalse(playing(sound)));
        phone.waitFor("the menu music again", 20000, () -> playing(sound));
        // A DOWN answered with item 3 shows the menu takes keys again after the resume, and
        // walk(1) goes back to Play.
        phone.key(Phone.DOWN);
        phone.waitFor("the menu to answer keys", 5000, () -> phone.selectedType() == 3);
        phone.walk(1);
        phone.key(Phone.FIRE);
        // The same level test as CampaignTest.playing uses: frameCount 0 with soundEnabled false.
        phone.waitFor("the level", 30000, () -> phone.getInt("GameConfig", "frameCount") == 0 && !(Boolean) phone.get("GameConfig", "soundEnabled"));
        final Object world = phone.get("GameConfig", "world");
        interrupt(() -> {
            try {
                assertTrue((Boolean) phone.get(world, "paused"));
                assertFalse(playing(sound));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // showNotify first asks the sound to resume (slow where the JVM has no sound line), then the world
        phone.waitFor("the world to go on", 20000, () -> !(Boolean) phone.get(world, "paused"));
        // After the resume the game is still in the level (frameCount 0) and holds the same world
        // object, not a reloaded one.
        assertEquals(0, phone.getInt("GameConfig", "frameCount"));
        assertSame(world, phone.get("GameConfig", "world"));
    }
}
