package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager, which lacks JSR-135's
 * createPlayer(DataSource). It replaces that class on the emulator's class path (this class must
 * come before microemu-midp there), so every other member does exactly what MicroEmulator's does;
 * createPlayer(DataSource) reads the source's first stream and hands it to MicroEmulator's own
 * players through createPlayer(InputStream, String) (sampled sound through SampledPlayer, which
 * gives MicroEmulator's SampledAudioPlayer the JSR-135 states).
 * getSupportedContentTypes answers what those players can play on this JVM: MIDI always
 * (MicroEmulator's MidiAudioPlayer runs silently when the JVM has no synthesizer), WAV and AU only
 * when Java Sound offers a Clip line (SampledAudioPlayer needs one; a headless JVM has none).
 */
public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (protocol != null) {
            return new String[0];           // no locator protocol: createPlayer(String) makes none
        }
        if (!hasClipLine()) {
            return new String[] {"audio/midi"};
        }
        return new String[] {"audio/midi", "audio/x-wav", "audio/basic"};
    }

    private static boolean hasClipLine() {
        try {
            return javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.Line.Info(javax.sound.sampled.Clip.class));
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            return new SampledPlayer(readAll(stream), type);   // MicroEmulator's SampledAudioPlayer, with JSR-135 states
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    /** JSR-135: a Player for the source; its first stream is read whole and played as its content type. */
    public static Player createPlayer(DataSource source) throws IOException, MediaException {
        source.connect();
        SourceStream stream = source.getStreams()[0];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        while ((n = stream.read(chunk, 0, chunk.length)) > 0) {
            data.write(chunk, 0, n);
        }
        return createPlayer(new ByteArrayInputStream(data.toByteArray()), source.getContentType());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        int n;
        while ((n = in.read(chunk, 0, chunk.length)) > 0) {
            data.write(chunk, 0, n);
        }
        return data.toByteArray();
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
