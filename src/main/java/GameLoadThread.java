// -----------------------------------------------------------
// Background game loading
// -----------------------------------------------------------
final class GameLoadThread extends Thread {
    private final GameMenu owner;

    GameLoadThread(GameMenu gameMenu) {
        owner = gameMenu;
    }

    /**
     * Runs the whole load on this thread: an optional array reset, map selection, a fresh Device
     * as menu system, then initGame. Only after that does the menu switch to state 1.
     */
    public final void run() {
        if(GameMenu.needsDataReset(owner)) {
            GameConfig.initArrays();
        }

        GameConfig.selectedMap = GameMenu.getMapIndex(owner);
        GameConfig.menuSystem  = new Device();

        // Loading starts non-authoritative with the load counter cleared.
        Device.authoritative = false;
        Device.loadCounter   = 0;

        Device.currentMap = GameConfig.mapPath(GameMenu.getMapIndex(owner));

        GameMenu.initGame();

        owner.switchState(1, false);
    }
}
