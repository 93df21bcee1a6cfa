/*
 * Plays short indexed sound clips and one looping MIDI resource through the MIDP media Manager.
 * Clips are registered into a fixed table with lookupTrack and started by index through onChanged.
 * onChanged shares a single clip player and decides whether a new clip may interrupt the one
 * playing. playResource handles the looping resource on the separate inherited player. Support is
 * probed once in the constructor, and onPause clears the clip table, after which clip calls do
 * nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer extends MusicPlayer {

  private Player midiPlayer; 

  private SoundSource[] sources = null; 

  private SoundSource currentSource; 

  private int currentIndex = -1; 

  private int sourceCount = 0;
    
  public SoundPlayer() {
      this.midiSupported = supportsContentType("audio/midi");
      this.initialized = supportsContentType("audio/x-wav");

      // Clips are disabled unless the device reports mixing support, even when WAV itself is
      // supported.
      boolean bool = "true".equals(System.getProperty("supports.mixing"));
      if(!bool) {
          this.initialized = false;
      }
      
      if(!this.initialized) {
          onPause();
      } else {
        sources = new SoundSource[30];
      }
      GameMenu.logMessage("sound: "+midiSupported+" "+initialized+" "+bool);
  }

  public final void onChanged(int number, int mode) {
          // A clip plays only when mode matches GameConfig.frameCount, the screen is shown, music
          // volume is nonzero and the table exists.
          if(mode == GameConfig.frameCount && !GameScreen2.hidden) {
              if( sources != null && number >= 0 && GameConfig.getMusicVolume() != 0 && initialized) {
                  if(number < sources.length) {
                    if(sources[number] == null)
                      return;
                    // Off Ericsson devices, clips with priority 0 are skipped.
                    if(!GameConfig.isEricsson && sources[number].priority == 0)
                      return;
                    if(midiPlayer != null) {
                  // Other devices never interrupt a playing clip. Ericsson devices interrupt only
                  // for a higher track: with track 2 playing, a track 3 request starts and another
                  // track 2 request is ignored.
                  if( midiPlayer.getState() == Player.STARTED ) {	
                            if(!GameConfig.isEricsson)
                                return;
                            if(currentIndex != -1)
                                if(sources[currentIndex].track >= sources[number].track)
                                    return;
                        }
                    } else currentIndex = -1;
                      sources[number].prepare();
            
                      // Requesting the same index again reuses the existing player instead of
                      // creating a new one.
                      if(number != currentIndex) {
                        closePlayer(midiPlayer);
                        midiPlayer = createPlayer(sources[number]);
                        if(midiPlayer == null)
                          return;
                      } 
                    startPlayer(midiPlayer, number);
                  }
              }
          }
      return;
  }

  private void startPlayer(Player player, int index) {
    if(player==null) return;
    try {
        // Prefetches then realizes only from UNREALIZED. currentIndex is recorded only once start
        // is reached, and is reset to -1 if anything throws.
        if(player.getState() == Player.UNREALIZED) {
          player.prefetch(); 
          player.realize(); 
        } 
        if(player.getState() != Player.CLOSED) {
        if(index!=-1) currentIndex = index; 
            player.start();
        }
    }
    catch(Exception e) {
        if(index!=-1) currentIndex = -1; 
        closePlayer(player);
        GameMenu.logMessage("play ex "+e+"ps ="+midiPlayer.getState());
    }
  }

  public final void playResource(String sound, int mode) {
      // The name is stored before the early return, so resume can replay it later.
      resourceName = sound;
      if(mode != GameConfig.frameCount || GameScreen2.hidden)
          return;
      if(midiSupported && GameConfig.getSfxVolume() != 0) {
          closePlayer(this.player);
          currentSource = null;
	  try{ 
            currentSource = new SoundSource(resourceName, "audio/midi"); 
            currentSource.prepare(); 
            this.player = Manager.createPlayer(currentSource); 
            this.player.realize(); 
            setVolume(this.player, GameConfig.getSfxVolume()); 
          } catch (Exception ex) { 
            GameMenu.logMessage("get m player ex "+ex);
            // A creation failure turns MIDI and sound effects off for the rest of the session.
            midiSupported=false; 
            GameConfig.sfxOn=false;
            GameConfig.sfxVolume = 0; 
            this.player = null; 
            currentSource = null; 
            return;
          } try {
            if( this.player.getState() == Player.UNREALIZED) {
              this.player.prefetch(); 
              this.player.realize(); 
            } 
            if( this.player.getState() != Player.CLOSED) {
              // A loop count of -1 repeats the resource indefinitely.
              this.player.setLoopCount(-1); 
              this.player.start(); 
            } 
          } catch (Exception ex) {
            closePlayer(this.player); 
            GameMenu.logMessage("musicplay ex "+ex+"ps ="+player.getState()); 
          }
      }
  }

  private Player createPlayer(SoundSource data) {
      Player plr = null;
      try {
          plr = Manager.createPlayer(data); 
          plr.realize(); 
          setVolume(plr, GameConfig.getMusicVolume());
      } catch(Exception e) {
          // Failing to create a player disables all clips and drops the table through onPause. A
          // failed prefetch is only logged, and the player is still returned.
          initialized = false; 
          onPause();
          GameMenu.logMessage("get player ex "+e);
          return null;
      }
        try{
          plr.realize();
          plr.prefetch();
      }
        catch (Exception e){
          GameMenu.logMessage("pref ex "+e);
        }

      return plr;

  }

// добавлить звуки
  public final int lookupTrack(String url, int priority, int track) {
    if (initialized && sources != null)
    {
      // Fills the next free slot and returns its index, or -1 when clips are disabled; the table
      // has 30 slots.
      sources[sourceCount] = new SoundSource(url, "audio/x-wav");
      sources[sourceCount].priority = priority;
      sources[sourceCount].track = track;
      sourceCount += 1;
      return sourceCount - 1;
    }
    return -1;
  }

  public final void refreshVolume() {
    if (player != null) {
      setVolume(player, GameConfig.getSfxVolume());
    }
  }

  public final void onResume() {
    if (midiPlayer != null) {
      setVolume(midiPlayer, GameConfig.getMusicVolume());
    }
  }

  public final void release() {

    closePlayer(midiPlayer);
    closePlayer(player);
    onPause();
    player = null;
    currentSource = null;
  }
    
  /**
   * Besides clearing the clip table, this switches music off and zeroes its volume.
   */
  public final void onPause() {
      GameConfig.musicOn = false;
      GameConfig.musicVolume = 0;
      if(sources!=null) {
        for(int i=0; i<sources.length; i++) {
          sources[i]=null;
        }
        sources=null;
      }
      System.gc();
  }

  public final void closeCurrent()
  {
    closePlayer(player);
  }

  public final void mute()
  {
    setVolume(player, 0);
  }

  public final void resume() {
        if(GameScreen2.hidden)
            return;
        if(this.midiSupported && GameConfig.getSfxVolume() != 0) {
          // A player still running only gets the current volume; otherwise the stored resource is
          // replayed from the start.
          if( player != null && player.getState() == Player.STARTED)
            setVolume(player, GameConfig.getSfxVolume()); 
          else playResource(resourceName, GameConfig.frameCount); 
        }
    }
}
