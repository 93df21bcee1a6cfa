import javax.microedition.lcdui.Graphics;

public final class Piece {

    public boolean disabled = false;
    public int id;
    public int type;
    public int parentIndex;
    private int posX;
    private int posY;
    public int targetX;
    public int targetY;
    private int idleTicks;
    public int extraHeight;
    public int value;
    public int maxValue;
    public int frameCounter;
    public String label = "";
    public int extraCount;
    public boolean blinking;
    public int blinkStep;
    private int shiftX;
    private int shiftY;
    private boolean atMax;
    public boolean atMin;
    public int animFrame;
    private int cellWidth;
    private int cellHeight;
    private GameMenu board;

    static {
        int[] hintMap = { 16, 9, 3, 0, 0, 4, 10, 17, 24, 28 };
        int[] hintMapReversed = { 29, 28, 24, 18, 10, 4, 0, 0, 3, 9 };
    }

    public Piece(int id, GameMenu board, int type, int extra, String name) {
        this.id = id;
        this.board = board;
        this.type = type;
        parentIndex = 0;
        label = name;
        initState();
    }

    public Piece(int id, GameMenu board, int type, int extra) {
        this.id = id;
        this.board = board;
        this.type = type;
        parentIndex = extra;
        initState();
    }

    private void initState() {
        if (type == 10) {
            value = GameConfig.getSfxVolume() / 10;
        } else if (type == 24) {
            value = GameConfig.getMusicVolume() / 10;
        } else if (type == 11) {
            value = GameConfig.vibrationOn ? 1 : 0;
        } else if (type == 37) {
            value = GameConfig.showGrid ? 1 : 0;
        } else if (type == 18) {
            // Stored inverted: value 1 means easyMode is off. adjust() writes it back the same
            // way.
            value = !GameConfig.easyMode ? 1 : 0;
        } else if (type == 60) {
            value = GameConfig.fullScreen ? 1 : 0;
        } else if (type == 29) {
            value = GameConfig.difficulty;
        } else if (type == 28) {
            value = GameConfig.optionIndex;
        } else if (type == 27) {
            value = GameConfig.speedLevel;
        } else if (type == 33) {
            label = GameConfig.localeName;
        } else if (type == 17) {
            value = GameConfig.subMode;
        } else if (type == 47) {
            value = GameConfig.darkMode ? 1 : 0;
        } else if (type == 43) {
            value = GameConfig.wideLayout ? 1 : 0;
        } else if (type == 30) {
            value = GameConfig.autoPlay ? 1 : 0;
        } else if (type == 58) {
            value = GameConfig.tileSet;
        } else if (type == 59) {
            value = GameConfig.cursorStyle;
        } else if (type == 57) {
            value = GameConfig.pieceSet;
        }

        // Special rows are at least 18 pixels high, or the small font height plus 4 if that is
        // taller, and are 120 wide.
        if (isSpecial()) {
            cellHeight = 18;
            if (cellHeight < GameConfig.smallFont.getHeight() + 4) {
                cellHeight = GameConfig.smallFont.getHeight() + 4;
            }
            cellWidth = 120;
        } else if (type == 51) {
            cellWidth = GameMenu.tileSprite.width;
            cellHeight = GameMenu.tileSprite.height;
        } else if (type == 54) {
            // Text panels span the view less 14 pixels of margin. Their height is the wrapped text
            // height plus 10 and is fixed here, so later label changes do not resize them.
            cellWidth = GameConfig.viewWidth - 14;
            if (board.multiplayer && board.playerCount >= 2) {
                cellHeight = BitmapFont.measurePlainHeight(label, getCellWidth()) + 10;
            } else {
                cellHeight = (GameConfig.fontSet).measureHeight(label, getCellWidth()) + 10;
            }
        } else if (type == 21) {
            cellWidth = GameMenu.slotSprite.width;
            cellHeight = GameMenu.slotSprite.height;
        } else if (type == 34) {
            cellWidth = GameMenu.markerSprite.width;
            cellHeight = GameMenu.markerSprite.height;
        } else {
            cellWidth = board.defaultWidth;
            cellHeight = board.defaultHeight;
        }
    }

