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

/**
 * Bluetooth server channel.
 * Handles incoming connections, manages multiple client sessions,
 * and routes messages between clients.
 */
public final class BluetoothServer extends Channel {
    private int sessionCount;
    public static final UUID serviceUuid = new UUID("F0E0D0C0B0A000908070605040302010", false);
    public static final UUID[] serviceUuids = new UUID[] { serviceUuid };

    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
    public boolean listening = false;
    private Vector connections = new Vector();         // opened stream connections
    private Vector idleConnections = new Vector();      // pending connections, counted while listening
    private boolean connectionAccepted;
    private StringBuffer serviceUrl;

    /**
     * Creates a server channel and starts the accept loop.
     */
    BluetoothServer(Transport host, Listener listener) {
        super(host, listener);

        try {
            // Get local device and set discoverable mode
            localDevice = LocalDevice.getLocalDevice();
            // The access code passed to setDiscoverable is used exactly as given.
            boolean discoverable = localDevice.setDiscoverable(10390323);
            GameMenu.logMessage("discoverable=" + discoverable);

            // Build service URL
            serviceUrl = new StringBuffer("btspp://");
            serviceUrl.append("localhost").append(':');
            serviceUrl.append(serviceUuid.toString());
            serviceUrl.append(";name=Ujaki");
        } catch (Exception ex) {
            GameMenu.logMessage("run ex " + ex);
            // Error code 2 marks a failure to set up or open the server.
            display.onResult(2);
            return;
        }

        // Mark as listening
        listening = true;
        // Counter 1 means listening. count() reports pending connections in states 0 and 1.
        counter = 1;

        // Start the accept thread
        ListenThread listener2 = new ListenThread(this);
        listener2.start();
    }

    /**
     * Opens the StreamConnectionNotifier for the service URL.
     * Reports error 2 on failure.
     */
    public final void openNotifier() {
        try {
            notifier = (StreamConnectionNotifier) Connector.open(serviceUrl.toString());
        } catch (Exception ex) {
            GameMenu.logMessage("open notif ex "+ex);
            display.onResult(2);
            return;
        }
    }

    public static String truncateName(String name) {
        // First 20 chars
        return name.length() > 20 ? name.substring(0, 20) : name;
    }

    /**
     * Stops listening, closes the notifier and starts the reconnect thread.
     */
    public final void open() {
        // Counter 3 is set when listening stops. From then on count() reports the sessions.
        counter = 3;
        listening = false;
        closeNotifier();
        GameMenu.logMessage("sc!");
        sessionCount = 0;

        // Start reconnect thread
        ReconnectThread reconnector = new ReconnectThread(this);
        reconnector.start();
    }

    //==============================================
    // Outgoing client connection
    //==============================================

    /**
     * Connects to another device (outgoing client connection).
     * @return true if the connection and its streams were opened
     */
    public final boolean connect(Bookmark bto) {
        GameMenu.logMessage("C! url='"+bto.url+"'");

        try {
            // Open connection to peer
            StreamConnection connection = (StreamConnection) Connector.open(bto.url);
            GameMenu.logMessage("C c open");

            // Open streams
            InputStream inStream = null;
            OutputStream outStream;
            try {
                inStream = connection.openInputStream();
                outStream = connection.openOutputStream();
            } catch (IOException ex) {
                closeQuietly(connection, inStream, null);
                throw ex;
            }
            GameMenu.logMessage("C strms open");

            // Create framed stream
            FramedStream framed = new FramedStream(host, inStream, outStream);

            // Copy bookmark info
            framed.sequence = bto.sequence;
            framed.msgType = bto.msgType;

            // Add to connections and sessions
            connections.addElement(connection);
            // connections and items are kept in step. The stream here goes to connections, and its
            // session goes to items.
            items.addElement(framed);

            return true;
        } catch (IOException ex) {
            GameMenu.logMessage("C ex "+ex);
        } catch (Exception ex) {
            GameMenu.logMessage("C ex "+ex);
            done = true;
            display.onResult(5);
        }
    
        return false;
    }

    //==============================================
    // Connection count
    //==============================================

    /**
     * Returns the number of connected clients
     */
    public final int count() {
        // States 0 and 1: return pending count
        if (counter == 0 || counter == 1) {
            return idleConnections.size();
        }
        return items.size();
    }

    //==============================================
    // Send helpers
    //==============================================

    /**
     * Sends data to all connected clients (broadcast)
     */
    public final void send(byte[] data) {
        for (int i = 0; i < items.size(); i++) {
            FramedStream session = (FramedStream) items.elementAt(i);
            session.enqueue(data);
        }
    }

