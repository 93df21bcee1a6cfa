/**
 * Plays one looping MIDI resource at a time through the Mobile Media API. play records the
 * resource name, then, when allowed, closes any previous player, creates and realizes a new one,
 * applies the level from GameConfig.getSfxVolume and starts it looping. pause and stop only close
 * the player. resume then finds it no longer STARTED and rebuilds it from the stored name. A
 * failure while creating the player clears midiSupported and the GameConfig sound settings, after
 * which play and resume return early.
 */
public class MusicPlayer
{
    
    public MusicPlayer()  
    {
        // Support is a substring match over every content type the platform reports.
        midiSupported = supportsContentType("audio/midi");
        initialized = false;
    }

    public void resize(int i, int j)
    {
    }

    public static boolean supportsContentType(String s)
    {
        String as[] = javax.microedition.media.Manager.getSupportedContentTypes(null);
        for(int i = 0; i < as.length; i++)
            if(as[i].indexOf(s) >= 0)
                return true;

        return false;
    }

    public void play(String s, int i)
    {
        resourceName = s;
        // The name is kept even when nothing plays, so resume can start it later. i must equal
        // GameConfig.frameCount, which is what resume passes.
        if(i != GameConfig.frameCount || GameScreen2.hidden)
            return;
        if(!midiSupported || GameConfig.getSfxVolume() == 0)
            return;
        closePlayer(player);
        Object obj = null;
        try
        {
            obj = getClass().getResourceAsStream(s);
            player = javax.microedition.media.Manager.createPlayer(((java.io.InputStream) (obj)), "audio/midi");
            player.realize();
            setVolume(player, GameConfig.getSfxVolume());
        }
        catch(Exception _ex)
        {
            try
            {
                ((java.io.InputStream) (obj)).close();
            }
            catch(Exception _ex2) { }
            midiSupported = false;
            GameConfig.sfxOn = false;
            GameConfig.sfxVolume = 0;
            closePlayer(player);
            player = null;
            return;
        }
        try
        {
            ((java.io.InputStream) (obj)).close();
        }
        catch(Exception _ex) { }
        try
        {
            if(player.getState() == javax.microedition.media.Player.UNREALIZED)
            {
                player.prefetch();
                player.realize();
            }
            if(player.getState() != javax.microedition.media.Player.CLOSED)
            {
                // A loop count of -1 repeats the track until the player is stopped or closed.
                player.setLoopCount(-1);
                player.start();
            }
        }
        catch(Exception _ex)
        {
            closePlayer(player);
        }
    }

    public int findTrack(String s, int i, int j)
    {
        return -1;
    }

    public void applyVolume()
    {
        if(player != null)
            setVolume(player, GameConfig.getSfxVolume());
    }

    public void reset()
    {
    }

    public static void setVolume(javax.microedition.media.Player player1, int i)
    {
        if(player1 == null)
            return;
        try
        {
            javax.microedition.media.control.VolumeControl volumecontrol;
            if((volumecontrol = (javax.microedition.media.control.VolumeControl)player1.getControl("VolumeControl")) != null)
                volumecontrol.setLevel(i);
        }
        catch(Exception _ex) { }
    }

    public void release()
    {
        closePlayer(player);
        player = null;
    }

    public void pause()
    {
        // The screen is hidden: the music stops; resume() plays it again.
        closePlayer(player);
    }

    public void stop()
    {
        closePlayer(player);
    }

    /**
     * Only silences the current player; applyVolume or resume restores the level.
     */
    public void mute()
    {
        setVolume(player, 0);
    }

    public void resume()
    {
        if(GameScreen2.hidden)
            return;
        if(!midiSupported || GameConfig.getSfxVolume() == 0)
            return;
        // A player closed by pause or stop is not STARTED, so resume rebuilds it through play; a
        // player still running only has its volume reapplied.
        if(player == null || player.getState() != javax.microedition.media.Player.STARTED)
        {
            play(resourceName, GameConfig.frameCount);
            return;
        } else
        {
            setVolume(player, GameConfig.getSfxVolume());
            return;
        }
    }

    public static void closePlayer(javax.microedition.media.Player player1)
    {
        if(player1 == null)
            return;
        try
        {
            player1.close();
        }
        catch(Exception _ex) { }
    }

    public static boolean midiSupported = true;
    protected javax.microedition.media.Player player;
    public static boolean initialized = true;
    public String resourceName;

}
