/*
 * On-screen keyboard that edits the label of a menu Piece. setup stores the owning GameMenu and
 * loads the keyboard and highlight images. open positions the keyboard for a Piece. handleKey
 * moves a cursor over keys 0 to 39 or edits the label, and animate eases the keyboard and
 * highlight toward their targets each frame before render draws them. setup must come before open,
 * because open reads keyboardImage's frame size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextEntryMenu
{
    public static Piece menuOwner;
    private static int keyCodeBackspace = -8;
    private static int cursorIndex;
    private static int maxCursor = 39;
    private static int maxLength = 10;
    private static int minLength = 1;
    private static int targetX;
    private static int targetY;
    private static int curX;
    private static int curY;
    private static int stepX;
    private static int stepY;
    private static int highlightType;
    private static Sprite keyboardImage = null;
    private static Sprite keyboardHighlight = null;
    private static GameMenu currentText;

    private static int menuX;
    private static int menuY;
    private static int startX;
    private static int startY;
    private static int offsetX;
    private static int offsetTarget;
    private static boolean shiftMode;

    public static void setup(GameMenu text) {
        currentText = text;
        try {
            Image img = Image.createImage("/menu/keyboard.png");
            keyboardImage = new Sprite(img);
            Image img2 = Image.createImage("/menu/keyb2.png");
            keyboardHighlight = new Sprite(img2, 65, 37);
        } catch (Exception ex) {
            new StringBuffer().append("keyboard: ").append(ex.toString()).toString();
        }
    }

    /**
     * Up and down move by 10 and left and right by 1, with jumps between the grid and the wide
     * keys: up from 39 goes to 35, down from 29 goes to 38, and left from 0 goes to 1. Select or 5
     * deletes at index 0, confirms at 30 once the label has minLength characters, and otherwise
     * types. Soft keys, fire and back cancel.
     */
    public static void handleKey(int key) {
        int gKeyCode = GameScreen2.instance.getGameAction(key);
        boolean backspace = false;
        String text = menuOwner.label;
        if ((gKeyCode == 1) || (key == 50)) {
            if (cursorIndex == 39) {
                cursorIndex = 35;
            } else if ((cursorIndex -= 10) < 0) {
                cursorIndex = 0;
            }
        } else if ((gKeyCode == 6) || (key == 56)) {
            if (cursorIndex == 29) {
                cursorIndex = 38;
            } else if ((cursorIndex += 10) > maxCursor) {
                cursorIndex = maxCursor;
            }
        } else if ((gKeyCode == 2) || (key == 52)) {
            if (cursorIndex == 39) {
                cursorIndex = 31;
            } else if (cursorIndex == 0) {
                cursorIndex = 1;
            } else if (--cursorIndex < 0) {
                cursorIndex = 0;
            }
        } else if ((gKeyCode == 5) || (key == 54)) {
            if (cursorIndex == 38) {
                cursorIndex = 30;
            } else if (++cursorIndex > maxCursor) {
                cursorIndex = maxCursor;
            }
        } else if ((gKeyCode == 8) || (key == 53)) {
            if (cursorIndex == 0) {
                backspace = true;
            } else if (cursorIndex == 30) {
                if (text.length() >= minLength) {
                    currentText.onDialogDone(true);
                    return;
                }
            } else if ((text.length() < maxLength) || (currentText.screenMode != 33)) {
                // Keys by cursor index; index 0 is backspace and 30 confirms
                String keystring = "_1234567890qwertyuiopasdfghjkl_zxcvbnm- ";
                if ((!shiftMode) || (cursorIndex <= 10)) {
                    text += keystring.charAt(cursorIndex) + "";
                }
            }
        } else if (key == keyCodeBackspace) {
            backspace = true;
        } else if ((key == GameConfig.keyLeftSoft) || (key == GameConfig.keyRightSoft) || (key == GameConfig.keyFire) || (key == GameConfig.keyBack))
        {
            currentText.onDialogDone(false);
            return;
        }

        // Recomputes the highlight target after every key, even when the cursor did not move.
        updateCursor();

        if ((backspace) && (text.length() > 0)) {
            text = text.substring(0, text.length() - 1);
        }
        // In screenMode 33 a non-empty label gets a capital first letter, so "abc" becomes "Abc".
        // Other modes store the text unchanged.
        if ((!text.equals("")) && (currentText.screenMode == 33)) {
            if (text.length() == 1) {
                menuOwner.label = text.toUpperCase();
            } else {
                menuOwner.label = (text.substring(0, 1).toUpperCase() + text.substring(1, text.length()));
            }
        }
        else {
            menuOwner.label = text;
        }
    }

    /**
     * The gap splits the leftover space into thirds, with 20 px added on screens 132 wide or less.
     * With displayWidth 176, a frame width of 100 and a cell height of 16, gap = 20 and startY =
     * 56. menuY starts at displayWidth, so animate slides the keyboard in. The highlight starts on
     * key 1 with no travel.
     */
    public static void open(Piece menuItem, boolean shift) {
        menuOwner = menuItem;
        shiftMode = shift;

        int gap;
        if (GameConfig.displayWidth > 132) {
            gap = ((GameConfig.displayWidth - keyboardImage.frameWidth - menuOwner.getCellHeight()) / 3);
        } else
            gap = ((GameConfig.displayWidth - keyboardImage.frameWidth - menuOwner.getCellHeight() + 20) / 3);
        currentText.targetCamY += gap;
        startY = (GameConfig.displayWidth - keyboardImage.frameWidth - gap);
        startX = ((GameConfig.displayHeight - keyboardImage.frameHeight) / 2);
        menuY = GameConfig.displayWidth;
        menuX = startX;
        offsetX = (offsetTarget = 0);
        cursorIndex = 1;
        updateCursor();
        targetX = curX;
        targetY = curY;
    }

    /**
     * Keys are 13 px apart. Keys 1–10 sit at +13, 11–20 at +26, 21–29 at +39 shifted 3 px, and
     * 31–38 at +52 shifted 6 px. Keys 30, 39 and 0 use highlight frames 3, 1 and 2. Key 23 sits at
     * startX + 29, startY + 39. Each step is a third of the distance, at least 1.
     */
    private static void updateCursor()
    {
        int tx = startX;
        int ty = startY;
        highlightType = 0;
        if ((cursorIndex > 0) && (cursorIndex <= 10)) {
            tx += (cursorIndex - 1) * 13;
            ty += 13;
        } else if ((cursorIndex >= 11) && (cursorIndex <= 20)) {
            tx += (cursorIndex - 11) * 13;
            ty += 26;
        } else if ((cursorIndex >= 21) && (cursorIndex <= 29)) {
            tx += (cursorIndex - 21) * 13 + 3;
            ty += 39;
        } else if ((cursorIndex >= 31) && (cursorIndex <= 38)) {
            tx += (cursorIndex - 31) * 13 + 6;
            ty += 52;
        } else if (cursorIndex == 30) {
            tx += 104 + 7;
            ty += 39;
            highlightType = 3;
        } else if (cursorIndex == 39) {
            tx += (cursorIndex - 36) * 13;
            ty += 66;
            highlightType = 1;
        } else if (cursorIndex == 0) {
            tx += 104;
            ty--;
            highlightType = 2;
        }

        curX = (tx - 4);
        curY = (ty - 1);
        stepX = Math.max(1, Math.abs(targetX - curX) / 3);
        stepY = Math.max(1, Math.abs(targetY - curY) / 3);

        // Keyboard wider than the screen: scroll it toward the cursor
        if (startX < 0) {
            tx = curX;
            // With displayHeight 128, the half-width is 64. A cursor at x 0 gives an offset target
            // of 24, at 64 it gives 0, and at 128 it gives -24.
            offsetTarget = ((GameConfig.displayHeight / 2 - tx) * 24 / (GameConfig.displayHeight / 2));
        }
    }

    /**
     * Both sprites are shifted by offsetX, so the highlight scrolls together with the keyboard.
     */
    public static void render(Graphics g) {
        keyboardImage.frameIndex = 0;
        keyboardImage.setDrawPosition(menuX + offsetX, menuY);
        keyboardImage.draw(g);

        keyboardHighlight.frameIndex = highlightType;
        keyboardHighlight.setDrawPosition(targetX + offsetX, targetY);
        keyboardHighlight.draw(g);
    }

    /**
     * The keyboard halves its distance to its start position each frame, and offsetX moves a
     * quarter of the way toward offsetTarget. The highlight moves by its step and is clamped at
     * the cursor position, so it never overshoots.
     */
    public static void animate() {
        menuX = ((startX + menuX) / 2);
        menuY = ((startY + menuY) / 2);
        offsetX = ((offsetX * 3 + offsetTarget) / 4);

        if (targetX < curX) {
            targetX += stepX;
            if (targetX >= curX) targetX = curX;
        } else if (targetX > curX) {
            targetX -= stepX;
            if (targetX <= curX) { targetX = curX;
            }
        }
        if (targetY < curY) {
            targetY += stepY;
            if (targetY >= curY) targetY = curY;
        } else if (targetY > curY) {
            targetY -= stepY;
            if (targetY <= curY) targetY = curY;
        }
    }
}