    /**
     * A hovered type 53 piece takes the board's default size instead of its special-row size;
     * isSpecial() makes the same switch.
     */
    public final int getCellWidth() {
        if (type == 53 && board.hoverType == type) {
            return board.defaultWidth;
        }
        return cellWidth;
    }

    public final int getCellHeight() {
        if (type == 53 && board.hoverType == type) {
            return board.defaultHeight;
        }
        return cellHeight;
    }

    /**
     * Special rows reserve 6 extra pixels below the cell.
     */
    public final int getDrawHeight() {
        return isSpecial() ? getCellHeight() + 6 : getCellHeight();
    }

    private boolean isSpecial() {
        return (type == 49 || type == 50 || type == 52) || (type == 53 && board.hoverType != type);
    }

    public final void draw(Graphics g, int viewportX, int viewportY) {
        int drawX = posX;
        int drawY = posY;
        // Small pieces (types 61 and 62) are always drawn horizontally centred on the view and
        // never show hint arrows or blink frames.
        if (isSmall()) {
            drawX = GameConfig.viewWidth / 2 - viewportX;
        }

        int centeredX = drawX + viewportX - getCellWidth() / 2;
        int centeredY = drawY + viewportY - getCellHeight() / 2;

        // skip pieces that lie completely off screen
        int boundsX = posX + viewportX - getCellWidth() / 2;
        int boundsY = posY + viewportY - getCellHeight() / 2;
        if (!(0 < getCellWidth() + boundsX && GameConfig.viewWidth > boundsX
                && getCellHeight() + boundsY > 0 && boundsY < GameConfig.viewHeight)) {
            return;
        }

        if (type == 54) {
            if (board.multiplayer && board.playerCount >= 2) {
                g.setColor(255, 255, 255);
                BitmapFont.drawPlain(g, label, drawX + viewportX, centeredY,
                        getCellWidth(), 2);
            } else {
                (GameConfig.fontSet).drawWrapped(g, label, drawX + viewportX - 2, centeredY,
                        getCellWidth(), 2);
            }
            return;
        }

        if (isSpecial()) {
            String displayLabel = label;
            if (!displayLabel.equals("")) {
                if (board.multiplayer && board.playerCount >= 2) {
                    if (id == board.currentTurn) {
                        g.setColor(30, 40, 5);
                        g.fillRect(7, drawY + viewportY, GameConfig.viewWidth - 14, cellHeight);
                    }
                    g.setColor(255, 255, 255);
                    BitmapFont.drawPlain(g, displayLabel, (GameConfig.viewWidth - GameConfig.smallFont.stringWidth(displayLabel)) / 2,
                            drawY + 3 + viewportY, -1, 0);
                } else {
                    int labelWidth = (GameConfig.fontSet).measureWidth(displayLabel);
                    if (board.currentTurn != id || blinking || !isSelectable()) {
                        // Prefixing separatorMarker and "~" marks the text for dimmed rendering.
                        // It applies whenever the piece is not current, is blinking or cannot be
                        // selected; the same rule recurs below.
                        displayLabel = GameConfig.fontSet.separatorMarker + "~" + displayLabel;
                    } else if (id == board.currentTurn) {
                        g.setColor(30, 40, 5);
                        g.fillRect(7, drawY + viewportY, GameConfig.viewWidth - 14, cellHeight);
                    }
                    (GameConfig.fontSet).drawWrapped(g, displayLabel, (GameConfig.viewWidth - labelWidth) / 2,
                            drawY + 3 + viewportY, -1, 0);
                }
            }
            return;
        }

        if (type == 21) {
            GameMenu.slotSprite.frame = board.currentTurn == id ? 0 : 2 + value;
            GameMenu.slotSprite.setPosition(centeredX, centeredY);
            GameMenu.slotSprite.draw(g);
            String text = getText();
            if (!text.equals("")) {
                if (board.currentTurn != id || blinking || !isSelectable()) {
                    text = GameConfig.fontSet.separatorMarker + "~" + text;
                }
                (GameConfig.fontSet).drawWrapped(g, text,
                        centeredX + getCellWidth() + 4,
                        drawY - (GameConfig.fontSet).getLineHeight() / 2 + viewportY, -1, 0);
            }
            return;
        }

        if (type == 34) {
            int icon = getIconIndex();
            if (value == 0 && icon != 4) {
                GameMenu.bigMarkerSprite.setPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.bigMarkerSprite.frame = icon;
                GameMenu.bigMarkerSprite.draw(g);
            } else {
                GameMenu.markerSprite.setPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.markerSprite.frame = icon;
                GameMenu.markerSprite.draw(g);
            }

            // Only ids up to 14 are checked against activeLevel. Higher ids are checked against
            // activeSlot.
            if (id <= 14 && (board.progress).activeLevel == id - 1) {
                GameMenu.markerSprite.setPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.markerSprite.frame = 0;
                GameMenu.markerSprite.draw(g);
            } else if ((board.progress).activeSlot == id - 1) {
                GameMenu.markerSprite.setPosition(drawX + viewportX, drawY + viewportY);
                GameMenu.markerSprite.frame = 1;
                GameMenu.markerSprite.draw(g);
            }

            // A value of -1 draws the minus image right-aligned at x+39. Any other non-zero value
            // is drawn as digits.
            if (value != 0) {
                if (value == -1) {
                    g.drawImage(GameMenu.minusImage,
                            drawX + viewportX + 39 - GameMenu.minusImage.getWidth(),
                            drawY + viewportY + 30, 0);
                } else {
                    BitmapFont.drawDigits(g, "" + value, drawX + viewportX + 39,
                            drawY + viewportY + 30, 1);
                }
            }
            return;
        }

        if (type == 51) {
            GameMenu.tileSprite.frame = 22;
            GameMenu.tileSprite.variant = 0;
            GameMenu.tileSprite.setPosition(centeredX, centeredY);
            GameMenu.tileSprite.draw(g);
            GameMenu.tileSprite.variant = 0;
            return;
        }

        // Frame 4 is the idle strip cell, 5 the highlighted one, and 5 plus animFrame the
        // animation frames. Blinking uses frames 3 minus blinkStep, clamped at 0.
        int spriteFrame = 4;
        if (!isSmall()) {
            if (blinking) {
                spriteFrame = 3 - blinkStep;
                if (spriteFrame < 0) {
                    spriteFrame = 0;
                }
            } else if (board.currentTurn == id) {
                if (hasHint()) {
                    if (frameCounter % 2 == 1) {
                        drawArrow(g, 1,
                                drawX + viewportX - shiftY - board.spriteWidth,
                                drawY + viewportY - board.spriteHeight / 2);
                        drawArrow(g, 3,
                                drawX + viewportX + shiftX,
                                drawY + viewportY - board.spriteHeight / 2);
                    } else {
                        drawArrow(g, 4,
                                drawX + viewportX - board.spriteWidth / 2,
                                drawY + viewportY - shiftX - board.spriteHeight);
                        drawArrow(g, 2,
                                drawX + viewportX - board.spriteWidth / 2,
                                drawY + viewportY + shiftY);
                    }
                }
                spriteFrame = 5;
            } else if (animFrame > 0) {
                spriteFrame = 5 + animFrame;
            }
        }

        // unitImage is a horizontal strip, so a frame's x offset is the frame index times the cell
        // width.
        g.drawRegion(GameMenu.unitImage, spriteFrame * getCellWidth(), 0,
                getCellWidth(), getCellHeight(), 0, centeredX, centeredY, 0);

        if (type == 42 || type == 36) {
            GameMenu.overlaySprite.frame = 80;
            GameMenu.overlaySprite.setPosition(centeredX + board.iconOffsetX, centeredY + board.iconOffsetY);
            GameMenu.overlaySprite.draw(g);
            int marker = type == 42 ? getIconIndex() : Tables.stepTable[id - GameMenu.itemBase];
            if (marker != -1) {
                if (board.currentTurn != id) {
                    GameMenu.bigMarkerSprite.frame = marker;
                    GameMenu.bigMarkerSprite.setPosition(centeredX + board.attackOffsetX, centeredY + board.attackOffsetY);
                    GameMenu.bigMarkerSprite.draw(g);
                } else {
                    GameMenu.markerSprite.frame = marker;
                    GameMenu.markerSprite.setPosition(centeredX + board.attackOffsetX, centeredY + board.attackOffsetY);
                    GameMenu.markerSprite.draw(g);
                }
            }

            if (type == 36) {
                if (board.currentTurn != id) {
                    GameMenu.flagSprite.frame = 1;
                } else {
                    GameMenu.flagSprite.frame = 0;
                }

                GameMenu.flagSprite.setPosition(centeredX + 32, centeredY + 36);
                GameMenu.flagSprite.draw(g);

                if (!blinking) {
                    int stat = id - GameMenu.itemBase;
                    // The text offset follows the sliding hint arrow but never goes further left
                    // than -10.
                    int xOffset = (hasHint() && board.currentTurn == id)
                            ? (shiftX - 5 < -10 ? -10 : shiftX - 5)
                            : -5;

                    (GameConfig.fontSet).drawWrapped(g, "" + value + "/" + Tables.pickWeight(stat),
                            xOffset + (getCellWidth() + centeredX) + 3,
                            posY + viewportY - (GameConfig.fontSet).getLineHeight() / 2, -1, 0);
                }
            }
        } else {
            {
                int iconIndex = -1;
                int iconX = centeredX + board.iconOffsetX;
                int iconY = centeredY + board.iconOffsetY;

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
                    if (board.inventory.mode == 1 && board.inventory.count() > 0) {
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
                } else if (type == 0 && (board.hoverType == 45 || board.hoverType == 46)) {
                    iconIndex = 0;
                } else if (type == 19 || type == 22) {
                    iconIndex = 62;
                } else if (type == 2) {
                    iconIndex = 61;
                } else if (type == 32) {
                    iconIndex = board.hoverType == 63 ? 61 : 63;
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
                    if (!isSelectable()) {
                        GameMenu.iconSprite.frame = iconIndex;
                        GameMenu.iconSprite.setPosition(iconX, iconY);
                        GameMenu.iconSprite.draw(g);
                    } else if (board.currentTurn != id && id != -2 && !isSmall()) {
                        GameMenu.iconSprite.frame = iconIndex;
                        GameMenu.iconSprite.setPosition(iconX, iconY);
                        GameMenu.iconSprite.draw(g);
                    } else {
                        GameMenu.overlaySprite.frame = iconIndex;
                        GameMenu.overlaySprite.setPosition(iconX, iconY);
                        GameMenu.overlaySprite.draw(g);
                    }
                }
            }
        }

        if (type == 27) {
            String speedText = "" + value;
            if (board.currentTurn != id || blinking || !isSelectable()) {
                speedText = GameConfig.fontSet.separatorMarker + "~" + speedText;
            }
            (GameConfig.fontSet).drawWrapped(g, speedText, drawX + viewportX + 6,
                    drawY + viewportY, -1, 2);
        } else if (type == 17) {
            String modeText = "" + (value + 1);
            if (board.currentTurn != id || blinking || !isSelectable()) {
                modeText = GameConfig.fontSet.separatorMarker + "~" + modeText;
            }
            (GameConfig.fontSet).drawWrapped(g, modeText, drawX + viewportX - 1,
                    drawY + viewportY - 5, -1, 2);
        }

        if (isSelectable() || blinking || type == 42 || type == 36) {
            if ((type == 38 || type == 13) && GameConfig.showHints && !blinking) {
                GameMenu.selectSprite.frame = 0;
                GameMenu.selectSprite.setPosition(centeredX, centeredY);
                GameMenu.selectSprite.draw(g);
            }
        } else {
            GameMenu.selectSprite.frame = 1;
            GameMenu.selectSprite.setPosition(centeredX, centeredY);
            GameMenu.selectSprite.draw(g);
        }

        if (!blinking) {
            String description = getText();
            if (type == 53) {
                description = label;
            }
            if (!description.equals("")) {
                if (board.currentTurn != id || blinking || !isSelectable()) {
                    description = GameConfig.fontSet.separatorMarker + "~" + description;
                }
                int textX;
                if (hasHint() && board.currentTurn == id) {
                    textX = shiftX - 5 < -10 ? -10 : shiftX - 5;
                } else {
                    textX = -5;
                }
                // Even frames place the description below the cell. Odd frames and type 53 place
                // it to the right of the cell.
                if (frameCounter % 2 == 0 || type == 53) {
                    (GameConfig.fontSet).drawWrapped(g, description, drawX + viewportX + 2,
                            centeredY + getCellHeight() + textX + 5, -1, 2);
                } else {
                    (GameConfig.fontSet).drawWrapped(g, description,
                            centeredX + getCellWidth() + textX,
                            drawY - (GameConfig.fontSet).getLineHeight() / 2 + viewportY, -1, 0);
                }
            }
        }
    }

