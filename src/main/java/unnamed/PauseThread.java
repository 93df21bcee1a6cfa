/*
 * Activates the owner's shop panel, waits two seconds, then calls finishPause with true and
 * whether pendingTarget equals -3.
 */
package unnamed;

final class PauseThread extends Thread
{
    private final GameMenu owner;

    PauseThread(GameMenu menu)
    {
        owner = menu;
    }

    public final void run()
    {
        owner.shopPanel.activate();
        try
        {
            sleep(2000L);
        }
        catch(Exception ex) { }
        owner.finishPause(true, owner.pendingTarget == -3);
    }
}
