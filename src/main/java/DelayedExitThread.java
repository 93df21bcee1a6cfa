// -----------------------------------------------------------
// Delayed exit
// -----------------------------------------------------------
final class DelayedExitThread extends Thread {
    private final GameMenu owner;

    DelayedExitThread(GameMenu gameMenu) {
        owner = gameMenu;
    }

    /**
     * Announces the end of the session to the clients first, then waits two seconds; an interrupted
     * sleep just finishes early. The second startNetFlow argument is true only when launchMode is -3.
     */
    public final void run() {
        owner.channel.announce();

        try {
            sleep(2000L);
        } catch (Exception ignored) {
        }

        owner.startNetFlow(true, owner.launchMode == -3);
    }
}
