/*
 * Each instance is one entry on a GameMenu board. It keeps a numeric type code, a value copied
 * from or written back to GameConfig, and a position that eases toward a target every frame. The
 * constructor calls initState, which loads value from GameConfig and sizes the cell. After that,
 * the board calls tick each frame to move the piece and animate its hint arrows, and calls draw to
 * render it in a style chosen by type. adjust changes value, either by buying with board funds for
 * types 42 and 36 or by stepping a setting, and then writes the result back to GameConfig. State
 * shared through the board includes selected, items, playerStats and the static GameMenu sprites,
 * which are repositioned and reframed before every draw call.
 */
import javax.microedition.lcdui.Graphics;

public final class Piece {

    /**
     * When true, isSelectable returns false before any type-specific check.
     */
    public boolean disabled = false;
    public int id;
    public int type;
    /**
     * Index into board.items of this piece's parent; isReachable compares these indices, and -1
     * marks the top of the chain.
     */
    public int parentIndex;
    /**
     * posX and posY are the current drawn position; tick moves them a step toward targetX and
     * targetY each frame.
     */
    private int posX;
    private int posY;
    public int targetX;
    public int targetY;
    /**
     * Counts ticks while the piece is not selected, capped at 9, and is reset to 0 on any tick
     * where it is selected.
     */
    private int idleTicks;
    public int extraHeight;
    /**
     * Meaning depends on type; adjust keeps it between getMinValue and getMaxValue, and several
     * draw branches pick a sprite frame from it.
     */
    public int value;
    /**
     * getMinValue reads this as the floor for types 42 and 36, so adjust never lowers value below
     * it for those types.
     */
    public int maxValue;
    /**
     * Its parity chooses the layout: odd puts hint arrows left and right and text beside the cell,
     * even puts arrows above and below and text under the cell.
     */
    public int frameCounter;
    public String label = "";
    public int extraCount;
    /**
     * blinkStep stays 0 until the piece first rests on its target, then rises by one per tick;
     * once it passes 3, blinking is cleared.
     */
    public boolean blinking;
    public int blinkStep;
    /**
     * Outward offsets of the hint arrows; tick grows them by 4 up to a limit, or shrinks them
     * toward 0 when atMax or atMin is set.
     */
    private int shiftX;
    private int shiftY;
    /**
     * atMax and atMin are set by adjust and reset whenever value sits at its bound.
     */
    private boolean atMax;
    public boolean atMin;
    /**
     * When positive and the piece is neither selected nor blinking, it selects menu-icon frame 5 +
     * animFrame.
     */
    public int animFrame;
    /**
     * Set only by initState; getCellWidth and getCellHeight can override them for type 53.
     */
    private int cellWidth;
    private int cellHeight;
    private GameMenu board;

    static {
        int[] hintMap = { 16, 9, 3, 0, 0, 4, 10, 17, 24, 28 };
        int[] hintMapReversed = { 29, 28, 24, 18, 10, 4, 0, 0, 3, 9 };
    }

    /**
     * parentIndex is fixed at 0 and label comes from name; initState runs last, so for type 33 the
     * nickname replaces name.
     */
    public Piece(int id, GameMenu board, int type, int extra, String name) {
        this.id = id;
        this.board = board;
        this.type = type;
        parentIndex = 0;
        label = name;
        initState();
    }

    /**
     * label stays empty here and parentIndex comes from extra.
     */
    public Piece(int id, GameMenu board, int type, int extra) {
        this.id = id;
        this.board = board;
        this.type = type;
        parentIndex = extra;
        initState();
    }

    /**
     * Copies the GameConfig setting that matches type into value, then picks the cell size; board
     * and label must already be set because type 54's height depends on the wrapped label.
     */
    private void initState() {
        if (type == 10) {
            // Volumes are stored in tens, so a volume of 70 becomes value 7, matching the range 0
            // to 10 from getMaxValue.
            value = GameConfig.getSfxVolume() / 10;
        } else if (type == 24) {
            value = GameConfig.getMusicVolume() / 10;
        } else if (type == 11) {
            value = GameConfig.vibrateOn ? 1 : 0;
        } else if (type == 37) {
            value = GameConfig.hintsEnabled ? 1 : 0;
        } else if (type == 18) {
            // Stored inverted: value 1 means lowGfx is off. adjust() writes it back the same
            // way.
            value = !GameConfig.lowGfx ? 1 : 0;
        } else if (type == 60) {
            value = GameConfig.isEricsson ? 1 : 0;
        } else if (type == 29) {
            value = GameConfig.mpMode;
        } else if (type == 28) {
            value = GameConfig.mapId;
        } else if (type == 27) {
            value = GameConfig.botCount;
        } else if (type == 33) {
            label = GameConfig.nickname;
        } else if (type == 17) {
            value = GameConfig.subMode;
        } else if (type == 47) {
            value = GameConfig.bloodOn ? 1 : 0;
        } else if (type == 43) {
            value = GameConfig.ericssonDetected ? 1 : 0;
        } else if (type == 30) {
            value = GameConfig.friendlyFire ? 1 : 0;
        } else if (type == 58) {
            value = GameConfig.teamColor;
        } else if (type == 59) {
            value = GameConfig.teamBalance;
        } else if (type == 57) {
            value = GameConfig.botsLevel;
        }

        // Text rows are 120 wide and at least 18 tall, growing to the small font height plus 4; a
        // 16-pixel font gives 20.
        if (isSpecial()) {
            cellHeight = 18;
            if (cellHeight < GameConfig.smallFont.getHeight() + 4) {
                cellHeight = GameConfig.smallFont.getHeight() + 4;
            }
            cellWidth = 120;
        } else if (type == 51) {
            cellWidth = GameMenu.charArrows.frameWidth;
            cellHeight = GameMenu.charArrows.frameHeight;
        } else if (type == 54) {
            // Spans the display minus 7 pixels on each side; cellWidth must be assigned before
            // getCellWidth is used for the wrap height on the next lines.
            cellWidth = GameConfig.displayWidth - 14;
            if (board.useRichText && board.subMode >= 2) {
                cellHeight = BitmapFont.systemTextHeight(label, getCellWidth()) + 10;
            } else {
                cellHeight = (GameConfig.fontSet).wrapHeight(label, getCellWidth()) + 10;
            }
        } else if (type == 21) {
            cellWidth = GameMenu.phoneSprite.frameWidth;
            cellHeight = GameMenu.phoneSprite.frameHeight;
        } else if (type == 34) {
            cellWidth = GameMenu.weaponIcons.frameWidth;
            cellHeight = GameMenu.weaponIcons.frameHeight;
        } else {
            // Any type not handled above uses the board's icon cell size.
            cellWidth = board.iconCellW;
            cellHeight = board.iconCellH;
        }
    }

