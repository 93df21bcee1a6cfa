/*
 * Repaints the game canvas about every 50 ms while ScreenState.currentScreen is non-negative or
 * debug mode is on, and ends once neither holds.
 */
package unnamed;

final class RepaintThread extends Thread
{
    public final void run()
    {
            while( ScreenState.currentScreen >= 0 || GameState.debugMode )
            {
                GameState.gameCanvas.repaint();
                try
                {  
                    Thread.sleep(50L);
                }
                catch(Exception ex) { }
                Thread.yield();
            }
    }

}
