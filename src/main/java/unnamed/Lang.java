/*
 * Loads UI strings from the /lang.txt resource and picks one language, falling back to built-in
 * English strings on failure. The file is split on '|' into rows. Row 0 is a table of triples
 * whose second and third fields are a numeric language id and a right-to-left flag; row n + 1
 * holds the ';'-separated strings for language n. loadLanguages picks the language named by the
 * Language application property, else GameState.startLanguage. selectLanguage then discards the
 * raw tables, so it works once per load.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public final class Lang {
   
    private static char rowSeparator;
    private static char colSeparator;
    public static boolean rightToLeft;
    /**
     * -2 before anything is loaded, -1 while the built-in defaults are active, otherwise the id
     * read from the table.
     */
    public static int langId;
    private static String[] strings;
    private static String[] rawLangs;
    public static String[] langTable;

    public static void loadLanguages()
    {
        DataInputStream is = null;
        try
        {
            is = new DataInputStream(GameMidlet.app.getClass().getResourceAsStream("/lang.txt"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte chunk[] = new byte[1024];
            int n;
            while((n = is.read(chunk)) != -1)
                bos.write(chunk, 0, n);
            byte aBuffer[] = bos.toByteArray();
            // Decoded as UTF-8 so that non-Latin text is read correctly.
            String sBuf = new String(aBuffer, "UTF-8");
            rawLangs = NetworkConnector.split(sBuf, rowSeparator);
            langTable = NetworkConnector.split(rawLangs[0], colSeparator);
        }
        catch(Exception e)
        {
            (new StringBuffer()).append("load lang err ").append(e);
            // A missing or unreadable resource clears the tables and installs the defaults.
            // Closing a null stream throws and is ignored.
            rawLangs = null;
            langTable = null;
            loadDefaults();
            try
            {
                is.close();
            }
            catch(Exception ex2) { }
            return;
        }
        try
        {
            is.close();
        }
        catch(Exception ex3) { }
        
        try
        {
            // A missing or non-numeric Language property throws here and falls through to
            // startLanguage.
            int defLang = Integer.parseInt(GameMidlet.app.getAppProperty("Language"));
            int langIdx = 0;
            // Steps through the triples while langIdx counts them, so a match at i = 6 selects
            // language 2.
            for(int i = 0; i < langTable.length; i += 3)
            {
                if(defLang == Integer.parseInt(langTable[i + 1]))
                {
                    selectLanguage(langIdx);
                    return;
                }
                langIdx++;
            }
        }
        catch(Exception e) { (new StringBuffer()).append("no def lang ").append(e); }
        
        // If neither source matches, no language is chosen: strings stays null, getString returns
        // "", and the raw tables stay loaded.
        if(GameState.startLanguage != -1)
        {
            try
            {
                int langIdx = 0;
                for(int i = 0; i < langTable.length; i += 3)
                {
                    if(GameState.startLanguage == Integer.parseInt(langTable[i + 1]))
                    {
                        selectLanguage(langIdx);
                        return;
                    }
                    langIdx++;
                }
            }
            catch(Exception e) { (new StringBuffer()).append("no start lang ").append(e); }
        }
    }

    public static void selectLanguage(int idx) {
        try {
            // For idx 2, table fields 7 and 8 give the id and direction, and row 3 of the file
            // gives the strings.
            langId = Integer.parseInt(langTable[idx * 3 + 1]);
            rightToLeft = Integer.parseInt(langTable[idx * 3 + 2]) != 0;
            strings = NetworkConnector.split(rawLangs[idx + 1], colSeparator);
        }
        catch(Exception e) {
            (new StringBuffer()).append("set lang err ").append(e);
            // A bad index or number falls back to the defaults.
            loadDefaults();
        }
        // the raw tables are no longer needed once a language is chosen
        rawLangs = null;
        langTable = null;
    }

    public static String getString(int i)
    {
        if(strings != null)
            return strings[i];
        else
            return "";
    }

    public static String getAltString(int i)
    {
        // Alternate strings sit 64 entries after the regular ones in the same row; this throws if
        // the row is shorter.
        if(strings != null)
            return strings[i + 64];
        else
            return "";
    }

    public static void loadDefaults()
{
    // Indexes follow position in this ';'-separated list, so '_' entries cannot be removed without
    // shifting every later string.
    String sDef = "_;Play;_;Multiplayer;Start!;Join game;_;_;_;Settings;Music;Vibra;Controls;"
                   + "Update;Purchase;About;Quit;Level"
                   + ";Graphics"
                   + ";_;_;_;_;_"
                   + ";SFX"
                   + ";Erase career"
                   + ";Create game"
                   + ";# bots"
                   + ";Map"
                   + ";_"
                   + ";Friendly fire"
                   + ";Resume"
                   + ";Quit game"
                   + ";Nickname"
                   + ";_"
                   + ";Help"
                   + ";_"
                   + ";Tips"
                   + ";Misc"
                   + ";_;_;_;_"
                   + ";Weather"
                   + ";_;_;_"
                   + ";Blood"
                   + ";_;_;_;_"
                   + ";_"
                   + ";_"
                   + ";_"
                   + ";Invite friend"
                   + ";Server stuff"
                   + ";Bots level"
                   + ";Team"
                   + ";_"
                   + ";SFX detail"
                   + ";_;_;_;Deathmatch"
                   + ";Teamplay"
                   + ";CTF"
                   + ";Balance: On"
                   + ";Balance: Off"
                   + ";Bots vs Humans"
                   + ";On"
                   + ";Off"
                   + ";Low"
                   + ";Medium"
                   + ";High"
                   + ";Highest"
                   + ";Blue"
                   + ";Red"
                   + ";Random"
                   + ";Waiting for clients..."
                   + ";Connected:"
                   + ";Searching devices..."
                   + ";If game runs slowly, try to change graphics/sound settings"
                   + ";Press # during the game to change weapon"
                   + ";To continue playing, please buy full version of the game"
                   + ";Level completed!"
                   + ";To be continued..."
                   + ";Oops! Try again..."
                   + ";Quit to menu?"
                   + ";To register you should send sms with text;on number"
                   + ";Price of the sms:"
                   + ";Message was successfully sent!"
                   + ";Send sms"
                   + ";Enter code"
                   + ";Thank you for registration!"
                   + ";Invalid key! Please, try again."
                   + ";Waiting for answer..."
                   + ";Check your inbox and enter code here."
                   + ";To get"
                   + ";melons, SMS will be sent. "
                   + ";Delete current career?"
                   + ";Cool java-game, Pipyaki: "
                   + ";|";
    langId = -1;
    rightToLeft = false;
    strings = NetworkConnector.split(sDef, ";".charAt(0));
    rawLangs = null;
    langTable = null;
}

    static 
    {
        rowSeparator = "|".charAt(0);
        colSeparator = ";".charAt(0);
        langId = -2;
    }
}