    public final int getCellWidth() {
        // Type 53 takes the icon cell size only on the screen whose mode equals 53; elsewhere
        // isSpecial treats it as a text row with its own stored size.
        if (type == 53 && board.screenMode == type) {
            return board.iconCellW;
        }
        return cellWidth;
    }

    public final int getCellHeight() {
        if (type == 53 && board.screenMode == type) {
            return board.iconCellH;
        }
        return cellHeight;
    }

    public final int getDrawHeight() {
        // Text rows get 6 extra pixels of spacing when the board lays out pieces.
        return isSpecial() ? getCellHeight() + 6 : getCellHeight();
    }

    private boolean isSpecial() {
        // Types 49, 50 and 52 are always drawn as centered text rows, and type 53 is drawn that
        // way except on its own screen.
        return (type == 49 || type == 50 || type == 52) || (type == 53 && board.screenMode != type);
    }

    /**
     * Draws the piece centered on posX/posY shifted by the viewport; each special type draws and
     * returns early, and the rest fall through to the shared icon, badge and caption steps.
     */
    public final void draw(Graphics g, int viewportX, int viewportY) {
        int drawX = posX;
        int drawY = posY;
        if (isSmall()) {
            // Small pieces are drawn at the horizontal center of the display whatever posX is:
            // adding viewportX back to drawX gives displayWidth / 2.
            drawX = GameConfig.displayWidth / 2 - viewportX;
        }

        int centeredX = drawX + viewportX - getCellWidth() / 2;
        int centeredY = drawY + viewportY - getCellHeight() / 2;

        // skip pieces that lie completely off screen
        int boundsX = posX + viewportX - getCellWidth() / 2;
        // Culling uses posX rather than drawX, so a small piece is hidden according to its own
        // position even though it is drawn at the center.
        int boundsY = posY + viewportY - getCellHeight() / 2;
        if (!(0 < getCellWidth() + boundsX && GameConfig.displayWidth > boundsX
                && getCellHeight() + boundsY > 0 && boundsY < GameConfig.displayHeight)) {
            return;
        }

        // Type 54 is a block of wrapped text, drawn with the system font when the board is in
        // rich-text mode at subMode 2 or higher.
        if (type == 54) {
            if (board.useRichText && board.subMode >= 2) {
                g.setColor(255, 255, 255);
                BitmapFont.drawSystemText(g, label, drawX + viewportX, centeredY,
                        getCellWidth(), 2);
            } else {
                (GameConfig.fontSet).drawText(g, label, drawX + viewportX - 2, centeredY,
                        getCellWidth(), 2);
            }
            return;
        }

        if (isSpecial()) {
            // An empty label draws nothing, not even the highlight bar.
            String displayLabel = label;
            if (!displayLabel.equals("")) {
                if (board.useRichText && board.subMode >= 2) {
                    // The selected row gets a filled bar across the display minus the 7-pixel
                    // margins.
                    if (id == board.selected) {
                        g.setColor(30, 40, 5);
                        g.fillRect(7, drawY + viewportY, GameConfig.displayWidth - 14, cellHeight);
                    }
                    g.setColor(255, 255, 255);
                    BitmapFont.drawSystemText(g, displayLabel, (GameConfig.displayWidth - GameConfig.smallFont.stringWidth(displayLabel)) / 2,
                            drawY + 3 + viewportY, -1, 0);
                } else {
                    // The width is measured before the prefix is added, so centering uses the
                    // plain label; the suffix-plus-"~" prefix marks text that is unselected,
                    // blinking or unselectable, and the same rule is repeated for every text in
                    // this method.
                    int labelWidth = (GameConfig.fontSet).measureWidth(displayLabel);
                    if (board.selected != id || blinking || !isSelectable()) {
                        displayLabel = GameConfig.fontSet.suffix + "~" + displayLabel;
                    } else if (id == board.selected) {
                        g.setColor(30, 40, 5);
                        g.fillRect(7, drawY + viewportY, GameConfig.displayWidth - 14, cellHeight);
                    }
                    (GameConfig.fontSet).drawText(g, displayLabel, (GameConfig.displayWidth - labelWidth) / 2,
                            drawY + 3 + viewportY, -1, 0);
                }
            }
            return;
        }

        if (type == 21) {
            // Frame 0 when selected, otherwise 2 + value.
            GameMenu.phoneSprite.frameIndex = board.selected == id ? 0 : 2 + value;
            GameMenu.phoneSprite.setDrawPosition(centeredX, centeredY);
            GameMenu.phoneSprite.draw(g);
            String text = getText();
            if (!text.equals("")) {
                if (board.selected != id || blinking || !isSelectable()) {
                    text = GameConfig.fontSet.suffix + "~" + text;
                }
                (GameConfig.fontSet).drawText(g, text,
                        centeredX + getCellWidth() + 4,
                        drawY - (GameConfig.fontSet).getLineHeight() / 2 + viewportY, -1, 0);
            }
            return;
        }

        if (type == 34) {
            int icon = getIconIndex();
            // A zero count draws the gray sheet, except for frame 4, which comes from getIconIndex
            // when the slot is locked and always uses the normal sheet.
            if (value == 0 && icon != 4) {
                GameMenu.weaponIconsGray.setDrawPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.weaponIconsGray.frameIndex = icon;
                GameMenu.weaponIconsGray.draw(g);
            } else {
                GameMenu.weaponIcons.setDrawPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.weaponIcons.frameIndex = icon;
                GameMenu.weaponIcons.draw(g);
            }

            // Overlay frame 0 marks the slot equal to playerStats.extraCount, for ids up to 14;
            // otherwise frame 1 marks the slot equal to lastSlot.
            if (id <= 14 && (board.playerStats).extraCount == id - 1) {
                GameMenu.weaponIcons.setDrawPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.weaponIcons.frameIndex = 0;
                GameMenu.weaponIcons.draw(g);
            } else if ((board.playerStats).lastSlot == id - 1) {
                GameMenu.weaponIcons.setDrawPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.weaponIcons.frameIndex = 1;
                GameMenu.weaponIcons.draw(g);
            }

            if (value != 0) {
                // A value of -1 draws infImage right-aligned at x + 39; any other nonzero value is
                // drawn as digits anchored at the same point.
                if (value == -1) {
                    g.drawImage(GameMenu.infImage,
                            drawX + viewportX + 39 - GameMenu.infImage.getWidth(),
                            drawY + viewportY + 30, 0);
                } else {
                    BitmapFont.drawDigits(g, "" + value, drawX + viewportX + 39,
                            drawY + viewportY + 30, 1);
                }
            }
            return;
        }

        if (type == 51) {
            GameMenu.charArrows.frameIndex = 22;
            GameMenu.charArrows.transform = 0;
            GameMenu.charArrows.setDrawPosition(centeredX, centeredY);
            GameMenu.charArrows.draw(g);
            GameMenu.charArrows.transform = 0;
            return;
        }

        // Frame 4 is the resting frame and the only one small pieces use; while blinking,
        // blinkStep 1, 2 and 3 give frames 2, 1 and 0, and higher steps are clamped to 0.
        int spriteFrame = 4;
        if (!isSmall()) {
            if (blinking) {
                spriteFrame = 3 - blinkStep;
                if (spriteFrame < 0) {
                    spriteFrame = 0;
                }
            } else if (board.selected == id) {
                // On odd frames the left arrow (frame 1) is pushed out by shiftY and the right
                // arrow (frame 3) by shiftX; on even frames the up arrow (frame 4) uses shiftX and
                // the down arrow (frame 2) uses shiftY.
                if (hasHint()) {
                    if (frameCounter % 2 == 1) {
                        drawArrow(g, 1,
                                drawX + viewportX - shiftY - board.arrowCellW,
                                drawY + viewportY - board.arrowCellH / 2);
                        drawArrow(g, 3,
                                drawX + viewportX + shiftX,
                                drawY + viewportY - board.arrowCellH / 2);
                    } else {
                        drawArrow(g, 4,
                                drawX + viewportX - board.arrowCellW / 2,
                                drawY + viewportY - shiftX - board.arrowCellH);
                        drawArrow(g, 2,
                                drawX + viewportX - board.arrowCellW / 2,
                                drawY + viewportY + shiftY);
                    }
                }
                spriteFrame = 5;
            } else if (animFrame > 0) {
                spriteFrame = 5 + animFrame;
            }
        }

        // menuIcons is a horizontal strip, so the frame's x offset is spriteFrame times the cell
        // width; frame 5 with 40-pixel cells starts at x 200.
        g.drawRegion(GameMenu.menuIcons, spriteFrame * getCellWidth(), 0,
                getCellWidth(), getCellHeight(), 0, centeredX, centeredY, 0);

        // Types 42 and 36 draw background frame 80 and then a marker; type 42 takes the marker
        // from getIconIndex, and type 36 looks it up in Tables.stepTable by the piece's offset
        // from firstStatItem.
        if (type == 42 || type == 36) {
            GameMenu.iconSheetDim.frameIndex = 80;
            GameMenu.iconSheetDim.setDrawPosition(centeredX + board.iconOffX, centeredY + board.iconOffY);
            GameMenu.iconSheetDim.draw(g);
            int marker = type == 42 ? getIconIndex() : Tables.stepTable[id - GameMenu.firstStatItem];
            if (marker != -1) {
                if (board.selected != id) {
                    GameMenu.weaponIconsGray.frameIndex = marker;
                    GameMenu.weaponIconsGray.setDrawPosition(centeredX + board.sprOffX, centeredY + board.sprOffY);
                    GameMenu.weaponIconsGray.draw(g);
                } else {
                    GameMenu.weaponIcons.frameIndex = marker;
                    GameMenu.weaponIcons.setDrawPosition(centeredX + board.sprOffX, centeredY + board.sprOffY);
                    GameMenu.weaponIcons.draw(g);
                }
            }

            // Type 36 also draws a chevron and a "value/limit" label, where the limit is
            // Tables.pickWeight for the same stat index that getMaxValue caps at.
            if (type == 36) {
                if (board.selected != id) {
                    GameMenu.skillChevron.frameIndex = 1;
                } else {
                    GameMenu.skillChevron.frameIndex = 0;
                }

                GameMenu.skillChevron.setDrawPosition(centeredX + 32, centeredY + 36);
                GameMenu.skillChevron.draw(g);

                if (!blinking) {
                    int stat = id - GameMenu.firstStatItem;
                    // When the piece is selected and hinted, the text follows the right arrow:
                    // shiftX 20 gives offset 15, and the offset never goes below -10.
                    int xOffset = (hasHint() && board.selected == id)
                            ? (shiftX - 5 < -10 ? -10 : shiftX - 5)
                            : -5;

                    (GameConfig.fontSet).drawText(g, "" + value + "/" + Tables.pickWeight(stat),
                            xOffset + (getCellWidth() + centeredX) + 3,
                            posY + viewportY - (GameConfig.fontSet).getLineHeight() / 2, -1, 0);
                }
            }
        } else {
            {
                // Maps the type to an iconSheet frame, and -1 draws nothing; some frames add
                // value, so type 24 with value 7 gives frame 30 and type 10 with value 10 gives
                // frame 44.
                int iconIndex = -1;
                int iconX = centeredX + board.iconOffX;
                int iconY = centeredY + board.iconOffY;

                if (type == 1) {
                    iconIndex = 0;
                } else if (type == 3) {
                    iconIndex = 1;
                } else if (type == 26) {
                    iconIndex = 2;
                } else if (type == 29) {
                    iconIndex = value + 3;
                } else if (type == 28) {
                    iconIndex = 6;
                } else if (type == 27) {
                    iconIndex = 7;
                } else if (type == 57) {
                    iconIndex = value == 0 ? 11 : value + 7;
                } else if (type == 58) {
                    iconIndex = value == 0 ? 13 : 12;
                } else if (type == 59) {
                    iconIndex = value == 2 ? 65 : (value == 0 ? 15 : 14);
                } else if (type == 4) {
                    iconIndex = 16;
                } else if (type == 23) {
                    // Type 23 shows frame 16 only when board.channel.counter is 1 and the channel
                    // holds entries; otherwise it shows frame 74.
                    if (board.channel.counter == 1 && board.channel.count() > 0) {
                        iconIndex = 16;
                    } else {
                        iconIndex = 74;
                    }
                } else if (type == 5) {
                    iconIndex = 17;
                } else if (type == 33) {
                    iconIndex = 18;
                } else if (type == 56) {
                    iconIndex = 19;
                } else if (type == 30) {
                    iconIndex = value == 0 ? 21 : 20;
                } else if (type == 9) {
                    iconIndex = 22;
                } else if (type == 24) {
                    iconIndex = 23 + value;
                } else if (type == 10) {
                    iconIndex = 34 + value;
                } else if (type == 11) {
                    iconIndex = value == 0 ? 45 : 46;
                } else if (type == 37) {
                    iconIndex = value == 0 ? 76 : 75;
                } else if (type == 18) {
                    iconIndex = value == 1 ? 47 : 49;
                } else if (type == 60) {
                    iconIndex = value == 0 ? 51 : 50;
                } else if (type == 47) {
                    iconIndex = value == 0 ? 52 : 53;
                } else if (type == 43) {
                    iconIndex = value == 0 ? 66 : 81;
                } else if (type == 38) {
                    iconIndex = 55;
                } else if (type == 35) {
                    iconIndex = 56;
                } else if (type == 13 || type == 20) {
                    iconIndex = 57;
                } else if (type == 15) {
                    iconIndex = 58;
                } else if (type == 16) {
                    iconIndex = 59;
                } else if (type == 31) {
                    iconIndex = 60;
                } else if (type == 0 && (board.screenMode == 45 || board.screenMode == 46)) {
                    iconIndex = 0;
                } else if (type == 19 || type == 22) {
                    iconIndex = 62;
                } else if (type == 2) {
                    iconIndex = 61;
                } else if (type == 32) {
                    iconIndex = board.screenMode == 63 ? 61 : 63;
                } else if (type == 0) {
                    iconIndex = 63;
                } else if (type == 14) {
                    iconIndex = 67;
                } else if (type == 61) {
                    iconIndex = 68;
                } else if (type == 62) {
                    iconIndex = 69;
                } else if (type == 53) {
                    iconIndex = 70;
                } else if (type == 55) {
                    iconIndex = 71;
                } else if (type == 39) {
                    iconIndex = 77;
                } else if (type == 40) {
                    iconIndex = 79;
                } else if (type == 41) {
                    iconIndex = 78;
                } else if (type == 17) {
                    iconIndex = 73;
                } else if (type == 44) {
                    iconIndex = 82;
                }

                if (iconIndex != -1) {
                    // Unselectable pieces and unselected normal pieces use iconSheet; the selected
                    // piece, id -2 and small selectable pieces use iconSheetDim.
                    if (!isSelectable()) {
                        GameMenu.iconSheet.frameIndex = iconIndex;
                        GameMenu.iconSheet.setDrawPosition(iconX, iconY);
                        GameMenu.iconSheet.draw(g);
                    } else if (board.selected != id && id != -2 && !isSmall()) {
                        GameMenu.iconSheet.frameIndex = iconIndex;
                        GameMenu.iconSheet.setDrawPosition(iconX, iconY);
                        GameMenu.iconSheet.draw(g);
                    } else {
                        GameMenu.iconSheetDim.frameIndex = iconIndex;
                        GameMenu.iconSheetDim.setDrawPosition(iconX, iconY);
                        GameMenu.iconSheetDim.draw(g);
                    }
                }
            }
        }

        // Types 27 and 17 draw their number over the icon; type 17 shows value + 1, so a stored 0
        // reads as 1.
        if (type == 27) {
            String speedText = "" + value;
            if (board.selected != id || blinking || !isSelectable()) {
                speedText = GameConfig.fontSet.suffix + "~" + speedText;
            }
            (GameConfig.fontSet).drawText(g, speedText, drawX + viewportX + 6,
                    drawY + viewportY, -1, 2);
        } else if (type == 17) {
            String modeText = "" + (value + 1);
            if (board.selected != id || blinking || !isSelectable()) {
                modeText = GameConfig.fontSet.suffix + "~" + modeText;
            }
            (GameConfig.fontSet).drawText(g, modeText, drawX + viewportX - 1,
                    drawY + viewportY - 5, -1, 2);
        }

        // Sign frame 1 is drawn over pieces that are unselectable, not blinking and not type 42 or
        // 36; frame 0 is drawn on types 38 and 13 while GameConfig.needUpdate is set.
        if (isSelectable() || blinking || type == 42 || type == 36) {
            if ((type == 38 || type == 13) && GameConfig.needUpdate && !blinking) {
                GameMenu.signSprites.frameIndex = 0;
                GameMenu.signSprites.setDrawPosition(centeredX, centeredY);
                GameMenu.signSprites.draw(g);
            }
        } else {
            GameMenu.signSprites.frameIndex = 1;
            GameMenu.signSprites.setDrawPosition(centeredX, centeredY);
            GameMenu.signSprites.draw(g);
        }

        // The caption comes from getText, or from label for type 53; it is drawn under the cell on
        // even frames and for type 53, and to the right of the cell otherwise.
        if (!blinking) {
            String description = getText();
            if (type == 53) {
                description = label;
            }
            if (!description.equals("")) {
                if (board.selected != id || blinking || !isSelectable()) {
                    description = GameConfig.fontSet.suffix + "~" + description;
                }
                int textX;
                if (hasHint() && board.selected == id) {
                    textX = shiftX - 5 < -10 ? -10 : shiftX - 5;
                } else {
                    textX = -5;
                }
                if (frameCounter % 2 == 0 || type == 53) {
                    (GameConfig.fontSet).drawText(g, description, drawX + viewportX + 2,
                            centeredY + getCellHeight() + textX + 5, -1, 2);
                } else {
                    (GameConfig.fontSet).drawText(g, description,
                            centeredX + getCellWidth() + textX,
                            drawY - (GameConfig.fontSet).getLineHeight() / 2 + viewportY, -1, 0);
                }
            }
        }
    }