    /**
     * Icon 4 is the locked frame. Ids 1 to 14 map to levels, and higher ids map to items at index
     * id minus 15. A piece counts as unlocked if it has progress state or a config unlock.
     */
    private int getIconIndex() {
        boolean unlocked = true;
        int icon = 4;
        if (type == 34) {
            if (id <= 14) {
                if (board.progress.levelState[id - 1] == 0 && !GameConfig.unlockedLevels[id - 1]) {
                    unlocked = false;
                }
                icon = id + 4;
            } else {
                if (board.progress.itemState[id - 1 - 14] == 0 && !GameConfig.unlockedItems[id - 1 - 14]) {
                    unlocked = false;
                }
                icon = id + 4;
            }
        } else if (type == 42) {
            if (id < 14 + GameMenu.levelBase - 1) {
                int slot = id - GameMenu.levelBase + 1;
                if ((board.progress).levelState[slot] == 0 && !GameConfig.unlockedLevels[slot]) {
                    unlocked = false;
                }
                icon = id - GameMenu.levelBase + 6;
            } else {
                int slot = id - GameMenu.levelBase - 14 + 1;
                if ((board.progress).itemState[slot] == 0 && !GameConfig.unlockedItems[slot]) {
                    unlocked = false;
                }
                icon = id - GameMenu.levelBase + 6;
            }
        }

        // GameConfig.ready treats every piece as unlocked.
        if (!unlocked && GameConfig.ready) {
            unlocked = true;
        }
        // Type 42 keeps its real icon even when locked, as long as musicEnabled is set.
        if ((!GameConfig.musicEnabled || type != 42) && !unlocked) {
            icon = 4;
        }
        return icon;
    }

