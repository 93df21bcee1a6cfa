/*
 * Declares the operations of a named storage channel: opening by name, seeking, writing strings,
 * numbers, flags and raw bytes, reading into buffers, end checks, flush and close.
 */
package unnamed;

public interface DataStore {
    void seek(int position);

    void writeString(String value);

    void flush();

    void writeFlag(int value, boolean flag);

    boolean readBytes(byte[] buffer);

    boolean isEnd();

    void writeLong(long value);

    void writeBytes(byte[] data);

    void openName(String name);

    int readCount(byte[] buffer);

    void writeInt(int value);

    boolean hasMore();

    void writeIntFlag(int value, boolean flag);

    void close();
}
