/*
 * Tears down a game session on its own thread. It stops the engine if music is active and drops
 * the engine, world and shop panel references before forcing garbage collection. It may then show
 * the registration error, turns vibration off and restarts music.
 */
package unnamed;

final class ShutdownThread extends Thread
{
    private final GameMenu owner;

    ShutdownThread(GameMenu menu)
    {
        owner = menu;
    }

    public final void run()
    {
        if(GameMenu.isMusicActive(owner))
            GameState.gameEngine.stop();
        owner.shopPanel.deactivate();
        GameState.gameEngine.world = null;
        GameState.gameEngine = null;
        owner.shopPanel = null;
        System.gc();
        if(GameMenu.needsReload(owner))
            owner.showRegistrationError();
        GameState.vibrationOn = false;
        if(GameMenu.isMusicActive(owner))
            owner.startMusic();
    }
}
