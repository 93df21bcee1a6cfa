/*
 * Handles the control layer of a multiplayer link. Outgoing messages wait in outQueue for the
 * subclass's doWrite. Incoming ones go through handleMessage, which answers the control codes
 * (sync request and reply, ping and pong, ready and reset, close, disconnect) and puts other
 * messages on retryQueue. resendPending pushes retryQueue through the Transport, tracks send
 * failures per slot and drops a slot after repeated failures. syncPending, raised by ready or
 * reset, makes regular messages be ignored until a sync exchange clears it; enqueue does nothing
 * until startPump sets running.
 */
import java.io.IOException;
import java.util.Vector;

//- This class can be described as sync layer protocol handler
abstract class SyncChannel {
	//
	private boolean remoteReady;
	private boolean syncPending;
	//
	public byte msgType;
	public int sequence;
	public int peerId = -1;
	//
	private long lastSyncTime;
	//
	protected boolean running = false;
	//
	protected Vector outQueue;
	private Vector retryQueue;	//  vector of byte[]
	private Ticker pumpThread;
	//
	private Transport transport;
	private boolean handshakeDone;
	/**
	 * Per-slot arrays indexed by slot id, where slot 0 means no particular receiver; they hold a
	 * single entry until resetSlots sizes them.
	 */
	private int[] failCounts = { 0 };
	private boolean[] sendOk = { true };
	private boolean[] blocked = { false };
	//
	public SyncChannel(final Transport iInterface) {
		this.transport = iInterface;
		outQueue = new Vector();
		retryQueue = new Vector();
	}


	/**
	 * The peer answers with a pong, and handleMessage responds to a pong with a new ping, so pings
	 * keep cycling while synced.
	 */
	protected final void sendPing() {
		lastSyncTime = Platform.now();
		//
		byte[] ping = new byte[1];
		ping[0] = SYNC_PING;
		enqueue(ping);
	}

	public final void startPump() {
		//
		running = true;
		//
		pumpThread = new Ticker(this);
		pumpThread.start();
	}

	/**
	 * Sizes the arrays for slot 0 plus slots 1..slots, so resetSlots(4) gives length 5.
	 * handshakeDone then lets resendPending look up a receiver slot for each message.
	 */
	public final void resetSlots(final int slots) {
		//-= Reset Remote IDs table =-
		failCounts = new int[ slots+1 ];
		sendOk = new boolean[ slots+1 ];
		blocked = new boolean[ slots+1 ];
		for (int i = 0; i <= slots; i++) {
			failCounts[i] = 0;
			sendOk[i] = true;
			blocked[i] = false;
		}
		handshakeDone = true;
	}


	abstract void onStateChanged();

	/**
	 * Drops messages silently while not running and ignores null or empty ones.
	 */
	public final void enqueue(final byte[] msg) {
		if ( !running || msg == null || msg.length<=0 )
			return;

		outQueue.addElement(msg);
	}

	/**
	 * A write failure is logged and closes the channel through reportError.
	 */
	public final void flush() {
		if ( !running )
			return;

		try {
			doWrite();
			return;
		}catch(IOException exc) {
			if (GameConfig.menu != null)
				GameMenu.logMessage("WRITE: " + exc);
			new StringBuffer().append("S Exception ").append(exc).toString();
			reportError();
			return;
		}
	}

