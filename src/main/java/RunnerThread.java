/**
 * Thread that runs {@link GameMenu#saveSettingsNow()}.
 */
final class RunnerThread extends Thread {
    /**
     * Saves the settings on its own thread.
     */
    public final void run() {
        GameMenu.saveSettingsNow();
    }
}
