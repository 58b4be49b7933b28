/*
 * Lays out and draws a push button made of an optional icon beside a block of word-wrapped text,
 * and reports FIRE presses to the owning canvas. layout() wraps the text into lines with split()
 * and caches the line list, the widest line, the total width and the text block height. paint(),
 * getWidth() and getHeight() only read those cached values, so layout() (or setText(), which calls
 * it) must run before them. The static split() helpers break text at newlines, at the last space
 * or tab, or mid-word, to fit pixel widths measured with the given font.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonWidget extends Widget
{
	/**
	 * Changing this field directly does not re-wrap; setText() is the path that refreshes the
	 * cached lines.
	 */
	public String text;
	public Style style;
	public Image icon;
	/**
	 * Horizontal pixels between the icon and the text, used both when wrapping and when drawing.
	 */
	private final int iconGap = 4;
	private int textBlockHeight;
	private int lineHeight;
	private String[] lines;
	private int maxLineWidth;
	private int totalWidth;

	/**
	 * The same Style object serves as both normal and focus style, and only this constructor gives
	 * it the default font.
	 */
	public ButtonWidget(GuiCanvas gui)
	{
		super(gui);
		style = new Style();
		setFocusStyle(style);
		style.font = Font.getDefaultFont();
	}

	/**
	 * No font is assigned here, so the passed normalStyle must already carry one before layout()
	 * reads style.font.
	 */
	public ButtonWidget(GuiCanvas gui, String text, Image icon, Style normalStyle, Style focusStyle)
	{
		super(gui);
		this.style = normalStyle;
		setFocusStyle(focusStyle);
		this.icon = icon;
		this.text = text;
	}

	protected void layout()
	{
		lineHeight = style.font.getHeight();
		// Text width available is the inherited width minus the icon and its gap; the same limit
		// is passed for the first and later lines.
		int maxWidth = width;

		if (icon != null)
			maxWidth -= (iconGap+icon.getWidth());

		lines = split(text, style.font, maxWidth, maxWidth);

		maxLineWidth = 0;
		for (int i = 0; i < lines.length; i++)
		{
			int lw = style.font.stringWidth(lines[i]);
			if (lw > maxLineWidth)
				maxLineWidth = lw;
		}

		totalWidth = 0;

		if (icon != null)
			totalWidth += (icon.getWidth()+iconGap);

		totalWidth += maxLineWidth;
		// One lineHeight per wrapped line, e.g. 3 lines of a 16 px font give 48.
		textBlockHeight = lineHeight * lines.length;
	}

	public void setText(String text)
	{
		this.text = text;
		layout();
	}

	public void paint(int camy, Graphics g)
	{
		g.setColor(style.color);
		g.setFont(style.font);

		// Converts the widget's content position to screen space by subtracting the camera offset.
		int my = posy-camy;
		int mx = posx;
		if (icon != null)
		{
			int y = my;
			// The shorter of icon and text is centred against the taller: a 20 px icon beside a 32
			// px text block is drawn (32>>1)-(20>>1) = 6 px lower.
			if (icon.getHeight() < textBlockHeight)
				y += ((textBlockHeight>>1) - (icon.getHeight() >> 1));
			g.drawImage(icon, posx, y, Graphics.TOP|Graphics.LEFT);

			// For a 40 px icon and a 16 px text block the text moves down 20-8 = 12 px.
			if (icon.getHeight() > textBlockHeight)
				my += ((icon.getHeight()>>1) - (textBlockHeight>>1));

			mx += (icon.getWidth() + iconGap);
		}

		int offy = my;
		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], mx, offy, Graphics.TOP|Graphics.LEFT);
			offy += lineHeight;
		}
	}

	public int getWidth()
	{
		return totalWidth;
	}

	public int getHeight()
	{
		if (icon != null && icon.getHeight() > textBlockHeight)
			return icon.getHeight();
		return textBlockHeight;
	}

	public boolean isInteractive()
	{
		return isInteractive;
	}

	/**
	 * Consumes only FIRE while interactive; pushCommand is passed as is, so it is null until
	 * setPushCommand() is called.
	 */
	public boolean handleKeyPress(int keyCode)
	{
		if (isInteractive && keyCode == Canvas.FIRE)
		{
			canvas.onButtonPressed(this, pushCommand);
			return true;
		}
		return false;
	}

	private Command pushCommand;

	public void setPushCommand(Command cmd)
	{
		this.pushCommand = cmd;
	}

	public boolean isInteractive = true;

    public static String[] split(String text, Font font, int maxWidth, int lastLineMaxWidth)
	{
		// maxWidth limits the first line, lastLineMaxWidth the following ones.
		// Pass a width of -1 to get the text back unsplit.

		if (maxWidth <= 0 || lastLineMaxWidth <= 0)
			return new String[] { text };

		// Find if there are newline chars
		boolean hasNewLines = text.indexOf('\n')!=-1;

		int strWidth = font.stringWidth(text);

		// Single characters are never split, even when wider than the limit.
		if ((strWidth <= maxWidth && !hasNewLines) || text.length() <= 1)
			return new String[] { text };

		ArrayList array = new ArrayList();

		if (!hasNewLines)
			split(text, font, strWidth, maxWidth, lastLineMaxWidth, array);
		else
		{
			int lastNewLine = 0;
			char[] buff = text.toCharArray();
			// Each newline-terminated segment, plus the final one including its last character, is
			// kept whole when it fits or else wrapped by the other split().
			for (int i = 0; i < buff.length; i++)
			{
				if (buff[i] == '\n' || i == buff.length-1)
				{
					String str = null;
					if (i == buff.length-1)
						str = new String(buff, lastNewLine,i+1-lastNewLine);
					else
						str = new String(buff, lastNewLine,i-lastNewLine);

					strWidth = font.stringWidth(str);
					if (strWidth <= maxWidth)
						array.add(str);
					else
						split(str, font, strWidth, maxWidth, lastLineMaxWidth, array);
					lastNewLine = i+1;

					// After the first segment every following line uses the second limit.
					maxWidth = lastLineMaxWidth;	// only first line can be longer
				}
			}

		}

		String[] strs = new String[array.size()];
		array.toArray(strs);

		return strs;
	}

	/**
	 * Greedy wrap that measures character by character and appends each finished line to array.
	 * With all characters 6 px and maxWidth 30, "ab cd ef" reaches 18 at the space (remembered as
	 * lastSpace=2, lastSpaceWidth=18), then 30 at 'd', so "ab" is emitted, the space is dropped
	 * and the running width becomes 30-18 = 12 for "cd".
	 */
	public static void split(String text, Font font, int strWidth, int maxWidth, int lastW, ArrayList array)
	{
		char[] buff = text.toCharArray();

		int startChar = 0;
		int lastSpace = -1;
		int lastSpaceWidth = 0;
		int currentWidth = 0;
		for (int i = 0; i < buff.length; i++)
		{
			char c = buff[i];
			currentWidth += font.charWidth(c);

			// NewLine
			if (c == '\n')
			{
				array.add(new String(buff, startChar, i-startChar));
				lastSpace = -1;
				startChar = i+1;
				currentWidth = 0;
				maxWidth = lastW;
				i = startChar;
				continue;
			}

			if (currentWidth >= maxWidth)
			{
				// With no space on the current line, the break falls before the character that
				// overflowed, which the loop then counts on the next line; a character wider than
				// the line stands on a line of its own.
				if (lastSpace == -1)
				{
					if (i > startChar)
						--i;
					array.add(new String(buff, startChar, i+1-startChar));
					startChar = i+1;
					currentWidth = 0;
				}
				else
				{
					currentWidth -= lastSpaceWidth;
					array.add(new String(buff, startChar, lastSpace-startChar));
					startChar = lastSpace+1;
					lastSpace = -1;
				}

				maxWidth = lastW;
				continue;
			}

			// Spaces and tabs are the only break points, and their width is counted on the line
			// before the break.
			if (c == ' ' || c == '\t')
			{
				lastSpace = i;
				lastSpaceWidth = currentWidth;
			}
		}
		// Whatever remains after the loop, possibly empty, becomes the last line.
		array.add(new String(buff, startChar, buff.length-startChar));
	}

}
