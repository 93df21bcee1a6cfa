/*
 * Holds the channel list and the data and error handlers shared by a group of PacketChannels.
 * Group-wide pause, sync, flush and queue processing are done by looping over the channels.
 * Subclasses supply sending, broadcasting and shutdown. sendClose builds on them by broadcasting a
 * one-byte message of value 110 and then flushing every channel.
 */
package unnamed;

import java.util.Vector;

abstract class ChannelGroup
{
    protected DataStore handler;
    protected DataStore errorHandler;
    public boolean stopped;
    public int state;
    protected Vector channels;

    public ChannelGroup(DataStore dataHandler, DataStore errHandler)
    {
        state = 0;
        channels = new Vector();
        handler = dataHandler;
        errorHandler = errHandler;
    }

    /**
     * Returns the number of connected channels.
     */
    public int channelCount()
    {
        return channels.size();
    }

    abstract void shutdown();

    public final void sendClose()
    {
        broadcast(new byte[] {
            110
        });
        flushAll();
    }

    public final void pauseAll()
    {
		int i;
        for(i = 0; i < channels.size(); i++)
            ((PacketChannel)channels.elementAt(i)).pause();
    }

    public final void resumeAll()
    {
		int i;
		
        for(i = 0; i < channels.size(); i++)
            ((PacketChannel)channels.elementAt(i)).sync();
    }

    /**
     * Returns the channel type at the given offset (param - 2).
     */
   public final byte getChannelParam(byte param)
    {
        // Ids start at 2, matching BluetoothServer.sendMessage: param 2 reads channel 0, and a
        // param below 2 throws.
        return ((PacketChannel)channels.elementAt(param - 2)).type;
    }

    public final void flushAll()
    {
		int i;
		
        for(i = 0; i < channels.size(); i++)
            ((PacketChannel)channels.elementAt(i)).flush();
    }

    public final void cancelAll()
    {
        for(int i = 0; i < channels.size(); i++)
            ((PacketChannel)channels.elementAt(i)).processQueue();
    }

    protected final void closeAll()
    {
        // notify wakes one thread waiting on this group's monitor before the list is emptied.
        // Channels are taken from the front, and onClosed is called on each after its removal.
        synchronized(this)
        {
            notify();
            while(channels.size() != 0)
            {
                ConnectionChannel channel = (ConnectionChannel)channels.elementAt(0);
                channels.removeElementAt(0);
                channel.onClosed();
            }
        }
    }

    abstract void sendTo(PacketChannel packetchannel, byte data[]);

    abstract void broadcast(byte data[]);

    abstract void broadcastExcept(byte data[], byte excludedId);

    abstract void sendTo(int targetIndex, byte data[]);

    public void restart()
    {
    }

    public void sendMessage(String str, int i, byte data2[], byte byteFlag, boolean flag)
    {
    }

    /**
     * Returns the total number of pending outbound messages across all channels.
     */
    public final int pendingCount()
    {
        // Counts queued messages, not bytes. A null channel list counts as 0.
        if(channels != null)
        {
            int count = 0;
            for(int i = 0; i < channels.size(); i++)
                count += ((PacketChannel)channels.elementAt(i)).outbox.size();
            return count;
        }
        else
        {
            return 0;
        }
    }


}
