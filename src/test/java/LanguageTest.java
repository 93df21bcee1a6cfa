/*
 * Starts the program with an extra application classpath that holds a two-language lang.txt and
 * checks the first-run language picker. It then quits and starts again on the same directory,
 * where the main menu comes up directly with the chosen language still set.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** First run with a /lang.txt of two languages (test data: the built-in English strings twice): the picker, then never again. */
public class LanguageTest extends PhoneTest {
    private String dir;

    @Before
    public void findData() throws Exception {
        // The directory that holds lang2/lang.txt on the test classpath, handed to Headless as
        // --appclasspath so the program finds that file as its /lang.txt.
        dir = new File(LanguageTest.class.getResource("/lang2/lang.txt").toURI()).getParent();
    }

    private Object menu() throws Exception {
        return phone.get("GameConfig", "menu");
    }

    @Test
    public void firstRunOffersTheLanguagesAndKeepsTheChoice() throws Exception {
        phone = Phone.startToMenu("--appclasspath", dir);
        assertEquals(49, phone.getInt(menu(), "screenMode"));
        Object[] items = (Object[]) phone.get(menu(), "items");
        assertEquals(61, phone.getInt(items[1], "type"));
        assertEquals("English", phone.get(items[2], "label"));
        assertEquals("English two", phone.get(items[3], "label"));
        assertEquals(3, phone.getInt(menu(), "lastIndex"));
        // The cursor starts on the first language, so one DOWN and FIRE pick the second one, which
        // gives languageId and lang 2.
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertEquals(2, phone.getInt("LangStrings", "languageId"));
        assertEquals(2, phone.getInt("GameConfig", "lang"));
        assertEquals(0, phone.getInt(menu(), "screenMode"));
        assertEquals(1, phone.selectedType());
        assertEquals("Play", phone.call("LangStrings", "getString", 1));
        // Quit (item type 16, as in MenuTest) ends the program before the restart.
        phone.walk(16);
        phone.key(Phone.FIRE);

        phone = Phone.startToMenu("--appclasspath", dir);
        assertEquals(0, phone.getInt(menu(), "screenMode"));
        assertEquals(2, phone.getInt("LangStrings", "languageId"));
        assertEquals(1, phone.selectedType());
    }
}
