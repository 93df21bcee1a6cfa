/*
 * Fetches a URL over an HTTP connection on its own thread and exposes the body as a string. The
 * constructor starts the thread immediately. Callers poll done, which is set only at the end of
 * run, and then read response, which is null if anything failed. A static split helper breaks a
 * response string into words.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable
{
    private Thread thread;
    private HttpConnection connection = null;
   private String url;
   private InputStream input = null;
   private ByteArrayOutputStream buffer = null;
   public String response;
    public volatile boolean done;

    public HttpRequest(String url, long extra)
    {
        super();

      connection = null;
      input = null;
      buffer = null;
      this.url = url;
      thread = new Thread(this);
      thread.start();

    // These assignments change only the parameters, not the url field the thread reads.
    url = null;
    extra = 0L;
    Platform._n();
}


    public final void run() {
      done = false;
      try {
        // отправка запроса
        connection = (HttpConnection)Connector.open(url);
        input = connection.openInputStream();
        buffer = new ByteArrayOutputStream();
        // debug по отправленному запросу
        GameConfig.appendLog("networkConnector: sent = "+url);

        if ((connection != null) && (input != null) && (buffer != null)) {
          int i = -1;
          // Reads byte by byte until -1 marks the end of the stream; toString then decodes the
          // bytes with the platform default encoding.
          while ((i = input.read()) != -1) {
            buffer.write(i);
          }
          // переводим принятые байты в строку
          response = buffer.toString();
          buffer.toByteArray();
          // debug по полученному запросу
          if (buffer != null) buffer.close(); 
          if (input != null) input.close(); 
          if (connection != null) connection.close();
          GameConfig.appendLog("networkConnector: received = "+response); 
        } else throw new Exception(); 
      } catch (Exception e) { 
        // Cleanup mirrors the success path, and errors while closing are ignored, so response is
        // still cleared and done is still set.
        try { 
          if (buffer != null) buffer.close(); 
          if (input != null) input.close(); 
          if (connection != null) connection.close(); 
        } catch (Exception ignored) {
        } 
        response = null; 
        GameConfig.appendLog("networkConnector: fail "+e);
      } 
      done = true;
    }

   // simpleSeparator - по этому символу разделяем строку на отдельные слова
    public static String[] split(String s, char simpleSeparator) { 
      // Starts at one slot so that k separators give k + 1 words; for example, "a b c" split on '
      // ' gives three.
      int i = 1; 
      if (s == null) return null; 
      for (int j = 0; j < s.length(); j++) 
        if (s.charAt(j) == simpleSeparator) i++;  
      String[] arrayOfString = new String[i]; 
      for (int j = 0; j < arrayOfString.length; j++) arrayOfString[j] = "";  
      i = 0; 
      for (int k = 0; k < s.length(); k++) {  
        if (s.charAt(k) == simpleSeparator) {
            // A separator at index 0 does not advance the slot, so ",a" split on ',' yields {"a",
            // ""}. Newline characters are dropped from every word.
            if (k != 0) i++;  
        } else if (s.charAt(k) != '\n') {
            arrayOfString[i] = (arrayOfString[i] + "" + s.charAt(k));
        } 
      } 
      return arrayOfString;
    } 

}
