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
     * as menu system, then a background save of the settings. Only after that does the menu start
     * level state 1.
     */
    public final void run() {
        if(GameMenu.isResultPending(owner)) {
            GameConfig.initArrays();
        }

        GameConfig.pendingLevel = GameMenu.getPendingMode(owner);
        GameConfig.world  = new Device();

        // Loading starts non-authoritative with the load counter cleared.
        Device.isServer = false;
        Device.connType   = 0;

        Device.currentMap = GameConfig.mapPath(GameMenu.getPendingMode(owner));

        GameMenu.startSaveThread();

        owner.startLevel(1, false);
    }
}
