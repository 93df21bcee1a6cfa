/**
 * Transport interface for network communication.
 */
public interface Transport {
    /**
     * BluetoothServer passes one Transport host to its Channel base and to each FramedStream that
     * connect opens for an outgoing peer.
     */
    public abstract boolean trySend(byte[] data, boolean fire);
    public abstract boolean isReady();
    public abstract void send(byte[] data);
    public abstract void log(String msg);
    public abstract int receive(byte[] data);
    public abstract void setState(int state);
    public abstract boolean isOpen();
    public abstract void setFlag(int flag, boolean value);
}
