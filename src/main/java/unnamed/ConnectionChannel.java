/*
 * Carries length-framed messages over one pair of connection streams for PacketChannel.
 * writeOutput drains the outbox into a single write, prefixing each message with its encoded
 * length. readInput reads one length header and its body and passes the body to handleMessage. The
 * constructor starts the worker, then either sends a ping or, when the handler reports its end and
 * status is set, sends a two-byte message starting with 111 and closes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ConnectionChannel extends PacketChannel
{
    private InputStream input;
    private OutputStream output;
    private boolean reading;

    public ConnectionChannel(DataStore handler, InputStream in, OutputStream out)
    {
        super(handler);
        reading = false;
        input = in;
        output = out;
        startWorker();
        if(	!handler.isEnd())
        {
        sendPing();
        } else if(status != 0)
        {
            // A status below 3 gives code 9 and above 3 gives 10. Exactly 3 sends nothing and
            // keeps the channel open.
            int code = -1;
            if(status < 3)
                code = 9;
            else
            if(status > 3)
                code = 10;
            if(code != -1)
            {
                enqueue(new byte[] {
                    111, (byte)code
                });
                try
                {
                    // Written directly rather than left for the worker, since close follows at
                    // once.
                    writeOutput();
                }
                catch(IOException ex) { }
                close();
            }
        }
        handler.openName("c");
    }

    public final void onClosed()
    {
        active = false;
        try
        {
            input.close();
        }
        catch(Exception ex) { }
        try
        {
            output.close();
        }
        catch(Exception ex1) { }
    }

    protected final void writeOutput()
        throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while(outbox.size() > 0)
        {
            byte msg[] = (byte[])outbox.elementAt(0);
            outbox.removeElementAt(0);
            // Empty messages are dropped, so this side never sends a zero length prefix.
            if(msg.length <= 0)
                continue;
            // each message is prefixed with its length
            data.write(GameState.intToBytes(msg.length));
            data.write(msg);
        }
        if(data.size() > 0)
        {
            output.write(data.toByteArray());
            output.flush();
        }
    }

    protected final void readInput()
        throws IOException
    {
        // The flag keeps a second call from interleaving reads on the same stream while a message
        // is in progress.
        if(reading)
            return;
        reading = true;
        byte header[] = new byte[4];
        readFully(header);
        int length = GameState.bytesToInt(header);
        // A zero length is allowed and delivers an empty array.
        if(length < 0)
            throw new IOException("invalid message length " + length);
        byte data[] = readMessage(length);
        handleMessage(data);
        reading = false;
    }

    private byte[] readMessage(int length)
        throws IOException
    {
        // Reads in chunks of at most 1024 bytes. For length 3000 the requests are 1024, 1024 and
        // 952 bytes when the stream fills each one.
        int chunkSize = Math.min(length, 1024);
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
        byte chunk[] = new byte[chunkSize];
        int remaining = length;
        while(remaining > 0)
        {
            int n = input.read(chunk, 0, Math.min(remaining, chunk.length));
            if(n < 0)
                throw new EOFException();
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    private void readFully(byte buffer[])
        throws IOException
    {
        int bytesRead = 0;
        byte temp[] = new byte[1];
        do
        {
            // Reads one byte per call, so nothing past the header is consumed; an n of 0 simply
            // tries again.
            int n = input.read(temp);
            if(n < 0)
                throw new EOFException();
            if(n > 0)
                buffer[bytesRead++] = temp[0];
            if(bytesRead == buffer.length)
                return;
        } while(true);
    }
}
