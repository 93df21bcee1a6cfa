/*
 * Sets this device up as a Bluetooth SPP server and announces it to a peer, then waits for that
 * peer to connect back. It opens a notifier on the service UUID and records its own connection
 * URL. It then tries the scanner's found service records from last to first until one takes a
 * hello: the 4-byte value 1, the URL length as one byte, the URL bytes and the team color,
 * answered by a 4-byte version. After a successful hello it accepts on the notifier, wraps the
 * first usable client in a FramedStream and hands the connection to the scanner; otherwise it asks
 * the scanner to retry service search. The stopped flag and alpha are checked again after each
 * blocking step, so a change made elsewhere ends the thread.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class BtServerThread extends Thread {
	//
	private final BluetoothScanner owner;

	BtServerThread(BluetoothScanner owner) {
		this.owner = owner;
	}

	//-= Bluetooth server waits for connections =-
	public final void run() {
		GameMenu.logMessage("cts!");
		// Set to 4 here and to 5 before accepting; the accept loop ends as soon as another thread
		// changes it away from 5.
		owner.alpha = 4;
		try {
			//-= create notifier =-
			BluetoothScanner.setNotifier(owner, (StreamConnectionNotifier)Connector.open( "btspp://localhost:" + BluetoothServer.serviceUuid.toString() ) );
			GameMenu.logMessage("cts notifier started");
			// Security level 0 with no master role required; the resulting URL is what the hello
			// sends to the peer.
			owner.connectionUrl = BluetoothScanner.getLocalDevice(owner).getRecord(BluetoothScanner.getNotifier(owner)).getConnectionURL(0, false);
			GameMenu.logMessage(new StringBuffer().append( "myurl='" ).append( owner.connectionUrl ).append( "'").toString());
		}catch(Exception exc) {
			GameMenu.logMessage(new StringBuffer().append( "cts notif ex " ).append( exc ).toString());
			// Failing to create the notifier stops the scanner and reports result code 4; nothing
			// else is open at this point.
			BluetoothScanner.setStopped(owner, true);
			BluetoothScanner.getCallback(owner).onResult(4);
			return;
		}
		//
		boolean issChecked = false;
		StreamConnection conn = null;
		OutputStream recOut = null;
		InputStream recIn = null;
		// Records are tried from the highest index down. An IOException moves on to the next lower
		// record, and the break after a successful hello keeps that connection in conn, recIn and
		// recOut.
		int recIndex = BluetoothScanner.getServiceRecords(owner).size()-1;
		while ( recIndex >= 0 ) {
			ServiceRecord srvRecord = (ServiceRecord)BluetoothScanner.getServiceRecords(owner).elementAt(recIndex);
			GameMenu.logMessage("cts rec" + recIndex);
			//-=  connect  =-
			try {
				String recUrl = srvRecord.getConnectionURL(0, false);
				GameMenu.logMessage("cts url='" + recUrl + "'");
				conn = (StreamConnection)Connector.open( recUrl );
				//
				if ( BluetoothScanner.isStopped(owner) ) {
					try {
						conn.close();
					}catch(Exception exc) {
					}
					return;
				}
				//
				GameMenu.logMessage("cts c created");
				recOut = conn.openOutputStream();
				recIn = conn.openInputStream();
				GameMenu.logMessage("cts stm opened");

				recOut.write( GameConfig.intToBytes( 1 ) );
				byte[] numData = new byte[1];
				// One byte carries the URL length. It is followed by the URL bytes in the platform
				// default encoding and then the team color byte.
				numData[0] = (byte)owner.connectionUrl.length();
				recOut.write(numData);
				recOut.write(owner.connectionUrl.getBytes());
				numData[0] = GameConfig.teamColor;
				recOut.write(numData);
				recOut.flush();
				GameMenu.logMessage("cts u sent");

				//  Read remote side version:
				byte[] verData = new byte[4];
				// Reads all 4 bytes, however they are split across packets.
				new DataInputStream(recIn).readFully(verData);

				// readFully also blocks, so the stopped flag is checked again before the reply is
				// used.
				if ( BluetoothScanner.isStopped(owner) ) {
					BluetoothServer.closeQuietly(conn, recIn, recOut);
					return;
				}
				final int rdVer = GameConfig.bytesToIntBE( verData[0], verData[1], verData[2], verData[3] );

				GameMenu.logMessage("rd ver=" + rdVer);

				// Versions 0 and 1 pass. A version above 1 stops with code 9 and a negative one
				// with code 10, and both close the link and release the notifier.
				if ( rdVer != 0 ) {
					if ( rdVer > 1 ) {
						BluetoothScanner.setStopped(owner, true);
						BluetoothScanner.getCallback(owner).onResult(9);
						BluetoothServer.closeQuietly(conn, recIn, recOut);
						BluetoothScanner.releaseNotifier(owner);
						return;
					}
					if ( rdVer <= 0 ) {
						BluetoothScanner.setStopped(owner, true);
						BluetoothScanner.getCallback(owner).onResult(10);
						BluetoothServer.closeQuietly(conn, recIn, recOut);
						BluetoothScanner.releaseNotifier(owner);
						return;
					}
				}

				// The outgoing link stays open for three seconds before it is closed below;
				// issChecked then selects the accept path.
				Thread.sleep(3000L);
				issChecked = true;
			}catch(IOException cex) {
				GameMenu.logMessage(new StringBuffer().append( "cts conn ex " ).append( cex ).toString());
				BluetoothServer.closeQuietly(conn, recIn, recOut);
				recIndex--;
				continue;
			}catch(Exception exc) {
				GameMenu.logMessage(new StringBuffer().append( "cts conn ex " ).append( exc ).toString());
				BluetoothServer.closeQuietly(conn, recIn, recOut);
				BluetoothScanner.releaseNotifier(owner);
				BluetoothScanner.setStopped(owner, true);
				BluetoothScanner.getCallback(owner).onResult(4);
				return;
			}
			break;
		}

		// Skips what was never opened when no record connected; the retry path follows.
		BluetoothServer.closeQuietly(conn, recIn, recOut);

		if ( issChecked ) {
			//-= wait for client =-
			owner.alpha = 5;

			// Repeats until one client connection opens both streams, and retries after accept or
			// stream errors.
			while ( !BluetoothScanner.isStopped(owner) && owner.alpha == 5 ) {
				StreamConnection clientConn;
				try {
					clientConn = BluetoothScanner.getNotifier(owner).acceptAndOpen();
					//  Status might change while waiting for notifier
					if ( BluetoothScanner.isStopped(owner) || owner.alpha != 5 ) {
						try {
							clientConn.close();
						}catch(Exception exc) {
						}
						BluetoothScanner.releaseNotifier(owner);
						return;
					}
					GameMenu.logMessage("cts accepted");
				}catch(Exception exc) {
					// An accept failure after a stop ends the thread quietly; otherwise the thread
					// yields and accepts again.
					if ( !BluetoothScanner.isStopped(owner) ) {
						GameMenu.logMessage(new StringBuffer().append( "cts acpt ex " ).append( exc ).toString());
						Thread.yield();
						continue;
					}
					return;
				}

				try {
					final InputStream inStream = clientConn.openInputStream();
					final OutputStream outStream = clientConn.openOutputStream();
					GameMenu.logMessage("cts CC opened");
					// canvasRef gets the framed wrapper over the client's streams before the
					// connection itself is handed to the scanner.
					owner.canvasRef = new FramedStream(BluetoothScanner.getStatusLog(owner), inStream, outStream);
				}catch( Exception exc ) {
					GameMenu.logMessage(new StringBuffer().append( "cts CC ex " ).append( exc ).toString());
					try {
						clientConn.close();
					}catch(Exception e2) {
					}
					Thread.yield();
					continue;
				}

				BluetoothScanner.setConnection(owner, clientConn);
				GameMenu.logMessage("cts CC ok");
				// Only one client is taken, and the notifier is released once that client has been
				// handed over.
				BluetoothScanner.releaseNotifier(owner);
				return;
			}
		}else {
			GameMenu.logMessage("cts not connected");
			// No record finished the hello, so control goes back to service discovery.
			BluetoothScanner.retryServiceSearch(owner);
		}
	}
}
