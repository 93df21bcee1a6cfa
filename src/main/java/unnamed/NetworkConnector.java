/*
 * Downloads the body of an HTTP URL on a background thread that the constructor starts at once.
 * The caller polls the volatile finished flag and then reads response, which is null when any step
 * failed. Progress and errors go to GameState.appendLog, and the static split helper breaks a
 * delimited reply into fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class NetworkConnector implements Runnable {
    private String url;
    private Thread worker;
    /**
     * Written before finished is set true, so a thread that has seen finished true also sees this
     * value.
     */
    public String response;
    public volatile boolean finished;
    private HttpConnection connection = null;
    private InputStream input = null;
    private ByteArrayOutputStream buffer = null;

    public NetworkConnector(String _url) {
        url = _url;
        // The fetch begins during construction; there is no separate start call.
        worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        finished = false;
        try {
            connection = (HttpConnection) Connector.open(url);
            input = connection.openInputStream();
            buffer = new ByteArrayOutputStream();
            GameState.appendLog(new StringBuffer("networkConnector: sent = ").append(url).toString());
            if (connection == null || input == null || buffer == null)
                throw new Exception();
            int b;
            while ((b = input.read()) != -1) {
                buffer.write(b);
            }
            // Decodes the collected bytes with the platform default character encoding.
            response = buffer.toString();
            buffer.toByteArray();
            if (buffer != null)
                buffer.close();
            if (input != null)
                input.close();
            if (connection != null)
                connection.close();

            GameState.appendLog(new StringBuffer("networkConnector: received = ").append(response).toString());
        } catch (Exception e) {
            try {
                if (buffer != null)
                    buffer.close();
                if (input != null)
                    input.close();
                if (connection != null)
                    connection.close();
            } catch (Exception e2) {
            }

            // A failure at any step, including one partway through the read, discards the partial
            // data so callers see null rather than a truncated reply.
            response = null;
            GameState.appendLog(new StringBuffer("networkConnector: fail ").append(e).toString());
        }
        // Set on both the success and failure paths, so polling always ends once run returns.
        finished = true;
    }

    /**
     * Sizes the array as the delimiter count plus one, then appends each character to the current
     * field and drops newlines. A delimiter at index 0 does not advance, so a leading delimiter
     * leaves the last field empty: split(",a,b", ',') gives "a", "b", "". Adjacent delimiters give
     * empty fields, and null text gives null.
     */
    public static String[] split(String text, char delim) {
        if (text != null) {
            int count = 1;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == delim)
                    count++;
            }
            String[] parts = new String[count];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = "";
            }
            int idx = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == delim) {
                    if (i != 0)
                        idx++;
                } else if (text.charAt(i) != '\n') {
                    parts[idx] = new StringBuffer().append(parts[idx]).append(text.charAt(i)).toString();
                }
            }
            return parts;
        }
        return null;
    }
}
