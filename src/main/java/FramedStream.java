/*
 * Carries length-prefixed binary frames over a pair of streams on top of the SyncChannel queueing
 * and pump machinery. Messages queued with enqueue are batched by doWrite, each preceded by a
 * four-byte length from GameConfig.intToBytes. doRead reads one such header, then exactly that
 * many bytes, and hands the payload to handleMessage. The constructor starts the pump before it
 * may send anything, and onStateChanged tears both streams down.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FramedStream extends SyncChannel {

  private InputStream input;
  private OutputStream output;
  private boolean reading = false;

  public FramedStream(Transport aT, InputStream anInputStream, OutputStream anOutputStream){
    super(aT);
    input = anInputStream;
    output = anOutputStream;

    startPump();

    // An unready transport gets a ping. A ready one with a nonzero inherited sequence may instead
    // get a two-byte message and an immediate close: sequence 1 sends nothing, 0 or below sends
    // code 9, and 2 or above sends code 10.
    if(!aT.isReady())
      sendPing();
    else if(sequence!= 0) {
      byte[] data;

      int code = -1;
      if(sequence <= 0)
        code = 9;
      else if(sequence > 1)
        code = 10;
      if(code != -1){
        data = new byte[2];
        data[0] = 111; 
        data[1]=(byte)code;
        enqueue(data);
        // Written directly rather than left to the pump, because close follows at once.
        try{
          doWrite();
        }catch(IOException ignored) {
        }
        close();
      }
    }
    aT.log("c");
  }

  //override
  public final void onStateChanged() {
    // The running flag is cleared first, and each close has its own try, so a failure closing the
    // input does not skip closing the output.
    running = false;
    try{
      input.close();
    } catch(Exception e) {}
    try{
      output.close();
    } catch(Exception ignored){
    }
  }

  //override
  protected final synchronized void doWrite() throws IOException {
    ByteArrayOutputStream barray = new ByteArrayOutputStream();

    // Drains the whole queue into one buffer so all pending frames go out in a single write and
    // flush; empty messages are dropped, so no zero-length frame is written.
    while(outQueue.size() > 0) {
      byte[] data = (byte[])outQueue.elementAt(0);
      outQueue.removeElementAt(0);
      if(data.length > 0) {
        barray.write(GameConfig.intToBytes(data.length));
        barray.write(data);
      }
    }
    if(barray.size()>0) {
      output.write(barray.toByteArray());
      output.flush();
    }
  }

  //override
  protected final void doRead() throws IOException {
    // The reading flag keeps a second call from starting a new header while a frame is still being
    // read.
    if(!reading)
    {
      reading = true;
      byte[] header = new byte[4];
      readFully(header);
      int size = GameConfig.bytesToInt(header);
      // doWrite never sends an empty frame, and one would end this reader with an index error
      if (size <= 0)
        throw new IOException("invalid frame length " + size);

      byte[] data = readFrame(size);

      handleMessage(data);
      reading = false;
    }
  }

  private byte[] readFrame(int size) throws IOException {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    int remaining = size;
    while (remaining > 0) {
      int b = input.read();
      if (b < 0)
        throw new EOFException();
      frame.write(b);
      remaining--;
    }
    return frame.toByteArray();
  }

  /**
   * Reads one byte per call. A read returning 0 just loops, and -1 before the array is full raises
   * EOFException.
   */
  private void readFully(byte[] output) throws IOException {
    int offset = 0;
    byte[] tempBuffer = new byte[1];
    int status = 0;
    do
    {
      if ((status = input.read(tempBuffer)) < 0)
        throw new EOFException();
      if (status > 0) {
        output[offset] = tempBuffer[0];
        offset++;
      }
    }
    while (offset != output.length);
  }
}
