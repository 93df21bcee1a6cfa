/*
 * Draws text from a one-row strip image of glyphs, plus icons, system-font text and sprite digits.
 * The constructor reads the strip, the list of characters in it and one width byte per glyph, then
 * builds a 256-slot lookup from character to glyph index and each glyph's x offset in the strip.
 * layoutText word-wraps a string and hands each finished line to drawLine, which either blits the
 * glyphs or only reports whether the line is on screen; wrapHeight runs the same path without
 * drawing to get the height. Inside text, ^N~ places icon N from the static list filled by
 * loadIcons, so loadIcons must run before any text with such tags is laid out.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  public String alphabetHigh = "`0~";
  public String alphabetLow = "`0~";
  public String suffix = "";
  private static final char spaceChar = " ".charAt(0);
  private static final char newlineChar = "\n".charAt(0);
  public static final char iconStartChar = "^".charAt(0);
  private static final char digitZero = "0".charAt(0);
  private static final char digitNine = "9".charAt(0);
  private static final char tagOpenChar = "`".charAt(0);
  private static final char tagCloseChar = "~".charAt(0);
  private static Sprite digitSprite = null;
  public static Sprite symbolSprite = null;
  /**
   * Pixel width of each glyph, indexed by its position in the character list; one byte per
   * character.
   */
  private byte[] charWidths;
  private int lineHeight;
  /**
   * Slot is the mapCharIndex result (0..255) and value is the glyph index, or -1 when the font has
   * no glyph for it.
   */
  private int[] charIndex;
  private Image fontImage;
  /**
   * Left edge of each glyph in the strip, the running sum of earlier widths: widths 4, 6, 5 give
   * offsets 0, 4, 10.
   */
  private int[] charOffsets;
  private static Vector iconImages;
  private static int[] iconWidths;
  private static int[] iconHeights;
  /**
   * Added after each glyph and icon, so neighbours overlap by two pixels.
   */
  private int charSpacing = -2;
  public int lineSpacing = 1;
  public int spaceWidth = 5;
  /**
   * Added to the system font height between wrapped lines, bringing them one pixel closer.
   */
  private static int extraLineSpacing = -1;
  private int counter = 0;
  
  public BitmapFont(String imagePath, String charsPath, String widthsPath, int[] options)
  {
    // The digit sprite is static and loaded once, by whichever font is built first.
    if (digitSprite == null) {
      digitSprite = GameConfig.loadSprite("menu/digits.png", 8, 11);
    }
    try
    {
      // If any of the three resources fails to load, the constructor returns at that point and the
      // fields set after it stay null.
      fontImage = Image.createImage(imagePath);
    }
    catch (Exception e)
    {
      new StringBuffer().append("font img: ").append(e).toString();
      return;
    }
    String chars;
    try
    {
      InputStream in;
      // skip the three-byte header before the UTF-8 text
      (in = getClass().getResourceAsStream(charsPath)).read();
      in.read();
      in.read();
      // the text ends with a two-byte line break
      byte[] data = GameConfig.readAll(in);
      chars = new String(data, 0, Math.max(0, data.length - 2), "UTF-8");
      in.close();
    }
    catch (Exception e)
    {
      new StringBuffer().append("font chars: ").append(e).toString();
      return;
    }
    // The number of decoded characters fixes how many width bytes are read and how many glyphs
    // exist.
    int charCount = chars.length();
    charWidths = new byte[charCount];
    try
    {
      InputStream in;
      (in = getClass().getResourceAsStream(widthsPath)).read(charWidths);
      in.close();
    }
    catch (Exception e)
    {
      new StringBuffer().append("font widths: ").append(e).toString();
      return;
    }
    charIndex = new int[256];
    for (int i = 0; i < charIndex.length; i++) {
      charIndex[i] = -1;
    }
    // Characters that map past 255 get no slot; when a character appears twice, the later index
    // wins.
    for (int i = 0; i < charCount; i++)
    {
      int mapped;
      if ((mapped = mapCharIndex(chars.charAt(i))) > 255) {
        new StringBuffer().append("").append(mapped).append(": ").append(chars.charAt(i)).append(" ").append((int)chars.charAt(i)).toString();
      } else {
        charIndex[mapped] = i;
      }
    }
    // The strip is a single row, so its full height is the line height.
    lineHeight = fontImage.getHeight();
    charOffsets = new int[charWidths.length];
    charOffsets[0] = 0;
    for (int i = 1; i < charWidths.length; i++) {
      charOffsets[i] = (charOffsets[(i - 1)] + charWidths[(i - 1)]);
    }
  }
  
  /**
   * Icons must be numbered from ico0 with no gaps, because the first missing file ends loading.
   * When none load, the width and height arrays are not reassigned.
   */
  public static void loadIcons()
  {
    iconImages = new Vector();
    // load icons until the next numbered file is missing
    for (int i = 0;; i++) {
      try
      {
        Image image = Image.createImage(new StringBuffer().append("/font/icons/ico").append(i).append(".png").toString());
        iconImages.addElement(image);
      }
      catch (Exception e)
      {
        break;
      }
    }
    if (iconImages.size() > 0)
    {
      iconWidths = new int[iconImages.size()];
      iconHeights = new int[iconImages.size()];
      for (int i = 0; i < iconImages.size(); i++)
      {
        Image image = (Image)iconImages.elementAt(i);
        iconWidths[i] = image.getWidth();
        iconHeights[i] = image.getHeight();
      }
    }
  }
  
  public final int getLineHeight()
  {
    return lineHeight;
  }
  
  // Characters from U+0401 on are mapped into the table from index 128
  private static int mapCharIndex(char c)
  {
    // Example: U+0410 (1040) maps to 1040 + 128 - 1025 = 143. Codes from 256 up to 1024 come back
    // above 255, and callers treat them as having no glyph.
    if (c >= 1025) {
      return c + 128 - 1025;
    }
    return c;
  }
  
  private int glyphIndex(char c)
  {
    int mapped;
    if (((mapped = mapCharIndex(c)) >= 0) && (mapped <= 255)) {
      return charIndex[mapped];
    }
    return -1;
  }
  
  /**
   * Each known glyph adds its width plus charSpacing, including after the last one, so widths 5
   * and 6 give 5 - 2 + 6 - 2 = 7. Characters with no glyph add nothing, and tags are not parsed
   * here.
   */
  public final int measureWidth(String text)
  {
    int width = 0;
    for (int i = 0; i < text.length(); i++)
    {
      int glyph;
      glyph = glyphIndex(text.charAt(i));
      if (glyph != -1) {
        width += (charWidths[glyph] + charSpacing);
      }
    }
    return width;
  }
  
  /**
   * Returns whether the line overlaps the band from 0 to displayHeight. A line outside it draws
   * nothing even when measureOnly is false. Align 1 treats x as the right edge and 2 as the
   * centre.
   */
  private boolean drawLine(Graphics graphics, String text, int x, int y, int width, int align, boolean measureOnly)
  {
    if ((y + lineHeight >= 0) && (y <= GameConfig.displayHeight))
    {
      if (align == 1) {
        x -= width;
      } else if (align == 2) {
        x -= width / 2;
      }
      if (!measureOnly)
      {
        int drawX = x;
        boolean inTag = false;
        boolean isIcon = false;
        String tagDigits = "";
        for (int pos = 0; pos < text.length(); pos++)
        {
          char ch = text.charAt(pos);
          if (inTag)
          {
            if ((ch >= digitZero) && (ch <= digitNine))
            {
              tagDigits = new StringBuffer().append(tagDigits).append(ch).toString();
              // A digit that is the last character falls through, so the tag is finished here
              // rather than lost when the loop ends.
              if (pos < text.length() - 1) {
                continue;
              }
            }
            int iconIndex = Integer.parseInt(tagDigits);
            // Only ^ tags draw anything; a backtick tag, or an icon number past the loaded list,
            // is skipped without moving drawX.
            if ((isIcon) && (iconIndex < iconImages.size()))
            {
              // Centres the icon on the text row: a 16-pixel icon on a 12-pixel line is drawn at y
              // - 2 - 1 = y - 3.
              graphics.drawImage((Image)iconImages.elementAt(iconIndex), drawX, y - (iconHeights[iconIndex] - lineHeight) / 2 - 1, 0);
              drawX += iconWidths[iconIndex] + charSpacing;
            }
            inTag = false;
            // the character that ended the digits is handled again
            if ((ch != tagCloseChar) && ((ch < digitZero) || (ch > digitNine))) {
              pos--;
            }
          }
          else if ((ch != iconStartChar) && (ch != tagOpenChar))
          {
            // A space is drawn as a fixed gap, whether or not the font has a glyph for it.
            if (ch == spaceChar)
            {
              drawX += spaceWidth;
            }
            else
            {
              int glyph;
              // A closing ~ outside a tag and characters with no glyph are dropped without
              // advancing.
              if ((ch != tagCloseChar) && ((glyph = glyphIndex(ch)) != -1))
              {
                graphics.drawRegion(fontImage, charOffsets[glyph], 0, charWidths[glyph], lineHeight, 0, drawX, y, 0);
                drawX += charWidths[glyph] + charSpacing;
              }
            }
          }
          else
          {
            isIcon = ch == iconStartChar;
            inTag = true;
            tagDigits = "";
          }
        }
      }
      return true;
    }
    return false;
  }
  
  public final int drawText(Graphics graphics, String text, int x, int y, int maxWidth, int align)
  {
    return layoutText(graphics, text, x, y, maxWidth, align, false);
  }
  
  /**
   * Builds the current word from glyphs and tags and the current line from finished words. It
   * draws a line whenever the next word would push it past maxWidth, and on every newline and at
   * the end. A negative maxWidth turns wrapping off. It returns the total height, or -1 when
   * drawing and no line landed on screen.
   */
  private int layoutText(Graphics graphics, String text, int x, int y, int maxWidth, int align, boolean measureOnly)
  {
    String word = "";
    String line = "";
    int wordWidth = 0;
    int lineWidth = 0;
    // Height starts at one line, and each line break adds lineHeight + lineSpacing: three lines of
    // 12 with spacing 1 give 12 + 13 + 13 = 38.
    int totalHeight = lineHeight;
    // Set once a word has been committed after a space, so the next word is joined with a space.
    // The space itself is only written when that word arrives, which keeps trailing spaces off the
    // end of a line.
    boolean spacePending = false;
    boolean inTag = false;
    boolean isIcon = false;
    boolean anyVisible = false;
    String tagDigits = "";
    for (int pos = 0; pos < text.length(); pos++)
    {
      char ch = text.charAt(pos);
      if (inTag)
      {
        if ((ch >= digitZero) && (ch <= digitNine))
        {
          tagDigits = new StringBuffer().append(tagDigits).append(ch).toString();
          if (pos < text.length() - 1) {
            continue;
          }
        }
        int iconIndex = Integer.parseInt(tagDigits);
        if (isIcon)
        {
          if (iconIndex < iconImages.size())
          {
            // Icons count toward the word width like glyphs do, with charSpacing between items but
            // none before the first.
            if (wordWidth > 0) {
              wordWidth += charSpacing;
            }
            wordWidth += iconWidths[iconIndex];
            word = new StringBuffer().append(word).append(iconStartChar).append(tagDigits).append(tagCloseChar).toString();
          }
        }
        else
        {
          // Backtick tags are kept in the word for drawLine, but add no width.
          word = new StringBuffer().append(word).append(tagOpenChar).append(tagDigits).append(tagCloseChar).toString();
        }
        inTag = false;
        // the character that ended the digits is handled again
        if ((ch != tagCloseChar) && ((ch < digitZero) || (ch > digitNine))) {
          pos--;
        }
      }
      else if (ch == spaceChar)
      {
        // A space with no word pending, such as a leading or repeated space, goes straight into
        // the line. spacePending is cleared so the next word does not get a second gap.
        if (wordWidth == 0)
        {
          line = new StringBuffer().append(line).append(ch).toString();
          if (lineWidth > 0) {
            lineWidth += charSpacing;
          }
          lineWidth += spaceWidth;
          spacePending = false;
        }
        else
        {
          if (lineWidth > 0)
          {
            int joinedWidth = lineWidth + wordWidth + charSpacing;
            String joined;
            if (spacePending)
            {
              joinedWidth += spaceWidth + charSpacing;
              joined = new StringBuffer().append(line).append(" ").append(word).toString();
            }
            else
            {
              joined = new StringBuffer().append(line).append(word).toString();
            }
            if ((maxWidth < 0) || (joinedWidth <= maxWidth))
            {
              line = joined;
              lineWidth = joinedWidth;
            }
            else
            {
              boolean drawn = drawLine(graphics, line, x, y, lineWidth, align, measureOnly);
              // anyVisible turns true once any drawLine call reports its line on screen, and stays
              // true.
              if ((!anyVisible) && (!drawn)) {
                anyVisible = false;
              } else {
                anyVisible = true;
              }
              y += (lineHeight + lineSpacing);
              totalHeight += (lineHeight + lineSpacing);
              line = word;
              lineWidth = wordWidth;
            }
          }
          else
          {
            line = word;
            lineWidth = wordWidth;
          }
          spacePending = true;
          word = "";
          wordWidth = 0;
        }
      }
      else if (ch == newlineChar)
      {
        // A newline flushes whatever is pending. If the line and word do not fit together, they
        // are drawn on two rows before the row advance that follows.
        if (wordWidth == 0)
        {
          boolean drawn = drawLine(graphics, line, x, y, lineWidth, align, measureOnly);
          if ((!anyVisible) && (!drawn)) {
            anyVisible = false;
          } else {
            anyVisible = true;
          }
        }
        else if (lineWidth > 0)
        {
          int joinedWidth = lineWidth + wordWidth + charSpacing;
          String joined;
          if (spacePending)
          {
            joinedWidth += spaceWidth + charSpacing;
            joined = new StringBuffer().append(line).append(" ").append(word).toString();
          }
          else
          {
            joined = new StringBuffer().append(line).append(word).toString();
          }
          if ((maxWidth >= 0) && (joinedWidth > maxWidth))
          {
            boolean drawnLine = drawLine(graphics, line, x, y, lineWidth, align, measureOnly);
            if ((!anyVisible) && (!drawnLine)) {
              anyVisible = false;
            } else {
              anyVisible = true;
            }
            y += (lineHeight + lineSpacing);
            totalHeight += (lineHeight + lineSpacing);
            boolean drawnWord = drawLine(graphics, word, x, y, wordWidth, align, measureOnly);
            if ((!anyVisible) && (!drawnWord)) {
              anyVisible = false;
            } else {
              anyVisible = true;
            }
          }
          else
          {
            boolean drawn = drawLine(graphics, joined, x, y, joinedWidth, align, measureOnly);
            if ((!anyVisible) && (!drawn)) {
              anyVisible = false;
            } else {
              anyVisible = true;
            }
          }
        }
        else
        {
          boolean drawn = drawLine(graphics, word, x, y, wordWidth, align, measureOnly);
          if ((!anyVisible) && (!drawn)) {
            anyVisible = false;
          } else {
            anyVisible = true;
          }
        }
        // Every newline advances a row, so blank lines still take up height.
        y += (lineHeight + lineSpacing);
        totalHeight += (lineHeight + lineSpacing);
        line = "";
        lineWidth = 0;
        word = "";
        wordWidth = 0;
        spacePending = false;
      }
      else if ((ch != iconStartChar) && (ch != tagOpenChar))
      {
        int glyph;
        if ((ch != tagCloseChar) && ((glyph = glyphIndex(ch)) != -1))
        {
          word = new StringBuffer().append(word).append(ch).toString();
          if (wordWidth > 0) {
            wordWidth += charSpacing;
          }
          wordWidth += charWidths[glyph];
        }
      }
      else
      {
        isIcon = ch == iconStartChar;
        inTag = true;
        tagDigits = "";
      }
    }
    // Flushes what is left at the end of the text in the same way as a newline, but without adding
    // another row.
    if (wordWidth == 0)
    {
      boolean drawn = drawLine(graphics, line, x, y, lineWidth, align, measureOnly);
      if ((!anyVisible) && (!drawn)) {
        anyVisible = false;
      } else {
        anyVisible = true;
      }
    }
    else if (lineWidth > 0)
    {
      int joinedWidth = lineWidth + wordWidth + charSpacing;
      String joined;
      if (spacePending)
      {
        joinedWidth += spaceWidth + charSpacing;
        joined = new StringBuffer().append(line).append(" ").append(word).toString();
      }
      else
      {
        joined = new StringBuffer().append(line).append(word).toString();
      }
      if ((maxWidth >= 0) && (joinedWidth > maxWidth))
      {
        boolean drawnLine = drawLine(graphics, line, x, y, lineWidth, align, measureOnly);
        if ((!anyVisible) && (!drawnLine)) {
          anyVisible = false;
        } else {
          anyVisible = true;
        }
        y += (lineHeight + lineSpacing);
        totalHeight += (lineHeight + lineSpacing);
        boolean drawnWord = drawLine(graphics, word, x, y, wordWidth, align, measureOnly);
        if ((!anyVisible) && (!drawnWord)) {
          anyVisible = false;
        } else {
          anyVisible = true;
        }
      }
      else
      {
        boolean drawn = drawLine(graphics, joined, x, y, joinedWidth, align, measureOnly);
        if ((!anyVisible) && (!drawn)) {
          anyVisible = false;
        } else {
          anyVisible = true;
        }
      }
    }
    else
    {
      boolean drawn = drawLine(graphics, word, x, y, wordWidth, align, measureOnly);
      if ((!anyVisible) && (!drawn)) {
        anyVisible = false;
      } else {
        anyVisible = true;
      }
    }
    // In measuring mode the height is always returned, whatever the visibility.
    if ((!anyVisible) && (!measureOnly)) {
      return -1;
    }
    return totalHeight;
  }
  
  public final int wrapHeight(String text, int maxWidth)
  {
    // Graphics can be null because measuring never draws; x, y and align only affect the
    // visibility checks, whose result is ignored here.
    return layoutText(null, text, 0, 0, maxWidth, 0, true);
  }
  
  /**
   * Wraps and draws with the system small font, returning the height used. Words are split on
   * spaces, and runs of spaces collapse to one. With maxWidth of zero or less, or when the line is
   * empty, nothing wraps, so a word wider than maxWidth still sits on a line of its own.
   */
  private static int drawMixedTextHeight(Graphics graphics, String text, int x, int y, int maxWidth, int align, boolean measureOnly)
  {
    Font font = GameConfig.smallFont;
    // Maps align to Graphics anchors: 2 becomes HCENTER|TOP (17), 1 becomes RIGHT|TOP (24), and
    // anything else becomes 0.
    int anchor = align == 2 ? 17 : align == 1 ? 24 : 0;
    String line = "";
    String word = "";
    int height = font.getHeight();
    int lineWidth = 0;
    int wordWidth = 0;
    for (int pos = 0; pos <= text.length(); pos++)
    {
      // the end of the text is treated as a final line break
      char ch = pos == text.length() ? newlineChar : text.charAt(pos);
      if ((ch == spaceChar) || (ch == newlineChar))
      {
        int joinedWidth = wordWidth + lineWidth;
        String joined;
        if ((wordWidth != 0) && (lineWidth != 0))
        {
          joinedWidth += font.charWidth(spaceChar);
          joined = new StringBuffer().append(line).append(" ").append(word).toString();
        }
        else
        {
          joined = new StringBuffer().append(line).append(word).toString();
        }
        if ((joinedWidth > maxWidth) && (maxWidth > 0) && (lineWidth > 0))
        {
          if (!measureOnly) {
            graphics.drawString(line, x, y, anchor);
          }
          y += font.getHeight() + extraLineSpacing;
          height += font.getHeight() + extraLineSpacing;
          line = word;
          lineWidth = wordWidth;
        }
        else
        {
          line = joined;
          lineWidth = joinedWidth;
        }
        if (ch == newlineChar)
        {
          if (!measureOnly) {
            graphics.drawString(line, x, y, anchor);
          }
          // The closing virtual newline draws the last line without adding height, so one line of
          // text reports a single font height.
          if (pos != text.length())
          {
            y += font.getHeight() + extraLineSpacing;
            height += font.getHeight() + extraLineSpacing;
          }
          line = "";
          lineWidth = 0;
        }
        word = "";
        wordWidth = 0;
      }
      else
      {
        word = new StringBuffer().append(word).append(ch).toString();
        wordWidth += font.charWidth(ch);
      }
    }
    return height;
  }
  
  public static void drawSystemText(Graphics graphics, String text, int x, int y, int maxWidth, int align)
  {
    drawMixedTextHeight(graphics, text, x, y, maxWidth, align, false);
  }
  
  public static int systemTextHeight(String text, int maxWidth)
  {
    return drawMixedTextHeight(null, text, 0, 0, maxWidth, 0, true);
  }
  
  public static int systemTextWidth(String text)
  {
    return GameConfig.smallFont.stringWidth(text);
  }
  
  /**
   * Draws digits and the characters + - / from the digit sprite, ending at x.
   */
  public static void drawDigits(Graphics graphics, String text, int x, int y, int anchor)
  {
    // right-aligned at x; glyphs overlap by two pixels
    x -= (text.length() * digitSprite.frameWidth - (text.length() - 1 << 1));
    for (int i = 0; i < text.length(); i++)
    {
      char ch = text.charAt(i);
      int frame = -1;
      // Frames 0-9 are the digits, 10 is '+', 11 is '-' and 12 is '/'; any other character is
      // skipped without advancing.
      if ((ch >= 48) && (ch <= 57)) {
        frame = ch - 48;
      } else if (ch == 43) {
        frame = 10;
      } else if (ch == 45) {
        frame = 11;
      } else if (ch == 47) {
        frame = 12;
      }
      if (frame != -1)
      {
        digitSprite.frameIndex = frame;
        digitSprite.setDrawPosition(x, y);
        digitSprite.draw(graphics);
        x += (digitSprite.frameWidth - 2);
      }
    }
  }
  
  /**
   * Draws runs of digit symbols from symbolSprite, mixed with ^N~ icons from the loaded icon list.
   */
  public static void drawMixedText(Graphics graphics, String text, int x, int y, int anchor)
  {
    boolean inIcon = false;
    String iconDigits = "";
    for (int i = 0; i < text.length(); i++)
    {
      char ch;
      if ((ch = text.charAt(i)) == iconStartChar)
      {
        inIcon = true;
        iconDigits = "";
      }
      else if (ch == tagCloseChar)
      {
        inIcon = false;
        Image image = (Image)iconImages.elementAt(Integer.parseInt(iconDigits));
        // The icon is centred on y. After it, y becomes iconY plus half a symbol height: with y
        // 50, icon height 20 and symbol height 10, iconY is 40 and y becomes 45.
        int iconY = y - (image.getHeight() >> 1);
        graphics.drawImage(image, x, iconY, 0);
        x += image.getWidth();
        y = iconY + (symbolSprite.frameHeight >> 1);
      }
      else if (!inIcon)
      {
        // '0' uses frame 9 and '1' to '9' use frames 0 to 8, since the frames run from 1 up to 9
        // and then 0.
        if (ch == digitZero) {
          symbolSprite.frameIndex = 9;
        } else {
          symbolSprite.frameIndex = ch - 49;
        }
        symbolSprite.setDrawPosition(x, y);
        symbolSprite.draw(graphics);
        x += (symbolSprite.frameWidth - 4);
      }
      else
      {
        iconDigits = new StringBuffer().append(iconDigits).append(ch).toString();
      }
    }
  }
}
