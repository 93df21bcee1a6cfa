/**
 * A client that announced itself to the listening BluetoothServer (ListenThread): the url the server connects back
 * to, the protocol version it sent and the byte after its url. They wait in BluetoothServer's pending list until
 * ReconnectThread connects to them.
 */
final class Bookmark {
    final String url;
    final int sequence;
    final byte msgType;

    // The server is passed by ListenThread as the list's owner; the record itself needs nothing of it.
    Bookmark(BluetoothServer server, String url, int sequence, byte msgType) {
        this.url = url;
        this.sequence = sequence;
        this.msgType = msgType;
    }
}
