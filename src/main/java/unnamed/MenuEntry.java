/*
 * Represents one entry of a GameMenu screen, with every behaviour chosen by its numeric type. The
 * constructors read the entry's current value or label from GameState and size it. tick() eases
 * the drawn position toward targetX/targetY and animates the arrow offsets and the press flash.
 * draw() renders the entry and records hitX/hitY, while adjust() steps value between getMinValue()
 * and getMaxValue(), or buys and sells for types 42 and 36, then writes the result back to
 * GameState. The owner menu supplies the shared selection, layout and sprite state, and
 * atMax/atMin are refreshed only by adjust() and reset().
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Menu entry: has type, position, value; animates toward target position
public final class MenuEntry {

    static {
        int[] x = {16, 9, 3, 0, 0, 4, 10, 17, 24, 28};
        int[] y = {29, 28, 24, 18, 10, 4, 0, 0, 3, 9};
    }

    /**
     * Selects every branch in this class through equality tests; an unlisted type falls through to
     * the default cell size, no icon and empty text.
     */
    public int type;
    public int index;
    public int value;              // current value
    /**
     * For type 42, a value of -1 is treated as its own minimum instead of baseLevel.
     */
    public int baseLevel;          // minimum value for types 42 and 36
    public String label = "";

    /**
     * Supplies selectedItem, screenState, cell and arrow sizes, playerUnit, items and the currency
     * calls that draw() and adjust() depend on.
     */
    private GameMenu owner;
    /**
     * Changes only through tick() or the setters; draw() treats it as the entry's centre, not its
     * top-left corner.
     */
    private int posX;              // current animated position
    private int posY;
    public int targetX;            // target position
    public int targetY;
    /**
     * Reassigned several times inside draw(), so the last branch that runs decides the final
     * value; a culled entry keeps the centre written before the visibility test.
     */
    public int hitX, hitY;         // last drawn position
    public boolean disabled = false;

    private int idleTicks;         // ticks since last selected (capped at 9)

    /**
     * draw() shows press frames while this is set, and tick() clears it once pressTimer passes 3.
     */
    public boolean pressed;        // pressed flash state
    public int pressTimer;         // press flash tick counter

    /**
     * Each grows by 4 per tick up to maxOff; offsetX shrinks back while atMax and offsetY while
     * atMin, pulling the matching arrow in.
     */
    private int offsetX, offsetY;  // animated arrow offsets
    private boolean atMax;         // value == max
    public boolean atMin;          // value == min

    /**
     * The same parity also picks whether tick() limits the offsets by half the width or by half
     * the height.
     */
    public int blinkPhase;         // layout orientation: odd = horizontal, even = vertical
    /**
     * Only used when the entry is neither a status type, pressed nor selected; it then shifts the
     * frame to 5 + frameOffset.
     */
    public int frameOffset;        // per-item sprite frame offset

    /**
     * Index into owner.items that isInActiveBranch() compares across up to three ancestor levels;
     * a selected item with parent -1 makes that test false.
     */
    public int parent;             // navigation tree parent index
    public int extent;
    /**
     * Fixed by computeLayout() at construction; getWidth()/getHeight() replace them with the owner
     * cell size for type 53 on its own screen.
     */
    private int width, height;

    public int extra;

    /**
     * parent is 0 here, and the label is set before computeLayout() so that type 54 can measure
     * it; types 33 and 39 then overwrite the label.
     */
    public MenuEntry(int idx, GameMenu owner, int type, String label) {
        this.index = idx;
        this.owner = owner;
        this.type = type;
        this.parent = 0;
        this.label = label;
        computeLayout();
    }

    /**
     * The label stays "" here, so a type 54 entry built this way is sized from empty text.
     */
    public MenuEntry(int idx, GameMenu owner, int type, int parent) {
        this.index = idx;
        this.owner = owner;
        this.type = type;
        this.parent = parent;
        computeLayout();
    }

    /**
     * Runs once per construction, so a later GameState change is not reflected until the entry is
     * rebuilt.
     */
    private void computeLayout() {
        if (type == 10) {
            // Volumes are stored in tens, so a stored 70 becomes step 7 of 0..10.
            value = GameState.getMusicVolume() / 10;
        } else if (type == 24) {
            value = GameState.getSfxVolume() / 10;
        } else if (type == 11) {
            value = GameState.hintsEnabled ? 1 : 0;
        } else if (type == 37) {
            value = GameState.autoSave ? 1 : 0;
        } else if (type == 18) {
            // Inverted mapping: fullscreen true gives 0, matching adjust(), which sets fullscreen
            // when value is 0.
            value = GameState.fullscreen ? 0 : 1;
        } else if (type == 60) {
            value = GameState.ericssonDetected ? 1 : 0;
        } else if (type == 29) {
            value = GameState.cursorMode;
        } else if (type == 28) {
            value = GameState.cursorY;
        } else if (type == 27) {
            value = GameState.cursorX;
        } else if (type == 33) {
            label = GameState.playerName;
        } else if (type == 39) {
            // Built once, so the shown count is frozen at construction.
            label = "SMS = " + owner.getSmsCount() + Unit2.getSoundCode(0);
        } else if (type == 17) {
            value = GameState.mapSeedHigh;
        } else if (type == 47) {
            value = GameState.running ? 1 : 0;
        } else if (type == 43) {
            value = GameState.ericssonFix ? 1 : 0;
        } else if (type == 30) {
            value = GameState.tutorialShown ? 1 : 0;
        } else if (type == 58) {
            value = GameState.mapSelected;
        } else if (type == 59) {
            value = GameState.language;
        } else if (type == 57) {
            value = GameState.difficulty;
        }

        // Text rows are at least 18 pixels high and at least font height + 4, for example a
        // 16-pixel font gives 20, and are always 120 wide.
        if (isSpecial()) {
            height = 18;
            if (height < GameState.defaultFont.getHeight() + 4) {
                height = GameState.defaultFont.getHeight() + 4;
            }
            width = 120;
        } else if (type == 51) {
            width = GameMenu.charArrowsSprite.frameWidth;
            height = GameMenu.charArrowsSprite.frameHeight;
        } else if (type == 54) {
            // menuIndex serves as the horizontal screen extent throughout this class (centring and
            // culling), so long text wraps 14 pixels narrower than it.
            width = GameState.menuIndex - 14;
            // groupFlag with subMode >= 0 selects the system font instead of the bitmap font, the
            // same test draw() uses, so the measured and drawn heights agree.
            if (owner.groupFlag && owner.subMode >= 0) {
                height = BitmapFont.getSystemTextHeight(label, getWidth()) + 10;
            } else {
                height = GameState.bitmapFont.getWrappedHeight(label, getWidth()) + 10;
            }
        } else if (type == 21) {
            width = GameMenu.phoneSprite.frameWidth;
            height = GameMenu.phoneSprite.frameHeight;
        } else if (type == 34) {
            width = GameMenu.weaponSprite.frameWidth;
            height = GameMenu.weaponSprite.frameHeight;
        } else {
            width = owner.cellWidth;
            height = owner.cellHeight;
        }
    }

    /**
     * Type 53 uses the owner cell size only on screen 53, where isSpecial() is false, so it is an
     * icon cell there and a text row elsewhere.
     */
    public final int getWidth() {
        if (type == 53 && owner.screenState == type) {
            return owner.cellWidth;
        }
        return width;
    }

    public final int getHeight() {
        if (type == 53 && owner.screenState == type) {
            return owner.cellHeight;
        }
        return height;
    }

    /**
     * Text rows reserve 6 extra pixels of spacing, for example 18 becomes 24; other types return
     * the plain height.
     */
    public final int getFullHeight() {
        return isSpecial() ? (getHeight() + 6) : getHeight();
    }

    private boolean isSpecial() {
        return type == 49 || type == 50 || type == 52 || (type == 53 && owner.screenState != type);
    }

    /**
     * Positions are centres; ox/oy are added offsets, and drawX/drawY derive the top-left corner
     * by subtracting half the size.
     */
    public final void draw(Graphics g, int ox, int oy) {
        int px = posX;
        int py = posY;
        if (isStatusType()) {
            // Forces px + ox to menuIndex / 2, centring status entries horizontally whatever their
            // stored x.
            px = GameState.menuIndex / 2 - ox;
        }
        int drawX = px + ox - getWidth() / 2;
        int drawY = py + oy - getHeight() / 2;
        hitX = px + ox;
        hitY = py + oy;

        // cull off-screen entries (uses the unadjusted position)
        int cullX = posX + ox - getWidth() / 2;
        // Draws only if the rectangle overlaps 0..menuIndex by 0..menuCount; for example width 40
        // with posX + ox = -25 gives cullX -45, and -45 + 40 is not above 0, so it is skipped.
        boolean visible = 0 < getWidth() + cullX && GameState.menuIndex > cullX
                && 0 < getHeight() + drawY && GameState.menuCount > drawY;
        if (!visible) return;

        if (type == 54) {
            // long text with color-coded section
            if (owner.groupFlag && owner.subMode >= 0) {
                String colored = "";
                // Extracts the text between the first and last newline, and only when these are
                // two distinct newlines; otherwise colored stays empty.
                if (label.indexOf("\n") + 1 >= 0 && label.lastIndexOf('\n') >= 0 &&
                        label.indexOf("\n") != label.lastIndexOf('\n')) {
                    colored = label.substring(label.indexOf("\n") + 1, label.lastIndexOf('\n'));
                }
                g.setColor(0xFFFFFF);
                // When the middle part contains the fixed substring, the label is drawn in three
                // stacked parts, white, green and white, each starting one pixel above the
                // previous part's measured bottom.
                if (!colored.equals("") && colored.indexOf("ppy") >= 0) {
                    String before = label.substring(0, label.indexOf("\n"));
                    String after = label.substring(label.lastIndexOf('\n') + 1, label.length());
                    BitmapFont.drawSystemText(g, before, px + ox, drawY, getWidth(), 2);
                    int h = BitmapFont.getSystemTextHeight(before, getWidth());
                    g.setColor(0x80FF00);
                    BitmapFont.drawSystemText(g, colored, px + ox, drawY + h - 1, getWidth(), 2);
                    h += BitmapFont.getSystemTextHeight(colored, getWidth()) - 1;
                    g.setColor(0xFFFFFF);
                    BitmapFont.drawSystemText(g, after, px + ox, drawY + h - 1, getWidth(), 2);
                } else {
                    BitmapFont.drawSystemText(g, label, px + ox, drawY, getWidth(), 2);
                }
                hitX = px + ox;
                hitY = drawY;
            } else {
                // The bitmap-font path is shifted 2 pixels left of the centre.
                GameState.bitmapFont.drawText(g, label, px + ox - 2, drawY, getWidth(), 2);
                hitX = px + ox - 2;
                hitY = drawY;
            }
            return;
        } else if (isSpecial()) {
            String text = label;
            if (!text.equals("")) {
                // The highlight bar appears only on the selected row; the text is centred using
                // the system font's width.
                if (owner.groupFlag && owner.subMode >= 0) {
                    if (index == owner.selectedItem) {
                        drawLabel(g, text, py + oy, height);
                    }
                    g.setColor(0xFFFFFF);
                    BitmapFont.drawSystemText(g, text, (GameState.menuIndex - GameState.defaultFont.stringWidth(text)) / 2, py + 3 + oy, -1, 0);
                    hitX = (GameState.menuIndex - GameState.defaultFont.stringWidth(text)) / 2;
                    hitY = py + oy + 3;
                } else {
                    // Width is measured before any prefix is added, so centring uses the
                    // unprefixed text.
                    int tw = GameState.bitmapFont.getTextWidth(text);
                    // Rows that are unselected, pressed or unavailable get the fallbackTextC + "~"
                    // prefix; only a selected, available, unpressed row gets the highlight bar.
                    if (!(owner.selectedItem == index && !pressed && isAvailable())) {
                        text = GameState.bitmapFont.fallbackTextC + "~" + text;
                    } else if (index == owner.selectedItem) {
                        drawLabel(g, text, py + oy, height);
                    }
                    GameState.bitmapFont.drawText(g, text, (GameState.menuIndex - tw) / 2, py + 3 + oy, -1, 0);
                    hitX = (GameState.menuIndex - tw) / 2;
                    hitY = py + oy + 3;
                }
            }
            return;
        } else if (type == 21) {
            if (owner.selectedItem == index) {
                // Frame 0 marks selection; otherwise the frame is 2 + value.
                GameMenu.phoneSprite.frameIndex = 0;
            } else {
                GameMenu.phoneSprite.frameIndex = 2 + value;
            }
            GameMenu.phoneSprite.setDrawPosition(drawX, drawY);
            GameMenu.phoneSprite.draw(g);
            hitX = drawX;
            hitY = drawY;
            String text = getText();
            if (!text.equals("")) {
                if (!(owner.selectedItem == index && !pressed && isAvailable())) {
                    text = GameState.bitmapFont.fallbackTextC + "~" + text;
                }
                // The label sits 4 pixels right of the sprite and is vertically centred on py
                // using the line height.
                GameState.bitmapFont.drawText(g, text, drawX + getWidth() + 4, py - GameState.bitmapFont.getLineHeight() / 2 + oy, -1, 0);
                hitX = drawX + getWidth() + 4;
                hitY = py - GameState.bitmapFont.getLineHeight() / 2 + oy;
            }
            return;
        } else if (type == 34) {
            // value 0 with a frame other than 4 uses the alternate sprite; every other case uses
            // weaponSprite with the same frame.
            int spriteFrame = getIconFrame();
            if (value == 0 && spriteFrame != 4) {
                GameMenu.altWeaponSprite.setDrawPosition(px + ox, py + oy);
                GameMenu.altWeaponSprite.frameIndex = spriteFrame;
                GameMenu.altWeaponSprite.draw(g);
                hitX = px + ox;
                hitY = py + oy;
            } else {
                GameMenu.weaponSprite.setDrawPosition(px + ox, py + oy);
                GameMenu.weaponSprite.frameIndex = spriteFrame;
                GameMenu.weaponSprite.draw(g);
                hitX = px + ox;
                hitY = py + oy;
            }
            // Overlay frame 0 is used for indices up to 14 matching turnsTaken + 1; otherwise
            // frame 1 is used when lastTarget + 1 matches.
            if (index <= 14 && owner.playerUnit.turnsTaken == index - 1) {
                GameMenu.weaponSprite.setDrawPosition(px + ox, py + oy);
                GameMenu.weaponSprite.frameIndex = 0;
                GameMenu.weaponSprite.draw(g);
            } else if (owner.playerUnit.lastTarget == index - 1) {
                GameMenu.weaponSprite.setDrawPosition(px + ox, py + oy);
                GameMenu.weaponSprite.frameIndex = 1;
                GameMenu.weaponSprite.draw(g);
            }
            // A count badge: -1 draws infImage right-aligned at x + 39, any other nonzero value
            // draws digits, and 0 draws nothing.
            if (value != 0) {
                if (value == -1) {
                    g.drawImage(GameMenu.infImage, px + ox + 39 - GameMenu.infImage.getWidth(), py + oy + 30, 0);
                } else {
                    BitmapFont.drawDigits(g, value + "", px + ox + 39, py + oy + 30);
                }
            }
            return;
        } else if (type == 51) {
            GameMenu.charArrowsSprite.frameIndex = 22;
            // Transform is reset before and after drawing, so the shared sprite is left
            // untransformed for other users.
            GameMenu.charArrowsSprite.transform = 0;
            GameMenu.charArrowsSprite.setDrawPosition(drawX, drawY);
            GameMenu.charArrowsSprite.draw(g);
            GameMenu.charArrowsSprite.transform = 0;
            hitX = drawX;
            hitY = drawY;
            return;
        } else {
            // standard menu icon
            int srcFrame = 4;
            // Frame choice: status types use 4; pressed uses 3 - pressTimer clamped at 0 (timer 1
            // gives 2, 3 gives 0, 4 also gives 0); selected uses 5; otherwise 5 + frameOffset when
            // positive, else 4.
            if (isStatusType()) {
                srcFrame = 4;
            } else if (pressed) {
                srcFrame = 3 - pressTimer;
                if (srcFrame < 0) srcFrame = 0;
            } else if (owner.selectedItem == index) {
                if (isSelectable()) {
                    // Odd blinkPhase places arrow cells 1 and 3 left and right of the centre; even
                    // places 4 above and 2 below. The cell placed before the centre uses offsetY
                    // and the one after uses offsetX.
                    if (blinkPhase % 2 == 1) {
                        drawSprite(g, 1, px + ox - offsetY - owner.arrowCellW, py + oy - owner.arrowCellH / 2);
                        drawSprite(g, 3, px + ox + offsetX, py + oy - owner.arrowCellH / 2);
                    } else {
                        drawSprite(g, 4, px + ox - owner.arrowCellW / 2, py + oy - offsetX - owner.arrowCellH);
                        drawSprite(g, 2, px + ox - owner.arrowCellW / 2, py + oy + offsetY);
                    }
                }
                srcFrame = 5;
            } else if (frameOffset > 0) {
                srcFrame = 5 + frameOffset;
            }
            // Frames sit side by side in menuIconsImage, so the source x is frame × width, for
            // example frame 5 at width 40 reads from x 200.
            g.drawRegion(GameMenu.menuIconsImage, srcFrame * getWidth(), 0, getWidth(), getHeight(), 0, drawX, drawY, 0);

            // icon drawn over the frame
            int iconIdx = -1;
            // Maps type, and sometimes value, to an iconsSprite frame; for example type 24 with
            // values 0..10 gives 23..33 and type 10 gives 34..44. Types 42 and 36 get their icon
            // later.
            if (type == 42 || type == 36) {
                // shop header row
            } else if (type == 1) { iconIdx = 0; }
            else if (type == 3) { iconIdx = 1; }
            else if (type == 26) { iconIdx = 2; }
            else if (type == 29) { iconIdx = 3 + value; }
            else if (type == 28) { iconIdx = 6; }
            else if (type == 27) { iconIdx = 7; }
            else if (type == 57) { iconIdx = (value == 0) ? 11 : (7 + value); }
            else if (type == 58) { iconIdx = (value == 0) ? 13 : 12; }
            else if (type == 59) { iconIdx = (value != 2) ? ((value == 0) ? 15 : 14) : 65; }
            else if (type == 4) { iconIdx = 16; }
            else if (type == 23) { iconIdx = (owner.shopPanel.mode == 1 && owner.shopPanel.countItems() > 0) ? 16 : 74; }
            else if (type == 5) { iconIdx = 17; }
            else if (type == 33) { iconIdx = 18; }
            else if (type == 56) { iconIdx = 19; }
            else if (type == 30) { iconIdx = (value == 0) ? 21 : 20; }
            else if (type == 9) { iconIdx = 22; }
            else if (type == 24) { iconIdx = 23 + value; }
            else if (type == 10) { iconIdx = 34 + value; }
            else if (type == 11) { iconIdx = (value == 0) ? 45 : 46; }
            else if (type == 37) { iconIdx = (value == 0) ? 76 : 75; }
            else if (type == 18) { iconIdx = (value == 1) ? 47 : 49; }
            else if (type == 60) { iconIdx = (value == 0) ? 51 : 50; }
            else if (type == 47) { iconIdx = (value == 0) ? 52 : 53; }
            else if (type == 25 || (type == 0 && owner.screenState == 25)) { iconIdx = 54; }
            else if (type == 43) { iconIdx = (value == 0) ? 66 : 81; }
            else if (type == 38) { iconIdx = 55; }
            else if (type == 35) { iconIdx = 56; }
            else if (type == 13 || type == 20) { iconIdx = 57; }
            else if (type == 15) { iconIdx = 58; }
            else if (type == 16) { iconIdx = 59; }
            else if (type == 31) {
                iconIdx = 60;
                // On screen 42 in btMode, the type 31 icon switches to frame 16 while
                // selectedIndex is 4 or 5.
                if (owner.screenState == 42 && GameMenu.btMode && (owner.selectedIndex == 4 || owner.selectedIndex == 5)) {
                    iconIdx = 16;
                }
            }
            else if (type == 0 && (owner.screenState == 45 || owner.screenState == 46)) { iconIdx = 0; }
            else if (type == 19 || type == 22) { iconIdx = 62; }
            else if (type == 2) { iconIdx = 61; }
            else if (type == 32) { iconIdx = (owner.screenState == 63) ? 61 : 63; }
            else if (type == 0) { iconIdx = 63; }
            else if (type == 14) { iconIdx = 67; }
            else if (type == 61) { iconIdx = 68; }
            else if (type == 62) { iconIdx = 69; }
            else if (type == 53) { iconIdx = 70; }
            else if (type == 55) { iconIdx = 71; }
            else if (type == 39) { iconIdx = 77; }
            else if (type == 40) { iconIdx = 79; }
            else if (type == 41) { iconIdx = 78; }
            else if (type == 17) { iconIdx = 73; }
            else if (type == 44) { iconIdx = 82; }
            else if (type == 64) { iconIdx = 88; }

            // The icon is placed at owner-wide offsets from the frame's top-left corner.
            int ix = drawX + owner.iconOffsetX;
            int iy = drawY + owner.iconOffsetY;
            hitX = drawX;
            hitY = drawY;
            if (iconIdx != -1) {
                // Full-colour only when available and also selected, index -2 or a status type;
                // every other case draws the same frame from the ghost sprite.
                boolean active = isAvailable() && (owner.selectedItem == index || index == -2 || isStatusType());
                if (active) {
                    GameMenu.iconsSprite.frameIndex = iconIdx;
                    GameMenu.iconsSprite.setDrawPosition(ix, iy);
                    GameMenu.iconsSprite.draw(g);
                } else {
                    GameMenu.iconsSpriteGhost.frameIndex = iconIdx;
                    GameMenu.iconsSpriteGhost.setDrawPosition(ix, iy);
                    GameMenu.iconsSpriteGhost.draw(g);
                }
            }
        }

        // shop section header icon
        if (type == 42 || type == 36) {
            // Shop rows always show header frame 80, whether selected or not.
            GameMenu.iconsSprite.frameIndex = 80;
            GameMenu.iconsSprite.setDrawPosition(drawX + owner.iconOffsetX, drawY + owner.iconOffsetY);
            GameMenu.iconsSprite.draw(g);
            hitX = drawX + owner.iconOffsetX;
            hitY = drawY + owner.iconOffsetY;
        }

        // shop: draw weapon/item big sprite
        if (type == 42 || type == 36) {
            // Type 42 takes its frame from getIconFrame(), type 36 from Lookup.table offset by
            // lastPitemItem, and -1 skips the big sprite.
            int frame;
            if (type == 42) {
                frame = getIconFrame();
            } else {
                frame = Lookup.table[index - GameMenu.lastPitemItem];
            }
            if (frame != -1) {
                if (owner.selectedItem != index) {
                    GameMenu.altWeaponSprite.frameIndex = frame;
                    GameMenu.altWeaponSprite.setDrawPosition(drawX + owner.gridOffsetX, drawY + owner.gridOffsetY);
                    GameMenu.altWeaponSprite.draw(g);
                    hitX = drawX + owner.gridOffsetX;
                    hitY = drawY + owner.gridOffsetY;
                } else {
                    GameMenu.weaponSprite.frameIndex = frame;
                    GameMenu.weaponSprite.setDrawPosition(drawX + owner.gridOffsetX, drawY + owner.gridOffsetY);
                    GameMenu.weaponSprite.draw(g);
                    hitX = drawX + owner.gridOffsetX;
                    hitY = drawY + owner.gridOffsetY;
                }
            }

            if (type == 36) {
                // Frame 0 when selected, else 1, at a fixed offset of 32,36 from the top-left
                // corner.
                int skillFrame = (owner.selectedItem == index) ? 0 : 1;
                GameMenu.skillSprite.frameIndex = skillFrame;
                GameMenu.skillSprite.setDrawPosition(drawX + 32, drawY + 36);
                GameMenu.skillSprite.draw(g);
                hitX = drawX + 32;
                hitY = drawY + 36;

                if (!pressed) {
                    // Text x offset: -5 unless selected and selectable, then offsetX - 5 with a
                    // floor of -10; for example offsetX 8 gives 3.
                    int offX = offsetX;
                    int aiIdx = index - GameMenu.lastPitemItem;
                    if (!(isSelectable() && owner.selectedItem == index)) {
                        offX = -5;
                    } else {
                        offX -= 5;
                        if (offX < -10) offX = -10;
                    }
                    int dx = drawX + getWidth() + offX;
                    // Shows current level over the cap from Lookup.widthFor, the same cap
                    // getMaxValue() enforces for type 36.
                    String levelStr = value + "/" + Lookup.widthFor(aiIdx);
                    GameState.bitmapFont.drawText(g, levelStr, dx + 3, posY + oy - GameState.bitmapFont.getLineHeight() / 2, -1, 0);
                    hitX = drawX + 3;
                    hitY = posY + oy - height / 2;
                }
            }
        }

        // value text for types 27 and 17
        if (type == 27) {
            String valText = value + "";
            if (!(owner.selectedItem == index && !pressed && isAvailable())) {
                valText = GameState.bitmapFont.fallbackTextC + "~" + valText;
            }
            GameState.bitmapFont.drawText(g, valText, px + ox + 6, py + oy, -1, 2);
        } else if (type == 17) {
            // The stored value is shown plus one, so a stored 0 reads "1".
            String valText = (value + 1) + "";
            if (!(owner.selectedItem == index && !pressed && isAvailable())) {
                valText = GameState.bitmapFont.fallbackTextC + "~" + valText;
            }
            GameState.bitmapFont.drawText(g, valText, px + ox - 1, py + oy - 5, -1, 2);
        }

        // overlay signs
        if (!isAvailable() && !pressed && type != 42 && type != 36) {
            GameMenu.signsSprite.frameIndex = 1;
            GameMenu.signsSprite.setDrawPosition(drawX, drawY);
            GameMenu.signsSprite.draw(g);
        } else if ((type == 38 || type == 13) && GameState.loadingDone && !pressed) {
            GameMenu.signsSprite.frameIndex = 0;
            GameMenu.signsSprite.setDrawPosition(drawX, drawY);
            GameMenu.signsSprite.draw(g);
        }

        // draw label text below or beside the item
        if (!pressed) {
            String text = getText();
            // getText() returns "" for type 53, so its raw label is used instead.
            if (type == 53) {
                text = label;
            }
            if (!text.equals("")) {
                if (!(owner.selectedItem == index && !pressed && isAvailable())) {
                    text = GameState.bitmapFont.fallbackTextC + "~" + text;
                }
                // The same offset rule as the shop level text, so labels slide with the arrow
                // animation.
                int dy = offsetX;
                if (!(isSelectable() && owner.selectedItem == index)) {
                    dy = -5;
                } else {
                    dy -= 5;
                    if (dy < -10) dy = -10;
                }
                // Even blinkPhase, or type 53, puts the text under the icon; odd puts it to the
                // right, vertically centred on py.
                if (blinkPhase % 2 == 0 || type == 53) {
                    GameState.bitmapFont.drawText(g, text, px + ox + 2, drawY + getHeight() + dy + 5, -1, 2);
                } else {
                    GameState.bitmapFont.drawText(g, text, drawX + getWidth() + dy, py - GameState.bitmapFont.getLineHeight() / 2 + oy, -1, 0);
                }
            }
        }
    }

    // icon frame for type 34 and 42 entries
    private int getIconFrame() {
        boolean available = true;
        int frame = 4;

        if (type == 34) {
            if (index <= 14) {
                if (owner.playerUnit.stats[index - 1] == 0 && !GameState.unitUnlocked[index - 1]) {
                    available = false;
                }
                frame = index + 4;
            } else {
                if (owner.playerUnit.resourceCounts[(index - 1) - 14] == 0 && !GameState.itemUnlocked[(index - 1) - 14]) {
                    available = false;
                }
                frame = index + 4;
            }
        } else if (type == 42) {
            frame = (index - GameMenu.firstWeaponItem) + 6;
        }

        // available stays true for type 42, so the fallback to frame 4 only ever applies to type
        // 34 entries that are empty and not unlocked.
        if (!GameState.initialized || type != 42) {
            if (!available) {
                frame = 4;
            }
        }
        return frame;
    }

    /**
     * Unlike getIconFrame(), unlock flags are ignored here: a zero count alone makes a type 34
     * entry unavailable.
     */
    public final boolean isAvailable() {
        if (disabled) return false;
        if ((type == 4 || type == 5 || type == 26) && GameMenu.demoMode) {
            return false;
        }
        if (type == 10 && !SoundPlayer.musicEnabled) {
            return false;
        }
        if (type == 24 && !SoundPlayer.sfxEnabled) {
            return false;
        }
        if (type == 34 && owner.playerUnit != null) {
            if (index <= 14) {
                if (owner.playerUnit.stats[index - 1] == 0) {
                    return false;
                }
            } else {
                if (owner.playerUnit.resourceCounts[(index - 1) - 14] == 0) {
                    return false;
                }
                // The first resource slot (index 15) is also unavailable while currentHp is at or
                // above maxHp.
                if ((index - 1) - 14 == 0 && owner.playerUnit.currentHp >= owner.playerUnit.maxHp) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called once per frame. A pressed entry eases at half the divisor, so it moves in larger
     * steps.
     */
    public final void tick() {
        int speed = pressed ? 2 : 4;
        // Once nonzero, the timer counts up every tick, and pressed clears when it passes 3.
        if (pressTimer > 0) {
            pressTimer++;
            if (pressTimer > 3) {
                pressed = false;
            }
        }

        int tx = targetX;
        int ty = targetY;
        if (posX != tx) {
            // Moves 1/speed of the remaining distance with a minimum of 1; for example 0 toward
            // 100 at speed 4 goes 25, 43, 57 and so on, and it ends exactly on the target.
            int step = (tx - posX) / speed;
            if (step == 0) {
                step = (posX > tx) ? -1 : 1;
            }
            posX += step;
        }
        if (posY != ty) {
            int step = (ty - posY) / speed;
            if (step == 0) {
                step = (posY > ty) ? -1 : 1;
            }
            posY += step;
        }
        // Stops at the first multiple of 4 reaching the limit; for example height 48 gives maxOff
        // 10, so the offset rests at 12.
        int maxOff;
        if (blinkPhase % 2 == 1) {
            maxOff = getWidth() / 2 - 14;
        } else {
            maxOff = getHeight() / 2 - 14;
        }
        if (atMax) {
            if (offsetX > 0) offsetX -= 4;
        } else if (offsetX < maxOff) {
            offsetX += 4;
        }

        if (atMin) {
            if (offsetY > 0) offsetY -= 4;
        } else if (offsetY < maxOff) {
            offsetY += 4;
        }

        // The press timer starts only after both axes arrive, so the flash lasts about three ticks
        // after arrival.
        if (pressTimer == 0 && posX == tx && posY == ty) {
            pressTimer = 1;
        }
        if (owner.selectedItem == index) {
            idleTicks = 0;
        } else {
            idleTicks++;
            if (idleTicks > 9) {
                idleTicks = 9;
            }
        }
    }

    /**
     * Type 21 entries drop out while another entry is lastSelected. Otherwise an entry qualifies
     * if pressed, a child of the selected item, or sharing a parent with the selected item, its
     * parent or its grandparent. The items at those parent indices must be non-null.
     */
    public final boolean isInActiveBranch() {
        if (type == 21 && owner.lastSelected != -1 && owner.lastSelected != index) {
            return false;
        } else if (owner.selectedItem == -1 || owner.items[owner.selectedItem] == null || owner.items[owner.selectedItem].parent == -1) {
            return false;
        } else {
            boolean result = pressed || parent == owner.items[owner.selectedItem].parent
                    || parent == owner.items[owner.items[owner.selectedItem].parent].parent
                    || parent == owner.selectedItem;
            if (!result && owner.items[owner.items[owner.selectedItem].parent].parent != -1) {
                result = parent == owner.items[owner.items[owner.items[owner.selectedItem].parent].parent].parent;
            }
            return result;
        }
    }

    /**
     * Lists the value-adjustable types; only these get arrows and the sliding text offset.
     */
    public final boolean isSelectable() {
        if (!isAvailable()) return false;
        return type == 10 || type == 24 || type == 47 || type == 43 || type == 11 || type == 18 || type == 37
                || type == 27 || type == 29 || type == 28 || type == 42 || type == 36 || type == 58 || type == 59
                || type == 57 || type == 30 || type == 60 || type == 17;
    }

    /**
     * Toggles return 1, volumes 10, type 28 the last map index, types 29 and 59 return 2, and type
     * 57 returns 3.
     */
    private int getMaxValue() {
        if (type == 10 || type == 24) return 10;
        if (type == 11 || type == 47 || type == 58 || type == 30 || type == 60 || type == 37 || type == 43) return 1;
        if (type == 18) return 1;
        if (type == 27) return 10;
        if (type == 28) return owner.mapNames.length - 1;
        if (type == 29 || type == 59) return 2;
        if (type == 42) {
            if (value != -1) {
                if (index < 14 + GameMenu.firstWeaponItem - 1) {
                    // Integer division is above 0 only when the currency covers one more purchase
                    // (120 / 50 = 2), so the max rises to value + 1 exactly when buying is
                    // affordable.
                    if (owner.getBtWeaponCount() / Unit2.unitDelay[(index - GameMenu.firstWeaponItem) + 1] > 0) {
                        return value + 1;
                    }
                } else if (owner.getBtWeaponCount() / Unit2.groupDelay[((index - GameMenu.firstWeaponItem) - 14) + 1] > 0) {
                    return value + 1;
                }
            }
            return value;
        }
        if (type == 36) {
            int aiIdx = index - GameMenu.lastPitemItem;
            if (Lookup.widthFor(aiIdx) <= value) {
                return value;
            }
            // The cap is allowed only when at least 100 (the type 36 unit cost) is held; otherwise
            // the max equals the current level.
            if (owner.getBtWeaponCount() / 100 > 0) {
                return Lookup.widthFor(aiIdx);
            }
            return value;
        }
        if (type == 17) return GameMenu.maxSeedValue;
        if (type == 57) return 3;
        return 0;
    }

    /**
     * Types other than 42 and 36 always have minimum 0.
     */
    private int getMinValue() {
        if (type == 42) {
            if (value == -1) {
                return value;
            }
            return baseLevel;
        }
        return type == 36 ? baseLevel : 0;
    }

    public final void adjust(int delta, boolean wrap) {
        if (type == 42) {
            // Indices below firstWeaponItem + 13 use the unit tables at index - firstWeaponItem +
            // 1; later ones use the group tables at index - firstWeaponItem - 13.
            if (index < 14 + GameMenu.firstWeaponItem - 1) {
                int aiIdx = (index - GameMenu.firstWeaponItem) + 1;
                // Proceeds only when buying with enough currency or selling above the minimum; a
                // negative delta refunds delay × |delta|.
                if ((delta <= 0 || owner.getBtWeaponCount() < Unit2.unitDelay[aiIdx] * delta)
                        && (delta >= 0 || value <= getMinValue())) {
                    return;
                }
                owner.addBtWeapon(-Unit2.unitDelay[aiIdx] * delta);
                if (GameMenu.btMode && !owner.inGameFlag) {
                    // The count goes to btWeapons in btMode outside a game, otherwise to the
                    // player's stats; for example delay 30 and cost 5 spend 30 to add 5.
                    GameMenu.btWeapons[aiIdx] += Unit2.unitCost[aiIdx] * delta;
                } else {
                    owner.playerUnit.stats[aiIdx] += Unit2.unitCost[aiIdx] * delta;
                }
                value += Unit2.unitCost[aiIdx] * delta;
                GameState.soundManager.playSfx(GameState.buySoundId, 1);
            } else {
                int aiIdx = ((index - GameMenu.firstWeaponItem) - 14) + 1;
                if ((delta <= 0 || owner.getBtWeaponCount() < Unit2.groupDelay[aiIdx] * delta)
                        && (delta >= 0 || value <= getMinValue())) {
                    return;
                }
                owner.addBtWeapon(-Unit2.groupDelay[aiIdx] * delta);
                if (GameMenu.btMode && !owner.inGameFlag) {
                    GameMenu.btSkills[aiIdx] += Unit2.groupCost[aiIdx] * delta;
                } else {
                    owner.playerUnit.resourceCounts[aiIdx] += Unit2.groupCost[aiIdx] * delta;
                }
                value += Unit2.groupCost[aiIdx] * delta;
                GameState.soundManager.playSfx(GameState.buySoundId, 1);
            }
        } else if (type == 36) {
            int aiIdx = index - GameMenu.lastPitemItem;
            int cost = delta * 100;
            // Each level costs 100; a purchase is also refused when it would exceed getMaxValue().
            if ((delta <= 0 || owner.getBtWeaponCount() < cost || value + delta > getMaxValue())
                    && (delta >= 0 || value <= getMinValue())) {
                return;
            }
            owner.addBtWeapon(-cost);
            if (GameMenu.btMode && !owner.inGameFlag) {
                GameMenu.btPitems[aiIdx] += delta;
            } else {
                owner.playerUnit.statLevels[aiIdx] += delta;
            }
            GameState.addGold(delta);
            value += delta;
            GameState.soundManager.playSfx(GameState.buySoundId, 1);
        } else {
            if (wrap) {
                // Wraps around the ends; for example type 29 at 2 plus 1 gives 3, which is above
                // the max, so it becomes 0.
                value += delta;
                if (value < getMinValue()) {
                    value = getMaxValue();
                } else if (value > getMaxValue()) {
                    value = getMinValue();
                }
            } else {
                // Without wrap, a step is refused when already exactly at the bound in that
                // direction.
                if (value == getMinValue() && delta < 0) return;
                if (value == getMaxValue() && delta > 0) return;
                value += delta;
            }
        }

        // Early returns above skip this, so a refused change leaves atMax/atMin as they were.
        atMax = value == getMaxValue();
        atMin = value == getMinValue();
        if (type == 10) {
            // The old volume is read before writing, so moving up from 0 is detected; stored
            // volume is value × 10, so step 7 gives 70.
            int aiIdx = GameState.getMusicVolume();
            GameState.musicVolume = value * 10;
            if (aiIdx == 0 && GameState.musicVolume != 0) {
                GameState.musicEnabled = true;
                owner.showMusicOptions();
            } else if (GameState.getMusicVolume() == 0) {
                GameState.soundManager.stopMidi();
            } else {
                GameState.soundManager.applyMusicVolume();
            }
        } else if (type == 24) {
            GameState.sfxVolume = value * 10;
            // A positive value re-enables effects; the preview sound plays only when the new
            // volume is above 0.
            if (value > 0) GameState.sfxEnabled = true;
            if (GameState.soundManager != null) {
                GameState.soundManager.applySfxVolume();
                if (GameState.getSfxVolume() > 0) {
                    GameState.soundManager.playSfx(GameState.openSoundId, 1);
                }
            }
        } else if (type == 11) {
            GameState.hintsEnabled = value == 1;
            if (GameState.hintsEnabled) {
                GameCanvas.vibrate(200, 1);
            }
        } else if (type == 37) {
            GameState.autoSave = value == 1;
        } else if (type == 18) {
            GameState.fullscreen = value == 0;
        } else if (type == 60) {
            GameState.ericssonDetected = value == 1;
        } else if (type == 27) {
            GameState.cursorX = value;
        } else if (type == 29) {
            GameState.cursorMode = value;
            GameState.gameMode = (byte) value;
            // Changing the mode resets the map cursor and reloads mapNames, because the type 28
            // maximum depends on that list's length.
            GameState.cursorY = 0;
            owner.loadMapList();
        } else if (type == 28) {
            GameState.cursorY = value;
        } else if (type == 47) {
            GameState.running = value == 1;
        } else if (type == 43) {
            GameState.ericssonFix = value == 1;
        } else if (type == 58) {
            GameState.mapSelected = (byte) value;
        } else if (type == 57) {
            GameState.difficulty = (byte) value;
        } else if (type == 30) {
            GameState.tutorialShown = value == 1;
            GameState.soundEnabled = value == 1;
        } else if (type == 59) {
            GameState.language = (byte) value;
        } else if (type == 17) {
            GameState.mapSeedHigh = (byte) value;
        }
    }

    /**
     * Restarts the arrow animation from the centre and resyncs the bound flags with the current
     * value.
     */
    public final void reset() {
        offsetX = 0;
        offsetY = 0;
        atMax = value == getMaxValue();
        atMin = value == getMinValue();
    }

    private void drawSprite(Graphics g, int idx, int x, int y) {
        // Cells are numbered from 1 across menuArrowsImage, so cell 3 starts at 2 × arrowCellW.
        g.drawRegion(GameMenu.menuArrowsImage, (idx - 1) * owner.arrowCellW, 0, owner.arrowCellW, owner.arrowCellH, 0, x, y, 0);
    }

    /**
     * Draws a highlight bar centred on screen: a left cap (frame 0), repeated middle tiles (frame
     * 1) and a right cap (frame 2). h becomes half the gap between the sprite height and the row
     * height, so the bar is centred on cy.
     */
    private void drawLabel(Graphics g, String text, int cy, int h) {
        int gap = GameMenu.cursorSprite.frameWidth;
        h = (GameMenu.cursorSprite.frameHeight - h) >> 1;
        int y = cy - h;
        int textW;
        if (owner.groupFlag && owner.subMode >= 2) {
            textW = BitmapFont.getSystemTextWidth(text);
            y++;
        } else {
            textW = GameState.bitmapFont.getTextWidth(text);
            if (!owner.groupFlag) {
                y--;
            }
        }

        int fillW;
        // Rounds the text width up to the next multiple of gap strictly above it; for example
        // width 50 with gap 16 gives 64, and width 48 also gives 64.
        for (fillW = 0; fillW <= textW; fillW += gap) {}

        // For example menuIndex 176 and fillW 64 give startX 40; middle tiles then fall at 56, 72,
        // 88 and 104, and the right cap at 120.
        int startX = (GameState.menuIndex - fillW) / 2 - gap;
        GameMenu.cursorSprite.frameIndex = 0;
        GameMenu.cursorSprite.setDrawPosition(startX, y);
        GameMenu.cursorSprite.draw(g);

        int endX;
        for (endX = startX + gap; endX < (GameState.menuIndex + fillW) / 2; endX += gap) {
            GameMenu.cursorSprite.frameIndex = 1;
            GameMenu.cursorSprite.setDrawPosition(endX, y);
            GameMenu.cursorSprite.draw(g);
        }
        GameMenu.cursorSprite.frameIndex = 2;
        GameMenu.cursorSprite.setDrawPosition(endX, y);
        GameMenu.cursorSprite.draw(g);
    }

    public final void setPosX(int x) { posX = x; }
    public final void setPosY(int y) { posY = y; }
    public final int getPosX() { return posX; }
    public final int getPosY() { return posY; }

    public final String getText() {
        if (type == 33 || type == 39) return label;
        // value indexes mapNames directly, relying on getMaxValue() to keep it within 0..length -
        // 1.
        if (type == 28) return owner.mapNames[value];
        if (type == 21) return label;
        // Type 55 on its own screen with no dialog shows its label with a "+" prefix; in every
        // other case it falls through to "".
        if (type == 55 && owner.screenState == type) {
            if (owner.dialog == null) return "+" + label;
        }
        if (type == 42) return value + "";
        return "";
    }

    public final boolean isStatusType() {
        return type == 61 || type == 62;
    }

    /**
     * Screen 49 hides all descriptions. Most types use Lang.getString(type) plus a state suffix;
     * for example a volume of 0 appends alternate string 7, while 7 appends ": 7".
     */
    public final String getDescription() {
        if (owner.screenState == 49) return "";

        if (type == 29) {
            return Lang.getAltString(value);
        }
        if (type == 64) {
            return Lang.getAltString(39);
        }
        if (type == 59) {
            return Lang.getAltString(value + 3);
        }

        String text = Lang.getString(type);
        if (type == 10 || type == 24) {
            text = value == 0 ? (text + ": " + Lang.getAltString(7)) : (text + ": " + value);
        } else if (type == 11 || type == 47 || type == 37 || type == 43) {
            text = value == 0 ? (text + ": " + Lang.getAltString(7)) : (text + ": " + Lang.getAltString(6));
        } else if (type == 30) {
            text = value == 1 ? (text + ": " + Lang.getAltString(6)) : (text + ": " + Lang.getAltString(7));
        } else if (type == 18) {
            text = value == 0 ? (text + ": " + Lang.getAltString(8)) : (text + ": " + Lang.getAltString(10));
        } else if (type == 58) {
            // Map selection appends alternate string 12 + value, so value 1 uses 13.
            text += ": " + Lang.getAltString(12 + value);
        } else if (type == 60) {
            text = value == 0 ? (text + ": " + Lang.getAltString(8)) : (text + ": " + Lang.getAltString(10));
        } else if (type == 57) {
            // Type 57 uses alternate string 14 at value 0 and 7 + value otherwise, so 3 gives 10.
            text = value == 0 ? (text + ": " + Lang.getAltString(14)) : (text + ": " + Lang.getAltString(7 + value));
        }
        return text;
    }
}