    /**
     * Returns the weapon-icon frame for types 34 and 42; the frame is derived from id, and a
     * locked slot falls back to 4, which is also the result for any other type.
     */
    private int getIconIndex() {
        boolean unlocked = true;
        int icon = 4;
        if (type == 34) {
            // Ids 1 to 14 index ammo and unlockedLevels at id - 1, and higher ids index itemCounts
            // and unlockedItems at id - 15; id 3 checks ammo[2] and gives icon 7.
            if (id <= 14) {
                if (board.playerStats.ammo[id - 1] == 0 && !GameConfig.unlockedLevels[id - 1]) {
                    unlocked = false;
                }
                icon = id + 4;
            } else {
                if (board.playerStats.itemCounts[id - 1 - 14] == 0 && !GameConfig.unlockedItems[id - 1 - 14]) {
                    unlocked = false;
                }
                icon = id + 4;
            }
        } else if (type == 42) {
            // For type 42 the slot is counted from firstSlotItem: with firstSlotItem 20, id 22
            // checks slot 3 and gives icon 8, and ids from firstSlotItem + 13 upward switch to the
            // item arrays.
            if (id < 14 + GameMenu.firstSlotItem - 1) {
                int slot = id - GameMenu.firstSlotItem + 1;
                if ((board.playerStats).ammo[slot] == 0 && !GameConfig.unlockedLevels[slot]) {
                    unlocked = false;
                }
                icon = id - GameMenu.firstSlotItem + 6;
            } else {
                int slot = id - GameMenu.firstSlotItem - 14 + 1;
                if ((board.playerStats).itemCounts[slot] == 0 && !GameConfig.unlockedItems[slot]) {
                    unlocked = false;
                }
                icon = id - GameMenu.firstSlotItem + 6;
            }
        }

        // When GameConfig.ready is set, every slot counts as unlocked.
        if (!unlocked && GameConfig.ready) {
            unlocked = true;
        }
        // A locked type 42 slot keeps its real icon while musicEnabled is true; in every other
        // locked case the icon becomes 4.
        if ((!GameConfig.musicEnabled || type != 42) && !unlocked) {
            icon = 4;
        }
        return icon;
    }

