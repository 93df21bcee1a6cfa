/*
 * Full-screen canvas that routes painting and input by GameState.frameCounter: 0 to the game
 * engine, 1 to the progress menu, 2 to Presenter, otherwise the loading HUD. Touch presses are
 * hit-tested against on-screen button rectangles and menu entries and turned into key codes that
 * re-enter through keyPressed, so touch and keypad share one path, and the release sends the
 * matching keyReleased. hideNotify and showNotify pause and resume sound and the engine through
 * the static paused flag, which vibrate also checks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
	public GameCanvas() {
		// Any failure during setup quits the MIDlet; instance is only set once every earlier step
		// has succeeded.
		try {
			GameCanvas.display = Display.getDisplay(midlet.instance);
			GameCanvas.display.setCurrent(this);
			started = true;
			setFullScreenMode(true);
			updateScreenSize();
			hasPointer = hasPointerEvents();
			instance = this;
		} catch (Exception exception) {
			midlet.instance.quit();
		}
		return;
	}

	//这是canvas的paint方法，MIDlets使用这个绘图的输出，有点像 MIDP提供的2D图形API函数
	public final void paint(Graphics g) {
		// The painting flag drops a repaint that arrives while one is still in progress.
		if (!painting) {
			painting = true;
			g.setFont(GameState.defaultFont);
			if (GameState.frameCounter == 0 && GameState.gameEngine != null) {
				GameState.gameEngine.render(g);//游戏引擎
				GameState.gameEngine.afterRender();
			} else if (GameState.frameCounter == 1 && GameState.progress != null) {
				GameState.progress.render(g);//菜单界面
			} else if (GameState.frameCounter == 2) {
				Presenter.render(g);//表示层
			} else {
				paintHud(g);//加载画面
			}
			painting = false;
		}
	}

	public static void paintHud(Graphics g) {
		GameState.updateMemoryStats();
		g.setColor(0);
		// menuIndex and menuCount hold the canvas width and height (see updateScreenSize), so this
		// clears the whole screen to black.
		g.fillRect(0, 0, GameState.menuIndex,GameState.menuCount);
		if (GameState.selectedLevel > 0) {

			if (GameMenu.loadGameSprite != null) {
				int ai[] = GameState.levelBounds;
				// levelBounds is read at index 0 in fullscreen and 1 otherwise; selectedLevel is
				// scaled into 12 frames, e.g. selectedLevel 5 with a bound of 20 gives frame 3.
				byte byte0 = !GameState.fullscreen ? (byte) 1 : 0;
				int i = GameState.selectedLevel * 12 / ai[byte0];
				GameMenu.loadGameSprite.frameIndex = i;
				GameMenu.loadGameSprite.setDrawPosition(GameState.menuIndex - GameMenu.loadGameSprite.frameWidth - 12,
						12);
				GameMenu.loadGameSprite.draw(g);
				if (GameState.paused && GameWorld.isCompactLayout()) {
					// mapSeedHigh + 1 is drawn centred on the sprite, x at its middle and y offset
					// by half the gap between sprite height and font line height.
					String s = (new StringBuffer()).append(GameState.mapSeedHigh + 1).toString();
					GameState.bitmapFont.drawString(g, s,
							GameState.menuIndex
							- (GameMenu.loadGameSprite.frameWidth >> 1) - 12,
							((GameMenu.loadGameSprite.frameHeight - GameState.bitmapFont
									.getLineHeight()) >> 1) + 12, -1, 2);
				}
			} else if (GameMenu.menuSprite != null) {
				// Without a level the sprite cycles through 12 frames using the private
				// frameCounter, advancing one frame per paint.
				GameMenu.menuSprite.frameIndex = frameCounter % 12;
				GameMenu.menuSprite.setDrawPosition(GameState.menuIndex - GameMenu.menuSprite.frameWidth - 12,
						12);
				GameMenu.menuSprite.draw(g);
				frameCounter++;
				if (GameState.paused && GameWorld.isCompactLayout()) {
					String s = (new StringBuffer())
							.append(GameState.mapSeedHigh + 1)
							.toString();
					GameState.bitmapFont.drawString(g, s, GameState.menuIndex
							- (GameMenu.menuSprite.frameWidth >> 1) - 12,
							((GameMenu.menuSprite.frameHeight - GameState.bitmapFont.getLineHeight()) >> 1) + 12, -1, 2);
				}
			}
		}
	}

	public final void keyPressed(int code) {
		if (started) {
			// -20 is treated as the right soft key and -21 is swallowed, here and in keyReleased.
			if (code == -20) {
				code = GameState.keyRightSoft;
			}
			if (code == -21) {
				return;
			}
			if (GameState.frameCounter == 0 && GameState.gameEngine != null) {
				GameState.gameEngine.handleKeyPressed(code);
				return;
			}
			if (GameState.frameCounter == 1 && GameState.progress != null) {
				GameState.progress.handleKeyPressed(code);
				return;
			}
			// Presenter gets presses only; keyReleased has no branch for screen 2.
			if (GameState.frameCounter == 2) {
				Presenter.handleKey(code);
			}
		}
	}

	/**
	 * Unlike keyPressed, no started check guards this.
	 */
	public final void keyReleased(int code) {
		if (code == -20) {
			code = GameState.keyRightSoft;
		}
		if (code == -21) {
			return;
		}
		if (GameState.frameCounter == 0 && GameState.gameEngine != null) {
			GameState.gameEngine.handleKeyReleased(code);
			return;
		}
		if (GameState.frameCounter == 1 && GameState.progress != null) {
			GameState.progress.handleKeyReleased(code);
		}
	}

	public final void pointerPressed(int x, int y) {
		if (!hasPointer) {
			return;
		}
		lastX = x;
		lastY = y;
		// On the first touch, while firstPress is still set, holdUntil is put 50 time units ahead
		// and the press counters are reset.
		if (firstPress) {
			holdUntil = GameWorld.currentTime + 50L;
			firstPress = false;
			pressCount = 0;
			pressPhase = 2;
			pressedSlot = -1;
		}
		int keycode = 0;
		// Buttons are tested on the game screen, or on the menu at screenState 34; each is half
		// the screen width wide and buttonY[0] - buttonY[1] tall, so button 0 spans buttonY[0] to
		// 2*buttonY[0] - buttonY[1].
		if (GameState.frameCounter == 0
				|| GameState.frameCounter == 1
				&& GameState.progress.screenState == 34) {
			if (x >= GameWorld.buttonX[0]
					&& x <= GameWorld.buttonX[0] + GameState.menuIndex / 2
					&& y >= GameWorld.buttonY[0]
					&& y <= 2 * GameWorld.buttonY[0] - GameWorld.buttonY[1]) {
				if (GameState.frameCounter == 1
						&& GameState.progress.screenState == 34) {
					keycode = GameState.keyNum5;
					pressedSlot = -2;
				} else {
					// 48, 57, 42 and 35 are the MIDP Canvas codes for keys 0, 9, star and pound;
					// pressedSlot records the button, with altMode choosing slot 0 instead of 4.
					keycode = 48;
					pressedSlot = !altMode ? 4 : 0;
				}
			} else if (!GameWorld.isCompactLayout()
					&& x >= GameWorld.buttonX[1]
					&& x <= GameWorld.buttonX[1] + GameState.menuIndex / 2
					&& y >= GameWorld.buttonY[1]
					&& y <= GameWorld.buttonY[0]) {
				// Button 1 spans buttonY[1] to buttonY[0] and is only tested outside the compact
				// layout; on screen 34 it confirms like button 0.
				if (GameState.frameCounter == 1
						&& GameState.progress.screenState == 34) {
					keycode = GameState.keyNum5;
					pressedSlot = -2;
				} else {
					keycode = 57;
					pressedSlot = 1;
				}
			} else if (x >= GameWorld.buttonX[2]
							&& x <= GameWorld.buttonX[2] + GameState.menuIndex / 2
							&& y >= GameWorld.buttonY[2]
							&& y <= GameWorld.buttonY[2] + GameWorld.buttonY[0]
									- GameWorld.buttonY[1]) {
				// On screen 34, a press on button 2 or 3 inside the box sets slot -2 and sends no
				// key; outside the box the button's key is still sent.
				if (GameState.frameCounter == 1
						&& GameState.progress.screenState == 34
						&& x >= GameWorld.boxX
						&& x <= GameWorld.boxX + GameWorld.boxWidth
						&& y >= GameWorld.boxY
						&& y <= GameWorld.boxY + GameWorld.boxHeight) {
					pressedSlot = -2;
				} else {
					keycode = 42;
					pressedSlot = 2;
				}
			} else if (x >= GameWorld.buttonX[3]
							&& x <= GameWorld.buttonX[3] + GameState.menuIndex / 2
							&& y >= GameWorld.buttonY[3]
							&& y <= GameWorld.buttonY[3] + GameWorld.buttonY[0]
									- GameWorld.buttonY[1]) {
				if (GameState.frameCounter == 1
						&& GameState.progress.screenState == 34
						&& x >= GameWorld.boxX
						&& x <= GameWorld.boxX + GameWorld.boxWidth
						&& y >= GameWorld.boxY
						&& y <= GameWorld.boxY + GameWorld.boxHeight) {
					pressedSlot = -2;
				} else {
					keycode = 35;
					pressedSlot = 3;
				}
			} else if (GameState.frameCounter == 1
					&& GameState.progress.screenState == 34) {
				// On screen 34 a press outside every button confirms with keyNum5; on the game
				// screen keycode stays 0 and nothing is sent.
				keycode = GameState.keyNum5;
				pressedSlot = -2;
			}
		}
		if (GameState.frameCounter == 1) {
			// Menu entries are checked after the buttons, so a menu hit overrides a button key
			// found above; only visible, selectable entries with index within itemCount count.
			for (int j = 0; j < GameState.progress.items.length; j++) {
				MenuEntry menuentry1;
				if ((menuentry1 = GameState.progress.items[j]) != null
						&& menuentry1.isInActiveBranch()
						&& !menuentry1.isStatusType()
						&& menuentry1.type != 54
						&& menuentry1.index <= GameState.progress.itemCount) {
					if (x >= menuentry1.hitX
							&& x <= menuentry1.hitX
									+ menuentry1.getWidth()
							&& y >= menuentry1.hitY
							&& y <= menuentry1.hitY
									+ menuentry1.getHeight()) {
						// Tapping the selected entry confirms it; tapping another calls
						// getBtWeaponCount with its index and sends no key.
						if (menuentry1.index == GameState.progress.selectedItem) {
							keycode = GameState.keyNum5;
							break;
						}
						GameState.progress
								.getBtWeaponCount(menuentry1.index);
						keycode = 0;
						break;
					}
					// Strips arrowCellW wide left and right and arrowCellH tall above and below
					// the entry map to keyNum4, keyNum6, keyNum2 and keyNum8, only for the
					// selected entry and not on screen 34; a strip of another entry keeps the
					// search going.
					if (x >= menuentry1.hitX - GameState.progress.arrowCellW
					&& x <= menuentry1.hitX
					&& y >= menuentry1.hitY
					&& y <= menuentry1.hitY
					+ menuentry1.getHeight()
					&& (GameState.frameCounter != 1 || GameState.progress.screenState != 34)) {
				if (menuentry1.index == GameState.progress.selectedItem) {
					keycode = GameState.keyNum4;
					break;
				}
			} else if (x >= menuentry1.hitX
					+ menuentry1.getWidth()
					&& x <= menuentry1.hitX
					+ menuentry1.getWidth()
					+ GameState.progress.arrowCellW
					&& y >= menuentry1.hitY
					&& y <= menuentry1.hitY
					+ menuentry1.getHeight()
					&& (GameState.frameCounter != 1 || GameState.progress.screenState != 34)) {
				if (menuentry1.index == GameState.progress.selectedItem) {
					keycode = GameState.keyNum6;
					break;
				}
			} else if (x >= menuentry1.hitX
					&& x <= menuentry1.hitX
					+ menuentry1.getWidth()
					&& y >= menuentry1.hitY - GameState.progress.arrowCellH
					&& y <= menuentry1.hitY
					&& (GameState.frameCounter != 1 || GameState.progress.screenState != 34)) {
				if (menuentry1.index == GameState.progress.selectedItem) {
					keycode = GameState.keyNum2;
					break;
				}
			} else if (x >= menuentry1.hitX
			&& x <= menuentry1.hitX
			+ menuentry1.getWidth()
			&& y >= menuentry1.hitY
			+ menuentry1.getHeight()
			&& y <= menuentry1.hitY
			+ menuentry1.getHeight()
			+ GameState.progress.arrowCellH
			&& (GameState.frameCounter != 1 || GameState.progress.screenState != 34)
			&& menuentry1.index == GameState.progress.selectedItem) {
				keycode = GameState.keyNum8;
				break;
			}
				}
			}
		}
		// Kept so pointerReleased releases the same key.
		pendingKey = keycode;
		if (pendingKey != 0) {
			keyPressed(pendingKey);
		}
		return;
	}

	public final void pointerReleased(int x, int y) {
		if (hasPointer) {
			if (pendingKey != 0) {
				keyReleased(pendingKey);
			}
			dragged = false;
			dragDistance = 0;
		}
	}

	public final void pointerDragged(int x, int y) {
		if (hasPointer) {
			int i = x - lastX;
			int j = y - lastY;
			if (!dragged && (i != 0 || j != 0)) {
				// Movement is summed as Manhattan distance until it passes 25 pixels, e.g. moves
				// of (10,5) then (8,4) total 27 and mark a drag; release resets it.
				dragDistance += Math.abs(i) + Math.abs(j);
				if (dragDistance > 25) {
					dragged = true;
					dragDistance = 0;
				}
			}
			lastX = x;
			lastY = y;
		}
	}

	public static void vibrate(int time, int screen) {
		// Vibrates only when enabled, not paused, and when the caller's screen number is current;
		// device errors are ignored.
		if (!GameState.vibrationOn || paused || screen != GameState.frameCounter) {
			return;
		}
		try {
			display.vibrate(time);
		} catch (Exception exception) {
		}
		return;
	}

	public final void updateScreenSize() {
		GameState.menuIndex = getWidth();
		GameState.menuCount = getHeight();
	}

	public final void showNotify() {
		// ignoreNotify suppresses both notifications, and the paused check makes repeated calls
		// no-ops.
		if (!paused || GameState.ignoreNotify) {
			return;
		}
		paused = false;
		if (GameState.soundManager != null) {
			GameState.soundManager.resume();
		}
		if (GameState.frameCounter == 0 && GameState.gameEngine != null) {
			// The engine is re-prepared only when the game screen is current, as hideNotify pauses
			// it only then.
			GameState.gameEngine.prepare(false,false);
		}
		return;
	}

	public final void hideNotify() {
		if (paused || GameState.ignoreNotify) {
			return;
		}
		paused = true;
		if (GameState.soundManager != null) {
			GameState.soundManager.pause();
		}
		if (GameState.frameCounter != 0 || GameState.gameEngine == null) {
			return;
		}
		GameState.gameEngine.pause();
		return;
	}

	public static boolean hasPointer;
	public boolean painting;
	public static long holdUntil;
	public static boolean firstPress = true;
	public static int pressPhase = 3;
	public static int pressCount;
	/**
	 * -1 means no button; -2 marks a press consumed by menu screen 34.
	 */
	public static int pressedSlot = -1;
	private int pendingKey;
	public static boolean altMode;
	public static boolean paused;
	private static boolean started;
	public static GameCanvas instance;
	public static Display display;
	private static boolean dragged;
	private static int lastX;
	private static int lastY;
	private static int dragDistance;
	/**
	 * Frame counter for the paintHud sprite, separate from GameState.frameCounter.
	 */
	private static int frameCounter;
}
