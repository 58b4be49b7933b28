/*
 * Word-wraps a string into lines that fit a pixel width in the default font, then draws them in
 * black, one font height apart. The constructor runs layout, which fills lines, lineHeight and
 * width; paint and the size getters only read these, so layout must run again after text or font
 * changes. The static split cuts the text at newlines and passes any over-wide piece to its
 * overload. That overload breaks at the last space or tab, or mid-word if there is none, and adds
 * each line to one shared list.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextWidget extends Widget {
  public String text;
  public Font font;
  public int lineHeight;
  public int width;
  public String[] lines;

  public TextWidget(final String text, final int maxWidth) {
    super(maxWidth);
    this.text = text;
    this.font = Font.getDefaultFont();
    layout();
  }

  /**
   * Lines start at the widget position shifted up by yScroll, and each is drawn lineHeight below
   * the one before.
   */
  public void paint(final int yScroll, final Graphics g) {
    g.setColor(0);
    g.setFont(font);
    int y = posy - yScroll;
    final int x = posx;

    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], x, y, Graphics.LEFT | Graphics.TOP);
      y += lineHeight;
    }
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return lines.length * lineHeight;
  }

  public void layout() {
    // Both limits are maxWidth, so every line gets the same width budget.
    lines = split(text, font, maxWidth, maxWidth);
    lineHeight = font.getHeight();
    width = 0;
    for (int i = 0; i < lines.length; i++) {
      final int w = font.stringWidth(lines[i]);
      if (w > width) {
        width = w;
      }
    }
  }

  public static String[] split(final String text, final Font font, int maxw1, final int maxw2) {
    // A non-positive limit turns wrapping off and returns the text as a single line.
    if (maxw1 <= 0 || maxw2 <= 0) {
      return new String[] { text };
    }

    final boolean hasBrk = text.indexOf('\n') != -1;
    final int width = font.stringWidth(text);
    // Text that fits and has no newline, or that has at most one character, is returned unsplit.
    if ((width <= maxw1 && hasBrk == false) || text.length() <= 1) {
      return new String[] { text };
    }

    final ArrayList list = new ArrayList();
    if (hasBrk == false) {
      split(text, font, width, maxw1, maxw2, list);
    } else {
      final char[] chars = text.toCharArray();
      int pos = 0;
      for (int i = 0; i < chars.length; i++) {
        // The final character ends the last segment and is included in it.
        if (chars[i] == '\n' || i == chars.length - 1) {
          String substr = null;
          if (i == chars.length - 1) {
            substr = new String(chars, pos, i + 1 - pos);
          } else {
            substr = new String(chars, pos, i - pos);
          }
          final int substrWidth = font.stringWidth(substr);
          if (substrWidth <= maxw1) {
            list.add(substr);
          }
          else {
            split(substr, font, substrWidth, maxw1, maxw2, list);
          }
          pos = i + 1;
          // Lines after the first use the second width limit
          maxw1 = maxw2;
        }
      }
    }

    return (String[]) list.toArray(new String[list.size()]);
  }

  public static void split(final String text, final Font font, final int textWidth, final int maxw1, final int maxw2, final ArrayList list) {
    final char[] chars = text.toCharArray();
    int maxWidth = maxw1;
    int pos = 0;
    int width = 0;
    int lastSpace = -1;
    int spaceWidth = 0;
    for (int i = 0; i < chars.length; i++) {
      final char ch = chars[i];
      final int charWidth = font.charWidth(ch);
      width += charWidth;

      if (ch == '\n') {
        list.add(new String(chars, pos, i - pos));
        lastSpace = -1;
        pos = i + 1;
        width = 0;
        maxWidth = maxw2;
        i = pos;
      } else if (width >= maxWidth) {
        if (lastSpace == -1) {
          // The overflowing character starts the next line and is counted there; one wider than
          // the line stands alone.
          if (i > pos)
            i--;
          list.add(new String(chars, pos, i + 1 - pos));
          pos = i + 1;
          width = 0;
        } else {
          // With five-pixel characters and a limit of 30, "ab cdefg" reaches the limit at e. The
          // break falls at the space and emits "ab". Width then drops by the 15 counted up to and
          // including the space, leaving 15 for "cde".
          width -= spaceWidth;
          list.add(new String(chars, pos, lastSpace - pos));
          pos = lastSpace + 1;
          lastSpace = -1;
        }
        maxWidth = maxw2;
      } else if (ch == ' ' || ch == '\t') {
        lastSpace = i;
        spaceWidth = width;
      }
    }

    // The text after the last break becomes the final line, which is empty if the text ended
    // exactly at a break.
    list.add(new String(chars, pos, chars.length - pos));
  }

  public boolean handleKeyPress(final int action) {
    return false;
  }
}
