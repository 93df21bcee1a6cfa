import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth host: opens a service notifier, checks version against a listed service record, then
 * accepts a single client.
 */
final class BtServerThread extends Thread {
	//
	private final BluetoothScanner owner;

	BtServerThread(BluetoothScanner owner) {
		this.owner = owner;
	}

	//-= Bluetooth server waits for connections =-
	public final void run() {
		GameMenu.log("cts!");
		owner.phase = 4;
		try {
			//-= create notifier =-
			owner.setNotifier( (StreamConnectionNotifier)Connector.open( "btspp://localhost:" + BluetoothServer.serviceUuid.toString() ) );
			GameMenu.log("cts notifier started");
			owner.label = owner.getLocalDevice().getRecord(owner.getNotifier()).getConnectionURL(0, false);
			GameMenu.log(new StringBuffer().append( "myurl='" ).append( owner.label ).append( "'").toString());
		}catch(Exception exc) {
			GameMenu.log(new StringBuffer().append( "cts notif ex " ).append( exc ).toString());
			owner.setStopped(true);
			owner.getCallback().onFailure(4);
			return;
		}
		//
		boolean issChecked = false;
		StreamConnection conn = null;
		// Records are tried from last to first; an IOException moves on to the previous one, any
		// other error aborts.
		int recIndex = owner.getServiceRecords().size()-1;
		while ( recIndex >= 0 ) {
			ServiceRecord srvRecord = (ServiceRecord)owner.getServiceRecords().elementAt(recIndex);
			GameMenu.log("cts rec" + recIndex);
			//-=  connect  =-
			try {
				String recUrl = srvRecord.getConnectionURL(0, false);
				GameMenu.log("cts url='" + recUrl + "'");
				conn = (StreamConnection)Connector.open( recUrl );
				//
				if ( owner.isStopped() ) {
					try {
						conn.close();
					}catch(Exception exc) {
					}
					return;
				}
				//
				GameMenu.log("cts c created");
				OutputStream outStream = conn.openOutputStream();
				InputStream inStream = conn.openInputStream();
				GameMenu.log("cts stm opened");

				// Hello format: int 1, a one-byte label length, the label bytes, then the
				// handshake byte; labels over 255 bytes overflow the length byte.
				outStream.write( GameConfig.intToBytes( 1 ) );
				byte[] numData = new byte[1];
				numData[0] = (byte)owner.label.length();
				outStream.write(numData);
				outStream.write(owner.label.getBytes());
				numData[0] = GameConfig.handshakeByte;
				outStream.write(numData);
				outStream.flush();
				GameMenu.log("cts u sent");

				//  Read remote side version:
				byte[] verData = new byte[4];
				// A single read may return fewer than 4 bytes, leaving the rest of verData zero.
				inStream.read(verData);

				if ( owner.isStopped() ) {
					return;
				}
				final int rdVer = GameConfig.bytesToIntBE( verData[0], verData[1], verData[2], verData[3] );

				GameMenu.log("rd ver=" + rdVer);

				// Version 0 is accepted, as is 1; anything above 1 is failure 9 and negatives are
				// failure 10.
				if ( rdVer != 0 ) {
					if ( rdVer > 1 ) {
						owner.setStopped(true);
						owner.getCallback().onFailure(9);
						return;
					}
					if ( rdVer <= 0 ) {
						owner.setStopped(true);
						owner.getCallback().onFailure(10);
						return;
					}
				}

				// The 3 s pause before closing gives the peer time to read the hello.
				Thread.sleep(3000L);
				issChecked = true;
			}catch(IOException cex) {
				GameMenu.log(new StringBuffer().append( "cts conn ex " ).append( cex ).toString());
				recIndex--;
				continue;
			}catch(Exception exc) {
				GameMenu.log(new StringBuffer().append( "cts conn ex " ).append( exc ).toString());
				owner.setStopped(true);
				owner.getCallback().onFailure(4);
				return;
			}
			break;
		}

		try {
			// Throws NullPointerException when no record connected; the empty catch absorbs it and
			// the retry path follows.
			conn.close();
		}catch(Exception exc) {
		}

		if ( issChecked ) {
			//-= wait for client =-
			owner.phase = 5;

			while ( !owner.isStopped() && owner.phase == 5 ) {
				StreamConnection clientConn;
				try {
					clientConn = owner.getNotifier().acceptAndOpen();
					//  Status might change while waiting for notifier
					if ( owner.isStopped() || owner.phase != 5 ) {
						try {
							clientConn.close();
						}catch(Exception exc) {
						}
						owner.triggerCloseNotifier();
						return;
					}
					GameMenu.log("cts accepted");
				}catch(Exception exc) {
					if ( !owner.isStopped() ) {
						GameMenu.log(new StringBuffer().append( "cts acpt ex " ).append( exc ).toString());
						Thread.yield();
						continue;
					}
					return;
				}

				try {
					final InputStream inStream = clientConn.openInputStream();
					final OutputStream outStream = clientConn.openOutputStream();
					GameMenu.log("cts CC opened");
					owner.framedStream = new FramedStream(owner.getStatusLog(), inStream, outStream);
				}catch( Exception exc ) {
					GameMenu.log(new StringBuffer().append( "cts CC ex " ).append( exc ).toString());
					try {
						clientConn.close();
					}catch(Exception e2) {
					}
					Thread.yield();
					continue;
				}

				owner.setConnection(clientConn);
				GameMenu.log("cts CC ok");
				owner.triggerCloseNotifier();
				return;
			}
		}else {
			GameMenu.log("cts not connected");
			owner.triggerRetry();
		}
	}
}
