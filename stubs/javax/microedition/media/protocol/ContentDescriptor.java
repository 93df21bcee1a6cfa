package javax.microedition.media.protocol;

/**
 * Stand-in for JSR-135's javax.microedition.media.protocol.ContentDescriptor, which MicroEmulator
 * 2.0.4 lacks: the content type (e.g. "audio/midi") of a media stream.
 */
public class ContentDescriptor {

    private final String contentType;

    public ContentDescriptor(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
