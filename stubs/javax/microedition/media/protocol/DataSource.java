package javax.microedition.media.protocol;

import java.io.IOException;

import javax.microedition.media.Controllable;

/**
 * Stand-in for JSR-135's javax.microedition.media.protocol.DataSource, which MicroEmulator 2.0.4
 * lacks: a media source that Manager.createPlayer(DataSource) turns into a Player (see the Manager
 * stand-in, which reads the first stream and hands it to MicroEmulator's own players).
 */
public abstract class DataSource implements Controllable {

    private final String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    public String getLocator() {
        return locator;
    }

    public abstract String getContentType();

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public abstract void start() throws IOException;

    public abstract void stop() throws IOException;

    public abstract SourceStream[] getStreams();
}
