/*
 * Routes drawing and input to the active screen, chosen by GameState.screenMode: 0 goes to the
 * game view, 1 to the current level and 2 to Menu. Any other mode, or a missing target when
 * painting, shows a loading screen. The constructor makes this canvas current on the midlet's
 * display and publishes it through instance. Touches on a five-button bar become key codes that go
 * through keyPressed. Visibility changes pause or resume the sound and the game view through the
 * shared paused flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas {

    public static Game instance;

    public static Display display;
    /**
     * Set only once the canvas is current; keyPressed ignores keys until then, but keyReleased
     * does not check it.
     */
    private static boolean initialized;
    public static boolean hasPointerEvents = false;
    public static boolean paused = false;
    private static int frameCounter = 0;
    /**
     * Guards paint against re-entry: a paint that starts while another is still drawing returns
     * without drawing.
     */
    public boolean painting = false;

    public Game() {
        try {
            display = Display.getDisplay(midlet.inst);
            display.setCurrent(this);
            initialized = true;
            setFullScreenMode(true);
            updateSize();
            hasPointerEvents = hasPointerEvents();
            instance=this;
        } catch (Exception ex) {
            // Any exception during setup exits the midlet.
            midlet.inst.exit();
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        g.setFont(GameState.font);
        if (GameState.screenMode == 0 && GameState.gameView != null) {
            GameState.gameView.render(g);
            GameState.gameView.afterPaint();
        } else if (GameState.screenMode == 1 && GameState.currentLevel != null) {
            GameState.currentLevel.render(g);
        } else if (GameState.screenMode == 2) {
            Menu.render(g);
        } else {
            renderFrame(g);
        }
        painting = false;
    }

    // Loading screen: black background with an animated spinner in the top-right corner
    public static void renderFrame(Graphics g) {
        GameState.prepareFrame();
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        if (GameState.loadingProgress > 0 && Level.loadingSprite != null) {
            // The spinner loops through 12 frames and moves on one frame per loading paint;
            // frameCounter is never reset, so the animation resumes where it stopped.
            Level.loadingSprite.frame = frameCounter % 12;
            // Keeps a 12-pixel margin from the top and right edges.
            Level.loadingSprite.setPosition(GameState.screenWidth - Level.loadingSprite.width - 12, 12);
            Level.loadingSprite.render(g);
            ++frameCounter;
            if (GameState.showLevelNumber && Settings.isAlternateLayout()) {
                final String num = "" + (GameState.levelIndex + 1);
                // Centres the 1-based level number on the spinner. Subtraction binds tighter than
                // the shift, so a 40-pixel sprite and a 10-pixel font give y = (30 >> 1) + 12 =
                // 27.
                GameState.bitmapFont.drawString(g, num, GameState.screenWidth - (Level.loadingSprite.width >> 1) - 12, (Level.loadingSprite.height - GameState.bitmapFont.getHeight() >> 1) + 12, -1, 2);
            }
        }
    }

    @Override
    public final void keyPressed(int key) {
        // Some devices report the select key as -20
        if (key == -20) {
            // Maps this code to fireKey, so every screen sees a single select code.
            key = GameState.fireKey;
        }
        if (initialized) {
            if (GameState.screenMode == 0 && GameState.gameView != null) {
                GameState.gameView.handleKeyPressed(key);
            } else if (GameState.screenMode == 1 && GameState.currentLevel != null) {
                GameState.currentLevel.handleKeyPressed(key);
            } else if (GameState.screenMode == 2) {
                Menu.handleKeyPressed(key);
            }
        }
    }

    @Override
    public final void keyReleased(int key) {
        if (key == -20) {
            key = GameState.fireKey;
        }
        // Unlike presses, releases do not wait for initialized and are never sent to the menu.
        if (GameState.screenMode == 0 && GameState.gameView != null) {
            GameState.gameView.handleKeyReleased(key);
        } else if (GameState.screenMode == 1 && GameState.currentLevel != null) {
            GameState.currentLevel.handleKeyReleased(key);
        }
    }

    // Touches on the on-screen button bar are translated into key presses
    @Override
    public final void pointerPressed(int x, int y) {
        // Only the game view and the level screen with screenId 34 accept touches.
        if (GameState.screenMode == 0
                || (GameState.screenMode == 1 && GameState.currentLevel != null && GameState.currentLevel.screenId == 34)) {
            int axisX = x;
            int axisY = y;
            int kk = 0;
            // The bar has five equal columns, each a fifth of the width, in a band
            // softKeyBar.height tall that ends at seven eighths of the height. On a 240x320 screen
            // the columns are 48 pixels wide and the band ends at y 280. A shared edge such as x
            // 48 belongs to the left column, because the first matching test wins.
            int buttonWidth = GameState.screenWidth / 5;
            if (axisX >= 0 && axisX <= buttonWidth && axisY >= 7 * GameState.screenHeight / 8 - Settings.softKeyBar.height && axisY <= 7 * GameState.screenHeight / 8) {
                kk = GameState.leftSoftKey;
            } else if (axisX >= buttonWidth && axisX <= buttonWidth * 2 && axisY >= 7 * GameState.screenHeight / 8 - Settings.softKeyBar.height && axisY <= 7 * GameState.screenHeight / 8) {
                // The second button sends '1' in the alternate layout and '9' otherwise.
                kk = Settings.isAlternateLayout()?'1':'9';       
            } else if (axisX >= buttonWidth * 2 && axisX <= buttonWidth * 3 && axisY >= 7 * GameState.screenHeight / 8 - Settings.softKeyBar.height && axisY <= 7 * GameState.screenHeight / 8) {
                kk = '0';
            } else if (axisX >= buttonWidth*3 && axisX <= buttonWidth * 4 && axisY >= 7 * GameState.screenHeight / 8 - Settings.softKeyBar.height && axisY <= 7 * GameState.screenHeight / 8) {
                kk = '#';
            } else if (axisX >= buttonWidth*4 && axisX <= buttonWidth * 5 && axisY >= 7 * GameState.screenHeight / 8 - Settings.softKeyBar.height && axisY <= 7 * GameState.screenHeight / 8) {
                kk = '*';
            }
            // A touch outside all five buttons leaves kk at 0 and sends no key.
            if (kk != 0) {
                this.keyPressed(kk);
            }
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
    }

    @Override
    public final void pointerDragged(int x, int y) {
    }

    public static void vibrate(final int milliseconds, final int index) {
        // Vibration is dropped when it is disabled, while paused, or when index differs from the
        // current screenMode, so a screen that is not shown cannot vibrate.
        if (GameState.vibrationEnabled && !paused && index == GameState.screenMode) {
            try {
                // Exceptions from the vibrator are ignored.
                display.vibrate(milliseconds);
            } catch (Exception ex) {
            }
        }
    }

    public final void updateSize() {
        GameState.screenWidth = this.getWidth();
        GameState.screenHeight = this.getHeight();
    }

    @Override
    public final void showNotify() {
        // Nothing happens while GameState.transitioning is set; GameShutdownThread clears it when
        // teardown ends.
        if (paused && !GameState.transitioning) {
            paused = false;
            if (GameState.soundPlayer != null) {
                GameState.soundPlayer.resume();
            }
            if (GameState.screenMode == 0 && GameState.gameView != null) {
                GameState.gameView.resume(false, false);
            }
        }
    }

    @Override
    public final void hideNotify() {
        // The paused flag makes repeated hide events pause only once, until showNotify clears it.
        if (!paused && !GameState.transitioning) {
            paused = true;
            if (GameState.soundPlayer != null) {
                GameState.soundPlayer.pause();
            }
            if (GameState.screenMode == 0 && GameState.gameView != null) {
                GameState.gameView.pause();
            }
        }
    }
}
