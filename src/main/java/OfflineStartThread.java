
final class OfflineStartThread extends Thread
{
    private final GameMenu owner;

    OfflineStartThread(GameMenu menu)
    {
        owner = menu;
    }

    public final void run()
    {
        GameMenu.detachRenderer(owner);
        owner.buildMainItems();
        GameState.gameEngine.stop();
        GameState.gameEngine = null;
        System.gc();
        if(owner.pendingTarget == -2)
        {
            owner.getBtWeaponCount(owner.optionsIndex);
            owner.resetScroll();
            GameState.vibrationOn = false;
            owner.startMusic();
        } else
        if(owner.pendingTarget == -3)
        {
            owner.showRegistrationError();
            GameState.vibrationOn = false;
            owner.startMusic();
        } else
        if(owner.pendingTarget == -1)
        {
            GameState.vibrationOn = false;
            owner.startMusic();
        } else
        {
            owner.startLevel(owner.pendingTarget);
        }
    }
}
