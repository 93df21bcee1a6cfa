/*
 * Renders text in a bitmap font cut from one strip image, with a tinted copy of every glyph per
 * tint colour. It also wraps text in the system font and draws digit and icon strings from
 * sprites. The constructor maps characters to glyph slots and builds the tinted images. drawText
 * and getWrappedHeight both run wrapAndDraw, which splits text into words and lines and hands each
 * finished line to drawTextLine for alignment and drawing. Both parse the same inline markup, so
 * tint changes and icons survive wrapping re-encoded. loadIcons fills the shared icon list that
 * icon markup and drawIconText read, so it must run first.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    // ================================================================
    // Inline markup (parsed during rendering):
    //
    //   `  + number + ~   — selects tint variant <number>
    //   ^  + number + ~   — draws icon <number>
    //
    // ================================================================

    public String fallbackTextA = "`0~";
    public String fallbackTextB = "`0~";
    public String fallbackTextC = "`0~";

    private static final char SPACE       = " ".charAt(0);
    private static final char NEWLINE     = "\n".charAt(0);
    public  static final char COMMAND_START = "^".charAt(0);
    private static final char DIGIT_ZERO      = "0".charAt(0);
    private static final char DIGIT_NINE     = "9".charAt(0);
    private static final char MARK_OPEN     = "`".charAt(0);
    private static final char MARK_CLOSE    = "~".charAt(0);

    /**
     * Shared by all fonts and loaded by the first constructor; drawDigits uses frames 0-9 for
     * digits and 10-12 for '+', '-' and '/'.
     */
    private static Sprite digitSprite  = null;
    /**
     * Never assigned in this class; drawIconText needs it set beforehand.
     */
    public static Sprite symbolSprite = null;
    /**
     * One byte per glyph, read from the widths resource in the same order as the character list.
     */
    private byte[] charWidths;
    private Image[][] glyphImages;
    private int lineHeight;
    /**
     * Indexed by the mapCharIndex value 0-255, holding the glyph slot or -1 when the font lacks
     * that character.
     */
    private int[] charIndex;
    private Image fontImage;
    /**
     * Start x of each glyph in the strip image, built only when no tint colours are given.
     */
    private int[] charOffsets;
    private static Vector icons;
    private static int[] iconWidths, iconHeights;
    /**
     * Added after each glyph, so neighbouring glyphs overlap by two pixels.
     */
    private int charSpacing = -2;
    public int lineGap = 1;
    public int spaceWidth = 5;
    /**
     * Added between system-font lines, so they sit one pixel closer than the font height.
     */
    private static int headingLineSpacing = -1;
    /**
     * Tint row of glyphImages used by drawTextLine; it carries over from one line to the next and
     * only wrapAndDraw resets it.
     */
    private int fontVariant = 0;
    private int variantCount;

    public BitmapFont(String image, String chars, String widths, int[] tintColors)
    {
        // Only the first font built loads the shared digit sprite.
        if (digitSprite == null)
        {
            digitSprite = GameCanvas.loadSprite("menu/digits.png", 8, 11);
        }

        try
        {
            this.fontImage = Image.createImage(image);
        }
        catch (Exception ex)
        {
            new StringBuffer("font img: ").append(ex);
            // Any load failure returns early, leaving the later fields of this font unset.
            return;
        }

        String charList;
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(chars);
            // skip the first three bytes
            stream.read(); stream.read(); stream.read();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            int n;
            while ((n = stream.read(buf)) > 0) baos.write(buf, 0, n);
            byte[] data = baos.toByteArray();
            // The last two bytes are left out of the decoded list; Math.max keeps a file shorter
            // than two bytes from giving a negative length.
            charList = new String(data, 0, Math.max(0, data.length - 2), "UTF-8");
            stream.close();
        }
        catch (Exception ex)
        {
            new StringBuffer("font chars: ").append(ex);
            return;
        }

        int charCount = charList.length();
        this.charWidths = new byte[charCount];
        try
        {
            InputStream stream = this.getClass().getResourceAsStream(widths);
            // A single read fills charWidths; if it returns fewer bytes, the remaining widths stay
            // zero.
            stream.read(this.charWidths);
            stream.close();
        }
        catch (Exception ex)
        {
            new StringBuffer("font widths: ").append(ex);
            return;
        }

        this.charIndex = new int[256];
        for (int i = 0; i < this.charIndex.length; ++i)
        {
            this.charIndex[i] = -1;
        }

        // Characters whose mapped code exceeds 255 get no slot and can never be drawn; a later
        // duplicate overwrites an earlier one's slot.
        for (int i = 0; i < charCount; i++)
        {
            int mapped;
            if ((mapped = mapCharIndex(charList.charAt(i))) > 255)
            {
                new StringBuffer().append(mapped).append(": ").append(charList.charAt(i)).append(" ").append((int) charList.charAt(i));
                continue;
            }
            this.charIndex[mapped] = i;
        }

        // Every glyph is as tall as the strip image.
        this.lineHeight = this.fontImage.getHeight();

        if (tintColors == null)
        {
            // Example: widths {4, 6, 5} give offsets {0, 4, 10}. glyphImages is not built on this
            // path.
            this.charOffsets = new int[this.charWidths.length];
            this.charOffsets[0] = 0;
            for (int i = 1; i < this.charWidths.length; ++i)
            {
                this.charOffsets[i] = this.charOffsets[i - 1] + this.charWidths[i - 1];
            }
            return;
        }

        this.variantCount = tintColors.length;
        this.glyphImages = new Image[this.variantCount][charCount];
        int pixelIdx = 0;
        // snapshot the raw image and free the original
        int imgWidth;
        // Copies the image row by row into a [column][row] grid so glyphs can be cut by x range
        // after the image is dropped.
        int[] rawPixels = new int[(imgWidth = this.fontImage.getWidth()) * this.lineHeight];
        this.fontImage.getRGB(rawPixels, 0, imgWidth, 0, 0, imgWidth, this.lineHeight);
        int[][] pixelGrid = new int[imgWidth][this.lineHeight];
        for (int row = 0; row < this.lineHeight; ++row)
        {
            for (int col = 0; col < imgWidth; ++col)
            {
                pixelGrid[col][row] = rawPixels[pixelIdx];
                ++pixelIdx;
            }
        }
        this.fontImage = null;
        System.gc();
        try { Thread.sleep(100L); } catch (Exception ex) {}

        // recolor each glyph for each tint variant
        for (int v = 0; v < this.variantCount; ++v)
        {
            // Glyphs sit side by side in character-list order, so each strip starts where the
            // previous glyph's width ends.
            int currentX = 0;
            for (int g = 0; g < charCount; g++)
            {
                int idx = 0;
                int[] tinted = new int[this.charWidths[g] * this.lineHeight];
                int srcX;
                for (int row = 0; row < this.lineHeight; row++)
                {
                    for (int col = 0; col < this.charWidths[g]; col++)
                    {
                        // A tint of -1 keeps the original pixels for that variant.
                        if (tintColors[v] == -1)
                        {
                            srcX = pixelGrid[currentX + col][row];
                            tinted[idx] = srcX;
                            ++idx;
                            continue;
                        }
                        srcX = pixelGrid[currentX + col][row];
                        int srcA = (~0x00FFFFFF & srcX) >> 24;
                        int srcR = (0x00FF0000 & srcX) >> 16;
                        int srcG = (0x0000FF00 & srcX) >> 8;
                        int srcB = (0x000000FF & srcX);
                        int tintA = (~0x00FFFFFF & tintColors[v]) >> 24;
                        int tintR = (0x00FF0000 & tintColors[v]) >> 16;
                        int tintG = (0x0000FF00 & tintColors[v]) >> 8;
                        int tintB = (0x000000FF & tintColors[v]);
                        // The shift is signed, so alpha of 128 or more comes out negative; adding
                        // 256 restores 0-255, e.g. 0xFF gives -1, then 255.
                        if (srcA < 0) srcA += 256;
                        if (tintA < 0) tintA += 256;
                        int outA = srcA * tintA / 255;
                        // Each channel uses its own value as the weight towards the tint: source
                        // 255 becomes the tint value, 0 stays 0, and 128 with tint 0 gives 128 *
                        // 127 / 255 = 63.
                        int outR = (srcR * (255 - srcR) + tintR * srcR) / 255;
                        int outG = (srcG * (255 - srcG) + tintG * srcG) / 255;
                        int outB = (srcB * (255 - srcB) + tintB * srcB) / 255;
                        tinted[idx] = outB + (outG << 8) + (outR << 16) + (outA << 24);
                        ++idx;
                    }
                }
                // Created with alpha processing on, so the scaled alpha is kept.
                this.glyphImages[v][g] = Image.createRGBImage(tinted, this.charWidths[g], this.lineHeight, true);
                currentX += this.charWidths[g];
            }
        }
    }

    /** Loads icon images from /font/icons/ico0.png, ico1.png, etc. */
    public static void loadIcons()
    {
        // Loads ico0, ico1 and onward until createImage throws; that exception ends the loop, and
        // only then are the sizes cached. If the first load fails, the list is empty and the size
        // arrays keep their earlier value.
        icons = new Vector();
        int idx = 0;
        try
        {
            while (true)
            {
                Image img = Image.createImage(new StringBuffer("/font/icons/ico").append(idx).append(".png").toString());
                icons.addElement(img);
                idx++;
            }
        }
        catch (Exception ex)
        {
            if (icons.size() > 0)
            {
                iconWidths = new int[icons.size()];
                iconHeights = new int[icons.size()];
                for (int i = 0; i < icons.size(); ++i)
                {
                    Image img = (Image) icons.elementAt(i);
                    iconWidths[i] = img.getWidth();
                    iconHeights[i] = img.getHeight();
                }
            }
        }
    }

    public final int getLineHeight() { return this.lineHeight; }

    /**
     * Characters from 1025 up are moved down to start at 128, so 1040 maps to 143; lower
     * characters keep their code, so codes 256-1024 fall outside the table.
     */
    private static int mapCharIndex(char c) { return c >= 1025 ? c + 128 - 1025 : c; }

    private int lookupGlyph(char c)
    {
        int idx;
        // Returns -1 for characters that map outside 0-255 or are absent from the font.
        return (idx = mapCharIndex(c)) >= 0 && idx <= 255 ? this.charIndex[idx] : -1;
    }

    public final int getTextWidth(String text)
    {
        // Markup isn't parsed and unknown characters add nothing. Each glyph adds its width plus
        // charSpacing, including the last glyph, so widths 6 and 7 give 6 - 2 + 7 - 2 = 9.
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++)
        {
            int glyph;
            if ((glyph = this.lookupGlyph(text.charAt(i))) == -1)
            {
                continue;
            }
            totalWidth += this.charWidths[glyph] + this.charSpacing;
        }
        return totalWidth;
    }

    private boolean drawTextLine(Graphics g, String text, int x, int y, int lineWidth, int align, boolean onlyGet)
    {
        // Skips drawing and returns false for a line wholly above 0 or starting below
        // GameCanvas.menuEntries; wrapAndDraw uses the result to tell whether anything was
        // visible.
        if (y + this.lineHeight < 0 || y > GameCanvas.menuEntries)
        {
            return false;
        }
        // Align 1 treats x as the right edge and 2 as the centre; any other value draws from x.
        if (align == 1)
        {
            x -= lineWidth;
        }
        else if (align == 2)
        {
            x -= lineWidth / 2;
        }
        if (!onlyGet)
        {
            int lineY = y;
            int curX = x;
            String str = text;
            Graphics gfx = g;
            BitmapFont self = this;
            boolean inCommand = false;
            boolean isIcon = false;
            String numStr = "";
            for (int i = 0; i < str.length(); i++)
            {
                char c = str.charAt(i);
                if (inCommand)
                {
                    // accumulate digits for the number parameter
                    if (c >= DIGIT_ZERO && c <= DIGIT_NINE)
                    {
                        numStr = new StringBuffer().append(numStr).append(c).toString();
                        // A digit that ends the string falls through, so the number is still
                        // applied.
                        if (i < str.length() - 1) continue;
                    }
                    // A marker with no digits leaves an empty string here, which makes parseInt
                    // throw NumberFormatException.
                    int value = Integer.parseInt(numStr);
                    if (isIcon)
                    {
                        // Icon numbers past the loaded list and tint numbers at or above
                        // variantCount are ignored.
                        if (value < icons.size())
                        {
                            // Centres the icon on the line height, one pixel higher: a 16-pixel
                            // icon on a 12-pixel line draws at y - 2 - 1.
                            gfx.drawImage((Image) icons.elementAt(value),
                                curX, lineY - (iconHeights[value] - self.lineHeight) / 2 - 1, 0);
                            curX += iconWidths[value] + self.charSpacing;
                        }
                    }
                    else if (value < self.variantCount)
                    {
                        self.fontVariant = value;
                    }
                    inCommand = false;
                    // push back the terminator if it wasn't consumed
                    if (c != MARK_CLOSE && (c < DIGIT_ZERO || c > DIGIT_NINE)) i--;
                    continue;
                }
                if (c == COMMAND_START || c == MARK_OPEN)
                {
                    isIcon = c == COMMAND_START;
                    inCommand = true;
                    numStr = "";
                    continue;
                }
                // Spaces advance spaceWidth without charSpacing.
                if (c == SPACE)
                {
                    curX += self.spaceWidth;
                    continue;
                }
                if (c == MARK_CLOSE) continue;
                int glyph;
                if ((glyph = self.lookupGlyph(c)) == -1) continue;
                // glyphImages exists only when the font was built with tint colours.
                gfx.drawImage(self.glyphImages[self.fontVariant][glyph], curX, lineY, 0);
                curX += self.charWidths[glyph] + self.charSpacing;
            }
        }
        return true;
    }

    public final int drawText(Graphics graphics, String text, int x, int y, int maxWidth, int align)
    {
        return wrapAndDraw(graphics, text, x, y, maxWidth, align, false);
    }

    private int wrapAndDraw(Graphics g, String text, int x, int y, int wrapWidth, int align, boolean onlyGet)
    {
        // Each layout starts in tint 0; drawTextLine then changes fontVariant as it meets markup,
        // and the change holds for later lines.
        this.fontVariant = 0;
        String lineAccum = "";
        String wordAccum = "";
        int wordWidth = 0;
        int lineAccWidth = 0;
        int totalHeight = this.lineHeight;
        // True once a word has been committed to lineAccum; the space that ended it isn't stored,
        // so a ' ' and its width are added before the next word.
        boolean afterSpace = false;
        boolean inCommand = false;
        boolean isIcon = false;
        boolean anyDrawn = false;
        String numStr = "";

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (inCommand)
            {
                if (c >= DIGIT_ZERO && c <= DIGIT_NINE)
                {
                    numStr = new StringBuffer().append(numStr).append(c).toString();
                    if (i < text.length() - 1) continue;
                }
                int code = Integer.parseInt(numStr);
                if (isIcon)
                {
                    if (code < icons.size())
                    {
                        // Only icons that exist are kept, and they add width like a glyph.
                        if (wordWidth > 0) wordWidth += this.charSpacing;
                        wordWidth += iconWidths[code];
                        // rewrap icon reference in ^...~ markers
                        wordAccum = new StringBuffer().append(wordAccum).append(COMMAND_START).append(numStr).append(MARK_CLOSE).toString();
                    }
                }
                else
                {
                    // Tint markup is always re-encoded and adds no width; drawTextLine decides
                    // whether its number is in range.
                    wordAccum = new StringBuffer().append(wordAccum).append(MARK_OPEN).append(numStr).append(MARK_CLOSE).toString();
                }
                inCommand = false;
                // The character that ended the number is read again unless it is ~ or a digit
                // that ended the text. In "`1A" the A is still laid out.
                if (c != MARK_CLOSE && (c < DIGIT_ZERO || c > DIGIT_NINE)) i--;
                continue;
            }
            if (c == SPACE)
            {
                // Spaces with no word pending go straight into the line, so leading and repeated
                // spaces take room.
                if (wordWidth == 0)
                {
                    lineAccum = new StringBuffer().append(lineAccum).append(c).toString();
                    if (lineAccWidth > 0) lineAccWidth += this.charSpacing;
                    lineAccWidth += this.spaceWidth;
                    afterSpace = false;
                    continue;
                }
                if (lineAccWidth > 0)
                {
                    int testWidth = lineAccWidth + wordWidth + this.charSpacing;
                    String testStr;
                    if (afterSpace)
                    {
                        testWidth += this.spaceWidth + this.charSpacing;
                        testStr = new StringBuffer().append(lineAccum).append(' ').append(wordAccum).toString();
                    }
                    else
                    {
                        testStr = new StringBuffer().append(lineAccum).append(wordAccum).toString();
                    }
                    // A negative wrapWidth turns wrapping off. A word wider than wrapWidth is
                    // never split; it becomes a line of its own.
                    if (wrapWidth >= 0 && testWidth > wrapWidth)
                    {
                        boolean drawn = drawTextLine(g, lineAccum, x, y, lineAccWidth, align, onlyGet);
                        anyDrawn = anyDrawn || drawn;
                        y += this.lineHeight + this.lineGap;
                        totalHeight += this.lineHeight + this.lineGap;
                        lineAccum = wordAccum;
                        lineAccWidth = wordWidth;
                    }
                    else
                    {
                        lineAccum = testStr;
                        lineAccWidth = testWidth;
                    }
                }
                else
                {
                    // The first word on a line is taken without a width check.
                    lineAccum = wordAccum;
                    lineAccWidth = wordWidth;
                }
                afterSpace = true;
                wordAccum = "";
                wordWidth = 0;
            }
            else if (c == NEWLINE)
            {
                boolean drawn;
                if (wordWidth == 0)
                {
                    // A newline flushes the pending line and word with the same fit test as a
                    // space, but a word that doesn't fit is drawn on a second line at once.
                    drawn = drawTextLine(g, lineAccum, x, y, lineAccWidth, align, onlyGet);
                    anyDrawn = anyDrawn || drawn;
                }
                else if (lineAccWidth > 0)
                {
                    int testWidth = lineAccWidth + wordWidth + this.charSpacing;
                    String testStr;
                    if (afterSpace)
                    {
                        testWidth += this.spaceWidth + this.charSpacing;
                        testStr = new StringBuffer().append(lineAccum).append(' ').append(wordAccum).toString();
                    }
                    else
                    {
                        testStr = new StringBuffer().append(lineAccum).append(wordAccum).toString();
                    }
                    if (wrapWidth >= 0 && testWidth > wrapWidth)
                    {
                        drawn = drawTextLine(g, lineAccum, x, y, lineAccWidth, align, onlyGet);
                        anyDrawn = anyDrawn || drawn;
                        y += this.lineHeight + this.lineGap;
                        totalHeight += this.lineHeight + this.lineGap;
                        drawn = drawTextLine(g, wordAccum, x, y, wordWidth, align, onlyGet);
                        anyDrawn = anyDrawn || drawn;
                    }
                    else
                    {
                        drawn = drawTextLine(g, testStr, x, y, testWidth, align, onlyGet);
                        anyDrawn = anyDrawn || drawn;
                    }
                }
                else
                {
                    drawn = drawTextLine(g, wordAccum, x, y, wordWidth, align, onlyGet);
                    anyDrawn = anyDrawn || drawn;
                }
                y += this.lineHeight + this.lineGap;
                totalHeight += this.lineHeight + this.lineGap;
                lineAccum = "";
                lineAccWidth = 0;
                wordAccum = "";
                wordWidth = 0;
                afterSpace = false;
            }
            else
            {
                if (c == COMMAND_START || c == MARK_OPEN)
                {
                    isIcon = c == COMMAND_START;
                    inCommand = true;
                    numStr = "";
                    continue;
                }
                if (c == MARK_CLOSE) continue;
                int glyph;
                if ((glyph = this.lookupGlyph(c)) == -1) continue;
                wordAccum = new StringBuffer().append(wordAccum).append(c).toString();
                if (wordWidth > 0) wordWidth += this.charSpacing;
                wordWidth += this.charWidths[glyph];
            }
        }

        // At the end of the text the last line and word are flushed as at a newline, but no height
        // is added after them.
        boolean drawn;
        if (wordWidth == 0)
        {
            drawn = drawTextLine(g, lineAccum, x, y, lineAccWidth, align, onlyGet);
            anyDrawn = anyDrawn || drawn;
        }
        else if (lineAccWidth > 0)
        {
            int testWidth = lineAccWidth + wordWidth + this.charSpacing;
            String testStr;
            if (afterSpace)
            {
                testWidth += this.spaceWidth + this.charSpacing;
                testStr = new StringBuffer().append(lineAccum).append(' ').append(wordAccum).toString();
            }
            else
            {
                testStr = new StringBuffer().append(lineAccum).append(wordAccum).toString();
            }
            if (wrapWidth >= 0 && testWidth > wrapWidth)
            {
                drawn = drawTextLine(g, lineAccum, x, y, lineAccWidth, align, onlyGet);
                anyDrawn = anyDrawn || drawn;
                y += this.lineHeight + this.lineGap;
                totalHeight += this.lineHeight + this.lineGap;
                drawn = drawTextLine(g, wordAccum, x, y, wordWidth, align, onlyGet);
                anyDrawn = anyDrawn || drawn;
            }
            else
            {
                drawn = drawTextLine(g, testStr, x, y, testWidth, align, onlyGet);
                anyDrawn = anyDrawn || drawn;
            }
        }
        else
        {
            drawn = drawTextLine(g, wordAccum, x, y, wordWidth, align, onlyGet);
            anyDrawn = anyDrawn || drawn;
        }

        // Height starts at one line and each break adds lineHeight + lineGap: three lines of 12
        // with gap 1 give 12 + 13 + 13 = 38. When drawing, -1 means no line was on screen.
        if (anyDrawn || onlyGet) return totalHeight;
        return -1;
    }

    /** Returns the pixel height this text would occupy when wrapped to wrapWidth */
    public final int getWrappedHeight(String text, int wrapWidth)
    {
        // The null Graphics is never touched because onlyGet skips all drawing, and the origin and
        // align don't affect the height.
        return wrapAndDraw(null, text, 0, 0, wrapWidth, 0, true);
    }

    /** Word-wrapping text renderer using the system font */
    private static int layoutSystemText(Graphics g, String text, int x, int y, int maxWidth, int op, boolean onlyGet)
    {
        Font font = GameCanvas.defaultFont;
        // Maps op to MIDP anchors: 2 gives HCENTER|TOP (17), 1 gives RIGHT|TOP (24), anything else
        // 0.
        int align = op == 2 ? 17 : op == 1 ? 24 : 0;
        String lineAcc = "";
        String wordAcc = "";
        int height = font.getHeight();
        int lineAccW = 0;
        int wordW = 0;
        char c;
        // Runs one step past the end and treats it as a newline, so the last line is flushed.
        for (int i = 0; i <= text.length(); i++)
        {
            if (i == text.length())
            {
                c = NEWLINE;
            }
            else
            {
                c = text.charAt(i);
            }
            if (c == SPACE || c == NEWLINE)
            {
                int testW = wordW + lineAccW;
                String testStr;
                // The joining space width is added only when both line and word are non-empty, so
                // repeated spaces collapse.
                if (wordW == 0 || lineAccW == 0)
                {
                    testStr = new StringBuffer().append(lineAcc).append(wordAcc).toString();
                }
                else
                {
                    testW += font.charWidth(SPACE);
                    testStr = new StringBuffer().append(lineAcc).append(' ').append(wordAcc).toString();
                }
                // Wrapping needs a positive maxWidth and a non-empty line, so the first word of a
                // line is never wrapped, however wide.
                if (testW > maxWidth && maxWidth > 0 && lineAccW > 0)
                {
                    if (!onlyGet)
                    {
                        g.drawString(lineAcc, x, y, align);
                    }
                    y += font.getHeight() + headingLineSpacing;
                    height += font.getHeight() + headingLineSpacing;
                    lineAcc = wordAcc;
                    lineAccW = wordW;
                }
                else
                {
                    lineAcc = testStr;
                    lineAccW = testW;
                }
                if (c == NEWLINE)
                {
                    if (!onlyGet)
                    {
                        g.drawString(lineAcc, x, y, align);
                    }
                    // The closing newline draws but adds no height, so a single line returns just
                    // the font height.
                    if (i != text.length())
                    {
                        y += font.getHeight() + headingLineSpacing;
                        height += font.getHeight() + headingLineSpacing;
                    }
                    lineAcc = "";
                    lineAccW = 0;
                }
                wordAcc = "";
                wordW = 0;
            }
            else
            {
                wordAcc = new StringBuffer().append(wordAcc).append(c).toString();
                wordW += font.charWidth(c);
            }
        }
        return height;
    }

    /** Draws wrapped text lines using the system font */
    public static void drawSystemText(Graphics g, String text, int x, int y, int maxWidth, int op)
    {
        layoutSystemText(g, text, x, y, maxWidth, op, false);
    }

    /** Returns the pixel height this text would occupy when wrapped using the system font */
    public static int getSystemTextHeight(String text, int maxWidth)
    {
        return layoutSystemText(null, text, 0, 0, maxWidth, 0, true);
    }

    /** Returns the pixel width of text using the system font */
    public static int getSystemTextWidth(String text)
    {
        return GameCanvas.defaultFont.stringWidth(text);
    }

    /** Draws a right-aligned digit/symbol string */
    public static void drawDigits(Graphics g, String text, int rightX, int y)
    {
        // Glyphs step frameWidth - 2, so n characters span n * frameWidth - (n - 1) * 2: three
        // digits of width 8 start at rightX - 20. Characters without a frame still count in that
        // width.
        int drawX = rightX - (text.length() * digitSprite.frameWidth - (text.length() - 1 << 1));
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            int frame = -1;

            if (ch >= '0' && ch <= '9') frame = ch - '0';
            else if (ch == '+') frame = 10;
            else if (ch == '-') frame = 11;
            else if (ch == '/') frame = 12;

            if (frame != -1)
            {
                digitSprite.frameIndex = frame;
                digitSprite.setDrawPosition(drawX, y);
                digitSprite.draw(g);
                drawX += digitSprite.frameWidth - 2;
            }
        }
    }

    /** Draw text that may contain symbol sprite refs or icon refs */
    public static void drawIconText(Graphics g, String text, int x, int y)
    {
        boolean inTag = false;
        String digits = "";

        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);

            // ^ starts an icon number and ~ draws it; outside a tag each character is drawn as a
            // symbolSprite frame.
            if (ch == COMMAND_START)
            {
                inTag = true;
                digits = "";
                continue;
            }
            else if (ch == MARK_CLOSE)
            {
                inTag = false;
                // The digits must name a loaded icon; an empty or out-of-range number throws.
                Image icon = (Image) icons.elementAt(Integer.parseInt(digits));
                int yy = y - (icon.getHeight() >> 1);
                g.drawImage(icon, x, yy, 0);
                x += icon.getWidth();
                // Later symbols use a new y: the icon's top plus half a symbol height, so y moves
                // after each icon.
                y = yy + (symbolSprite.frameHeight >> 1);
                continue;
            }

            if (!inTag)
            {
                // '0' uses frame 9, and '1' to '9' use frames 0 to 8.
                if (ch == DIGIT_ZERO) symbolSprite.frameIndex = 9;
                else symbolSprite.frameIndex = ch - '1';

                symbolSprite.setDrawPosition(x, y);
                symbolSprite.draw(g);
                x += symbolSprite.frameWidth - 4;
            }
            else
            {
                digits = new StringBuffer().append(digits).append(ch).toString();
            }
        }
    }
}
