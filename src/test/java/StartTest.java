import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The start: intro, start-up thread, main menu. */
public class StartTest {
    private Phone phone;

    @Before
    public void fresh() {
        Phone.wipe();
    }

    @After
    public void end() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void introEndsInTheMainMenu() throws Exception {
        phone = Phone.startToMenu();
        assertNotNull(phone.get("GameMenu", "backImage"));
        assertEquals(1, phone.getInt("GameConfig", "frameCount"));
    }
}
