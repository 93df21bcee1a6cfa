/**
 * Tears down a level on a separate thread: stops and releases its worker, drops the game view so
 * it can be collected, and switches the level to the result screen or the main menu by the pending
 * request. It then clears the running, done and transitioning flags and restarts the level if a
 * restart was requested.
 */
final class GameShutdownThread extends Thread {

    private final Level owner;

    GameShutdownThread(final Level owner) {
        this.owner = owner;
    }

    public final void run() {
        if (Level.isRestartPending(this.owner)) {
            GameState.gameView.stop();
        }
        Level.getWorker(this.owner).stop();
        Level.getWorker(this.owner).release();
        GameState.gameView.scene = null;
        GameState.gameView = null;
        Level.setWorker(this.owner, null);
        System.gc();
        if (Level.isDone(this.owner)) {
            this.owner.complete();
        }
        if (Level.isResultPending(this.owner)) {
            this.owner.screenId = 70;
            Level.setLoading(this.owner, false);
            this.owner.setMenu(13);
            this.owner.phase = 1;
            this.owner.selectedIndex = -1;
        } else if (Level.isQuitPending(this.owner)) {
            this.owner.screenId = 71;
            Level.setLoading(this.owner, false);
            this.owner.setMenu(0);
            this.owner.phase = 1;
            this.owner.selectedIndex = -1;
        }
        Level.setRunning(this.owner, false);
        Level.setDone(this.owner, false);
        GameState.transitioning = false;
        // Reset runs only after the flags above are cleared.
        if (Level.isRestartPending(this.owner)) {
            this.owner.reset(true);
        }
    }
}
