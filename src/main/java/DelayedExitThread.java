// -----------------------------------------------------------
// Delayed exit
// -----------------------------------------------------------
final class DelayedExitThread extends Thread {
    private final GameMenu owner;

    DelayedExitThread(GameMenu gameMenu) {
        owner = gameMenu;
    }

    /**
     * Releases audio first, then waits two seconds; an interrupted sleep just finishes early. The
     * second finish argument is true only when pendingState is -3.
     */
    public final void run() {
        owner.audio.release();

        try {
            sleep(2000L);
        } catch (Exception ignored) {
        }

        owner.finish(true, owner.pendingState == -3);
    }
}
