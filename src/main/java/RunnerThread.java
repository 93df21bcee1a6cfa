/**
 * Thread that runs {@link GameMenu#runMenu()}.
 */
final class RunnerThread extends Thread {
    /**
     * Runs the menu loop on its own thread.
     */
    public final void run() {
        GameMenu.runMenu();
    }
}
