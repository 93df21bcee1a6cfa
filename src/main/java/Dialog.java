
import sms.SmsConnection;

/**
 * Starts its own thread on construction. status is 0 while running, 1 after a failure and 2 after
 * success, so callers poll it.
 */
public final class Dialog implements Runnable
{
   private String address;
   private String message;
   public  volatile byte status = 0;

   public Dialog(String address, String message)
   {
      this.address = address;
      this.message = message;
      new Thread(this).start();
   }

   public final void run()
   {
      SmsConnection conn = null;
      try
      {
         conn = (SmsConnection)SmsConnection.open(new StringBuffer("sms://").append(this.address).toString());
         String text = this.message;
         conn.send(text);
         conn.close();
      }
      catch(Exception x)
      {
         status = 1;
         try
         {
            conn.close();
         }
         catch(Exception y){}
         return;
      }
      status = 2;
   }
}