	/**
	 * Makes one pass over retryQueue. A message is removed when it is sent or when its slot is
	 * blocked. It stays queued when sending fails or when its slot already failed in this pass.
	 * qStage only records progress for the error string.
	 */
	public final void resendPending() {
		if ( !running )
			return;

		if ( retryQueue.size() == 0 )
			return;

		int slotId = 0;
		int qIter = 0;
		int qStage = 0;
		try {
			// sendOk is reset at the start of each pass, so a slot that failed in the last pass is
			// tried again.
			for (qIter = 0; qIter < sendOk.length; qIter++) {
				sendOk[qIter] = true;
			}
			qIter = 0;
			qStage = 1;
			while ( qIter < retryQueue.size() ){
				byte[] msg = (byte[])retryQueue.elementAt(qIter);
				qStage = 2;
				//
				//  Determine slot by msg receiver
				slotId = ( !handshakeDone ) ? 0 : transport.receive(msg);
				qStage = 3;
				if ( slotId >= sendOk.length )
					slotId = 0;

				if ( slotId != 0 ) {
					if ( blocked[slotId] ) {
						qStage = 4;
						// A blocked slot gets only the show-menu message, which also unblocks it;
						// all other messages for that slot are discarded.
						if ( msg[0] == SYNC_SHOW_MENU ) {
							transport.trySend(msg, false);
							qStage = 5;
							blocked[slotId] = false;
							qStage = 6;
						}
						retryQueue.removeElementAt(qIter);
						qStage = 7;
						continue;
					}
					//  If thru different slot, continue
					if ( !sendOk[ slotId ] ) {
						qStage = 8;
						qIter++;
						continue;
					}
				}
				//  Send immediately
				qStage = 9;
				if ( !transport.trySend(msg, false) ) {
					//
					//  .. failed
					//
					qStage = 10;
					// A failed send to a real slot marks the slot, so the next loop turn skips
					// this message through the sendOk check. The fail count grows only while
					// transport.isOpen() is false.
					if ( slotId != 0 ) {
						sendOk[slotId] = false;
						//
						if ( !transport.isOpen() ) {
							failCounts[slotId]++;
						}
						qStage = 11;
						// The 51st counted failure blocks the slot. If the transport is ready the
						// device disconnects the slot; otherwise a drop-slot message naming the
						// slot and this side's peerId is queued. The pass ends there.
						if ( failCounts[slotId] > 50 ) {
							qStage = 12;
							failCounts[slotId] = 0;
							//
							blocked[slotId] = true;
							//
							qStage = 13;
							if ( transport.isReady() ) {
								Device.instance.disconnect( (byte)slotId, (byte)slotId, (byte)1);
							}else {
								byte slot = (byte)slotId;
								new StringBuffer().append("S").append(slot).toString();
								enqueue( new byte [] { SYNC_DROP_SLOT, slot, (byte)peerId } );
							}
							qStage = 14;
							return;
						}
					}else {
						qStage = 15;
						qIter++;
					}
				}else {
					qStage = 16;
					// A successful send resets that slot's fail count.
					failCounts[slotId] = 0;
					//
					retryQueue.removeElementAt(qIter);
				}
				qStage = 17;
			}
			return;
		}catch(Exception exc) {
			new StringBuffer().append("!!! ").append(qIter).append("/").append(retryQueue.size()).append(" ").append(slotId).append(" ").append(qStage).toString();
		}
	}

	abstract void doWrite() throws IOException;
	abstract void doRead() throws IOException;


	protected final void handleMessage(final byte[] bMsg) {
		Platform.now();
		//  Disconnect-related messages:
		if ( bMsg[0] == LEVEL_DISCONNECTED ){
			GameConfig.menu.onResult( bMsg[1] );
			close();
			return;
		}
		if ( bMsg[0] == SYNC_CONNECT_SYNC ) {
			//  Server forwards this command
			if ( transport.isReady() && peerId != -1 ) {
				transport.setFlag(peerId, false);
			}
			remoteReady = false;
			//
			if ( !transport.isOpen() ) {
				syncPending = false;
				new StringBuffer().append("send sync to: ").append(bMsg[1]).toString();
				Device.instance.sendSync(bMsg[1]);
			}
			return;
		}

		//-=  Interface-level message  =-
		if ( bMsg[0] == SYNC_CHANNEL_CLOSED ) {
			transport.setState(2);
			onStateChanged();
			return;
		}
		if ( bMsg[0] == SYNC_REQUEST ) {
			transport.setState(1);
			if ( !transport.isOpen() ) {
				syncPending = false;
				sendSyncReply();
			}
			return;
		}
		if ( bMsg[0] != SYNC_READY && bMsg[0] != SYNC_RESET ) {
			// Barcode messages go straight to the transport, even while syncPending is set.
			if ( bMsg[0] == SYNC_BARCODE ) {
				transport.trySend(bMsg, false);
				return;
			}

			if ( syncPending ) {
				return;
			}

			if ( bMsg[0] == SYNC_PING ) {
				//  GOT PING, reply with pong
				byte[] pong = new byte[1];
				pong[0] = SYNC_PONG;
				enqueue(pong);
				return;
			}

			if ( bMsg[0] == SYNC_PONG ) {
				Platform.now();
				sendPing();
				return;
			}

			//  Regular message
			if ( running ) {
				// Regular messages are kept only while running, and resendPending sends them
				// later.
				retryQueue.addElement(bMsg);
			}
			return;
		}
		// Ready and reset discard everything queued in both directions; syncPending then holds
		// back regular messages until the next sync.
		outQueue.removeAllElements();
		retryQueue.removeAllElements();
		//
		if ( bMsg[0] == SYNC_READY ) {
			transport.setState(0);
		}else {
			//  Server forwards this command
			if ( peerId != -1 && transport.isReady() ) {
				transport.setFlag(peerId, true);
			}
			remoteReady = true;
		}
		syncPending = true;
	}


