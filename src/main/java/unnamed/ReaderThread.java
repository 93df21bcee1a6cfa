/*
 * Keeps calling readInput on the shared PacketChannel while its running flag is set. An
 * IOException from a read calls abort on the channel. Each pass yields and sleeps one millisecond
 * so other threads can run.
 */
package unnamed;

import java.io.IOException;

final class ReaderThread extends Thread
{
   private final PacketChannel connection;

   ReaderThread(PacketChannel link)
   {
      this.connection = link;
   }

   public final void run()
   {
      while(this.connection.running)
      {
         try
         {
            this.connection.readInput();
         }
         catch(IOException x)
         {
            new StringBuffer("R Exception ").append(x);
            if(GameState.progress != null)
            {
               new StringBuffer("READ: ").append(x);
            }
            this.connection.abort();
         }
         try
         {
            Thread.yield();
            Thread.sleep(1);
         }
         catch(Exception x){}
      }
   }
}