    public final boolean isSelectable() {
        if (disabled) {
            return false;
        }
        if ((type == 4 || type == 5 || type == 26) && GameMenu.lockedMode) {
            return false;
        }
        if (type == 10 && !SoundPlayer.soundAvailable) {
            return false;
        }
        if (type == 24 && !SoundPlayer.musicAvailable) {
            return false;
        }
        // Level and item markers with no progress state cannot be selected. Item slot 0 also stops
        // being selectable once collectedCount reaches requiredCount.
        if (type == 34 && (board.progress) != null) {
            if (id <= 14) {
                if ((board.progress).levelState[id - 1] == 0) {
                    return false;
                }
            } else {
                if ((board.progress).itemState[id - 1 - 14] == 0) {
                    return false;
                }
                if (id - 1 - 14 == 0 && (board.progress).collectedCount >= (board.progress).requiredCount) {
                    return false;
                }
            }
        }
        return true;
    }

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

        // Each axis eases toward its target by a quarter of the remaining distance (half while
        // blinking), but by at least one pixel. Integer division truncates toward zero, so a step
        // never overshoots. From 0 to 10 with step 4 the positions run 2, 4, 5, 6, 7, 8, 9, 10.
        int tx = targetX;
        int ty = targetY;

        if (posX != tx) {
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

        // The limit the hint arrows slide out to alternates with frameCounter parity. Odd frames
        // use half the cell width minus 14, even frames half the cell height minus 14, matching
        // the horizontal and vertical arrow pairs drawn in draw(). For a 60x40 cell that is 16 or
        // 6 pixels.
        int hintLimit = frameCounter % 2 == 1 ? getCellWidth() / 2 - 14 : getCellHeight() / 2 - 14;

        // When the value sits at its maximum, the X-side arrow retracts by 4 per tick toward 0.
        // Otherwise it extends toward hintLimit. This shows the player which direction can still
        // change the value.
        if (atMax) {
            if (shiftX > 0) {
                shiftX -= 4;
            }
        } else {
            if (shiftX < hintLimit) {
                shiftX += 4;
            }
        }

        // Same rule for the Y-side arrow, driven by atMin.
        if (atMin) {
            if (shiftY > 0) {
                shiftY -= 4;
            }
        } else {
            if (shiftY < hintLimit) {
                shiftY += 4;
            }
        }

        // blinkStep starts counting only once the piece has reached its target. After that it
        // rises by one per tick, and past 3 the blink ends; draw() maps it to sprite frames 2, 1,
        // 0.
        if (blinkStep == 0 && posX == tx && posY == ty) {
            blinkStep = 1;
        }

        // idleTicks counts ticks spent not being the current piece, capped at 9, and resets while
        // this piece holds the turn.
        if (board.currentTurn == id) {
            idleTicks = 0;
            return;
        }

        idleTicks++;
        if (idleTicks > 9) {
            idleTicks = 9;
        }
    }

