/*
 * An abstract packet channel in which subclasses supply writeOutput, readInput and onClosed.
 * Outgoing packets queue in outbox, and incoming ones reach handleMessage. Control bytes there
 * handle closing, pausing, syncing and ping timing, and the remaining packets go to pending unless
 * the channel is syncing. processQueue then hands pending packets to the DataStore, keeping
 * per-slot readiness, failure counts and blocking. The running flag, set by startWorker and
 * cleared by close, gates enqueueing, flushing and processing.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

abstract class PacketChannel {
    private boolean syncing;
    private boolean waiting;
    public byte type;
    public int status;
    /**
     * A remoteId of -1 means no peer id is known; close sends its farewell only when the id is at
     * least 0.
     */
    public int remoteId = -1;
    /**
     * Send time of the latest ping, used to measure the round trip when the 'g' reply arrives.
     */
    private long startTime;
    protected boolean running = false;
    protected Vector<byte[]> outbox;
    protected Vector<byte[]> pending;
    private DataStore connection;
    private ReaderThread worker;
    /**
     * Until initSlots runs, these hold a single slot 0 and sized is false, so every pending packet
     * is treated as slot 0.
     */
    private int[] failCounts = {0};
    private boolean[] ready = {true};
    private boolean[] blocked = {false};
    private boolean sized;

    public PacketChannel(DataStore connection)
    {
        this.connection = connection;
        this.outbox = new Vector<byte[]>();
        this.pending = new Vector<byte[]>();
    }

    public final void startWorker()
    {
        this.running = true;
        this.worker = new ReaderThread(this);
        this.worker.start();
    }

    /**
     * Arrays get count + 1 entries so slots 1 to count index directly, with slot 0 kept as the
     * default slot that is never blocked.
     */
    public final void initSlots(int count)
    {
        this.failCounts = new int[count + 1];
        this.ready = new boolean[count + 1];
        this.blocked = new boolean[count + 1];
        for (int i = 0; i <= count; i++) {
            this.failCounts[i] = 0;
            this.ready[i] = true;
            this.blocked[i] = false;
        }
        this.sized = true;
    }

    abstract void onClosed();
  
    /**
     * Packets that are null or empty, or that come after the channel stops running, are silently
     * dropped.
     */
    public final void enqueue(byte[] packet) {
        if (this.running && packet != null && packet.length > 0) {
            this.outbox.addElement(packet);
        }
    }
  
    protected final void sendPing()
    {
        // The value 102 is the ASCII 'f' that handleMessage answers with 103 ('g'), which closes
        // the timing loop.
        this.startTime = System.currentTimeMillis();
        byte[] pingPacket = new byte[1];
        pingPacket[0] = 102;
        enqueue(pingPacket);
    }
  
    abstract void writeOutput()
                throws IOException;
  
    abstract void readInput()
                throws IOException;
  
    /**
     * An IOException from writeOutput aborts the channel, so after a failed write running is false
     * and later flushes do nothing.
     */
    public final void flush()
    {
        if (!this.running) {
            return;
        }
        try
        {
            writeOutput();
        }
        catch (IOException e)
        {
            if (GameState.progress != null) {
                new StringBuffer().append("WRITE: ").append(e);
            }
            new StringBuffer().append("S Exception ").append(e);
            abort();
            return;
        }
    }
  
    public final void processQueue()
    {
        if (!this.running) {
            return;
        }
        if (this.pending.size() == 0) {
            return;
        }
        int slot = 0;
        int index = 0;
        // step records how far processing got, for the diagnostic on failure
        int step = 0;
        try
        {
            // Readiness is reset at the start of every pass, so a slot that failed last time gets
            // one fresh attempt per pass.
            for (int i = 0; i < this.ready.length; i++) {
                this.ready[i] = true;
            }
            index = 0;
            step = 1;
            // The index advances only when a packet is skipped, because removing a packet shifts
            // the next one into the same index.
            while (index < this.pending.size())
            {
                byte[] packet = (byte[])this.pending.elementAt(index);
                step = 2;
                if (!this.sized) {
                    slot = 0;
                } else {
                    // Once sized, the DataStore derives each packet's slot from its contents, and
                    // out-of-range slots fall back to 0 below.
                    slot = this.connection.readCount(packet);
                }
                step = 3;
                if (slot >= this.ready.length) {
                    slot = 0;
                }
                // Slot 0 skips the blocking and readiness checks, and failures on it are not
                // counted toward blocking.
                if (slot != 0)
                {
                    if (this.blocked[slot])
                    {
                        // a blocked slot only accepts packet type 15, which unblocks it
                        step = 4;
                        if (packet[0] == 15)
                        {
                            this.connection.readBytes(packet);
                            step = 5;
                            this.blocked[slot] = false;
                            step = 6;
                        }
                        // Every packet reaching a blocked slot is removed, whether or not it
                        // unblocks the slot.
                        this.pending.removeElementAt(index);
                        step = 7;
                        continue;
                    }
                    // After one packet on a slot fails, later packets on that slot wait for the
                    // next pass, so a slot's packets are applied in order.
                    if (!this.ready[slot])
                    {
                        step = 8;
                        index++;
                        continue;
                    }
                }
                step = 9;
                // A false result means the packet was not consumed, so it stays in pending.
                if (!this.connection.readBytes(packet))
                {
                    step = 10;
                    if (slot != 0)
                    {
                        this.ready[slot] = false;
                        // Failures count toward blocking only while the connection reports no more
                        // data.
                        if (!this.connection.hasMore()) {
                            this.failCounts[slot] += 1;
                        }
                        step = 11;
                        // The 51st counted failure blocks the slot and resets its count. When
                        // isEnd is true, a control message goes through Game.channelGroup;
                        // otherwise a packet of type 14 carrying the slot and remoteId is queued.
                        // The pass then ends with the remaining packets left pending.
                        if (this.failCounts[slot] > 50)
                        {
                            step = 12;
                            this.failCounts[slot] = 0;
                            this.blocked[slot] = true;
                            step = 13;
                            if (this.connection.isEnd()) {
                                Game.channelGroup.sendControl((byte)slot, (byte)slot, (byte)1);
                            }
                            else
                            {
                                byte slotId = (byte)slot;
                                new StringBuffer().append("S").append(slotId);
                                byte[] reqPacket = new byte[3];
                                reqPacket[0] = 14;
                                reqPacket[1] = slotId;
                                reqPacket[2] = ((byte)this.remoteId);
                                enqueue(reqPacket);
                            }
                            step = 14;
                            return;
                        }
                    }
                    else
                    {
                        step = 15;
                        // Example: with pending [A on slot 2, B on slot 2, C on slot 0], if A
                        // fails then ready[2] becomes false, B is skipped and C is read and
                        // removed.
                        index++;
                    }
                }
                else
                {
                    step = 16;
                    // Success clears the slot's failure count, so only consecutive counted
                    // failures lead to blocking.
                    this.failCounts[slot] = 0;
                    this.pending.removeElementAt(index);
                }
                step = 17;
            }
            return;
        }
        catch (Exception ex)
        {
            new StringBuffer().append("!!! ").append(index).append("/").append(this.pending.size()).append(" ").append(slot).append(" ").append(step);
        }
    }
  
    protected final void handleMessage(byte[] skipPacket)
    {
        // 'o' moves GameState.progress to the position in byte 1 and then closes the channel.
        if (skipPacket[0] == 'o')
        {
            GameState.progress.seek(skipPacket[1]);
            close();
        }
        else if (skipPacket[0] == 'k')
        {
            if ((this.connection.isEnd()) && (this.remoteId != -1)) {
                this.connection.writeIntFlag(this.remoteId, false);
            }
            this.waiting = false;
            if (!this.connection.hasMore())
            {
                this.syncing = false;
                new StringBuffer().append("send sync to: ").append(skipPacket[1]);
                Game.channelGroup.sendSyncTo(skipPacket[1]);
            }
        }
        else if (skipPacket[0] == 'n')
        {
            this.connection.writeInt(2);
            onClosed();
        }
        else if (skipPacket[0] == 'i')
        {
            // 'i' is what sync sends on the isEnd side; the receiver records 1 and, once no more
            // data remains, replies with its own 'k' and a ping.
            this.connection.writeInt(1);
            if (!this.connection.hasMore())
            {
                this.syncing = false;
                sendSyncTo();
            }
        }
        else if ((skipPacket[0] == 'h') || (skipPacket[0] == 'j'))
        {
            this.outbox.removeAllElements();
            this.pending.removeAllElements();
            if (skipPacket[0] == 'h') {
                this.connection.writeInt(0);
            } else {
                if ((this.remoteId != -1) && (this.connection.isEnd())) {
                    this.connection.writeIntFlag(this.remoteId, true);
                }
                this.waiting = true;
            }
            this.syncing = true;
        }
        else if (skipPacket[0] == 1)
        {
            byte[] packet = skipPacket;
            this.connection.readBytes(packet);
        }
        else
        {
            // While syncing, pings, pongs and ordinary packets are all dropped.
            if (this.syncing) {
                return;
            }
            if (skipPacket[0] == 'f')
            {
                byte[] pongPacket = new byte[1];
                pongPacket[0] = 103;
                enqueue(pongPacket);
            }
            else if (skipPacket[0] == 'g')
            {
                // The round-trip time is stored, then another ping starts at once, so pings keep
                // cycling while not syncing.
                long sample = System.currentTimeMillis() - this.startTime;
                this.connection.writeLong(sample);
                sendPing();
            }
            else
            {
                byte[] routedPacket = skipPacket;
                if (this.running) {
                    this.pending.addElement(routedPacket);
                }
            }
        }
    }
  
    protected final void abort()
    {
        // The connection is given the name "XC" before the normal close.
        this.connection.openName("XC");
        close();
    }

    public final void close()
    {
        // The running flag makes close run only once, so onClosed is called once per open channel.
        if (!this.running) {
            return;
        }
        this.running = false;
        // Because running is already false, enqueue would drop packets, so the farewell (101, then
        // remoteId) is passed directly to the connection.
        if (this.connection.isEnd())
        {
            if (this.remoteId >= 0)
            {
                byte[] farewellPacket = new byte[2];
                farewellPacket[0] = 101;
                farewellPacket[1] = ((byte)this.remoteId);
                this.connection.readBytes(farewellPacket);
                this.connection.writeBytes(farewellPacket);
            }
        }
        else {
            this.connection.writeInt(2);
        }
        onClosed();
    }
  
    public final void pause()
    {
        byte[] flagPacket = new byte[1];
        if (this.connection.isEnd()) {
            flagPacket[0] = 104;
        } else {
            flagPacket[0] = 106;
        }
        enqueue(flagPacket);
        // The pause flag is flushed at once because pending is cleared and syncing starts right
        // after.
        flush();
        this.pending.removeAllElements();
        this.syncing = true;
    }
  
    public final void sync()
    {
        // On the isEnd side, 105 ('i') is sent, and syncing ends now unless a 'j' left waiting
        // set. The other side ends syncing and sends 'k' straight away.
        if (this.connection.isEnd())
        {
            byte[] joinPacket = new byte[1];
            joinPacket[0] = 105;
            enqueue(joinPacket);
            if (!this.waiting) {
                this.syncing = false;
            }
            new StringBuffer().append("send sync to ").append(this.remoteId);
            Game.channelGroup.sendSyncTo((byte)this.remoteId);
        }
        else
        {
            this.syncing = false;
            sendSyncTo();
        }
    }
  
    private void sendSyncTo()
    {
        byte[] syncPacket = new byte[2];
        // The value 107 is 'k', carrying this side's remoteId cast to a byte, followed by a fresh
        // ping.
        syncPacket[0] = 107;
        syncPacket[1] = ((byte)this.remoteId);
        enqueue(syncPacket);
        sendPing();
    }
}
