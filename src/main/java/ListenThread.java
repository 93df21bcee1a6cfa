/*
 * Runs the accept loop of a Bluetooth server: while the server is listening and not done, it waits
 * for one connection, runs a short handshake on it and records the peer as a pending client. The
 * notifier is closed while a handshake runs and reopened after that connection is closed, so one
 * peer is handled at a time. The loop and each handshake read check the shared listening and done
 * flags, so a stop request ends the thread without waiting for further peers.
 */
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

final class ListenThread extends Thread {

    private final BluetoothServer server;

    ListenThread(BluetoothServer server) {
        this.server = server;
    }

    public final void run() {
        this.server.openNotifier();
        GameMenu.logMessage("listen!");
        while (this.server.listening && !this.server.done) {
            StreamConnection conn;
            try {
                // A failed accept is retried after a yield while the server is still active; once
                // it has stopped, the thread simply returns.
                conn = BluetoothServer.getNotifier(this.server).acceptAndOpen();
            } catch (Exception e) {
                if (this.server.listening && !this.server.done) {
                    GameMenu.logMessage("lst ex " + e);
                    Thread.yield();
                    continue;
                }
                return;
            }
            if (conn != null) {
                GameMenu.logMessage("lst accepted");
            }
            if (this.server.listening && !this.server.done) {
                this.server.closeNotifier();
                try {
                    DataInputStream in = new DataInputStream(conn.openInputStream());
                    OutputStream out = conn.openOutputStream();
                    GameMenu.logMessage("prc strms opened");

                    // handshake: send own version, then read peer version, name and kind
                    out.write(GameConfig.intToBytes(1));
                    out.flush();

                    while (true) {
                        byte[] hdr = new byte[4];
                        // The four header bytes are combined big-endian into the peer version; a
                        // stop request seen after this read closes the connection and ends the
                        // thread.
                        in.readFully(hdr);
                        if (this.server.done || !this.server.listening) {
                            BluetoothServer.closeQuietly(conn, in, out);
                            return;
                        }
                        int version = GameConfig.bytesToIntBE(hdr[0], hdr[1], hdr[2], hdr[3]);
                        GameMenu.logMessage("prc ver=" + version);
                        boolean isV1 = version == 1;
                        // One length byte comes next. read() returns -1 at end of stream, which
                        // ends the handshake; zero skips the name and the header is read again.
                        int nameLen = in.read();
                        GameMenu.logMessage("prc len=" + nameLen);
                        if (this.server.done || !this.server.listening) {
                            BluetoothServer.closeQuietly(conn, in, out);
                            return;
                        }
                        if (nameLen < 0) {
                            BluetoothServer.closeQuietly(conn, in, out);
                            break;
                        }
                        if (nameLen > 0) {
                            byte[] buf = new byte[nameLen];
                            in.readFully(buf);
                            String devName = new String(buf);
                            // The name is followed by one more byte, which is stored in the
                            // Bookmark along with the name and version.
                            byte[] verBuf = new byte[1];
                            in.readFully(verBuf);
                            byte bytes = verBuf[0];
                            GameMenu.logMessage("prc url='" + devName + "'");
                            Thread.sleep(3000L);
                            if (isV1) {
                                String normalized = BluetoothServer.truncateName(devName);
                                // Names are compared after truncateName, and only the first
                                // matching entry is removed; the new Bookmark is then appended, so
                                // a returning peer replaces its old entry and moves to the end of
                                // the list. Peers reporting any other version are read but not
                                // recorded.
                                for (int idx = 0; idx < BluetoothServer.getPendingClients(this.server).size(); ++idx) {
                                    Bookmark b = (Bookmark) BluetoothServer.getPendingClients(this.server).elementAt(idx);
                                    if (normalized.equals(BluetoothServer.truncateName(b.url))) {
                                        BluetoothServer.getPendingClients(this.server).removeElementAt(idx);
                                        break;
                                    }
                                }
                                BluetoothServer.getPendingClients(this.server).addElement(new Bookmark(this.server, devName, version, bytes));
                            }
                            try {
                                in.close();
                            }
                            catch (Exception exception) {}
                            try {
                                out.close();
                            }
                            catch (Exception exception) {}
                            GameMenu.logMessage("prc Ok");
                            break;
                        }
                        Thread.yield();
                    }
                }
                catch (Exception e) {
                    GameMenu.logMessage("prc ex " + e);
                }
                // The connection is closed on every way out of the handshake, exceptions included,
                // before the notifier is reopened for the next peer.
                try {
                    conn.close();
                }
                catch (Exception exception) {}
                this.server.openNotifier();
            }
            Thread.yield();
        }
    }
}
