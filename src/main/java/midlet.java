/*
 * Application entry point for the MIDlet. The first startApp builds the Platform object, and later
 * calls run a one-time setup that creates the screen, random source, font and sound player and
 * starts the menu music. destroyApp releases sound and clears the display.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class midlet extends MIDlet {
    
    public static midlet inst;
    
    public static boolean qPaused =false;
    
    public static boolean qAppStarted = false;
    
    public static int _D_D = 0;

    protected void startApp() {
            if(_D_D==0) {
                new Platform(this)._e();
                _D_D++;
            } else
                _d_d();
    }

    protected void pauseApp() {} 

    protected void destroyApp(boolean unconditional) { 
	GameConfig.soundEnabled=true; 
        GameScreen2.display.setCurrent(null); 
	GameConfig.world = null; 
	if (GameConfig.soundPlayer != null) {
            GameConfig.soundPlayer.release(); 
	} 
    }

    public void init() {
        // A missing version attribute becomes an empty string, so GameConfig.version is not null
        // afterwards.
        GameConfig.version = getAppProperty("MIDlet-Version");
        if (GameConfig.version == null)
          GameConfig.version = "";

       GameConfig.updateMemoryStats();
    }

    public void exit()
    {
    // Signals destruction first, then releases the sound player through destroyApp.
    notifyDestroyed();
      this.destroyApp(true);
    }

    public void _c_c() {
    }

    public void _d_d() {
        // qAppStarted makes the setup run once, however often startApp is called.
        if(!qAppStarted) {
            qAppStarted=true;

            midlet.inst = this;
            GameConfig.random = new Random();

            GameConfig.smallFont = Font.getFont(0, 0, 8);
          GameConfig.canvas = new GameScreen2();
            Resources.loadIntro();

            // Set before the music call because playResource plays only when its mode equals
            // frameCount; the value 2 here matches the 2 passed below.
            GameConfig.frameCount = 2;
            GameConfig.soundPlayer = new SoundPlayer();
          GameMenu.loadSettings();
          GameConfig.soundPlayer.playResource("/midi/music_menu.mid", 2);
            Resources.startIntro();
        }
    }


    public void _a_a() {
        this._c_c();
    }

    public void _b_b() {
        this._d_d();
    }

}
