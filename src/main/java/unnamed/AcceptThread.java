/*
 * Runs the Bluetooth listening loop for a BluetoothServer. It opens the server's notifier, accepts
 * one client, reads a short request from it and, for requests of type 3, records a Packet in the
 * server's pending list. The notifier is closed while a client is being served and reopened
 * afterwards, so no second client is accepted in the meantime. The running and stopped flags are
 * checked after each blocking step, so shutdown or restart (which clear running and close the
 * notifier) end the thread.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

final class AcceptThread extends Thread
{
    private final BluetoothServer server;

    AcceptThread(BluetoothServer srv)
    {
        server = srv;
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until b is full and
     * throws EOFException if the stream ends first.
     */
    private static void readFully(InputStream in, byte b[]) throws IOException
    {
        int off = 0;
        while(off < b.length)
        {
            int n = in.read(b, off, b.length - off);
            if(n < 0)
                throw new EOFException();
            off += n;
        }
    }

    public final void run()
    {
        server.openNotifier();
        while(server.running && !server.stopped)
        {
            StreamConnection connection;
            try
            {
                // Blocks until a client connects. If the notifier is null or was closed by another
                // thread, the exception lands below.
                connection = BluetoothServer.getNotifier(server).acceptAndOpen();
            }
            catch(Exception ex)
            {
                // A failed accept during shutdown ends the thread; otherwise the loop yields and
                // retries with whatever notifier is current.
                if(!server.running || server.stopped)
                    return;
                (new StringBuffer()).append("lst ex ").append(ex);
                Thread.yield();
                continue;
            }
            if(!server.running || server.stopped)
                return;
            server.closeNotifier();
            InputStream in = null;
            OutputStream out = null;
            try
            {
                in = connection.openInputStream();
                out = connection.openOutputStream();
                // Greets the client with the encoded value 3 before reading its request.
                out.write(GameState.intToBytes(3));
                out.flush();
                // The request is a four-byte type header, a one-byte URL length, that many URL
                // bytes, then one extra byte. A length of zero makes the loop read a fresh header;
                // otherwise the body runs once and breaks.
                do
                {
                    byte header[] = new byte[4];
                    readFully(in, header);
                    if(server.stopped || !server.running)
                        break;
                    int type = GameState.packBytes(header[0], header[1], header[2], header[3]);
                    boolean stub = type == 3;
                    // in.read() yields one byte, 0 to 255, so a URL is at most 255 bytes; -1 means
                    // the client hung up.
                    int len = in.read();
                    (new StringBuffer()).append("prc len=").append(len);
                    if(len < 0)
                        throw new EOFException();
                    if(server.stopped || !server.running)
                        break;
                    if(len <= 0)
                    {
                        Thread.yield();
                        continue;
                    }
                    byte buf[] = new byte[len];
                    readFully(in, buf);
                    String url = new String(buf);
                    byte tmp[] = new byte[1];
                    readFully(in, tmp);
                    byte typeByte = tmp[0];
                    (new StringBuffer()).append("prc url='").append(url).append("'");
                    Thread.sleep(3000L);
                    // Requests of any other type are read in full and then dropped.
                    if(stub)
                    {
                        // replace an earlier entry from the same device
                        String key = BluetoothServer.truncateUrl(url);
                        for(int i = 0; i < BluetoothServer.getPending(server).size(); i++)
                        {
                            if(!key.equals(BluetoothServer.truncateUrl(((Packet)BluetoothServer.getPending(server).elementAt(i)).url)))
                                continue;
                            BluetoothServer.getPending(server).removeElementAt(i);
                            break;
                        }
                        BluetoothServer.getPending(server).addElement(new Packet(url, type, typeByte));
                    }
                    try
                    {
                        in.close();
                    }
                    catch(Exception ex1) { }
                    try
                    {
                        out.close();
                    }
                    catch(Exception ex2) { }
                    break;
                } while(true);
            }
            catch(Exception ex)
            {
                (new StringBuffer()).append("prc ex ").append(ex);
            }
            // These closes repeat the ones inside the loop so the streams are also released when
            // an exception cut the request short. A second close is swallowed by the catch.
            try
            {
                if(in != null)
                    in.close();
            }
            catch(Exception ex) { }
            try
            {
                if(out != null)
                    out.close();
            }
            catch(Exception ex) { }
            try
            {
                connection.close();
            }
            catch(Exception ex) { }
            if(!server.running || server.stopped)
                return;
            server.openNotifier();
            Thread.yield();
        }
    }
}