	protected final void reportError() {
		transport.log("XC");
		close();
	}


	/**
	 * Only the first call after startPump does anything. With a ready transport and a known
	 * peerId, the disconnect notice goes out through both trySend and send; without a ready
	 * transport the state is set to 2.
	 */
	public final void close() {
		if ( !running )
			return;

		running = false;
		if ( transport.isReady() ) {
			if ( peerId >= 0 ) {
				byte[] disconnected = new byte[2];

				disconnected[0] = SYNC_DISCONNECT;
				disconnected[1] = (byte)peerId;

				transport.trySend(disconnected, false);
				transport.send(disconnected);
			}
		}else {
			transport.setState(2);
		}
		//
		onStateChanged();
	}

	/**
	 * Queues ready or reset depending on the transport and flushes at once. It then drops the
	 * retries and raises syncPending so regular messages wait for the next sync.
	 */
	public final void reset() {
		SyncChannel channel = this;
		byte[] msg = new byte[1];
		if ( channel.transport.isReady() )
			msg[0] = SYNC_READY;
		else msg[0] = SYNC_RESET;
		//
		channel.enqueue(msg);
		flush();
		retryQueue.removeAllElements();
		syncPending = true;
	}

	/**
	 * With a ready transport it queues a sync request and has the device sync with peerId;
	 * otherwise it replies at once with a connect-sync carrying its own peerId, followed by a
	 * ping.
	 */
	public final void sendSync() {
		Platform.now();
		//  send sync request
		if ( transport.isReady() ) {
			byte[] sync = new byte[1];

			sync[0] = SYNC_REQUEST;
			enqueue(sync);

			if ( !remoteReady ) {
				syncPending = false;
			}

			new StringBuffer().append("send sync to ").append(peerId).toString();
			Device.instance.sendSync( (byte)peerId );
			return;
		}
		syncPending = false;
		sendSyncReply();
	}


	/**
	 * Message codes are the first byte of each message; any value not handled as a control code in
	 * handleMessage is queued as a regular message.
	 */
	public static final byte SYNC_CHANNEL_CLOSED = 110;


	public static final byte SYNC_REQUEST = 105;
	private void sendSyncReply() {
		byte[] sync = new byte[2];

		sync[0] = SYNC_CONNECT_SYNC;
		sync[1] = (byte)peerId;
		enqueue(sync);
		sendPing();
	}


	public static final byte SYNC_READY = 104;
	public static final byte SYNC_RESET = 106;

	public static final byte SYNC_PING = 102;
	public static final byte SYNC_PONG = 103;

	public static final byte SYNC_CONNECT_SYNC = 107;
	public static final byte SYNC_DISCONNECT = 101;
	public static final byte LEVEL_DISCONNECTED = 111;

	public static final byte SYNC_BARCODE = 1;
	public static final byte SYNC_SHOW_MENU = 15;
	public static final byte SYNC_DROP_SLOT = 14;

}
