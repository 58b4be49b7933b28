/*
 * Runs the application lifecycle, draws text in a bitmap font, and fetches, stores and loads
 * images. Text is drawn from fontImage, a grid of 16 px tall rows holding 13 glyphs each; glyph
 * widths come from MinesweeperCanvas.glyphWidths, indexed by the character's position in CMAP.
 * run() performs one-time setup on the display thread, then re-queues itself through callSerially
 * until three seconds after the loading screen started, and then shows the main menu.
 * saveRecords() downloads images over HTTP into record stores named "B" plus an index, and
 * loadRecordImage() reads them back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Didmo extends MIDlet implements Runnable
{
	static String version;
	static Didmo instance;

	static boolean initialized;
	static Random random;
	static int builtInLevels;

	static int savedCount;

	static String[] keys;
	static String[] values;

	static Image splashImage;
	static Image background;

	static MainMenu menuScreen;
	static MinesweeperCanvas gameCanvas;

	static SlideCanvas loadingScreen;

	byte state = 0;

	/**
	 * Sums glyph widths less one pixel each, because adjacent glyphs overlap by one; characters
	 * missing from CMAP count 3 px. For '0' (index 42) the width is glyphWidths[3][3]-1.
	 */
	final static int textWidth(String text)
	{
		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int idx = CMAP.indexOf(text.charAt(i));
			if (idx < 0)
				width += 3;
			else
				width += (MinesweeperCanvas.glyphWidths[idx/13][idx%13]-1);
		}
		return width;
	}

	static Image fontImage = null;

	/**
	 * Sets a clip to one glyph cell and draws the whole font image shifted so that only that glyph
	 * shows; the caller's clip is replaced.
	 */
	final static void drawText(String text, int x, int y, Graphics g)
	{
		for (int i = 0; i < text.length(); i++)
		{
			int idx = CMAP.indexOf(text.charAt(i));
			if (idx < 0)
				x += 3;
			else
			{
				int cy = idx / 13;
				int cx = idx % 13;
				g.setClip(x, y, MinesweeperCanvas.glyphWidths[cy][cx], 16);
				int cpos = 0;
				// cpos is the x offset of the glyph inside its row, the sum of the widths of the
				// glyphs before it.
				for (int j = 0; j < cx; j++)
					cpos += MinesweeperCanvas.glyphWidths[cy][j];
				g.drawImage(fontImage, x-cpos,y-cy*16, Graphics.TOP|Graphics.LEFT);

				x += (MinesweeperCanvas.glyphWidths[cy][cx] - 1);
			}
		}
	}

	final static void drawWrappedText(String text, int xx, int yy, int align, Graphics g)
	{
		int x = xx;
		int y = yy;
		int width = Didmo.textWidth(text);
		int numLines = 1;
		Vector lines = null;
		// Text wider than 176 px is wrapped, and lines are spaced 18 px apart.
		if (width > 176)
		{
			lines = wrapText(text, 176);
			numLines = lines.size();
		}
		switch (align)
		{
			// Only the combined HCENTER|VCENTER value is centred; any other align draws from xx,yy
			// as the top-left corner.
			case Graphics.HCENTER|Graphics.VCENTER:
			x = xx-width/2;
			y = yy-(numLines*18)/2;
		}
		if (numLines == 1)
			drawText(text, x, y, g);
		else
		{
			for (Enumeration e = lines.elements(); e.hasMoreElements(); )
			{
				// Each wrapped line re-enters with the original x so it is centred by its own
				// width.
				drawWrappedText((String)e.nextElement(), xx, y, align, g);
				y += 18;
			}
		}
	}

	/**
	 * Splits on single spaces, allowing 7 px for each space. The appended space lets the last word
	 * be found. With width 176 and words 50 px wide, len reaches 57, 114 and 171, and the fourth
	 * word (171+50 > 176) starts a new line. A token equal to "\n" also forces a break, and
	 * all-blank lines are dropped.
	 */
	static Vector wrapText(String text, int width)
	{
		Vector v = new Vector();
		text = text.concat(" ");
		int start = 0;
		int beforeLast = 0;
		int len = 0;
		int index;
		do
		{
			index = text.indexOf(" ", beforeLast);
			if (index != -1)
			{
				int textWidth = Didmo.textWidth(text.substring(beforeLast, index));
				if ((len+textWidth) > width | text.substring(beforeLast, index).equals("\n"))
				{
					if (!text.substring(start,beforeLast).trim().equals(""))
						v.addElement(text.substring(start,beforeLast));
					if (text.substring(beforeLast, index).equals("\n"))
						start = index;
					else
						start = beforeLast;
					len = 0;
				}

				beforeLast = index+1;
				len += (textWidth+7);
			}
		} while (index != -1);
		if (!text.substring(start,beforeLast).trim().equals(""))
			v.addElement(text.substring(start,beforeLast));

		return v;
	}

	public void run()
	{
		if (!initialized)
		{
			loadingScreen.refreshDisplay();

			// load font into image
			try
			{
				// Text drawing depends on fontImage, which stays null when the resource is absent.
				fontImage = Image.createImage("/f.png");
			}
			catch (Exception e)
			{
				fontImage = null;
			}

			try
			{
				InputStream is = getClass().getResourceAsStream("/META-INF/MANIFEST.MF");
				StringBuffer buf = new StringBuffer();
				int ch;
				while ((ch = is.read()) != -1)
					buf.append((char)ch);
				is.close();
				String s = buf.toString();
				// The version is the text between the first "~" and the first "!" in the manifest;
				// any failure leaves it empty.
				version = s.substring(s.indexOf("~")+1, s.indexOf("!"));
			}
			catch (Exception e)
			{
				version = "";
			}

			try
			{
				InputStream is = getClass().getResourceAsStream("/i.bin");
				DataInputStream dis = new DataInputStream(is);
				// The first byte of i.bin sets builtInLevels, which keeps its previous value when
				// the file cannot be read.
				builtInLevels = dis.readUnsignedByte();
				is.close();
			}
			catch (Exception e) {}

			background = makeBackground(-1);
			MinesweeperCanvas.loadProgress();
			random = new Random();
			menuScreen = new MainMenu();
			gameCanvas = new MinesweeperCanvas();
			initialized = true;
		}

		// wait 3 seconds before showing menu
		if (System.currentTimeMillis() - loadingScreen.startTime < 3000)
			Display.getDisplay(this).callSerially(this);
		else
		{
			loadingScreen = null;
			Display.getDisplay(instance).setCurrent(menuScreen);
		}
	}

	/**
	 * recId is 1-based, so recId 1 reads store "B0"; its record 1 is the first record that
	 * saveRecords() added. Any failure returns null.
	 */
	final static Image loadRecordImage(int recId)
	{
		Image image = null;
		// load from RecordStore
		try
		{
			RecordStore rs = RecordStore.openRecordStore("B"+(recId-1), false);
			try
			{
				byte[] data = rs.getRecord(1);
				image = Image.createImage(data, 0, data.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}
		return image;
	}

	/**
	 * The resource holds one leading byte, then entries made of a signed short length, 8 skipped
	 * bytes and that many image bytes; num entries are skipped to reach the requested one. Any
	 * failure returns null.
	 */
	final static Image loadSprite(String fn, int num)
	{
		Image image = null;
		try
		{
			InputStream sis = fn.getClass().getResourceAsStream("/"+fn+".bin");
			DataInputStream sdis = new DataInputStream(sis);

			// skip start
			sdis.skip(1);

			// skip unwanted images
			for (int i = 0; i < num; i++)
			{
				short len = sdis.readShort();
				sdis.skipBytes(8);
				sdis.skipBytes(len);
			}

			// get required image
			short siz = sdis.readShort();
			sdis.skipBytes(8);
			byte[] data = new byte[siz];
			sdis.readFully(data);

			image = Image.createImage(data, 0, data.length);
			sis.close();
		}
		catch (Exception e)
		{
		}
		return image;
	}

	final static String buildUrl(String folder, String filename)
	{
		StringBuffer url = new StringBuffer("http://www.games.example/xxxseries/"+version);
		// An empty folder is replaced by a fixed screen-size segment.
		if (folder.length() > 0)
			url.append("/"+folder);
		else
		{
			url.append("/se");
			url.append("_176");
			url.append("_220");
		}
		url.append("/");
		url.append(filename);
		return url.toString();
	}

	/**
	 * Parses "key=value;" pairs: text before each '=' becomes a key and text before each ';' a
	 * value, so keys and values line up only when every pair is complete. Trailing text with
	 * neither terminator is dropped.
	 */
	final static void loadKeys(String folder) throws Exception
	{
		byte[] bs = downloadBytes(buildUrl(folder,"p.txt"));

		// parse the downloaded text into keys and values
		Vector keyv = new Vector();
		Vector valv = new Vector();
		String data = new String(bs);
		String key = "";
		for (int i = 0; i < data.length(); i++)
		{
			String ch = data.substring(i,i+1);
			if (ch.equals("="))
			{
				keyv.addElement(key);
				key = "";
			}
			else
				if (ch.equals(";"))
				{
					valv.addElement(key);
					key = "";
				}
				else
					key = key+ch;
		}
		int i = 0;
		keys = new String[keyv.size()];
		for (Enumeration e = keyv.elements(); e.hasMoreElements(); )
			keys[i++] = (String)e.nextElement();

		i = 0;
		values = new String[valv.size()];
		for (Enumeration e = valv.elements(); e.hasMoreElements(); )
			values[i++] = (String)e.nextElement();
	}

	/**
	 * Each character of images names one file, character + ".png", stored alone in store "B"+i
	 * after any old store of that name is deleted. savedCount reports progress, and a failed
	 * download throws and leaves the stores already written in place.
	 */
	final static void saveRecords(String folder, String images) throws Exception
	{
		savedCount = 0;

		for (int i = 0; i < images.length(); i++)
		{
			String storeName = "B"+(i);
			try
			{
				RecordStore.deleteRecordStore(storeName);
			}
			catch (Exception e)
			{
			}

			// download image
			String image = images.substring(i, i + 1);
			byte[] data = downloadBytes(buildUrl(folder, image + ".png"));

			// Opened only once the image is here, so a failed download leaves no store open.
			RecordStore rs = RecordStore.openRecordStore(storeName, true);
			rs.addRecord(data, 0, data.length);
			//Increase number of downloaded images
			savedCount++;
			rs.closeRecordStore();
		}
		// Unlocked levels are set from builtInLevels only after every image is stored.
		MinesweeperCanvas.maxLevel = (Didmo.builtInLevels + 1);
		MinesweeperCanvas.saveProgress();
	}

	public void startApp()
	{
		Wrapper.hejsan(this);
	}

	public void pauseApp()
	{
		Wrapper.pause();
	}

	public void destroyApp(boolean unconditional) {}

	/**
	 * The shared instance is cleared last, after destroyApp and Wrapper.onEnd have run.
	 */
	static void exit()
	{
		instance.destroyApp(true);
		Wrapper.onEnd();
		instance = null;
	}

	/**
	 * Tiles sprite bgid of "m" over a 176x220 image; -1 means no background. The <= bounds add one
	 * extra tile to cover any remainder, so a 50 px sprite draws columns at 0, 50, 100 and 150.
	 */
	final static Image makeBackground(int bgid)
	{
		if (bgid == -1)
			return null;

		Image si = loadSprite("m",bgid);

		int w = si.getWidth();
		int h = si.getHeight();

		Image back = Image.createImage(176,220);
		Graphics tmpGraphics = back.getGraphics();

		int vnum = (176 / w);
		int hnum = (220 / h);

		for (int i = 0; i <= vnum; i++)
			for (int j = 0; j <= hnum; j++)
				tmpGraphics.drawImage(si,i*w,j*h, Graphics.TOP|Graphics.LEFT);

		return back;
	}

	/**
	 * Any response other than 200 throws. With a known length, exactly that many reads are made
	 * and -1 results are skipped, so a short body yields fewer bytes; otherwise bytes are read
	 * until end of stream.
	 */
	static final byte[] downloadBytes(String url) throws Exception
	{
		byte[] bytes = null;
		HttpConnection httpConnection = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try
		{
			int i;
			httpConnection = (HttpConnection)Connector.open(url);
			int respCode = httpConnection.getResponseCode();
			if (respCode != HttpConnection.HTTP_OK)
				throw new Exception("Bad response code!");

			inputStream = httpConnection.openInputStream();
			int clen = (int)httpConnection.getLength();
			outputStream = new ByteArrayOutputStream();
			if (clen != -1)
				for (int k = 0; k < clen; k++)
				{
					i = inputStream.read();
					if (i != -1) outputStream.write(i);
				}
			else
				while ((i = inputStream.read()) != -1)
					outputStream.write(i);

			bytes = outputStream.toByteArray();
			outputStream.close();
		}
		finally
		{
			// Close failures are ignored so they cannot hide the result or an earlier exception.
			if (inputStream != null)
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
				}

			if (httpConnection != null)
				try
				{
					httpConnection.close();
				}
				catch (Exception e)
				{
				}
		}
		return bytes;
	}

	/**
	 * Sets instance, which fulmetoden2() and run() read, so it must be called first.
	 */
	public void fulmetoden() // gui
	{
		try
		{
			splashImage = Image.createImage("/s.png");
		}
		catch (Exception e)
		{
			splashImage = null;
		}
		instance = this;
		initialized = false;
	}

	public void fulmetoden2() // gui
	{
		loadingScreen = new SlideCanvas();
		Display.getDisplay(instance).setCurrent(loadingScreen);
	}

	public void pauseOrig()
	{
	}

	/**
	 * Position in this string is the glyph index: index/13 gives the font row and index%13 the
	 * column.
	 */
	static final String CMAP = "abcdefghijklmnopqrstuvwxyz!\"$%+,-./:;<=>?*0123456789ABCDEFGHIJKLM";
}
