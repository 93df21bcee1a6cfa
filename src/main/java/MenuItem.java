/*
 * Models one entry of a board menu. Construction reads the entry's current setting from GameState
 * according to itemTag and sizes it from Board sprites or fonts. update() then eases the entry
 * toward targetX/targetY, and draw() paints it from shared Board sprites whose frame and position
 * it overwrites before every draw call. adjust() steps the value within getMin/getMax, charges or
 * refunds coins for tags 42 and 36, and writes the result back to GameState. reset() realigns the
 * arrow animation with the current bounds.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuItem {

  /**
   * value is the current setting and slot is this entry's index, compared against board.cursor.
   * baseCount is the lower bound for tags 42 and 36.
   */
  public int  value, slot,
      spareValue, spareIndex, baseCount;
  /**
   * Index of another entry in board.items, followed by isReachable. The column constructor sets it
   * to 0.
   */
  public int parent;
  public String text = "";
  // odd frame values lay the item out horizontally
  public int frame,fadeTicks,targetX,targetY,pendingFrames,itemTag;
  /**
   * x and y are the entry's centre, since draw subtracts half the size. The arrow offsets are how
   * far the slider arrows have slid out. idleTicks counts updates off the cursor, capped at 9.
   */
  private int  x,y,arrowOffsetX,
      arrowOffsetY,width,height, idleTicks;
  /**
   * atMin and atMax are set by adjust() and reset(). While set, update() slides the arrow on that
   * side back in.
   */
  public boolean disabled = false,hidden,atMin;
  private boolean atMax;
  private Board board;

  /**
   * Ten pixel offsets for the small coin images of tag 10. The first value positions are drawn in
   * order, and getMax caps tag 10 at 10.
   */
  private static int[] xOffet = { 16, 9, 3, 0, 0, 4, 10, 17, 24, 28 },
      yOffset = { 29, 28, 24, 18, 10, 4, 0, 0, 3, 9 };

  public int getWidth() {
    // Tag 53 takes the board's generic tile size while the board is in mode 53, and its cached row
    // size otherwise.
    if(itemTag==53&&board.mode==itemTag) {
       return board.itemWidth;
    }
    return width;
  }

  public int getHeight() {
    if(itemTag==53&&board.mode==itemTag) {
       return board.itemHeight;
    }
    return height;
  }

  public int getRowHeight() {
    // Special rows get 6 extra pixels of spacing, so a height of 18 gives a row of 24.
    if(isSpecial()) {
      return getHeight() + 6;
    }
    return getHeight();
  }

  /**
   * text must be set before loadValue(), because tag 54 measures it there. Tag 33 then replaces it
   * with the player name.
   */
  public MenuItem(int slot, Board board, int itemTag, int par, String column) {
    this.slot = slot;
    this.board = board;
    this.itemTag = itemTag;;
    this.parent = 0;
    text = column;
    loadValue();
  }

  /**
   * This constructor leaves text empty and records index as the parent entry.
   */
  public MenuItem(int slot, Board board, int type, int index) {
    this.slot = slot;
    this.board = board;
    this.itemTag = type;
    this.parent = index;
    loadValue();
  }

  /**
   * Credits and bonus are stored in tens, so 35 credits give value 3. Boolean settings become 0 or
   * 1, except tag 18, which is inverted: hintsOff true gives 0.
   */
  private void loadValue() {
    if(itemTag==10) {
      value = GameState.getCredits()/10;
    }
    else if(itemTag==24) {
      value = GameState.getBonus()/10;
    }
    else if(itemTag==11) {
      if(GameState.vibrate) {
        value = 1;
      }
      else {
        value = 0;
      }
    }
    else if(itemTag==37) {
      if(GameState.music) {
        value = 1;
      }
      else {
        value = 0;
      }
    }
    else if(itemTag==18) {
      if(GameState.hintsOff) {
        value = 0;
      }
      else {
        value = 1;
      }
    }
    else if(itemTag==60) {
      value = GameState.autoSave? 1 : 0;
    }
    else if(itemTag==29) {
      value = GameState.difficulty;
    }
    else if(itemTag==28) {
      value = GameState.speedSetting;
    }
    else if(itemTag==27) {
      value = GameState.stageSetting;
    }
    else if(itemTag==33) {
      text = GameState.playerName;
    }
    else if(itemTag==17) {
      value = GameState.volumeLevel;
    }
    else if(itemTag==47) {
      if(GameState.fullScreen) {
        value = 1;
      }
      else {
        value = 0;
      }
    }
    else if(itemTag==43) {
      if(GameState.showGrid) {
        value = 1;
      }
      else {
        value = 0;
      }
    }
    else if(itemTag==30) {
      if(GameState.darkMode) {
        value = 1;
      }
      else {
        value = 0;
      }
    }
    else if(itemTag==58) {
      value = GameState.modeA;
    }
    else if(itemTag==59) {
      value = GameState.modeB;
    }
    else if(itemTag==57) {
      value = GameState.modeC;
    }
    // Special rows are 18 pixels high unless the system font needs more. A 16-pixel font gives 20.
    if(isSpecial()) {
      height = 18;
      if(height<GameState.systemFont.getHeight()+4) {
        height = GameState.systemFont.getHeight()+4;
      }
      width = 120;
    }
    else if(itemTag==51) {
      width = Board.panelSprite.width;
      height = Board.panelSprite.height;
    }
    else if(itemTag==54) {
      // Tag 54 spans the screen minus 7 pixels on each side. Its height is the wrapped text height
      // plus 10, measured with the width just set.
      width = GameState.screenWidth-14;
      if(board.online&&board.playerCount>=2) {
        height = TextRenderer.wrapHeight(text,getWidth())+10;
      }
      else {
        height = GameState.font.measureHeight(text,getWidth())+10;
      }
    }
    else if(itemTag==21) {
      width = Board.headerSprite.width;
      height = Board.headerSprite.height;
    }
    else if(itemTag==34) {
      width = Board.counterSprite.width;
      height = Board.counterSprite.height;
    }
    else {
      width = board.itemWidth;
      height = board.itemHeight;
    }
  }

  private boolean isSpecial() {
    // Tag 53 is a text row only while the board is not in mode 53, so the same entry switches
    // between row and tile with board.mode.
    return itemTag==49||itemTag==50||itemTag==52||(itemTag==53&&board.mode!=itemTag);
  }

  /**
   * xOff and yOff shift the stored centre to screen coordinates. stringWidth holds the left edge
   * and yPos the top edge of the item box.
   */
  public void draw(Graphics g, int xOff, int yOff) {
    MenuItem item = this;
    int i = this.x;
    MenuItem item1 = this;
    int j = this.y;
    if(isCentered()) {
      // Centered tags ignore x so that i + xOff lands at the middle of the screen.
      i = GameState.screenWidth / 2 - xOff;
    }
    int stringWidth = i + xOff - getWidth() / 2;
    int yPos = j + yOff - getHeight() / 2;
    int offY = yOff;
    int offX = xOff;
    item1 = this;
    int visible = GameState.screenWidth;
    int height = GameState.screenHeight;
    item1 = item1;
    int top = item1.x + offX - item1.getWidth() / 2;
    int bot = item1.y + offY - item1.getHeight() / 2;
    int drawWidth = item1.getWidth();
    int drawHeight = item1.getHeight();
    // skip items lying fully off screen
    boolean shown = 0 < drawWidth+top && visible > top && drawHeight + bot > 0 && bot < height;
    if(!shown) {
      return;
    }
    // Online games with two or more players use TextRenderer. Otherwise the bitmap font is used
    // with a 2-pixel left nudge.
    if(itemTag==54) {
      if(board.online&&board.playerCount>=2) {
        g.setColor(255, 255, 255);
        TextRenderer.drawLabel(g, text, i + xOff, yPos, getWidth(), 2);
      }
      else {
        GameState.font.drawString(g, text, i + xOff - 2, yPos, getWidth(), 2);
      }
      return;
    }
    // Only non-empty text is drawn, centred, with a dark bar across the screen at the cursor. Text
    // that is not active gets markPrefix and "~" prepended, which is the same marking used
    // throughout draw.
    if(isSpecial()) {
      String t = text;
      if(!t.equals("")) {
        if(board.online&&board.playerCount>=2) {
          if(slot==board.cursor) {
            g.setColor(30, 40, 5);
            g.fillRect(7, j + yOff, GameState.screenWidth - 14, this.height);
          }
          g.setColor(255, 255, 255);
          TextRenderer.drawLabel(g, t, (GameState.screenWidth - GameState.systemFont.stringWidth(t)) / 2, j + 3 + yOff, -1, 0);
        }
        else {
          // The width is measured before the prefix is added, so centring uses the unmarked text.
          int s = GameState.font.stringWidth(t);
          if(board.cursor!=slot||hidden||!isSelectable()) {
            t = GameState.font.markPrefix+"~"+t;
          }
          else if(slot==board.cursor) {
            g.setColor(30, 40, 5);
            g.fillRect(7, j + yOff, GameState.screenWidth - 14, this.height);
          }
          GameState.font.drawString(g, t, (GameState.screenWidth - s) / 2, j + 3 + yOff, -1, 0);
        }
      }
      return;
    }
    if(itemTag==21) {
      // The cursor header uses frame 0. The others use frame 2 + value, with the label placed 4
      // pixels to the right.
      if(board.cursor==slot) {
        Board.headerSprite.frame = 0;
      }
      else {
        Board.headerSprite.frame = 2 + value;
      }
      Board.headerSprite.setPosition(stringWidth, yPos);
      Board.headerSprite.draw(g);
      String s3 = getText();
      if(!s3.equals("")) {
        if(board.cursor!=slot||hidden||!isSelectable()) {
          s3 = GameState.font.markPrefix+"~"+s3;
        }
        GameState.font.drawString(g, s3, stringWidth + getWidth() + 4, j - GameState.font.lineHeight() / 2 + yOff, -1, 0);
      }
      return;
    }
    if(itemTag==34) {
      // Counter frames are the icon index minus 3, so slot 3 unlocked gives index 7 and frame 4.
      int slimeIndex = computeIconIndex();
      Board.counterSprite.setPosition(i + xOff, j + yOff);
      Board.counterSprite.frame = slimeIndex - 3;
      Board.counterSprite.draw(g);
      // Slots up to 14 first try the A marker. Any slot that misses it then falls through to the B
      // comparison.
      if(slot<=14&&board.progress.selectedA==slot-1) {
        Board.markSprite.setPosition(i + xOff, j + yOff);
        Board.markSprite.frame = 0;
        Board.markSprite.draw(g);
      }
      else if(board.progress.selectedB==slot-1) {
        Board.markSprite.setPosition(i + xOff, j + yOff);
        Board.markSprite.frame = 1;
        Board.markSprite.draw(g);
      }
      if(value!=0) {
        // A value of -1 draws a coin image right-aligned 39 pixels from the centre. Other non-zero
        // values draw the number there.
        if(value==-1) {
          g.drawImage(Board.coinImage, i + xOff + 39 - Board.coinImage.getWidth(), j + yOff + 30, 0);
        }
        else {
          TextRenderer.drawNumber(g, ""+value, i + xOff + 39, j + yOff + 30, 1);
        }
      }
      return;
    }
    if(itemTag==51) {
      Board.panelSprite.frame = 22;
      Board.panelSprite.variant = 0;
      Board.panelSprite.setPosition(stringWidth, yPos);
      Board.panelSprite.draw(g);
      Board.panelSprite.variant = 0;
      return;
    }
    // Only clip row 5 selects the lit column of iconSheet. Centered items stay at 4, and hidden
    // items count down from 3 as fadeTicks rises, clamped at 0.
    int clipRow = 4;
    if(isCentered());
    else if(hidden) {
      clipRow = 3 - fadeTicks;
      if(clipRow<0) {
        clipRow = 0;
      }
    }
    else if(board.cursor==slot) {
      // Odd frames draw left and right arrows (sheet columns 1 and 3), and even frames draw up and
      // down arrows (4 and 2). The arrows using arrowOffsetX retract at the maximum, and those
      // using arrowOffsetY retract at the minimum.
      if(hasArrows()) {
        if(frame%2==1) {
          drawArrow(g, 1, i + xOff - arrowOffsetY - board.cellWidth, j + yOff - board.cellHeight / 2);
          drawArrow(g, 3, i + xOff + arrowOffsetX, j + yOff - board.cellHeight / 2);
        }
        else {
          drawArrow(g, 4, i + xOff - board.cellWidth / 2, j + yOff - arrowOffsetX - board.cellHeight);
          drawArrow(g, 2, i + xOff - board.cellWidth / 2, j + yOff + arrowOffsetY);
        }
      }
      clipRow = 5;
    }
    else if(pendingFrames>0) {
      clipRow = pendingFrames + 5;
    }
    int sourceSprite;
    if(clipRow==5) {
      sourceSprite = 1;
    }
    else {
      sourceSprite = 0;
    }
    // The source column is sourceSprite times the item width, so a lit item reads from x =
    // getWidth().
    g.drawRegion(Board.iconSheet, sourceSprite * getWidth(), 0, getWidth(), getHeight(), 0, stringWidth, yPos, 0);
    // Tag 42 picks its counter frame from unlock state and tag 36 from ItemTable.prices. An index
    // of -1 skips the sprite.
    if(itemTag==42||itemTag==36) {
      int itemIdx;
      if(itemTag==42) {
        itemIdx = computeIconIndex();
      }
      else {
        itemIdx = ItemTable.prices[slot-Board.itemBase];
      }
      if(itemIdx!=-1) {
        Board.counterSprite.frame = itemIdx - 3;
        Board.counterSprite.setPosition(stringWidth + board.labelOffsetX, yPos + board.labelOffsetY);
        Board.counterSprite.draw(g);
      }
      if(itemTag==36) {
        if(board.cursor!=slot) {
          Board.checkSprite.frame = 1;
        }
        else {
          Board.checkSprite.frame = 0;
        }
        // The count is drawn as "value/limit" right of the box and follows the right arrow's
        // slide, never more than 10 pixels inward.
        Board.checkSprite.setPosition(stringWidth + 32, yPos + 36);
        Board.checkSprite.draw(g);
        if(!hidden) {
          int offs = -5;
          int idx = slot - Board.itemBase;
          offs = -5;
          if(hasArrows()&&board.cursor==slot) {
            offs = arrowOffsetX - 5;
            if(offs<-10) {
              offs = -10;
            }
          }
          GameState.font.drawString(g, ""+value+"/"+ItemTable.limitOf(idx), (getWidth()+stringWidth)+offs+3, this.y + yOff - GameState.font.lineHeight() / 2, -1, 0);
        }
      }
    }
    else {
      // Tags not matched here keep -1 and draw no icon. Tag 0 in modes 45 and 46 must be tested
      // before the general tag 0 branch.
      int iconIndex = -1;
      if(itemTag==1||itemTag==31) {
        iconIndex = 0;
      }
      else if(itemTag==3) {
        iconIndex = 1;
      }
      else if(itemTag==26) {
        iconIndex = 2;
      }
      else if(itemTag==29) {
        // Tag 29 values 0 to 2, as capped by getMax, map to frames 3 to 5.
        iconIndex = value + 3;
      }
      else if(itemTag==28) {
        iconIndex = 6;
      }
      else if(itemTag==27||itemTag==57) {
        iconIndex = 7;
      }
      else if(itemTag==58) {
        if(value==0) {
          iconIndex = 9;
        }
        else {
          iconIndex = 8;
        }
      }
      else if(itemTag==59) {
        if(value==2) {
          iconIndex = 29;
        }
        else {
          iconIndex = 10;
        }
      }
      else if(itemTag==4) {
        iconIndex = 11;
      }
      else if(itemTag==23) {
        if(board.resources.kind==1&&board.resources.total()>0) {
          iconIndex = 11;
        }
        else {
          iconIndex = 36;
        }
      }
      else if(itemTag==5) {
        iconIndex = 12;
      }
      else if(itemTag==33) {
        iconIndex = 13;
      }
      else if(itemTag==56) {
        iconIndex = 14;
      }
      else if(itemTag==30) {
        iconIndex = 15;
      }
      else if(itemTag==9) {
        iconIndex = 16;
      }
      else if(itemTag==10) {
        iconIndex = 17;
      }
      else if(itemTag==11) {
        iconIndex = 18;
      }
      else if(itemTag==37) {
        iconIndex = 37;
      }
      else if(itemTag==38) {
        iconIndex = 20;
      }
      else if(itemTag==35) {
        iconIndex = 21;
      }
      else if(itemTag==13||itemTag==20) {
        iconIndex = 22;
      }
      else if(itemTag==15) {
        iconIndex = 23;
      }
      else if(itemTag==16) {
        iconIndex = 24;
      }
      else if(itemTag==0&&(board.mode==45||board.mode==46)) {
        iconIndex = 0;
      }
      else if(itemTag==19||itemTag==22) {
        iconIndex = 26;
      }
      else if(itemTag==2) {
        iconIndex = 25;
      }
      else if(itemTag==32) {
        if(board.mode==63) {
          iconIndex = 25;
        }
        else {
          iconIndex = 27;
        }
      }
      else if(itemTag==0) {
        iconIndex = 27;
      }
      else if(itemTag==14) {
        iconIndex = 30;
      }
      else if(itemTag==61) {
        iconIndex = 31;
      }
      else if(itemTag==62) {
        iconIndex = 32;
      }
      else if(itemTag==53) {
        iconIndex = 33;
      }
      else if(itemTag==55) {
        iconIndex = 34;
      }
      else if(itemTag==39) {
        iconIndex = 38;
      }
      else if(itemTag==40) {
        iconIndex = 40;
      }
      else if(itemTag==41) {
        iconIndex = 39;
      }
      else if(itemTag==17) {
        iconIndex = 35;
      }
      else if(itemTag==44) {
        iconIndex = 41;
      }
      int iconXPos = stringWidth + board.iconOffsetX;
      int iconYPos = yPos + board.iconOffsetY;
      if(iconIndex!=-1) {
        Board.iconSprite.frame = iconIndex;
        Board.iconSprite.setPosition(iconXPos, iconYPos);
        Board.iconSprite.draw(g);
      }
      // Overlays are drawn on top of the icon, relative to its top-left corner.
      if(itemTag==57) {
        Board.tokenSprite.frame = value;
        Board.tokenSprite.setPosition(iconXPos + 14, iconYPos + 14);
        Board.tokenSprite.draw(g);
      }
      else if(itemTag==30&&value==1) {
        g.drawImage(Board.starImage, iconXPos+18, iconYPos+8, 0);
      }
      else if(itemTag==31) {
        g.drawImage(Board.lockImage, iconXPos+7, iconYPos+7, 0);
      }
      else if(itemTag==59&&value==1) {
        g.drawImage(Board.sparkImage, iconXPos, iconYPos+15, 0);
      }
      else if(itemTag==37&&value==0) {
        g.drawImage(Board.badgeImage, iconXPos+10, iconYPos+7, 0);
      }
      else if(itemTag==11&&value==0) {
        g.drawImage(Board.tickImage, iconXPos+18, iconYPos+23, 0);
      }
      else if(itemTag==10) {
        // A value of 0 shows one big coin. Otherwise value small coins are placed using the two
        // offset tables.
        int coinsLeft = value;
        if(coinsLeft==0) {
          g.drawImage(Board.bigCoinImage, iconXPos+21, iconYPos+17, 0);
        }
        else {
          for(int idx = 0; idx<coinsLeft; idx++) {
            g.drawImage(Board.smallCoinImage, iconXPos+xOffet[idx], iconYPos+yOffset[idx], 0);
          }
        }
      }
    }
    // These locals shadow the fields with the on-screen centre.
    int x = i + xOff, y = j + yOff;

    if(itemTag==27) {
      String s1 = ""+value;
      if(board.cursor!=slot||hidden||!isSelectable()) {
        s1 = GameState.font.markPrefix+"~"+s1;
      }
      GameState.font.drawString(g, s1, x+6, y, -1, 2);
    }
    else if(itemTag==17) {
      // The volume level is shown one-based, so level 0 reads "1".
      String s1 = ""+(value+1);
      if(board.cursor!=slot||hidden||!isSelectable()) {
        s1 = GameState.font.markPrefix+"~"+s1;
      }
      GameState.font.drawString(g, s1, x-1, y-5, -1, 2);
    }
    // Unselectable items get lock frame 1, except tags 42 and 36. Frame 0 marks tags 38 and 13
    // while help is shown.
    if(!isSelectable()&&!hidden&&itemTag!=42&&itemTag!=36) {
      Board.lockSprite.frame = 1;
      Board.lockSprite.setPosition(stringWidth, yPos);
      Board.lockSprite.draw(g);
    }
    else if((itemTag==38||itemTag==13)&&GameState.showHelp&&!hidden) {
      Board.lockSprite.frame = 0;
      Board.lockSprite.setPosition(stringWidth, yPos);
      Board.lockSprite.draw(g);
    }
    if(!hidden) {
      String s2 = getText();
      if(itemTag==53) {
        s2 = text;
      }
      if(!s2.equals("")) {
        if(board.cursor!=slot||hidden||!isSelectable()) {
          s2 = GameState.font.markPrefix+"~"+s2;
        }
        int offx = -5;
        if(hasArrows()&&board.cursor==slot) {
          offx = arrowOffsetX - 5;
          if(offx<-10) {
            offx = -10;
          }
        }
        // Even frames and tag 53 put the label centred under the box, lowered as the arrow slides
        // out. Odd frames put it to the right, centred on the row.
        if(frame%2==0||itemTag==53) {
          GameState.font.drawString(g, s2, x+2, yPos+getHeight()+offx+5, -1, 2);
        }
        else {
          GameState.font.drawString(g, s2, (stringWidth+getWidth())+offx, j - GameState.font.lineHeight() / 2 + yOff, -1, 0);
        }
      }
    }
  }

  /**
   * Tag 34 slots 1–14 read countA[slot-1], and later slots read countB[slot-15]. Tag 42 indexes
   * from splitIndex in the same way. An entry counts as locked when both its count and its unlock
   * flag are unset. Locked entries fall back to 4 unless allowBuy is on, or skipBonus is set for
   * tag 42. Other tags always return 4.
   */
  private int computeIconIndex() {
    int slimeNumber = 4;
    boolean unlocked = true;
    if(itemTag==34) {
      if(slot<=14) {
        if(board.progress.countA[slot-1]==0&&!GameState.unlockedA[slot-1]) {
          unlocked = false;
        }
        slimeNumber = slot+4;
      }
      else {
        if(board.progress.countB[slot-1-14]==0&&!GameState.unlockedB[slot-1-14]) {
          unlocked = false;
        }
        slimeNumber = slot+4;
      }
    }
    else if(itemTag==42) {
      if(slot<14+Board.splitIndex-1) {
        int idx = slot-Board.splitIndex+1;
        if(board.progress.countA[idx]==0&&!GameState.unlockedA[idx]) {
          unlocked = false;
        }
        // With splitIndex 20 and slot 22, this reads index 3 and returns frame 8.
        slimeNumber = (slot - Board.splitIndex) + 6;
      }
      else {
        int idx = slot-Board.splitIndex-14+1;
        if(board.progress.countB[idx]==0&&!GameState.unlockedB[idx]) {
          unlocked = false;
        }
        slimeNumber = (slot - Board.splitIndex) + 6;
      }
    }
    if(!unlocked&&GameState.allowBuy) {
      unlocked = true;
    }
    if((!GameState.skipBonus||itemTag!=42)&&!unlocked) {
      slimeNumber = 4;
    }
    return slimeNumber;
  }

  /**
   * These rules also gate the arrows and the lock overlay in draw. A null board.progress skips the
   * tag 34 checks.
   */
  public boolean isSelectable() {
    if(disabled)  {
      return false;
    }
    if((itemTag==4||itemTag==5||itemTag==26)&&Board.tutorialActive) {
      return false;
    }
    if(itemTag==10&&!Unlocks.hasFirst) {
      return false;
    }
    if(itemTag==24&&!Unlocks.hasSecond) {
      return false;
    }
    if(itemTag==34&&board.progress!=null) {
      if(slot<=14) {
        if(board.progress.countA[slot-1]==0) {
          return false;
        }
      }
      else {
        if(board.progress.countB[slot-1-14]==0) {
          return false;
        }
        // The first B entry, slot 15, is blocked once owned reaches capacity.
        if(slot-1-14==0&&board.progress.owned>=board.progress.capacity) {
          return false;
        }
      }
    }
    return true;
  }

  public void update() {
    // Hidden items divide by 2, so they take bigger steps than visible ones.
    int speed = hidden? 2 : 4;
    if(fadeTicks>0) {
      fadeTicks++;
      if(fadeTicks>3) {
        hidden = false;
      }
    }
    int xg = targetX, yg = targetY;
    if(x!=xg) {
      // Each step covers a fraction of the remaining distance but at least one pixel, so the entry
      // lands exactly. From 0 toward 10 at speed 4 it passes 2, 4, 5, 6, 7, 8, 9, 10.
      int dx = (xg - x) / speed;
      if(dx==0) {
        if(x>xg) {
          dx = -1;
        }
        else {
          dx = 1;
        }
      }
      x += dx;
    }
    if(y!=yg) {
      int dy = (yg-y) / speed;
      if(dy==0) {
        if(y>yg) {
          dy = -1;
        }
        else {
          dy = 1;
        }
      }
      y += dy;
    }
    // Arrows slide in 4-pixel steps up to half the item size minus 14. A width of 60 gives 0, 4,
    // 8, 12, 16.
    int maxLevel;
    if(frame%2==1) {
      maxLevel = getWidth() / 2 - 14;
    }
    else {
      maxLevel = getHeight() / 2 - 14;
    }
    if(atMax) {
      if(arrowOffsetX>0) {
        arrowOffsetX -= 4;
      }
    }
    else if(arrowOffsetX<maxLevel) {
      arrowOffsetX += 4;
    }
    if(atMin) {
      if(arrowOffsetY>0) {
        arrowOffsetY -= 4;
      }
    }
    else if(arrowOffsetY<maxLevel) {
      arrowOffsetY += 4;
    }
    // Arrival sets fadeTicks to 1, and the increment above runs on later updates. A hidden entry
    // shows clip rows 2, 1, 0 and becomes visible on the fourth update after arrival.
    if(fadeTicks==0&&x==xg&&y==yg) {
      fadeTicks = 1;
    }
    if(board.cursor==slot) {
      idleTicks = 0;
    }
    else {
      idleTicks++;
      if(idleTicks>9) {
        idleTicks = 9;
      }
    }
  }

  public boolean isReachable() {
    // While board.focusSlot names another slot, every other header is unreachable.
    if(itemTag==21&&board.focusSlot!=-1&&board.focusSlot!=slot) {
      return false;
    }
    // An entry is reachable if it is hidden, shares the cursor's parent or grandparent level, or
    // is a child of the cursor. The cursor's parent and grandparent values must be valid item
    // indexes. Only the great-grandparent step is guarded against -1.
    boolean reach = hidden||parent==board.items[board.cursor].parent||parent==board.items[board.items[board.cursor].parent].parent||parent==board.cursor;
    if(!reach&&board.items[board.items[board.cursor].parent].parent!=-1&&parent==board.items[board.items[board.items[board.cursor].parent].parent].parent) {
      reach = true;
    }
    return reach;
  }

  public boolean hasArrows() {
    if(!isSelectable()) {
      return false;
    }
    // Only tags listed here are adjusted with arrows. Unselectable entries never show arrows.
    return itemTag==10||itemTag==24||itemTag==47||itemTag==43||itemTag==11||itemTag==18||itemTag==37||itemTag==27||itemTag==29||itemTag==28||itemTag==42||itemTag==36||itemTag==58||itemTag==59||itemTag==57||itemTag==30||itemTag==60||itemTag==17;
  }

  private int getMax() {
    // Tags 10 and 24 go up to 10, which is 100 credits at 10 per step. Toggle tags cap at 1.
    if(itemTag!=10&&itemTag!=24) {
      if(itemTag==11||itemTag==47||itemTag==58||itemTag==30||itemTag==60||itemTag==37||itemTag==43) {
        return 1;
      }
      if(itemTag==18)  {
        return 1;
      }
      if(itemTag==27) {
        return 10;
      }
      if(itemTag==28) {
        return board.labels.length-1;
      }
      if(itemTag==29||itemTag==59) {
        return 2;
      }
      if(itemTag==42) {
        // Tag 42 may rise one step while coins cover one unit. With 250 coins and a cost of 100,
        // the quotient 2 allows value + 1. A value of -1 stays at -1.
        int max = value;
        if(value!=-1) {
          if(slot<14+Board.splitIndex-1) {
            int idx = slot-Board.splitIndex+1;
            if(board.getCoins()/Costs.unitCostA[idx]>0) {
              max = value + 1;
            }
          }
          else if(board.getCoins()/Costs.unitCostB[slot-Board.splitIndex-14+1]>0) {
            max = value + 1;
          }
        }
        return max;
      }
      // Tag 36 costs 100 per unit. Its maximum jumps to the table limit when at least 100 coins
      // are held, and stays at value once the limit is reached.
      if(itemTag==36) {
        int index = slot-Board.itemBase;
        int max = value;
        if(ItemTable.limitOf(index)<=value) {
          max = value;
        }
        else if(board.getCoins()/100>0) {
          max = ItemTable.limitOf(index);
        }
        return max;
      }
      if(itemTag==17) {
    	  return Board.defaultIcon;
      }
      if(itemTag==57) {
        return 3;
      }
      return 0;
    }
    return 10;
  }

  private int getMin() {
    // A locked tag 42 entry, with value -1, has min equal to max, so it cannot move.
    if(itemTag==42) {
      if(value==-1) {
        return value;
      }
      return baseCount;
    }
    if(itemTag==36) {
      return baseCount;
    }
    return 0;
  }

  public void adjust(int amount, boolean wrap) {
    if(itemTag==42) {
      if(slot<14+Board.splitIndex-1) {
        int idx = slot-Board.splitIndex+1;
        // This groups as (amount > 0 and affordable) or (amount < 0 and above min). The coin
        // argument flips sign with the direction of the step. A refused step returns before
        // atMin/atMax and GameState are touched.
        if(amount>0&&board.getCoins()>=Costs.unitCostA[idx]*amount||amount<0&&value>getMin()) {
          board.spendCoins(-Costs.unitCostA[idx]*amount);
          board.progress.countA[idx] += Costs.unitStepA[idx] * amount;
          value += Costs.unitStepA[idx] * amount;
          GameState.audio.play(GameState.clickSound, 1);
        }
        else {
          return;
        }
      }
      else {
        int idx = (slot - Board.splitIndex - 14) + 1;
        if(amount>0&&board.getCoins()>=Costs.unitCostB[idx]*amount||amount<0&&value>getMin()) {
          board.spendCoins(-Costs.unitCostB[idx]*amount);
          board.progress.countB[idx] += Costs.unitStepB[idx] * amount;
          value += Costs.unitStepB[idx] * amount;
          GameState.audio.play(GameState.clickSound, 1);
        }
        else {
          return;
        }
      }
    }
    else if(itemTag==36) {
      int idx = slot - Board.itemBase;
      int delta = 100*amount;
      // This is true unless it is an affordable increase within max, or a decrease above min.
      if((amount<=0||board.getCoins()<delta||value+amount>getMax())&&(amount>=0||value<=getMin())) {
        return;
      }
      else {
        board.spendCoins(-delta);
        board.progress.countC[idx] += amount;
        value += amount;
        GameState.audio.play(GameState.clickSound, 1);
      }
    }
    else if(wrap) {
      // Wrapping passes one bound to the other. A toggle at 1 stepped by +1 becomes 2, which is
      // above max, so it becomes 0.
      value += amount;
      if(value<getMin()) {
        value = getMax();
      }
      else if(value>getMax()) {
        value = getMin();
      }
    }
    else {
      // Without wrapping, a step is refused only when value already equals the bound it moves
      // toward.
      if(value==getMin()&&amount<0) {
        return;
      }
      if(value==getMax()&&amount>0) {
        return;
      }
      value += amount;
    }
    atMin = value==getMin();
    atMax = value==getMax();
    if(itemTag==10) {
      // old is read before coinsSpent changes. Going from zero to non-zero credits flags the
      // change and refreshes the board. Otherwise music pauses while credits remain and resumes at
      // zero.
      int old = GameState.getCredits();
      GameState.coinsSpent = 10*value;
      if(old==0&&GameState.coinsSpent!=0) {
        GameState.coinsChanged = true;
        board.refresh();
      }
      else if(GameState.getCredits()!=0) {
        GameState.audio.pauseMusic();
      }
      else {
        GameState.audio.resumeMusic();
      }
    }
    else if(itemTag==24) {
      GameState.bonusSpent = value * 10;
      if(value>0) {
        GameState.bonusChanged = true;
      }
      if(GameState.audio!=null) {
        GameState.audio.stopMusic();
        if(GameState.getBonus()>0) {
          GameState.audio.play(GameState.coinSound, 1);
        }
      }
    }
    else if(itemTag==11) {
      GameState.vibrate = value==1;
      if(GameState.vibrate) {
        Sounds.play(200, 1);
      }
    }
    else if(itemTag==37) {
      GameState.music = value==1;
    }
    else if(itemTag==18) {
      GameState.hintsOff = value==0;
    }
    else if(itemTag==60) {
      GameState.autoSave = value==1;
    }
    else if(itemTag==27) {
      GameState.stageSetting = value;
    }
    else if(itemTag==29) {
      // A new difficulty resets speedSetting to 0 before the board recalculates.
      GameState.difficulty = value;
      GameState.difficultyByte = (byte)value;
      GameState.speedSetting = 0;
      board.recalc();
    }
    else if(itemTag==28) {
      GameState.speedSetting = value;
    }
    else if(itemTag==47) {
      GameState.fullScreen = value==1;
    }
    else if(itemTag==43) {
      GameState.showGrid = value==1;
    }
    else if(itemTag==58) {
      GameState.modeA = (byte)value;
    }
    else if(itemTag==57) {
      GameState.modeC = (byte)value;
    }
    else if(itemTag==30) {
      // Both flags take the same value.
      GameState.legacyFlag = GameState.darkMode = value==1;
    }
    else if(itemTag==59) {
      GameState.modeB = (byte)value;
    }
    else if(itemTag==17) {
      GameState.volumeLevel = (byte)value;
    }
  }

  /**
   * getMax for tags 42 and 36 reads the coin count, so this should run after coins change for the
   * flags to match.
   */
  public void reset() {
    arrowOffsetY = arrowOffsetX = 0;
    this.atMax = this.value==getMax();
    this.atMin = this.value==getMin();
  }

  private void drawArrow(Graphics g, int i, int j, int k) {
    // i is a one-based column of sliderSheet, so i = 3 reads from x = 2 × cellWidth.
    g.drawRegion(Board.sliderSheet, (i - 1) * board.cellWidth, 0, board.cellWidth, board.cellHeight, 0, j, k, 0);
  }

  public void setX(int i) {
    x = i;
  }

  public void setY(int j) {
    y = j;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  public String getText() {
    if(itemTag==33) {
      return text;
    }
    if(itemTag==28) {
      // value indexes board.labels, and getMax keeps it at most labels.length - 1.
      return board.labels[value];
    }
    if(itemTag==21) {
      return text;
    }
    // A "+" is added only in the entry's own mode with no overlay.
    if(itemTag==55&&board.mode==itemTag&&board.overlay==null) {
      return "+"+text;
    }
    if(itemTag==42) {
      return ""+value;
    }
    return "";
  }

  public boolean isCentered() {
    return itemTag == 61 || itemTag == 62;
  }

  public String getDescription() {
    if(board.mode == 49) {
      return "";
    }
    if(itemTag == 29) {
      return Texts.line(value);
    }
    if(itemTag == 59) {
      return Texts.line(value + 3);
    }
    String s = Texts.title(itemTag);
    if(itemTag==10||itemTag==24) {
      if(value==0) {
        s = s+": "+Texts.line(7);
      }
      else {
        s = s+": "+value;
      }
    }
    else if(itemTag==47||itemTag==11||itemTag==37||itemTag==43) {
      if(value==0) {
        s = s+": "+Texts.line(7);
      }
      else {
        s = s+": "+Texts.line(6);
      }
    }
    else if(itemTag==18) {
      if(value==0) {
        s = s+": "+Texts.line(8);
      }
      else {
        s = s+": "+Texts.line(10);
      }
    }
    else if(itemTag==58) {
      s = s+": "+Texts.line(12+value);
    }
    else if(itemTag==57) {
      if(value==0) {
        s = s+": "+Texts.line(14);
      }
      else {
        s = s+": "+Texts.line(7+value);
      }
    }
    else if(itemTag==60) {
      if(value==0) {
        s = s+": "+Texts.line(8);
      }
      else {
        s = s+": "+Texts.line(10);
      }
    }
    else if(itemTag==30) {
      if(value==1) {
        s = s+": "+Texts.line(6);
      }
      else {
        s = s+": "+Texts.line(7);
      }
    }
    return s;
  }
}
