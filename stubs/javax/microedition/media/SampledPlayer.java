package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.microemu.MIDletBridge;

/**
 * Part of the Manager stand-in: a JSR-135 Player for sampled sound (WAV, AU) that plays through
 * MicroEmulator's own SampledAudioPlayer. MicroEmulator's player always reports the state CLOSED
 * and closes itself when its clip stops, so a game that asks the state before start() (as JSR-135
 * allows) would never play it, and could not play it twice. This Player keeps the JSR-135 states
 * (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED) and opens a fresh MicroEmulator player on the
 * same bytes whenever the previous one has run to its end.
 */
final class SampledPlayer implements Player, PlayerListener {

    private final byte[] data;
    private final String type;
    private final Vector listeners = new Vector();
    private SampledAudioPlayer inner;
    private volatile boolean ended;
    private volatile int state = UNREALIZED;
    private int loopCount = 1;

    /** Opens the sound at once; MediaException if Java Sound has no line for it. */
    SampledPlayer(byte[] data, String type) throws MediaException {
        this.data = data;
        this.type = type;
        open();
        MIDletBridge.addMediaPlayer(this);
    }

    private void open() throws MediaException {
        SampledAudioPlayer p = new SampledAudioPlayer();
        try {
            if (!p.open(new ByteArrayInputStream(data), type)) {
                throw new MediaException("cannot play " + type);
            }
        } catch (IllegalArgumentException e) {  // no audio line for the clip (no sound device)
            throw new MediaException("no audio line: " + e.getMessage());
        }
        p.addPlayerListener(this);
        inner = p;
        ended = false;
    }

    /** MicroEmulator's player reports the end of its clip (it has closed itself then). */
    public void playerUpdate(Player player, String event, Object data) {
        if (player == inner && END_OF_MEDIA.equals(event)) {
            ended = true;
            if (state == Player.STARTED) {
                state = PREFETCHED;
                for (int i = 0; i < listeners.size(); i++) {
                    ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, END_OF_MEDIA, data);
                }
            }
        }
    }

    private void check() {
        if (state == Player.CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    public void realize() throws MediaException {
        check();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state == Player.STARTED) {
            return;
        }
        if (ended) {
            open();
        }
        if (loopCount == -1) {
            inner.setLoopCount(-1);   // Clip.loop(-1): plays on until stopped
        } else {
            inner.start();
        }
        state = Player.STARTED;
    }

    public void stop() throws MediaException {
        check();
        if (state == Player.STARTED) {
            state = PREFETCHED;
            inner.stop();
        }
    }

    public void deallocate() {
        check();
        if (state == Player.STARTED) {
            inner.deallocate();
        }
        if (state != UNREALIZED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state != Player.CLOSED) {
            state = Player.CLOSED;
            inner.close();
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    public long setMediaTime(long now) throws MediaException {
        check();
        return inner.setMediaTime(now);
    }

    public long getMediaTime() {
        return inner.getMediaTime();
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        check();
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener l) {
        listeners.addElement(l);
    }

    public void removePlayerListener(PlayerListener l) {
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public Control getControl(String name) {
        return null;
    }
}
