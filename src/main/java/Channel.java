/*
 * Base for a channel that keeps a host transport, a listener and a list of sub-channels, and runs
 * each bulk operation over that list in index order. Subclasses supply start2 and the four send
 * methods; announce sends one byte through send and then flushes every item. drainQueue empties
 * the list itself, waking one waiting thread first.
 */
import java.util.Vector;

abstract class Channel {

    protected Transport host;
    protected Listener display;
    protected Vector items = new Vector();
    public boolean done;
    public int counter = 0;

    public Channel(Transport host, Listener display) {
        this.host = host;
        this.display = display;
    }

    public int count() {
        return this.items.size();
    }

    public void open() {
    }

    abstract void start2();

    public void onEvent(String name, int eventType, byte[] payload, byte kind, boolean isList) {
    }

    public final void announce() {
        this.send(new byte[]{110});
        this.flushAll();
    }

    public final void pauseAll() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((SyncChannel) this.items.elementAt(i)).reset();
        }
    }

    public final void resumeAll() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((SyncChannel) this.items.elementAt(i)).sendSync();
        }
    }

    /**
     * Indexes are offset by two, so index 2 reads element 0 and index 3 reads element 1; an index
     * below 2 gives a negative position and throws.
     */
    public final byte itemFlag(byte index) {
        return ((SyncChannel) this.items.elementAt(index - 2)).msgType;
    }

    public final void flushAll() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((SyncChannel) this.items.elementAt(i)).flush();
        }
    }

    public final void closeAll() {
        for (int i = 0; i < this.items.size(); ++i) {
            ((SyncChannel) this.items.elementAt(i)).resendPending();
        }
    }

    abstract void sendTo(SyncChannel channel, byte[] data);

    abstract void send(byte[] data);

    abstract void sendWithKind(byte[] data, byte kind);

    abstract void sendToIndex(int index, byte[] data);

    protected final void drainQueue() {
        synchronized (this) {
            this.notify();
            // Each element is removed before its callback runs, so the list shrinks by one every
            // pass and the loop ends once it is empty.
            while (this.items.size() != 0) {
                FramedStream frame = (FramedStream) this.items.elementAt(0);
                this.items.removeElementAt(0);
                frame.onStateChanged();
            }
        }
    }
}