    public final boolean isReachable() {
        // While a slot is selected, every other slot is unreachable.
        if (type == 21 && board.selectedId != -1 && board.selectedId != id) {
            return false;
        }

        // A piece is reachable when it shares a parent with the current piece, sits under the
        // current piece's parent, is a child of the current piece, or is still blinking.
        // parentIndex is an index into board.pieces, so these lookups assume every parentIndex on
        // the chain is a valid index.
        boolean reach = blinking
                || parentIndex == board.pieces[board.currentTurn].parentIndex
                || parentIndex == board.pieces[board.pieces[board.currentTurn].parentIndex].parentIndex
                || parentIndex == board.currentTurn;

        // A parentIndex of -1 marks the top of the chain. The extra level is looked up only when
        // the grandparent is not -1, so board.pieces is never indexed with -1 here.
        if (!reach && board.pieces[board.pieces[board.currentTurn].parentIndex].parentIndex != -1) {
            reach = parentIndex == board.pieces[board.pieces[board.pieces[board.currentTurn].parentIndex].parentIndex].parentIndex;
        }

        return reach;
    }

    public final boolean hasHint() {
        if (Device.isHeadless()) {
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
        // Keeps value a valid index into slotNames, which getText() reads directly.
        if (type == 28) {
            return board.slotNames.length - 1;
        }
        if (type == 29 || type == 59) {
            return 2;
        }
        // A type 42 piece may go one step higher only while the player can afford the next unit.
        // Otherwise its current value is the ceiling, so adjust() cannot raise it.
        if (type == 42) {
            if (value != -1) {
                if (id < 14 + GameMenu.levelBase - 1) {
                    if (board.getGold() / BattleUnit.prices[id - GameMenu.levelBase + 1] > 0) {
                        return value + 1;
                    }
                } else {
                    if (board.getGold() / BattleUnit.levels[id - GameMenu.levelBase - 14 + 1] > 0) {
                        return value + 1;
                    }
                }
            }
            return value;
        }
        // Type 36 is capped by Tables.pickWeight for its slot, and beyond that by whether 100 gold
        // is available.
        if (type == 36) {
            int stat = id - GameMenu.itemBase;
            if (Tables.pickWeight(stat) <= value) {
                return value;
            }
            if (board.getGold() / 100 > 0) {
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
     * For shop pieces the floor is maxValue, so a purchase cannot be sold back below that level.
     * For type 42 a value of -1 is its own floor, which leaves it fixed.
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
     * Types 42 and 36 spend gold. Buying requires gold for the whole amount, and selling is
     * allowed only while value is above getMinValue(). Other types either wrap around their range
     * or stop at its ends.
     */
    public final void adjust(int amount, boolean wrap) {
        if (type == 42) {
            if (id < 14 + GameMenu.levelBase - 1) {
                int idx = id - GameMenu.levelBase + 1;
                // The gold check multiplies the unit price by amount. Buying 2 at a price of 150
                // therefore needs 300 gold.
                if (!((amount > 0 && board.getGold() >= BattleUnit.prices[idx] * amount)
                        || (amount < 0 && value > getMinValue()))) {
                    return;
                }
                board.addGold((-BattleUnit.prices[idx]) * amount);
                board.progress.levelState[idx] += BattleUnit.costs[idx] * amount;
                value += BattleUnit.costs[idx] * amount;
                GameConfig.soundPlayer.onChanged(GameConfig.clickSound, 1);
            } else {
                int idx = id - GameMenu.levelBase - 14 + 1;
                if (!((amount > 0 && board.getGold() >= BattleUnit.levels[idx] * amount)
                        || (amount < 0 && value > getMinValue()))) {
                    return;
                }
                board.addGold((-BattleUnit.levels[idx]) * amount);
                (board.progress).itemState[idx] += BattleUnit.counts[idx] * amount;
                value += BattleUnit.counts[idx] * amount;
                GameConfig.soundPlayer.onChanged(GameConfig.clickSound, 1);
            }
        } else if (type == 36) {
            int idx = id - GameMenu.itemBase;
            // Items of type 36 cost a flat 100 gold each.
            int cost = amount * 100;
            if (!((amount > 0 && board.getGold() >= cost)
                    || (amount < 0 && value > getMinValue()))) {
                return;
            }
            board.addGold(-cost);
            board.progress.itemCounts[idx] += amount;
            value += amount;
            GameConfig.soundPlayer.onChanged(GameConfig.clickSound, 1);
        } else if (wrap) {
            // Wrapping sends a value below the minimum to the maximum and one above to the
            // minimum. A volume of 10 raised by 1 becomes 0.
            value += amount;
            if (value < getMinValue()) {
                value = getMaxValue();
            } else if (value > getMaxValue()) {
                value = getMinValue();
            }
        } else {
            // Without wrapping, a change that would pass either end is dropped entirely rather
            // than clamped.
            if (value == getMinValue() && amount < 0) {
                return;
            }
            if (value == getMaxValue() && amount > 0) {
                return;
            }
            value += amount;
        }

        // Recompute the end flags after every change so tick() retracts the matching hint arrow.
        atMax = value == getMaxValue();
        atMin = value == getMinValue();

        if (type == 10) {
            int oldVolume = GameConfig.getSfxVolume();
            GameConfig.musicVolume = value * 10;
            if (oldVolume == 0 && GameConfig.musicVolume != 0) {
                GameConfig.musicPending = true;
                board.finishLevel();
            } else if (GameConfig.getSfxVolume() != 0) {
                GameConfig.soundPlayer.refreshVolume();
            } else {
                GameConfig.soundPlayer.closeCurrent();
            }
        } else if (type == 24) {
            GameConfig.sfxVolume = value * 10;
            if (value > 0) {
                GameConfig.sfxPending = true;
            }
            if (GameConfig.soundPlayer != null) {
                GameConfig.soundPlayer.onResume();
                if (GameConfig.getMusicVolume() > 0) {
                    GameConfig.soundPlayer.onChanged(GameConfig.tickSound, 1);
                }
            }
        } else if (type == 11) {
            GameConfig.vibrationOn = value == 1;
            if (GameConfig.vibrationOn) {
                GameScreen2.vibrate(200, 1);
            }
        } else if (type == 37) {
            GameConfig.showGrid = value == 1;
        } else if (type == 18) {
            GameConfig.easyMode = value == 0;
        } else if (type == 60) {
            GameConfig.fullScreen = value == 1;
        } else if (type == 27) {
            GameConfig.speedLevel = value;
        } else if (type == 29) {
            GameConfig.difficulty = value;
            GameConfig.gameState = (byte) value;
            GameConfig.optionIndex = 0;
            board.refresh();
        } else if (type == 28) {
            GameConfig.optionIndex = value;
        } else if (type == 47) {
            GameConfig.darkMode = value == 1;
        } else if (type == 43) {
            GameConfig.wideLayout = value == 1;
        } else if (type == 58) {
            GameConfig.tileSet = (byte) value;
        } else if (type == 57) {
            GameConfig.pieceSet = (byte) value;
        } else if (type == 30) {
            GameConfig.autoPlay = value == 1;
        } else if (type == 59) {
            GameConfig.cursorStyle = (byte) value;
        } else if (type == 17) {
            GameConfig.subMode = (byte) value;
        }
    }

    /**
     * Retracts both hint arrows and re-derives the end flags from the current value.
     */
    public final void reset() {
        shiftX = 0;
        shiftY = 0;
        atMax = value == getMaxValue();
        atMin = value == getMinValue();
    }

    /**
     * frameIdx is 1-based, selecting the cells of arrowImage from left to right.
     */
    private void drawArrow(Graphics g, int frameIdx, int x, int y) {
        g.drawRegion(GameMenu.arrowImage, (frameIdx - 1) * board.spriteWidth, 0,
                board.spriteWidth, board.spriteHeight, 0, x, y, 0);
    }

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

    public final String getText() {
        if (type == 33) {
            return label;
        }
        if (type == 28) {
            // value must stay within slotNames; getMaxValue() bounds it for type 28.
            return board.slotNames[value];
        }
        if (type == 21) {
            return label;
        }
        // Type 55 shows its label with a "+" only while it is hovered and no banner text is set.
        if (type == 55 && board.hoverType == type && board.bannerText == null) {
            return "+" + label;
        }
        if (type == 42) {
            return "" + value;
        }
        return "";
    }

    public final boolean isSmall() {
        return type == 61 || type == 62;
    }

    public final String getDescription() {
        // While a type 49 piece is hovered, every description is empty.
        if (board.hoverType == 49) {
            return "";
        }
        if (type == 29) {
            return LangStrings.getExtraString(value);
        }
        if (type == 59) {
            return LangStrings.getExtraString(value + 3);
        }

        String result = LangStrings.getString(type);
        // For volumes a value of 0 shows the off string instead of the number.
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
            if (value == 0) {
                result = result + ": " + LangStrings.getExtraString(6);
            } else {
                result = result + ": " + LangStrings.getExtraString(7);
            }
        }
        return result;
    }
}
