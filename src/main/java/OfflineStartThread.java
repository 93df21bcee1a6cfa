
/**
 * Returns from a world to the menu on its own thread: it rebuilds the menu, stops the world's
 * music, clears GameConfig.world and then acts on launchMode.
 */
final class OfflineStartThread extends Thread
{
    private final GameMenu owner;

    OfflineStartThread(GameMenu menu)
    {
        owner = menu;
    }

    public final void run()
    {
        GameMenu.checkRegistrationKey(owner);
        owner.buildMenu();
        GameConfig.world.stopMusic();
        GameConfig.world = null;
        System.gc();
        // -2 first selects the shop entry and -3 first shows the error screen; these and -1 then
        // set soundEnabled false and start music, while any other value goes to enterMode.
        if(owner.launchMode == -2)
        {
            owner.select(owner.shopIndex);
            owner.onRelease();
            GameConfig.soundEnabled = false;
            owner.startMusic(true);
        } else
        if(owner.launchMode == -3)
        {
            owner.showErrorScreen();
            GameConfig.soundEnabled = false;
            owner.startMusic(true);
        } else
        if(owner.launchMode == -1)
        {
            GameConfig.soundEnabled = false;
            owner.startMusic(true);
        } else
        {
            owner.enterMode(owner.launchMode, false, false);
        }
    }
}
