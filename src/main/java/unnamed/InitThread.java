/*
 * Runs GameMenu.saveSettingsStatic on a separate thread from its caller.
 */
package unnamed;

final class InitThread extends Thread
{
    public final void run()
    {
       GameMenu.saveSettingsStatic();
    }
}
