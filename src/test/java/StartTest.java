/*
 * Starts the program to the main menu and checks that the menu's back image was loaded and
 * frameCount reads 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The start: intro, start-up thread, main menu. */
public class StartTest extends PhoneTest {
    @Test
    public void introEndsInTheMainMenu() throws Exception {
        phone = Phone.startToMenu();
        assertNotNull(phone.get("GameMenu", "backImage"));
        assertEquals(1, phone.getInt("GameConfig", "frameCount"));
    }
}
