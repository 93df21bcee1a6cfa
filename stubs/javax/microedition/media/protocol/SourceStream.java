package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

/**
 * Stand-in for JSR-135's javax.microedition.media.protocol.SourceStream, which MicroEmulator 2.0.4
 * lacks: one readable stream of a DataSource (the game's ResourceStream implements it).
 */
public interface SourceStream extends Controllable {

    int NOT_SEEKABLE = 0;
    int SEEKABLE_TO_START = 1;
    int RANDOM_ACCESSIBLE = 2;

    ContentDescriptor getContentDescriptor();

    long getContentLength();

    /** Reads up to len bytes into b at off; -1 at the end of the stream. */
    int read(byte[] b, int off, int len) throws IOException;

    int getTransferSize();

    long seek(long where) throws IOException;

    long tell();

    int getSeekType();
}