    /**
     * Sends data to every client except the one with the given id
     */
    public final void sendWithKind(byte[] data, byte id) {
        for (int i = 0; i < items.size(); i++) {
            FramedStream session = (FramedStream) items.elementAt(i);
            // Clients are matched by the peerId given out in onEvent.
            if (id != session.peerId) {
                session.enqueue(data);
            }
        }
    }

    /**
     * Sends data to the client at the given session index
     */
    public final void sendToIndex(int index, byte[] data) {
        FramedStream session = (FramedStream) items.elementAt(index);
        session.enqueue(data);
    }

    //==============================================
    // Cleanup
    //==============================================

    /**
     * Closes all connections and cleans up
     */
    public final void start2() {
        done = true;
        listening = false;

        // Close notifier
        closeNotifier();

        drainQueue();

        // Close all connections
        while (connections.size() != 0) {
            StreamConnection connection = (StreamConnection) connections.elementAt(0);
            connections.removeElementAt(0);
            try { connection.close(); } catch (Exception ex) {}
        }

        // Clear idle connections
        idleConnections.removeAllElements();
        // Nulling display and host leaves the channel unusable, so it must not be reused after
        // this.
        display = null;
        host = null;
    }

    /**
     * Closes the stream connection notifier
     */
    public final void closeNotifier() {
        if(notifier != null) {
            try { notifier.close(); } catch (Exception e) {}
            notifier = null;
        }
    }

    //==============================================
    // Broadcast routing
    //==============================================

    /**
     * Sends a routing envelope to every session, assigning each
     * session the id (index + 2).
     */
    public final void onEvent(String pkg, int msgCode, byte[] data, byte sourceId, boolean flag) {
        // Send to all sessions
        counter = 6;

        for (int i = 0; i < items.size(); i++) {
            SyncChannel dest = (SyncChannel) items.elementAt(i);
            // Ids start at 2, so session 0 gets id 2. Ids 0 and 1 are not given to clients. The
            // byte cast wraps after 253 sessions.
            byte destId = (byte)(i + 2);  // destination id = session index + 2
            dest.resetSlots(msgCode);

            // Build routing envelope:
            // [1, sourceId, flag, destId, pkg_len, pkg, msgCode, data]
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            try {
                msg.write(1);                                          // envelope type
                msg.write(sourceId);                                    // source id
                msg.write(flag ? 1 : 0);                               // flag
                msg.write(destId);                                      // destination id
                // The length is a single byte, so a package name longer than 255 bytes gets its
                // length truncated.
                msg.write((byte)pkg.getBytes().length);                 // pkg length
                msg.write(pkg.getBytes());                              // pkg bytes
                msg.write(msgCode);                                     // sub-message code
                msg.write(data);                                        // data payload
            } catch (Exception e) {}

            // Assign the id and send
            dest.peerId = destId;
            sendTo(dest, msg.toByteArray());
        }
    }

    /**
     * Sends a message directly to a specific client and attempts to flush.
     */
    public final void sendTo(SyncChannel session, byte[] data) {
        // Add to queue
        session.enqueue(data);
        // Try to send directly
        session.flush();
    }

    /** Closes the streams and the connection, skipping any that is null and ignoring failures. */
    static void closeQuietly(StreamConnection conn, InputStream in, OutputStream out) {
        try {
            if (in != null) in.close();
        } catch (Exception e) {}
        try {
            if (out != null) out.close();
        } catch (Exception e) {}
        try {
            if (conn != null) conn.close();
        } catch (Exception e) {}
    }

    //==============================================
    // Accessors for ListenThread and ReconnectThread
    //==============================================

    static StreamConnectionNotifier getNotifier(BluetoothServer server) {
        return server.notifier;
    }

    /** Clients that announced themselves (Bookmarks), waiting for ReconnectThread to connect back. */
    static Vector getPendingClients(BluetoothServer server) {
        return server.idleConnections;
    }

    static boolean hasAccepted(BluetoothServer server) {
        return server.connectionAccepted;
    }

    static boolean markAccepted(BluetoothServer server) {
        server.connectionAccepted = true;
        return true;
    }

    /** Failed connect attempts in a row (ReconnectThread counts each client's own and drops it after the fourth). */
    static int nextCounter(BluetoothServer server) {
        return server.sessionCount++;
    }

    static int getCounter(BluetoothServer server) {
        return server.sessionCount;
    }

    static int resetCounter(BluetoothServer server) {
        server.sessionCount = 0;
        return 0;
    }
}
