/*
 * Shows a canvas that a thread of its own repaints every 20 ms. Each paint fills the background,
 * draws a label in a box with a generated value after it, and moves a banner one pixel left along
 * the bottom. The value comes from readNumericProperty, which chooses a system property by what
 * the platform property contains and keeps only its digits. buildBannerText then takes the last 14
 * digits, keeps those at even positions in reverse order, and encodeToText writes that number with
 * the two alphabet tables. Many loops check AlGoris.controlFlag: they leave early or return part
 * of a result when it is nonzero, and run to completion when it is zero.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollCanvas extends Canvas implements Runnable
{
  private static String[] alphabetHigh;
  private static String[] alphabetLow;
  private int scrollX = getWidth() + 2;
  private String bannerText = ((ScrollCanvas)null).encodedStrings[14];
  private static boolean blinkState;
  private static String[] encodedStrings = 
    {
      unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")) };
  
  static
  {
    alphabetHigh = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    alphabetLow = new String[] { "", "", "", "", "" };
  }
  
  /**
   * Starts the repaint thread at once, before the canvas is shown.
   */
  public ScrollCanvas()
  {
    int flag = AlGoris.controlFlag;
    new Thread(this).start();
    if (blinkState) {
      AlGoris.controlFlag = flag + 1;
    }
  }
  
  protected final void paint(Graphics graphics)
  {
    int flag = AlGoris.controlFlag;
    Font font = Font.getFont(0, 1, 0);
    graphics.setColor(23871);
    graphics.fillRect(0, 0, getWidth(), getHeight());
    graphics.setColor(61680);
    graphics.drawString(encodedStrings[16], 10, 41, 0);
    // The value is placed 10 pixels past the label's width as measured with the bold system font
    // obtained above.
    graphics.drawRect(5, 38, getWidth() - 10, 21);
    graphics.setColor(2424612);
    graphics.drawString(bannerText, scrollX, getHeight() - 30, 0);
    graphics.drawString(buildBannerText(), font.substringWidth(encodedStrings[16], 0, encodedStrings[16].length()) + 10, 41, 0);
    scrollX -= 1;
    // The banner wraps only once it is fully off the left edge, then re-enters 2 pixels past the
    // right edge.
    if (scrollX < -font.substringWidth(bannerText, 0, bannerText.length())) {
      scrollX = getWidth() + 2;
    }
    if (flag != 0) {
      blinkState = !blinkState;
    }
  }
  
  /**
   * Never returns; an interrupted sleep is printed and the loop continues.
   */
  public final void run()
  {
    for (;;)
    {
      repaint();
      try
      {
        Thread.sleep(20L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  private String buildBannerText()
  {
    int loopFlag = AlGoris.controlFlag;
    int padFlag = AlGoris.controlFlag;
    String number;
    if ((number = readNumericProperty()).equals("")) {
      number = encodedStrings[15];
    }
    // keep only the last 14 digits
    if (number.length() > 14) {
      number = number.substring(number.length() - 14, number.length());
    }
    String padded;
    for (;;)
    {
      if (number.length() < 14)
      {
        padded = new StringBuffer().append("").append(number).toString();
        if (padFlag != 0) {
          break;
        }
        number = padded;
        if (padFlag == 0) {
          continue;
        }
      }
      padded = number;
      break;
    }
    String digits = padded;
    String evenDigits = "";
    String reversed = "";
    String fallback;
    try
    {
      int pos = 0;
      int start;
      for (;;)
      {
        if (pos < digits.length())
        {
          // When the loop ends normally, start is reset to 0, so the reversal below starts at the
          // first collected digit.
          start = pos % 2;
          if (loopFlag != 0) {
            break;
          }
          // complement every digit at an even position
          if (start == 0) {
            // Example: digits 123456 keep positions 0, 2 and 4, the digits 1, 3 and 5, and store
            // them as their complements, 864.
            evenDigits = new StringBuffer().append(evenDigits).append(9 - Integer.parseInt(digits.substring(pos, pos + 1))).toString();
          }
          pos++;
          if (loopFlag == 0) {
            continue;
          }
        }
        start = 0;
        break;
      }
      int index = start;
      String result;
      // reverse the collected digits, complementing them again
      while (index < evenDigits.length())
      {
        // Complementing a second time restores each digit, so 864 read from the end gives 531: the
        // even-position digits in reverse order.
        result = new StringBuffer().append(reversed).append(9 - Integer.parseInt(evenDigits.substring(evenDigits.length() - 1 - index, evenDigits.length() - index))).toString();
        if (loopFlag != 0) {
          return result;
        }
        reversed = result;
        index++;
        if (loopFlag != 0) {
          break;
        }
      }
      result = encodeToText(reversed);
      return result;
    }
    catch (NumberFormatException e)
    {
      // A non-digit reaching parseInt or parseLong yields the same fixed text used when no
      // property value is found.
      fallback = encodedStrings[15];
    }
    return fallback;
  }
  
  /**
   * Writes the number in base alphabetHigh.length * alphabetLow.length (14 * 5 = 70), most
   * significant digit first. Each base-70 digit d becomes alphabetHigh[d / 5] followed by
   * alphabetLow[d % 5]. Zero produces an empty string.
   */
  private static String encodeToText(String number)
  {
    int flag = AlGoris.controlFlag;
    if (number == null) {
      return "";
    }
    if (number.equals("")) {
      return "";
    }
    int base = alphabetHigh.length * alphabetLow.length;
    Vector digitValues = new Vector();
    long value = Long.parseLong(number);
    Vector collected;
    // split the number into digits of the combined alphabet base
    for (;;)
    {
      if (value > 0L)
      {
        // Example: 531 = 7 * 70 + 41, so the remainders collected are 41 then 7; they are reversed
        // below to 7, 41.
        long remainder = value % base;
        value /= (long)base;
        collected = digitValues;
        if (flag != 0) {
          break;
        }
        collected.addElement(new Integer((int)remainder));
        if (flag == 0) {
          continue;
        }
      }
      collected = digitValues;
      break;
    }
    int[] indices = new int[collected.size()];
    int pos = 0;
    while (pos < digitValues.size())
    {
      indices[pos] = ((Integer)digitValues.elementAt(digitValues.size() - pos - 1)).intValue();
      pos++;
      if (flag != 0) {
        break;
      }
    }
    String text = "";
    int i = 0;
    String result;
    while (i < indices.length)
    {
      // 7 gives alphabetHigh[1] + alphabetLow[2], and 41 gives alphabetHigh[8] + alphabetLow[1].
      result = new StringBuffer().append(text).append(alphabetHigh[(indices[i] / alphabetLow.length)]).append(alphabetLow[(indices[i] % alphabetLow.length)]).toString();
      if (flag != 0) {
        return result;
      }
      text = result;
      i++;
      if (flag != 0) {
        break;
      }
    }
    result = text;
    return result;
  }
  
  /**
   * Returns the decimal digits of a device property, or an empty string when none is found.
   */
  private static String readNumericProperty()
  {
    int flag = AlGoris.controlFlag;
    String value = null;
    String platform;
    try
    {
      platform = System.getProperty(encodedStrings[0]);
    }
    catch (Exception e)
    {
      platform = null;
    }
    // The first entry found in the platform string decides which property is read. One branch
    // tries three properties in turn until one is non-null. Any exception while reading counts as
    // no value.
    if (platform != null) {
      try
      {
        if (platform.indexOf(encodedStrings[7]) >= 0) {
          value = System.getProperty(encodedStrings[6]);
        } else if (platform.indexOf(encodedStrings[13]) >= 0) {
          value = System.getProperty(encodedStrings[2]);
        } else if (platform.indexOf(encodedStrings[9]) >= 0) {
          value = System.getProperty(encodedStrings[10]);
        } else if (platform.indexOf(encodedStrings[5]) >= 0) {
          if ((value = System.getProperty(encodedStrings[12])) == null) {
            value = System.getProperty(encodedStrings[4]);
          }
          if (value == null) {
            value = System.getProperty(encodedStrings[8]);
          }
        } else if (platform.indexOf(encodedStrings[3]) >= 0) {
          value = System.getProperty(encodedStrings[11]);
        }
      }
      catch (Exception e)
      {
        value = null;
      }
    }
    if (value == null) {
      value = "";
    }
    // An empty result from the platform-specific lookup falls back to one further property.
    if (value.equals("")) {
      try
      {
        value = System.getProperty(encodedStrings[1]);
      }
      catch (Exception e)
      {
        value = null;
      }
    }
    if (value == null) {
      value = "";
    }
    if (value.equals("")) {
      return value;
    }
    // keep only the decimal digits
    String digits = "";
    int i = 0;
    String result;
    while (i < value.length())
    {
      result = value;
      if (flag != 0) {
        return result;
      }
      char ch;
      if (((ch = result.charAt(i)) >= '0') && (ch <= '9')) {
        digits = new StringBuffer().append(digits).append(ch).toString();
      }
      i++;
      if (flag != 0) {
        break;
      }
    }
    result = digits;
    return result;
  }
  
  private static char[] maskChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x34;
    }
    return chars;
  }
  
  /**
   * XORs each character with a key that repeats every five positions (40, 3, 63, 48, 52), changing
   * the array in place before building the string.
   */
  private static String unmaskChars(char[] chars)
  {
    int length = chars.length;
    for (int i = 0; length > i; i++)
    {
      char c = chars[i];
      int key;
      switch (i % 5)
      {
      case 0: 
        key = 40;
        break;
      case 1: 
        key = 3;
        break;
      case 2: 
        key = 63;
        break;
      case 3: 
        key = 48;
        break;
      default: 
        key = 52;
      }
      chars[i] = (char)(c ^ key);
    }
    return new String(chars);
  }
}
