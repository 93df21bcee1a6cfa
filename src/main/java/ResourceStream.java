/*
 * Serves a resource file to the media API by reading it fully into a byte array at construction,
 * then answering reads and seeks from that array. position is the only cursor; read and seek move
 * it and tell reports it. length is fixed once loading finishes.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.protocol.ContentDescriptor;
import javax.microedition.media.protocol.SourceStream;

public final class ResourceStream implements SourceStream
{
  public long position = 0L;
  private long length = 0L;
  private ContentDescriptor contentDescriptor;
  /**
   * Stays null, with length 0, if loading fails, and read then reports end of stream without
   * touching it.
   */
  private byte[] data = null;

  public ResourceStream(String fileName,String mimeType)
  {
    InputStream inputStream = null;
    try
    {
      this.contentDescriptor = new ContentDescriptor(mimeType);
      inputStream = Platform.openResource(getClass(),fileName);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] chunk = new byte[128];
      int bytesRead;
      while ((bytesRead = inputStream.read(chunk)) > 0)
      {
        outputStream.write(chunk,0,bytesRead);
      }
      this.data = outputStream.toByteArray();
      this.length = (long) this.data.length;
      this.position = 0L;
    }
    catch (Exception ex)
    {
      // a missing or unreadable resource leaves the stream empty
    }
    finally
    {
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception ex)
        {
          // the data is already copied, so a failed close changes nothing
        }
      }
    }
  }

  public final ContentDescriptor getContentDescriptor()
  {
    return this.contentDescriptor;
  }

  public final long getContentLength()
  {
    return this.length;
  }

  /**
   * Copies at most size bytes from position and returns -1 once nothing is left; with length 100
   * and position 96, for example, a request for 10 returns 4 and the next call returns -1.
   */
  public final int read(byte[] target,int offset,int size)
  {
    if (target == null)
    {
      throw new NullPointerException();
    }
    if (offset < 0 || size < 0 || offset + size > target.length)
    {
      throw new IndexOutOfBoundsException();
    }
    if (size == 0)
    {
      return 0;
    }
    int toRead = size;
    if (this.position + size > this.length)
    {
      toRead = (int)(this.length - this.position);
    }
    if (toRead <= 0)
    {
      return -1;
    }
    System.arraycopy(this.data,(int)this.position,target,offset,toRead);
    this.position += toRead;
    return toRead;
  }

  public final Control getControl(String type)
  {
    return null;
  }

  public final Control[] getControls()
  {
    return null;
  }

  /**
   * -1 reports that no transfer size is known.
   */
  public final int getTransferSize()
  {
    return -1;
  }

  /**
   * Clamps pos into 0 to length - 1; for an empty stream both clamps apply and the result is 0.
   */
  public final long seek(long pos)
  {
    if (pos >= this.length)
    {
      pos = this.length - 1L;
    }
    if (pos < 0L)
    {
      pos = 0L;
    }
    this.position = pos;
    return this.position;
  }

  public final long tell()
  {
    return this.position;
  }

  public final int getSeekType()
  {
    // 2 is SourceStream.RANDOM_ACCESSIBLE, matching seek's acceptance of any position.
    return 2;
  }
}
