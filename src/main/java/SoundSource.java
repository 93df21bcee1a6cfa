import java.io.IOException;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.DataSource;
import javax.microedition.media.protocol.SourceStream;

/**
 * Serves one bundled sound resource to Manager.createPlayer through a ResourceStream. SoundPlayer
 * gives each effect a priority (0 plays only with "SFX detail" on) and a rank, track: a playing
 * effect is not cut off by one whose rank is not higher.
 */
final class SoundSource extends DataSource {
  public int priority;
  public int track;
  private final String resource;
  private final String contentType;
  private ResourceStream stream;

  SoundSource(String resource, String contentType) {
    super(resource);
    this.resource = resource;
    this.contentType = contentType;
  }

  /**
   * Connects: the resource is read on first use and rewound for every later play.
   */
  public final void prepare() {
    if (stream == null) {
      stream = new ResourceStream(resource, contentType);
    } else {
      stream.position = 0L;
    }
  }

  public final String getContentType() {
    return contentType;
  }

  public final void connect() throws IOException {
    prepare();
  }

  public final void disconnect() {
  }

  public final void start() throws IOException {
  }

  public final void stop() throws IOException {
  }

  public final SourceStream[] getStreams() {
    return new SourceStream[] { stream };
  }

  public final Control[] getControls() {
    return new Control[0];
  }

  public final Control getControl(String type) {
    return null;
  }
}
