/*
 * Runs game startup on its own thread with GameState.debugMode set. It probes two application
 * properties, then initializes the app, fonts, unit tables and menu, and shows the main screen.
 */
package unnamed;

final class StartupThread2 extends Thread {
	public final void run() {
		GameState.debugMode = true;
		try {
			// property names are built from character codes
			final int[] array = { 77, 73, 68, 108, 101, 116, 45, 49 };
			String prop = "";
			for (int i = 0; i < array.length; ++i) {
				prop = new StringBuffer().append(prop).append((char)array[i]).toString();
			}
			if (midlet.app.getAppProperty(prop) != null) {
				++array[7];
				String prop2 = "";
				for (int i = 0; i < array.length; ++i) {
					prop2 = new StringBuffer().append(prop2).append((char)array[i]).toString();
				}
				midlet.app.getAppProperty(prop2);
			}
		}
		catch (Exception ex) {
		}
		midlet.app.initialize();
		GameState.loadFonts();
		Unit2.initTables();
		GameState.progress = new GameMenu();
		GameState.progress.startMenu();
		GameState.frameCounter = 1;
		GameState.progress.show(false);
		Screens.showMain();
		GameState.debugMode = false;
	}
}
