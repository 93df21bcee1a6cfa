/*
 * Loads the UI strings of one language from the bundled /lang.txt and serves them by index. The
 * file splits on '|' into entries. The first entry splits on ';' into a flat table of three fields
 * per language, where the second is a numeric language id and the third a right-to-left flag;
 * entry n+1 holds the ';'-separated strings of language n. loadLanguage picks the language that
 * matches the manifest's Language property, else GameConfig.lang, and applyLanguage installs it
 * and drops the parsed file. Read or parse failures fall back to built-in default strings.
 */
import java.io.DataInputStream;

public final class LangStrings {

	private static char barSeparator = "|".charAt(0);
	private static char semicolonSeparator = ";".charAt(0);
	private static String[] strings;
	//
	public static int languageId = -2;
	//
	public static boolean rightToLeft = false;

	public static void loadLanguage() {
		DataInputStream stream = null;
		try {
			// Any exception while reading or splitting the file ends in the catch below, which
			// installs the defaults.
			stream = new DataInputStream(midlet.inst.getClass().getResourceAsStream("/lang.txt"));
			byte[] bytes = GameConfig.readAll(stream);
			//
			String langs = new String(bytes, "UTF-8");
			//
			langFileEntries = HttpRequest.split(langs, barSeparator);
			//
			langTable = HttpRequest.split(langFileEntries[0], semicolonSeparator);
			//
		}catch(Exception exc) {
			new StringBuffer().append("load lang err ").append(exc).toString();
			langFileEntries = null;
			langTable = null;
			resetDefaults();
			try {
				stream.close();
			}catch(Exception closeExc) {
			}
			return;
		}
		try {
			stream.close();
		}catch(Exception exc) {
		}
		//
		//  Language specified in manifest?
		//
		int langIdxId = 0;
		try {
			// A missing or non-numeric Language property makes parseInt throw, and control falls
			// through to the configured start language.
			int defLangId = Integer.parseInt(midlet.inst.getAppProperty("Language"));
			for ( int i = 0; i < langTable.length; i += 3) {
				if ( defLangId == Integer.parseInt(langTable[i+1]) ) {
					applyLanguage(langIdxId);
					return;
				}
				//
				langIdxId++;
			}
		}catch(Exception exc){
			new StringBuffer().append("no def lang ").append(exc).toString();
		}

		//  Was a start language configured?
		if ( GameConfig.lang != -1 ){
			try {
				langIdxId = 0;
				for ( int i = 0; i < langTable.length; i += 3) {
					if ( GameConfig.lang == Integer.parseInt(langTable[i+1]) ) {
						applyLanguage(langIdxId);
						return;
					}
					//
					langIdxId++;
				}
			}catch(Exception exc) {
				new StringBuffer().append("no start lang ").append(exc).toString();
			}
		}
	}

	/**
	 * Row langIdxId's fields are at langIdxId*3 through +2: for row 1 the id is at index 4, the
	 * flag at index 5, and the strings come from file entry 2. The parsed file is dropped either
	 * way, so picking another language needs loadLanguage again.
	 */
	public static void applyLanguage(final int langIdxId) {
		try {
			languageId = Integer.parseInt(langTable[langIdxId*3 + 1]);
			rightToLeft = ( Integer.parseInt(langTable[langIdxId*3 + 2]) != 0 );
			strings = HttpRequest.split(langFileEntries[langIdxId+1], semicolonSeparator);
		}catch(Exception exc) {
			new StringBuffer().append("set lang err ").append(exc).toString();
			resetDefaults();
		}
		langFileEntries = null;
		langTable = null;
	}

	public static String getString(final int id) {
		// Indexes straight into the loaded strings, so an id past the end throws.
		return (strings != null) ? strings[id] : "";
	}

	//
	public static String[] langTable = null;
	private static String[] langFileEntries;

	public static String getExtraString(final int relNum) {
		// Extra strings start at index 0x40 (64), so relNum 3 reads strings[67].
		return (strings != null) ? strings[0x40 + relNum] : "";
	}

	public static void resetDefaults() {
		// Each ';'-separated position is a string id, and '_' fills ids that have no default text.
		String defStrings = "_;Play;_;Multiplayer;Start!;Join game;_;_;_;Settings;Music;Vibra;Controls;Update;Purchase;About;Quit;Level;Graphics;_;_;_;_;_;SFX;_;Create game;# bots;Map;_;Fiendly fire;Resume;Quit game;Nickname;_;Help;_;Tips;Misc;_;_;_;_;Weather;_;_;_;Blood;_;_;_;_;_;_;_;Invite friend;Server stuff;Bots level;Team;_;SFX detail;_;_;_;Deathmatch;Teamplay;CTF;Balance: On;Balance: Off;Bots vs Humans;On;Off;Low;Medium;High;Highest;Blue;Red;Random;Waiting for clients...;Connected:;Searching devices...;If game runs slowly, try to change graphics/sound settings;Press # during the game to change weapon;To continue playing, please buy full version of the game;Level completed!;To be continued...;Oops! Try again...;Quit to menu?;To register you should send sms with text;on number;Price of the sms:;Message was successfully sent!;Send sms;Enter code;Thank you for registration!;Invalid key! Please, try again.;Waiting for answer...;Check your inbox and enter code here.;|";
		languageId = -1;
		rightToLeft = false;
		strings = HttpRequest.split(defStrings, semicolonSeparator);
		langFileEntries = null;
		langTable = null;
	}

}
