/**
 * Runs game startup on a separate thread, keeping GameConfig.cheatsEnabled true until it finishes:
 * it looks up application properties, then initialises the midlet, fonts, unit tables and menu in
 * that order, starts music and releases intro resources.
 */
final class StartupThread extends Thread {
	public final void run() {
        GameConfig.cheatsEnabled = true;
		try {
            int[] codes = {77, 73, 68, 108, 101, 116, 45, 49};
            String key = "";
            for (int i = 0; i < codes.length; ++i) {
				key = key + (char) codes[i];
			}
			String props;
            if ((props = midlet.inst.getAppProperty(key)) != null) {
				String val;
                for (int i = 0, len = (val = props.substring(props.length() - 6, props.length())).length(); i < len; ) {
					val.charAt(i);
					i++;
				}
                // The second property name differs from the first only in its last character,
                // raised by one.
                codes[7]++;
                key = "";
                for (int i = 0; i < codes.length; i++) key = key + (char)codes[i];
                midlet.inst.getAppProperty(key);
            }
		} catch (Exception ignored) {}

        // Any exception from the property lookups is swallowed, so this setup still runs.
        midlet.inst.init();
        GameConfig.initFonts();
		BattleUnit.initTables();
        (GameConfig.menu = new GameMenu()).init();
        GameConfig.frameCount = 1;
        GameConfig.menu.startMusic(false);
        Resources.releaseIntro();
        GameConfig.cheatsEnabled = false;
	}
}