    /**
     * The checks run in order and the first failure returns false; type 34 stays selectable when
     * playerStats is null because its count checks are skipped.
     */
    public final boolean isSelectable() {
        if (disabled) {
            return false;
        }
        if ((type == 4 || type == 5 || type == 26) && GameMenu.btUnavailable) {
            return false;
        }
        if (type == 10 && !MusicPlayer.midiSupported) {
            return false;
        }
        if (type == 24 && !MusicPlayer.initialized) {
            return false;
        }
        if (type == 34 && (board.playerStats) != null) {
            if (id <= 14) {
                if ((board.playerStats).ammo[id - 1] == 0) {
                    return false;
                }
            } else {
                if ((board.playerStats).itemCounts[id - 1 - 14] == 0) {
                    return false;
                }
                // Item slot 0 (id 15) also becomes unselectable while health is at or above
                // maxHealth.
                if (id - 1 - 14 == 0 && (board.playerStats).health >= (board.playerStats).maxHealth) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Called once per frame; moves the piece a fraction of the remaining distance, steps the
     * blink, animates the hint offsets and tracks idle time.
     */
    public final void tick() {
        int step = 4;
        if (blinking) {
            step = 2;
        }

        if (blinkStep > 0) {
            blinkStep++;
            if (blinkStep > 3) {
                blinking = false;
            }
        }

        int tx = targetX;
        int ty = targetY;

        if (posX != tx) {
            // Each tick covers a quarter of the gap, or half while blinking, but at least 1 pixel
            // so the position always arrives: from 0 toward 10 it goes 2, 4, 5, 6, 7, 8, 9, 10.
            int delta = (tx - posX) / step;
            if (delta == 0) {
                delta = posX > tx ? -1 : 1;
            }
            posX += delta;
        }

        if (posY != ty) {
            int delta = (ty - posY) / step;
            if (delta == 0) {
                delta = posY > ty ? -1 : 1;
            }
            posY += delta;
        }

        // The arrow travel limit is half the cell size along the arrow axis minus 14; a 48-pixel
        // cell gives 10, so shiftX runs 0, 4, 8, 12 and stops after passing the limit.
        int hintLimit = frameCounter % 2 == 1 ? getCellWidth() / 2 - 14 : getCellHeight() / 2 - 14;

        // Reaching a bound retracts the arrow on that side toward 0 in steps of 4, so only arrows
        // pointing to a reachable value stay out.
        if (atMax) {
            if (shiftX > 0) {
                shiftX -= 4;
            }
        } else {
            if (shiftX < hintLimit) {
                shiftX += 4;
            }
        }

        if (atMin) {
            if (shiftY > 0) {
                shiftY -= 4;
            }
        } else {
            if (shiftY < hintLimit) {
                shiftY += 4;
            }
        }

        // blinkStep starts counting only the first time the piece rests on its target; it is never
        // reset to 0 in this method.
        if (blinkStep == 0 && posX == tx && posY == ty) {
            blinkStep = 1;
        }

        if (board.selected == id) {
            idleTicks = 0;
            return;
        }

        idleTicks++;
        if (idleTicks > 9) {
            idleTicks = 9;
        }
    }

    public final boolean isReachable() {
        // While board.pendingItem is set, every other type 21 piece is unreachable.
        if (type == 21 && board.pendingItem != -1 && board.pendingItem != id) {
            return false;
        }

        // A piece is reachable when it shares a parent with the current piece, sits under the
        // current piece's parent, is a child of the current piece, or is still blinking.
        // parentIndex is an index into board.items, so these lookups assume every parentIndex on
        // the chain is a valid index.
        boolean reach = blinking
                || parentIndex == board.items[board.selected].parentIndex
                || parentIndex == board.items[board.items[board.selected].parentIndex].parentIndex
                || parentIndex == board.selected;

        // A parentIndex of -1 marks the top of the chain. The extra level is looked up only when
        // the grandparent is not -1, so board.items is never indexed with -1 here.
        if (!reach && board.items[board.items[board.selected].parentIndex].parentIndex != -1) {
            reach = parentIndex == board.items[board.items[board.items[board.selected].parentIndex].parentIndex].parentIndex;
        }

        return reach;
    }

    /**
     * Hint arrows are shown only off headless platforms, only on selectable pieces, and only for
     * the types listed below, which are the types whose value adjust steps or buys.
     */
    public final boolean hasHint() {
        if (Platform.isHeadless()) {
            return false;
        }
        if (!isSelectable()) {
            return false;
        }
        if (type != 10 && type != 24 && type != 47 && type != 43 && type != 11 && type != 18
                && type != 37 && type != 27 && type != 29 && type != 28 && type != 42 && type != 36
                && type != 58 && type != 59 && type != 57 && type != 30 && type != 60 && type != 17) {
            return false;
        }
        return true;
    }

    /**
     * Upper bound used by adjust and draw; any type not listed has bound 0.
     */
    private int getMaxValue() {
        if (type == 10 || type == 24) {
            return 10;
        }
        if (type == 11 || type == 47 || type == 58 || type == 30 || type == 60 || type == 37 || type == 43) {
            return 1;
        }
        if (type == 18) {
            return 1;
        }
        if (type == 27) {
            return 10;
        }
        if (type == 28) {
            // The last index of mapNames, which keeps getText's mapNames[value] in range.
            return board.mapNames.length - 1;
        }
        if (type == 29 || type == 59) {
            return 2;
        }
        if (type == 42) {
            // A type 42 slot can rise one step only while getFirstCount divided by the slot's
            // price is positive; with count 250 and price 100 that gives 2, so the bound is value
            // + 1; otherwise the bound is value itself, which blocks raising.
            if (value != -1) {
                if (id < 14 + GameMenu.firstSlotItem - 1) {
                    if (board.getFirstCount() / BattleUnit.prices[id - GameMenu.firstSlotItem + 1] > 0) {
                        return value + 1;
                    }
                } else {
                    if (board.getFirstCount() / BattleUnit.levels[id - GameMenu.firstSlotItem - 14 + 1] > 0) {
                        return value + 1;
                    }
                }
            }
            return value;
        }
        if (type == 36) {
            // Type 36 is capped at Tables.pickWeight for the stat, and each level above the
            // current one needs at least 100 in getFirstCount.
            int stat = id - GameMenu.firstStatItem;
            if (Tables.pickWeight(stat) <= value) {
                return value;
            }
            if (board.getFirstCount() / 100 > 0) {
                return value + 1;
            }
            return value;
        }
        if (type == 17) {
            return GameConfig.mode;
        }
        if (type == 57) {
            return 3;
        }
        return 0;
    }

    /**
     * Types 42 and 36 use maxValue as their floor, and type 42 with value -1 reports -1; every
     * other type has a floor of 0.
     */
    private int getMinValue() {
        if (type == 42) {
            return value == -1 ? value : maxValue;
        }
        if (type == 36) {
            return maxValue;
        }
        return 0;
    }

    /**
     * Changes value by amount in one of three ways: buying for types 42 and 36, wrapping between
     * the bounds when wrap is set, or clamping otherwise; it then refreshes the bound flags and
     * pushes the new value into GameConfig.
     */
    public final void adjust(int amount, boolean wrap) {
        if (type == 42) {
            if (id < 14 + GameMenu.firstSlotItem - 1) {
                int idx = id - GameMenu.firstSlotItem + 1;
                // A purchase needs funds for price times amount, and a refund needs value above
                // the floor; with price 100 and costs 30, amount 1 takes 100 from the board and
                // adds 30 to both ammo and value, while amount -1 does the reverse.
                if (!((amount > 0 && board.getFirstCount() >= BattleUnit.prices[idx] * amount)
                        || (amount < 0 && value > getMinValue()))) {
                    return;
                }
                board.addToFirst((-BattleUnit.prices[idx]) * amount);
                board.playerStats.ammo[idx] += BattleUnit.costs[idx] * amount;
                value += BattleUnit.costs[idx] * amount;
                GameConfig.soundPlayer.onChanged(GameConfig.buySfx, 1);
            } else {
                int idx = id - GameMenu.firstSlotItem - 14 + 1;
                if (!((amount > 0 && board.getFirstCount() >= BattleUnit.levels[idx] * amount)
                        || (amount < 0 && value > getMinValue()))) {
                    return;
                }
                board.addToFirst((-BattleUnit.levels[idx]) * amount);
                (board.playerStats).itemCounts[idx] += BattleUnit.counts[idx] * amount;
                value += BattleUnit.counts[idx] * amount;
                GameConfig.soundPlayer.onChanged(GameConfig.buySfx, 1);
            }
        } else if (type == 36) {
            int idx = id - GameMenu.firstStatItem;
            // Each skill level costs 100, and lowering it refunds 100 through the same addToFirst
            // call.
            int cost = amount * 100;
            if (!((amount > 0 && board.getFirstCount() >= cost)
                    || (amount < 0 && value > getMinValue()))) {
                return;
            }
            board.addToFirst(-cost);
            board.playerStats.skillLevels[idx] += amount;
            value += amount;
            GameConfig.soundPlayer.onChanged(GameConfig.buySfx, 1);
        } else if (wrap) {
            // With type 10 at value 10, +1 gives 11 and wraps to 0; at value 0, -1 gives -1 and
            // wraps to 10.
            value += amount;
            if (value < getMinValue()) {
                value = getMaxValue();
            } else if (value > getMaxValue()) {
                value = getMinValue();
            }
        } else {
            // Without wrap, a step that points outward while value sits exactly on a bound is
            // ignored.
            if (value == getMinValue() && amount < 0) {
                return;
            }
            if (value == getMaxValue() && amount > 0) {
                return;
            }
            value += amount;
        }

        // These flags tell tick which hint arrows to retract.
        atMax = value == getMaxValue();
        atMin = value == getMinValue();

        // SoundPlayer plays the music (MIDI) at getSfxVolume() (sfxOn, sfxVolume) and the effects
        // (WAV) at getMusicVolume() (musicOn, musicVolume); initState reads them the same way.
        if (type == 10) {
            // The old volume is read before it is overwritten; going from 0 to nonzero sets sfxOn
            // and calls board.onShown, another nonzero value refreshes the volume, and 0 closes
            // the current sound.
            int oldVolume = GameConfig.getSfxVolume();
            GameConfig.sfxVolume = value * 10;
            if (oldVolume == 0 && GameConfig.sfxVolume != 0) {
                GameConfig.sfxOn = true;
                board.onShown();
            } else if (GameConfig.getSfxVolume() != 0) {
                GameConfig.soundPlayer.refreshVolume();
            } else {
                GameConfig.soundPlayer.closeCurrent();
            }
        } else if (type == 24) {
            // A positive value sets musicOn; this branch never clears it.
            GameConfig.musicVolume = value * 10;
            if (value > 0) {
                GameConfig.musicOn = true;
            }
            if (GameConfig.soundPlayer != null) {
                GameConfig.soundPlayer.onResume();
                if (GameConfig.getMusicVolume() > 0) {
                    GameConfig.soundPlayer.onChanged(GameConfig.openSfx, 1);
                }
            }
        } else if (type == 11) {
            GameConfig.vibrateOn = value == 1;
            if (GameConfig.vibrateOn) {
                // Switching vibration on gives a 200 ms vibration as immediate feedback.
                GameScreen2.vibrate(200, 1);
            }
        } else if (type == 37) {
            GameConfig.hintsEnabled = value == 1;
        } else if (type == 18) {
            GameConfig.lowGfx = value == 0;
        } else if (type == 60) {
            GameConfig.isEricsson = value == 1;
        } else if (type == 27) {
            GameConfig.botCount = value;
        } else if (type == 29) {
            // A mode change also sets gameState and resets mapId to 0 before reloading the map
            // list, so mapId stays a valid index into the new list.
            GameConfig.mpMode = value;
            GameConfig.gameState = (byte) value;
            GameConfig.mapId = 0;
            board.loadMapList();
        } else if (type == 28) {
            GameConfig.mapId = value;
        } else if (type == 47) {
            GameConfig.bloodOn = value == 1;
        } else if (type == 43) {
            GameConfig.ericssonDetected = value == 1;
        } else if (type == 58) {
            GameConfig.teamColor = (byte) value;
        } else if (type == 57) {
            GameConfig.botsLevel = (byte) value;
        } else if (type == 30) {
            GameConfig.friendlyFire = value == 1;
        } else if (type == 59) {
            GameConfig.teamBalance = (byte) value;
        } else if (type == 17) {
            GameConfig.subMode = (byte) value;
        }
    }

    /**
     * Pulls the hint arrows back to 0 and recomputes the bound flags; call it after value changes
     * outside adjust so the arrows match the new value.
     */
    public final void reset() {
        shiftX = 0;
        shiftY = 0;
        atMax = value == getMaxValue();
        atMin = value == getMinValue();
    }

    /**
     * frameIdx is a 1-based column in the menuArrows strip, so frame 3 starts at 2 * arrowCellW.
     */
    private void drawArrow(Graphics g, int frameIdx, int x, int y) {
        g.drawRegion(GameMenu.menuArrows, (frameIdx - 1) * board.arrowCellW, 0,
                board.arrowCellW, board.arrowCellH, 0, x, y, 0);
    }

    /**
     * Moves the piece at once, with no easing; tick eases only toward targetX and targetY.
     */
    public final void setX(int x) {
        posX = x;
    }

    public final void setY(int y) {
        posY = y;
    }

    public final int getX() {
        return posX;
    }

    public final int getY() {
        return posY;
    }

    /**
     * Caption text for the piece: type 28 returns the map name at index value, and type 55 shows
     * "+" and its label only on its own screen while no dialog is open.
     */
    public final String getText() {
        if (type == 33) {
            return label;
        }
        if (type == 28) {
            return board.mapNames[value];
        }
        if (type == 21) {
            return label;
        }
        if (type == 55 && board.screenMode == type && board.dialog == null) {
            return "+" + label;
        }
        if (type == 42) {
            return "" + value;
        }
        return "";
    }

    public final boolean isSmall() {
        // Types 61 and 62 are drawn centered, with no blink, selection or hint frames.
        return type == 61 || type == 62;
    }

    /**
     * Builds the help line from LangStrings: it is empty on screen 49, types 29 and 59 use an
     * extra string indexed by value (59 offset by 3), and the other types append a state to their
     * base string, so type 24 with value 7 gives the base string plus ": 7".
     */
    public final String getDescription() {
        if (board.screenMode == 49) {
            return "";
        }
        if (type == 29) {
            return LangStrings.getExtraString(value);
        }
        if (type == 59) {
            return LangStrings.getExtraString(value + 3);
        }

        String result = LangStrings.getString(type);
        if (type == 10 || type == 24) {
            if (value == 0) {
                result = result + ": " + LangStrings.getExtraString(7);
            } else {
                result = result + ": " + value;
            }
        } else if (type == 47 || type == 11 || type == 37 || type == 43) {
            if (value == 0) {
                result = result + ": " + LangStrings.getExtraString(7);
            } else {
                result = result + ": " + LangStrings.getExtraString(6);
            }
        } else if (type == 18) {
            if (value == 0) {
                result = result + ": " + LangStrings.getExtraString(8);
            } else {
                result = result + ": " + LangStrings.getExtraString(10);
            }
        } else if (type == 58) {
            result = result + ": " + LangStrings.getExtraString(12 + value);
        } else if (type == 57) {
            if (value == 0) {
                result = result + ": " + LangStrings.getExtraString(14);
            } else {
                result = result + ": " + LangStrings.getExtraString(7 + value);
            }
        } else if (type == 60) {
            if (value == 0) {
                result = result + ": " + LangStrings.getExtraString(8);
            } else {
                result = result + ": " + LangStrings.getExtraString(10);
            }
        } else if (type == 30) {
            if (value == 1) {
                result = result + ": " + LangStrings.getExtraString(6);
            } else {
                result = result + ": " + LangStrings.getExtraString(7);
            }
        }
        return result;
    }
}
