/*
 * A thread that builds a new Game, clears skipIntro and frameSkip, picks the map path from the
 * menu's grid offsets, restarts music, then reads registration record 1.
 */
package unnamed;

final class StartupThread3
        extends Thread {

    private final GameMenu menu;

    StartupThread3(GameMenu menu) {
        this.menu = menu;
    }

    public final void run() {
        GameMenu.isBtMode();
        GameState.gameTick = GameMenu.gridOffsets(this.menu);
        GameState.gameEngine = new Game();
        Game.skipIntro = false;
        Game.frameSkip = 0;
        Game.mapFile = GameState.mapPath(GameMenu.gridOffsets(this.menu));
        GameMenu.saveAndRestartMusic();
        this.menu.readRegistrationRecord(1, false);
    }
}
