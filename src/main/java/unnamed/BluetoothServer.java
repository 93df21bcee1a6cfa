/*
 * Host side of a Bluetooth game session. The constructor makes the device discoverable, builds an
 * SPP service URL from a fixed 128-bit UUID and starts an AcceptThread that collects join requests
 * into pendingConnections. restart stops listening and starts a QueueWorker for this server.
 * connectTo opens a client connection for a queued packet and wraps it in a ConnectionChannel,
 * stored in both connections and channels. state moves from 0 to 1 while listening, 3 after
 * restart and 6 once sendMessage runs; channelCount reports pending requests or channels depending
 * on it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothServer extends ChannelGroup
{

    /**
     * In the JSR-82 UUID constructor, false selects the 128-bit form of the hex string.
     */
    public static final UUID serviceUuid = new UUID("F0E0D0C0B0A000908070605040302010", false);
    public static final UUID serviceUuids[] = {
        serviceUuid
    };
    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
    public boolean running;
    private Vector connections;
    private Vector pendingConnections;
    private int connCounter;
    private boolean hasAccepted;
    private StringBuffer serviceUrl;

    /**
     * On any setup failure errorHandler.seek(2) is called, running stays false and no AcceptThread
     * starts, so this server never accepts clients.
     */
    BluetoothServer(DataStore handler, DataStore error)
    {
        super(handler, error);
        running = false;
        connections = new Vector();
        pendingConnections = new Vector();

        try
        {
            localDevice = LocalDevice.getLocalDevice();
            boolean discover = localDevice.setDiscoverable(10390323);
            (new StringBuffer()).append("discoverable=").append(discover);
            serviceUrl = new StringBuffer("btspp://");
            serviceUrl.append("localhost:");
            serviceUrl.append(serviceUuid.toString());
            serviceUrl.append(";name=Ujaki");
        }
        catch(Exception e)
        {
            (new StringBuffer()).append("run ex ").append(e);
            errorHandler.seek(2);
            return;
        }
        running = true;
        state = 1;
        (new AcceptThread(this)).start();
    }

    /**
     * On failure the previous notifier value stays and errorHandler.seek(2) reports it.
     * AcceptThread keeps retrying its accept against whatever is stored.
     */
    public final void openNotifier()
    {
        try
        {
            notifier = (StreamConnectionNotifier)Connector.open(serviceUrl.toString());
        }
        catch(Exception ex)
        {
            (new StringBuffer()).append("open notif ex ").append(ex);
            errorHandler.seek(2);
        }
   }

    /**
     * Returns the first 20 characters of the URL.
     */
    public static String truncateUrl(String url)
    {
        return url.substring(0, 20);
    }

    /**
     * Clearing running and closing the notifier make AcceptThread leave its loop. The counter is
     * back at 0 before the QueueWorker starts.
     */
    public final void restart()
    {
        state = 3;
        running = false;
        closeNotifier();
        connCounter = 0;
        (new QueueWorker(this)).start();
    }

    /**
     * An IOException counts as one failed attempt: the half-open connection is closed and false
     * returned, with the server still usable. Any other exception marks the server stopped and
     * reports code 5. status and type are copied onto the channel only after its constructor has
     * run.
     */
    public final boolean connectTo(Packet packet)
    {
        (new StringBuffer()).append("C! url='").append(packet.url).append("'");
        StreamConnection conn = null;
        try
        {   
            conn = (StreamConnection)Connector.open(packet.url);
            InputStream in = conn.openInputStream();
            OutputStream out = conn.openOutputStream();
            ConnectionChannel channel = new ConnectionChannel(handler, in, out);
            channel.status = packet.status;
            channel.type = packet.type;
            connections.addElement(conn); 
            channels.addElement(channel);
            return true;
        }
        catch(IOException ex)
        {
            (new StringBuffer()).append("C ex ").append(ex);
            if(conn != null)
            {
                try
                {
                    conn.close();
                }
                catch(Exception e) { }
            }
            return false;
        }
        catch(Exception ex)
        {
            (new StringBuffer()).append("C ex ").append(ex);
            stopped = true;
            errorHandler.seek(5);
            return false;
        }
    }

    /**
     * Returns the number of pending connections while listening, otherwise the number of channels.
     */
    public final int channelCount()
    {
        if(state == 0 || state == 1)
            return pendingConnections.size();
        else
            return channels.size();
    }

    public final void broadcast(byte data[])
    {
        for(int i = 0; i < channels.size(); i++)
            ((ConnectionChannel)channels.elementAt(i)).enqueue(data);
    }

    /**
     * Broadcasts data to all channels except the one with the given ID.
     */
    public final void broadcastExcept(byte data[], byte excludedId)
    {
        for(int i = 0; i < channels.size(); i++)
        {
            ConnectionChannel channel = (ConnectionChannel)channels.elementAt(i);
            // remoteId values come from sendMessage, which gives the channel at index i the id i +
            // 2, so excludedId 2 skips the first channel.
            if(excludedId == channel.remoteId)
                continue;
            channel.enqueue(data);
        }
    }

    /**
     * Sends data to the channel at the specified offset.
     */
    public final void sendTo(int channelOffset, byte data[])
    {
        ((ConnectionChannel)channels.elementAt(channelOffset)).enqueue(data);
    }

    /**
     * Setting stopped before closing the notifier makes AcceptThread exit, not retry, when its
     * blocked acceptAndOpen fails.
     */
    public final void shutdown()
    {
        stopped = true;
        running = false;
        closeNotifier();
        closeAll();
        while(connections.size() != 0)
        {
            StreamConnection conn = (StreamConnection)connections.elementAt(0); 
            connections.removeElementAt(0);
            try
            {
                conn.close();
            }
            catch(Exception ex) { }
        }
        pendingConnections.removeAllElements();
        errorHandler = null;
        handler = null;
    }

    public final void closeNotifier()
    {
        if(notifier != null)
        {
            try
            {
                notifier.close();
            }
            catch(Exception ex) { }
            // Nulling makes repeated calls harmless.
            notifier = null;
        }
    }

    /**
     * Sends the message to every channel, tagging each with its id (index + 2).
     */
    public final void sendMessage(String msg, int len, byte data[], byte col, boolean bot)
    {
        // Each channel receives 1, col, 0, the bot flag, its id, the message length as one byte,
        // the message bytes, len as one byte, then data. Example: i = 0, msg "abc", len 4 and four
        // data bytes give id 2 and a packet of 14 bytes. getBytes uses the platform default
        // encoding, and lengths over 255 keep only their low eight bits.
        state = 6;
        for(int i = 0; i < channels.size(); i++)
        {
            PacketChannel channel = (PacketChannel)channels.elementAt(i);
            byte param = (byte)(i + 2);
            channel.initSlots(len);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            try
            {
                bao.write(1);
                bao.write(col);
                bao.write(0);
                bao.write(bot ? (byte) 1 : (byte) 0);
                bao.write(param);
                bao.write((byte)msg.getBytes().length);
                bao.write(msg.getBytes());
                bao.write(len);
                bao.write(data);
            }
            catch(Exception ex) { }
            channel.remoteId = param;
            sendTo(channel, bao.toByteArray());
        }
    }

    /**
     * Flushes at once, unlike broadcast and the index form of sendTo, which only queue.
     */
    public final void sendTo(PacketChannel target, byte data[])
    {
        target.enqueue(data);
        target.flush();
    }

    /**
     * AcceptThread reads the notifier and the pending list through these static accessors.
     */
    static StreamConnectionNotifier getNotifier(BluetoothServer server)
    {
        return server.notifier;
    }

    static Vector getPending(BluetoothServer server)
    {
        return server.pendingConnections;
    }

    static boolean hasAccepted(BluetoothServer server)
    {
        return server.hasAccepted;
    }

    static boolean markAccepted(BluetoothServer server)
    {
        server.hasAccepted = true;
        return true;
    }

    static int nextCounter(BluetoothServer server)
    {
        // Post-increment: from 0 this returns 0 and leaves the counter at 1.
        return server.connCounter++;
    }

    static int getCounter(BluetoothServer server)
    {
        return server.connCounter;
    }

    static int resetCounter(BluetoothServer server)
    {
        server.connCounter = 0;
        return 0;
    }

}
