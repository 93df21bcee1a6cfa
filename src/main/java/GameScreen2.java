import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A single canvas whose paint and key handling are routed by Engine.frameCount.
 */
public final class GameScreen2 extends Canvas {

  public GameScreen2() {
    try {
      // Any failure here exits the midlet. instance is assigned only when setup completes.
      display = Display.getDisplay(midlet.inst);
      display.setCurrent(this);
      canvasReady = true;
      setFullScreenMode(true);
      // Read after full-screen mode so the view size covers the whole screen.
      updateSize();
      instance = this;
      return;
    } catch (Exception e) {
      midlet.inst.exit();
    }
  }

  public final void paint(Graphics g) {
    // Drops a paint that starts while another is still running.
    if (painting) {
      return;
    }
    painting = true;
    g.setFont(Engine.smallFont);
    // frameCount 0 is the menu, 1 text, 2 the intro, and anything else the loading screen. The
    // menu advances one step per paint.
    if (Engine.frameCount == 0 && Engine.menuSystem != null) {
      Engine.menuSystem.draw(g);
      Engine.menuSystem.advance();
    } else if (Engine.frameCount == 1 && Engine.textFont != null) {
      Engine.textFont.draw(g);
    } else if (Engine.frameCount == 2) {
      Resources.drawIntro(g);
    } else {
      drawLoading(g);
    }
    painting = false;
  }

  public static void drawLoading(Graphics g) {
    Engine.updateMemoryStats();
    g.setColor(0);
    g.fillRect(0, 0, Engine.viewWidth, Engine.viewHeight);
    if (Engine.score > 0) {
      if (GameMenu.progressSprite != null) {
        // Scales score to a frame out of 12 against the chosen dialogColors entry, so half of it
        // gives frame 6. That entry must not be 0.
        int i = (Engine.score * 12) / Engine.dialogColors[Engine.altLayout ? 0 : 1];
        GameMenu.progressSprite.frame = i;
        GameMenu.progressSprite.setPosition((Engine.viewWidth - GameMenu.progressSprite.width) - 12, 12);
        GameMenu.progressSprite.draw(g);
        if (Engine.showPageNumber) {
          String s = (new StringBuffer()).append("").append(Engine.subMode + 1).toString();
          // Centres the page number vertically within the sprite's height.
          int j = (GameMenu.progressSprite.height - Engine.fontSet.getLineHeight()) >> 1;
          Engine.fontSet.drawWrapped(g, s, (Engine.viewWidth - (GameMenu.progressSprite.width >> 1)) - 12, j + 12, -1, 2);
        }
      } else if (GameMenu.loadingSprite != null) {
        // Cycles 12 frames, advancing one per paint.
        GameMenu.loadingSprite.frame = animFrame % 12;
        GameMenu.loadingSprite.setPosition((Engine.viewWidth - GameMenu.loadingSprite.width) - 12, 12);
        GameMenu.loadingSprite.draw(g);
        animFrame++;
        if (Engine.showPageNumber) {
          String s1 = (new StringBuffer()).append("").append(Engine.subMode + 1).toString();
          int j1 = (GameMenu.loadingSprite.height - Engine.fontSet.getLineHeight()) >> 1;
          Engine.fontSet.drawWrapped(g, s1, (Engine.viewWidth - (GameMenu.loadingSprite.width >> 1)) - 12, j1 + 12, -1, 2);
        }
      }
    }
  }

  public final void keyPressed(int keyCode) {
    // Presses are dropped until the constructor sets canvasReady; releases are not gated.
    if (canvasReady) {
      if (Engine.frameCount == 0 && Engine.menuSystem != null) {
        Engine.menuSystem.onKeyPressed(keyCode);
      } else if (Engine.frameCount == 1 && Engine.textFont != null) {
        Engine.textFont.onKeyPressed(keyCode);
      } else if (Engine.frameCount == 2) {
        Resources.handleKey(keyCode);
      }
    }
  }

  public final void keyReleased(int keyCode) {
    if (Engine.frameCount == 0 && Engine.menuSystem != null) {
      Engine.menuSystem.onKeyReleased(keyCode);
    } else if (Engine.frameCount == 1 && Engine.textFont != null) {
      Engine.textFont.onKeyReleased(keyCode);
    }
  }

  /**
   * Touch input is ignored.
   */
  public final void pointerPressed(int x, int y) {
  }

  public final void pointerReleased(int x, int y) {
  }

  public final void pointerDragged(int x, int y) {
  }

  public static void vibrate(int duration, int context) {
    // context must equal frameCount, so a request from another screen does nothing. Vibration
    // errors are swallowed.
    if (!Engine.vibrationEnabled || hidden || context != Engine.frameCount) {
      return;
    }
    try {
      display.vibrate(duration);
    } catch (Exception _ex) {
    }
  }

  public final void updateSize() {
    Engine.viewWidth = getWidth();
    Engine.viewHeight = getHeight();
  }

  public final void showNotify() {
    // hidden makes each show and hide act once. Both do nothing while Engine.soundEnabled is true.
    if (!hidden || Engine.soundEnabled) {
      return;
    }
    hidden = false;
    if (Engine.soundPlayer != null) {
      Engine.soundPlayer.resume();
    }
    if (Engine.frameCount == 0) {
      Engine.menuSystem.onShow(false, false);
    }
  }

  public final void hideNotify() {
    if (hidden || Engine.soundEnabled) {
      return;
    }
    hidden = true;
    if (Engine.soundPlayer != null) {
      Engine.soundPlayer.pause();
    }
    if (Engine.frameCount == 0 && Engine.menuSystem != null) {
      Engine.menuSystem.onHide();
    }
  }
  public static GameScreen2 instance;
  public static Display display;
  private static boolean canvasReady = false;
  public static boolean hidden = false;
  private static int animFrame = 0;
  public boolean painting = false;
}
