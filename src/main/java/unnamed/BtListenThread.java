package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Background thread that opens an SPP listener and then contacts the
 * discovered services one by one, sending each a handshake that carries
 * this device's own listener URL. Once a peer answers with a compatible
 * protocol version, the thread waits for that peer to connect back to the
 * listener. If no peer answers, the search is handed back to
 * BluetoothSearch.
 *
 * Phase values written to BluetoothSearch.phase:
 *   4 = opening listener
 *   5 = waiting for the peer's connection
 */
final class BtListenThread extends Thread {

    private final BluetoothSearch s;

    BtListenThread(BluetoothSearch s) {
        this.s = s;
    }

    private static void closeQuietly(StreamConnection c, InputStream in, OutputStream out) {
        try { if (in != null) in.close(); } catch (Exception ex) {}
        try { if (out != null) out.close(); } catch (Exception ex) {}
        try { if (c != null) c.close(); } catch (Exception ex) {}
    }

    /**
     * Runs once: open the listener, hand out handshakes, then block in an accept loop. Each exit
     * reports an error, hands back through noPeerFound, finishes, or returns silently after a
     * cancel.
     */
    public final void run() {
        s.phase = 4;

        // Open the SPP server socket
        try {
            String url = "btspp://localhost:" + BluetoothServer.serviceUuid.toString();
            StreamConnectionNotifier sn = (StreamConnectionNotifier) Connector.open(url);
            s.notifier = sn;
            ServiceRecord mySr = s.localDevice.getRecord(s.notifier);
            // Peers receive this record URL in the handshake, not the localhost form, so they have
            // an address to connect back to.
            s.url = mySr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            new StringBuffer("myurl='").append(s.url).append("'");
        } catch (Exception e) {
            new StringBuffer("cts notif ex ").append(e);
            // Can't open the server socket: abort
            s.cleanup();
            s.listener.onError(4);
            return;
        }

        // Contact each discovered service with a brief handshake.
        // Stops at the first one that answers with a compatible version.
        boolean foundOne = false;
        StreamConnection tmpConn = null;
        OutputStream os = null;
        InputStream tmpIs = null;
        // Records are tried from the last one found to the first.
        for (int i = s.serviceRecords.size() - 1; i >= 0; i--) {
            ServiceRecord sr2 = (ServiceRecord) s.serviceRecords.elementAt(i);
            new StringBuffer("cts rec").append(i);
            try {
                String surl = sr2.getConnectionURL(0, false);
                new StringBuffer("cts url='").append(surl).append("'");
                tmpConn = (StreamConnection) Connector.open(surl);
                // Checked right after the blocking open, so a cancel made during it sends no
                // handshake.
                if (s.cancelled) { try { tmpConn.close(); } catch (Exception ex) {} return; }

                // Send pairing packet: VERSION(3), URL_LEN, URL, MAP_ID
                os = tmpConn.openOutputStream();
                tmpIs = tmpConn.openInputStream();
                os.write(GameState.intToBytes(3));  // protocol version
                byte[] lenBuf = new byte[1];
                // The URL length travels in one byte, and the cast keeps only the low eight bits.
                // The URL must be at most 255 long to be read back whole.
                lenBuf[0] = (byte) s.url.length();
                os.write(lenBuf);
                os.write(s.url.getBytes());
                lenBuf[0] = GameState.mapSelected;
                os.write(lenBuf);
                os.flush();

                // Read response: the peer's protocol version
                byte[] rw = new byte[4];
                new DataInputStream(tmpIs).readFully(rw);
                if (s.cancelled) { closeQuietly(tmpConn, tmpIs, os); return; }

                int rs = GameState.packBytes(rw[0], rw[1], rw[2], rw[3]);
                new StringBuffer("rd ver=").append(rs);

                // A reply of 0 skips both version checks and is accepted like a match. A newer
                // peer ends the search with error 9 and an older one with error 10, and no
                // remaining service is tried.
                if (rs != 0) {
                    if (rs > 3) {
                        closeQuietly(tmpConn, tmpIs, os);
                        s.cleanup();
                        s.listener.onError(9);
                        return;
                    }
                    if (rs < 3) {
                        closeQuietly(tmpConn, tmpIs, os);
                        s.cleanup();
                        s.listener.onError(10);
                        return;
                    }
                }

                // Version matched: keep the connection open a moment before closing it
                Thread.sleep(3000L);
                foundOne = true;
                break;
            } catch (IOException e) {
                // This service isn't reachable — try the next one
                new StringBuffer("cts conn ex ").append(e);
                closeQuietly(tmpConn, tmpIs, os);
            } catch (Exception e) {
                // Unexpected — treat like a listener-open failure and abort
                new StringBuffer("cts conn ex ").append(e);
                s.cleanup();
                s.listener.onError(4);
                return;
            }
        }
        // The last connection opened is closed here with its streams. If nothing was ever
        // opened, the null references are skipped.
        closeQuietly(tmpConn, tmpIs, os);

        if (!foundOne) {
            // No peer answered the handshake
            s.noPeerFound();
            return;
        }

        // A peer took the handshake — wait for it to connect to our listener
        s.phase = 5;
        // Repeats until cancelled or until another thread moves phase away from 5.
        while (!s.cancelled && s.phase == 5) {
            StreamConnection clientConn;
            try {
                clientConn = s.notifier.acceptAndOpen();
                // acceptAndOpen blocks, so a cancel or phase change may have happened meanwhile.
                // The late client is dropped and the search still finishes.
                if (s.cancelled || s.phase != 5) {
                    try { clientConn.close(); } catch (Exception ex) {}
                    s.finish();
                    return;
                }
            } catch (Exception e) {
                // After a cancel, an accept failure ends the thread without finish(). Otherwise
                // the failure is treated as passing and accepting resumes.
                if (s.cancelled) return;
                new StringBuffer("cts acpt ex ").append(e);
                Thread.yield();
                continue;
            }

            // Got the peer's connection — create a ConnectionChannel for transport
            try {
                InputStream cis = clientConn.openInputStream();
                OutputStream cos = clientConn.openOutputStream();
                s.channel = new ConnectionChannel(s.owner, cis, cos);
            } catch (Exception e) {
                new StringBuffer("cts CC ex ").append(e);
                try { clientConn.close(); } catch (Exception ex) {}
                Thread.yield();
                continue;
            }

            // Reached only once the channel exists, so setConnection never gets a client whose
            // streams failed to open.
            s.setConnection(clientConn);
            s.finish();
            return;
        }
    }
}
