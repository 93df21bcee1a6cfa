
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * A text entry with an optional numeric value or extra string.
 */

final class StoreParam
{
   public String name;
   public String stringValue = "";
   public byte   byteValue;
   public byte   type;

   public StoreParam(String line)
   {
      name = line;
   }

   public final void setByteValue(byte val)
   {
      type  = 0;
      byteValue = val;
   }

   /* The entry as text, for SaveStore's checksum: name, type, then the value. */
   public static String serialize(StoreParam p)
   {
      return new StringBuffer().append(p.name).append(p.type).append(p.type == 0 ? String.valueOf(p.byteValue) : p.stringValue).toString();
   }

   /*
    * Loads a StoreParam object from a stream and appends it to the given vector.
    */
   /*
    * Format: [byte] text length (must be > 0), then the text bytes
             [byte] Value type
             type 0: [byte] Literal numerical value
             type 1: [byte] extra length, then the extra text bytes
    */

   public StoreParam(Vector entries, ByteArrayInputStream stream) throws IOException
   {
      int size = 0;
      // read() gives 0 to 255, or -1 at end of stream. An empty name or an exhausted stream
      // therefore throws, so a caller can load entries until IOException.
      if((size = stream.read()) > 0)
      {
         byte[] data = new byte[size];
         stream.read(data);
         // Decoded with the platform default encoding.
         name    = new String(data);
         // Types other than 0 and 1 read nothing more.
         type    = (byte)stream.read();
         if(type == 0)
         {
            // Stored as a signed byte: 200 reads back as -56.
            byteValue = (byte)stream.read();
         }
         else if(type == 1)
         {
            byte[] foot = new byte[stream.read()];
            stream.read(foot);
            stringValue = new String(foot);
         }
         entries.addElement(this);
      }
      else
      {
         throw new IOException();
      }
   }
}
