/*
 * Plays game audio through the Mobile Media API: one looping MIDI track in midiPlayer, and up to
 * 30 WAV clips preloaded by loadSfx, one at a time through currentPlayer. playSfx and playMidi act
 * only when the frame passed equals GameState.frameCounter and the canvas is not paused, so stale
 * requests are dropped. Failures to create or prepare players switch music or effects off in
 * GameState. releaseAll frees every clip, after which loadSfx and playSfx return early.
 * restartMusic replays the last requested track when none is running.
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
    implements PlayerListener
{

    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    private Player midiPlayer;
    private Player currentPlayer;
    /**
     * Slots fill in load order; the array becomes null once releaseAll runs.
     */
    private Player sfxPlayers[];
    private int currentSfxIndex;
    private int sfxCount;
    private String lastMidiLoc;

    public SoundPlayer()
    {
        currentSfxIndex = -1;
        sfxCount = 0;
        sfxPlayers = new Player[30];
        musicEnabled = true;
        sfxEnabled = true;
        sfxEnabled = true;
        // supports.mixing is the MMAPI property for playing several players at once. Without it,
        // all clips are released so only music plays.
        if(!"true".equals(System.getProperty("supports.mixing")))
            releaseAll();
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
    }

    public final void playSfx(int sfxIdx, int frame)
    {
        if(frame != GameState.frameCounter || GameCanvas.paused)
            return;
        if(sfxPlayers == null || sfxIdx < 0 || GameState.getSfxVolume() == 0 || !sfxEnabled)
            return;
        if(sfxIdx >= sfxPlayers.length)
            return;
        if(sfxPlayers[sfxIdx] == null)
            return;
        // With no current player the requested clip is prepared and started. The index was just
        // reset to -1, so any valid sfxIdx differs from it.
        if(currentPlayer == null)
        {
            currentSfxIndex = -1;
            if(sfxIdx != currentSfxIndex)
            {
                closePlayer(currentPlayer);
                currentPlayer = prepareSfx(sfxPlayers[sfxIdx]);
                if(currentPlayer == null)
                    return;
            }
            startPlayer(currentPlayer, sfxIdx);
            return;
        }
        // While a clip is playing, switching to another clip happens only when
        // GameState.ericssonDetected is set. Otherwise the current player is started again and
        // recorded under sfxIdx.
        if(currentPlayer.getState() == Player.STARTED && GameState.ericssonDetected && sfxIdx != currentSfxIndex)
        {
            closePlayer(currentPlayer);
            currentPlayer = prepareSfx(sfxPlayers[sfxIdx]);
            if(currentPlayer == null)
                return;
        }
        startPlayer(currentPlayer, sfxIdx);
    }

    /**
     * Starts the given player, remembering the sfx index unless it is -1.
     */
    private void startPlayer(Player player, int sfxSongIndex)
    {
        if(player == null)
            return;
        try
        {
            // prefetch on an unrealized player realizes it too, so the realize that follows
            // returns with the player already prefetched.
            if(player.getState() == Player.UNREALIZED)
            {
                player.prefetch();
                player.realize();
            }
            if(player.getState() != Player.CLOSED)
            {
                if(sfxSongIndex != -1)      
                    currentSfxIndex = sfxSongIndex;
                player.start();
            }
        }
        catch(Exception ex)
        {
            // A clip that fails to start is dropped from its slot, so later playSfx calls for it
            // return early.
            if(sfxSongIndex != -1)
            {
                currentSfxIndex = -1;
                if(sfxPlayers != null)
                    sfxPlayers[sfxSongIndex] = null;
            }
            closePlayer(player);
            (new StringBuffer()).append("play ex ").append(ex).append("ps =").append(currentPlayer.getState());
            if(player == currentPlayer)
                currentPlayer = null;
        }
    }

    public final void playMidi(String midLoc, int frame)
    {
        // Stored before the checks, so restartMusic can still play this track even if this call is
        // skipped.
        lastMidiLoc = midLoc;
        if(frame != GameState.frameCounter || GameCanvas.paused)
            return;
        if(!musicEnabled)
            return;
        if(GameState.getMusicVolume() == 0)
            return;
        // Any earlier track is closed first, so only one MIDI player exists.
        closePlayer(midiPlayer);
        try
        {
            midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(midLoc), "audio/midi");
            midiPlayer.realize();
            midiPlayer.realize();
            setVolume(midiPlayer, GameState.getMusicVolume());
        }
        catch(Exception ne)
        {
            // A track that cannot be created turns music off both here and in GameState and sets
            // the music volume to 0.
            musicEnabled = false;
            GameState.musicEnabled = false;
            GameState.musicVolume = 0;
            midiPlayer = null;
            return;
        }
        try
        {
            if(midiPlayer.getState() == Player.UNREALIZED)
            {
                midiPlayer.prefetch();
                midiPlayer.realize();
            }
            if(midiPlayer.getState() != Player.CLOSED)
            {
                // A loop count of -1 repeats the track indefinitely.
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            }
        }
        catch(Exception e)
        {
            // The closed player stays in midiPlayer; restartMusic sees it is not started and loads
            // the track again.
            closePlayer(midiPlayer);
        }
    }

    /**
     * Applies the current effect volume, then realizes and prefetches. Errors from those two are
     * ignored and the player is returned anyway, leaving startPlayer to deal with a failed start.
     */
    private Player prepareSfx(Player player)
    {
        try
        {
            setVolume(player, GameState.getSfxVolume());
        }
        catch(Exception e)
        {
            sfxEnabled = false;
            releaseAll();
            (new StringBuffer()).append("get player ex ").append(e);
            return null;
        }
        try
        {
            player.realize();
            player.prefetch();
        }
        catch(Exception e)
        {
            (new StringBuffer()).append("pref ex ").append(e);
        }
        return player;
    }

    public final int loadSfx(String sfxLoc)
    {
        try
        {
            if(!sfxEnabled || sfxPlayers == null)
                return -1;
            // Writes at sfxCount without a bounds check, so a 31st load throws inside the try and
            // returns -1. The first clip loaded gets index 0.
            sfxPlayers[sfxCount] = Manager.createPlayer(getClass().getResourceAsStream(sfxLoc), "audio/x-wav");
            sfxPlayers[sfxCount].realize();
            sfxCount++;
            return sfxCount - 1;
        }
        catch(Exception ex)
        {
            return -1;
        }
    }

    private static void closePlayer(Player player)
    {
        if(player == null)
            return;
        try
        {
            player.close();
        }
        catch(Exception ex)
        {
            (new StringBuffer()).append("stop player ex ").append(ex);
        }
    }

    public final void applyMusicVolume()
    {
        if(midiPlayer != null)
            setVolume(midiPlayer, GameState.getMusicVolume());
    }

    /**
     * Only the current clip changes here; other clips take the effect volume when prepareSfx
     * readies them.
     */
    public final void applySfxVolume()
    {
        if(currentPlayer != null)
            setVolume(currentPlayer, GameState.getSfxVolume());
    }

    /**
     * The level uses VolumeControl's 0 to 100 scale. Players without that control, and any error,
     * leave the volume unchanged.
     */
    private static void setVolume(Player player, int volume)
    {
        if(player == null)
            return;
        try
        {
            VolumeControl vol;
            if((vol = (VolumeControl)((Controllable)player).getControl("VolumeControl")) != null)
                vol.setLevel(volume);
            return;
        }
        catch(Exception ex)
        {
            return;
        }
    }

    public final void stopAll()
    {
        closePlayer(currentPlayer);
        closePlayer(midiPlayer);
        releaseAll();
        midiPlayer = null;
    }

    /**
     * Disables SFX, sets sfxVolume to 0 and drops the sfx players.
     */
    private void releaseAll()
    {
        GameState.sfxEnabled = false;
        GameState.sfxVolume = 0;
        if(sfxPlayers != null)
        {
            for(int i = 0; i < sfxPlayers.length; i++)
            {
                closePlayer(sfxPlayers[i]);
                sfxPlayers[i] = null;
            }
            // With the array null, loadSfx and playSfx return early from now on.
            sfxPlayers = null;
        }
        System.gc();
    }

    public final void stopMidi()
    {
        // Keeps the closed player referenced, which restartMusic treats as not playing.
        closePlayer(midiPlayer);
    }

    public final void muteMidi()
    {
        // The track keeps running silently; restartMusic restores its volume.
        setVolume(midiPlayer, 0);
    }

    public final void restartMusic()
    {
        if(GameCanvas.paused)
            return;
        if(!musicEnabled)
            return;
        if(GameState.getMusicVolume() == 0)
            return;
        // A stopped or missing track is reloaded from lastMidiLoc with the current frameCounter,
        // so playMidi's frame check passes. A running track only gets its volume reapplied.
        if(midiPlayer == null || midiPlayer.getState() != Player.STARTED)
        {
            if(lastMidiLoc != null)
                playMidi(lastMidiLoc, GameState.frameCounter);
        }
        else
            setVolume(midiPlayer, GameState.getMusicVolume());
    }
}
