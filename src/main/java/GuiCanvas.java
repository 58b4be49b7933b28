/*
 * Runs a full-screen canvas that hosts one root Widget and draws, on top of it, an optional title,
 * a busy bar, a two-key menu bar, score text, a scroll bar and a sliding overlay strip. It also
 * turns key presses into commands or widget input. activate starts a thread whose run loop ticks
 * about every 50 ms: it eases scrollY towards scrollTarget, slides the overlay, steps the busy bar
 * and the widget animation, and requests repaints; deactivate stops and joins that thread.
 * keyPressed only moves scrollTarget while paint reads scrollY, so scrolling is always animated.
 * getMinY, getMaxY and getAvailableHeight must agree, because polish positions the widget with
 * them and paint clips it with them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GuiCanvas extends GameCanvas implements Runnable {
    public Widget mainWidget;
    private Image backgroundImage;
    public int bgColor;
    private int borderWidth;
    /**
     * Scroll position requested by key presses; run moves scrollY towards it a step per tick, and
     * paint draws the widget with scrollY.
     */
    private int scrollTarget;
    private int scrollY;
    private CommandListener commandListener;
    /**
     * Two slots: index 0 is the left soft key and index 1 the right one. keyPressed and the menu
     * bar read them by index.
     */
    private Command[] softKeyCommands;
    public boolean showMenuBar;
    Font menuFont;
    private String title;
    private Image titleImage;
    private int titleBgColor;
    private int titleColor;
    Font titleFont;
    public String score;
    private final Font scoreFont;
    private final int scoreColor;
    /**
     * Texts drawn at the left and right ends of the overlay strip once showOverlay has been
     * called.
     */
    public String overlayLeftText;
    public String overlayRightText;
    private boolean overlayVisible;
    /**
     * ARGB pixels for the overlay strip, width times 30 rows. It is built once, on the first
     * showOverlay.
     */
    private int[] overlayPixels;
    public static boolean useAlpha;
    public static boolean supportsJpeg;
    /**
     * Top edge of the overlay strip. showOverlay puts it at the screen height, just off screen,
     * and run lifts it 2 pixels per tick until it sits 30 pixels above the bottom, which takes 15
     * ticks.
     */
    public int overlayY;
    Thread thread;
    boolean running;
    public static final Command SELECT_COMMAND;
    private static int leftSoftKeyCode;
    private static int rightSoftKeyCode;
    /**
     * polish compares this with valignCenter (2); any other value places the widget at the top.
     */
    private int valign;
    private final int valignTop;
    private final int valignCenter;
    private boolean busy;
    /**
     * x offset of the busy block inside its 100-pixel frame. run steps it from 0 to 80 by 2, so
     * the 20-pixel block never passes the frame's right edge.
     */
    private int busyAnimOffset;
    private String name;
    /**
     * Shared map from onpush names to Command objects, filled by UiFactory. One name always maps
     * to one Command, so a listener can compare commands by identity.
     */
    public static Hashtable commandMap;
    private static final Object[][] platformTable;
    
    public GuiCanvas() {
        // Passing false keeps key events flowing to keyPressed.
        super(false);
        this.backgroundImage = null;
        this.bgColor = 16777215;
        this.borderWidth = 0;
        this.scrollTarget = 0;
        this.scrollY = 0;
        this.softKeyCommands = new Command[2];
        this.showMenuBar = false;
        this.menuFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.title = null;
        this.titleImage = null;
        this.titleBgColor = 0;
        this.titleColor = 16777215;
        this.titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.scoreFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.scoreColor = 8947967;
        this.overlayVisible = false;
        this.overlayPixels = null;
        this.thread = null;
        // Vertical centring is the default.
        this.valign = 2;
        this.valignTop = 1;
        this.valignCenter = 2;
        this.busy = false;
        this.busyAnimOffset = 0;
        this.setFullScreenMode(true);
    }
    
    public synchronized void activate() {
        // The running guard keeps repeated calls from starting a second animation thread.
        if (this.running) {
            return;
        }
        this.running = true;
        (this.thread = new Thread(this)).start();
    }
    
    public synchronized void deactivate() {
        try {
            if (this.running) {
                this.running = false;
                // run checks running once per tick and sleeps at most about 50 ms, so join returns
                // after the current tick. run takes no lock, so joining while holding this monitor
                // does not stall it.
                this.thread.join();
                this.thread = null;
            }
        }
        catch (InterruptedException ex) {}
    }
    
    public int getAvailableWidth() {
        return this.getWidth() - this.borderWidth - this.borderWidth;
    }
    
    private int getMenuBarHeight() {
        // The bar is the menu font height plus 7 pixels; paint draws its three separator lines in
        // the bar's top three rows.
        return this.menuFont.getHeight() + 2 + 2 + 3;
    }
    
    public void addCommand(final Command command) {
        // The first call fills the left slot; every later call writes the right slot, so a third
        // call replaces the second command.
        if (this.softKeyCommands[0] == null) {
            this.softKeyCommands[0] = command;
        }
        else {
            this.softKeyCommands[1] = command;
        }
    }
    
    /**
     * Height left for content is the screen height minus the top border, minus the taller of the
     * title text (font height + 2) and the title image, minus either the menu bar or the bottom
     * border. For example, height 320, border 4, a 16-pixel title font, no image and no menu bar
     * give 320 - 4 - 18 - 4 = 294.
     */
    public int getAvailableHeight() {
        int titleHeight = 0;
        int titleImageHeight = 0;
        if (this.title != null) {
            titleHeight = this.titleFont.getHeight() + 1 + 1;
        }
        if (this.titleImage != null) {
            titleImageHeight = this.titleImage.getHeight();
        }
        final int height = this.getHeight() - this.borderWidth - Math.max(titleHeight, titleImageHeight);
        return this.showMenuBar ? (height - this.getMenuBarHeight()) : (height - this.borderWidth);
    }
    
    public int getMinX() {
        return this.borderWidth;
    }
    
    public int getMaxX() {
        return this.getWidth() - 1 - this.borderWidth;
    }
    
    protected void keyPressed(final int keyCode) {
        // While busy, every key is ignored, soft keys included.
        if (this.busy) {
            return;
        }
        int gameAction = this.getGameAction(keyCode);
        // soft keys and the '1' / '3' keys act as the two menu commands
        if (keyCode == GuiCanvas.leftSoftKeyCode || keyCode == Canvas.KEY_NUM1) {
            // From here on, game actions GAME_A and GAME_B stand for the left and right menu keys.
            gameAction = Canvas.GAME_A;
        }
        if (keyCode == GuiCanvas.rightSoftKeyCode || keyCode == Canvas.KEY_NUM3) {
            gameAction = Canvas.GAME_B;
        }
        // A slot holding SELECT_COMMAND turns the key into FIRE for the widget; any other
        // command goes to the listener and ends the handling. With an empty slot or no listener,
        // the action reaches the widget unchanged.
        if (gameAction == Canvas.GAME_A && this.softKeyCommands[0] != null && this.commandListener != null) {
            if (this.softKeyCommands[0] != GuiCanvas.SELECT_COMMAND) {
                this.commandListener.commandAction(this.softKeyCommands[0], this);
                return;
            }
            gameAction = Canvas.FIRE;
        }
        else if (gameAction == Canvas.GAME_B && this.softKeyCommands[1] != null && this.commandListener != null) {
            if (this.softKeyCommands[1] != GuiCanvas.SELECT_COMMAND) {
                this.commandListener.commandAction(this.softKeyCommands[1], this);
                return;
            }
            gameAction = Canvas.FIRE;
        }
        // Scrolling happens only when the widget did not consume the key and its content is taller
        // than the available height.
        if (this.mainWidget != null && !this.mainWidget.handleKeyPress(gameAction) && this.mainWidget.getHeight() > this.getAvailableHeight()) {
            if (gameAction == Canvas.DOWN) {
                // Distance still hidden below, plus a 10-pixel margin; each press moves at most
                // 60. For a 400-high widget with 200 available, the target goes 0, 60, 120, 180,
                // then by 30 to 210, where hiddenBelow becomes 0 and DOWN stops.
                final int hiddenBelow = this.mainWidget.getHeight() - this.scrollTarget - this.getAvailableHeight() + 10;
                if (hiddenBelow > 0) {
                    this.scrollTarget += Math.min(hiddenBelow, 60);
                }
            }
            else if (gameAction == Canvas.UP) {
                // UP moves at most 60 and never takes the target below zero.
                this.scrollTarget -= Math.min(60, this.scrollTarget);
            }
        }
        this.repaint();
    }
    
    protected void keyRepeated(final int keyCode) {
        // Repeats act like fresh presses, so holding a key keeps scrolling.
        this.keyPressed(keyCode);
    }
    
    public int getMinY() {
        // Must match the top part subtracted in getAvailableHeight: title text height plus 2, or
        // the title image if taller, plus the border.
        int height = 0;
        if (this.title != null) {
            height += this.titleFont.getHeight() + 1 + 1;
        }
        if (this.titleImage != null) {
            height = Math.max(height, this.titleImage.getHeight());
        }
        return height + this.borderWidth;
    }
    
    public int getMaxY() {
        // Last usable row, above the menu bar when it is shown, otherwise above the border.
        return this.showMenuBar ? (this.getHeight() - 1 - this.getMenuBarHeight()) : (this.getHeight() - 1 - this.borderWidth);
    }
    
    public void setMainWidget(final Widget mainWidget) {
        this.mainWidget = mainWidget;
        // polish dereferences the widget before setGuiCanvas runs, so a null widget throws here.
        this.polish();
        mainWidget.setGuiCanvas(this);
    }
    
    public void polish() {
        // Layout comes first so that getHeight and getWidth below reflect the current content.
        this.mainWidget.layout();
        final int minY = this.getMinY();
        final int maxY = this.getMaxY();
        int y = minY;
        if (this.valign == this.valignCenter) {
            final int height = this.mainWidget.getHeight();
            if (height < this.getAvailableHeight()) {
                // Centres the widget between minY and maxY only when it is shorter than the
                // available height; taller content starts at minY and relies on scrolling. For
                // example, minY 18, maxY 319 and height 100 give (301 >> 1) + 18 - 50 = 118.
                y = (maxY - minY >> 1) + minY - (height >> 1);
            }
        }
        int x;
        // HAlign 1 pins the left edge at getMinX; any other value centres horizontally in the same
        // way as the vertical case.
        if (this.mainWidget.getHAlign() == 1) {
            x = this.getMinX();
        }
        else {
            x = (this.getMaxX() - this.getMinX() >> 1) + this.getMinX() - (this.mainWidget.getWidth() >> 1);
        }
        this.mainWidget.setPosition(x, y);
    }
    
    public void setBackground(final Image backgroundImage) {
        this.backgroundImage = backgroundImage;
    }
    
    public void paint(final Graphics graphics) {
        // Full-screen mode is reasserted on every paint.
        this.setFullScreenMode(true);
        final int width = this.getWidth();
        final int height = this.getHeight();
        // The clip is reset to the whole screen because the widget pass further down narrows it.
        graphics.setClip(0, 0, width, height);
        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, width, height);
        if (this.backgroundImage != null) {
            // The anchor is TOP|LEFT, so the centring offsets are computed here by hand.
            graphics.drawImage(this.backgroundImage, (width >> 1) - (this.backgroundImage.getWidth() >> 1), (height >> 1) - (this.backgroundImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
        }
        if (this.title != null) {
            graphics.setFont(this.titleFont);
            // The title band is the font height plus 2; the text is drawn 1 pixel down with anchor
            // TOP|HCENTER.
            final int titleHeight = this.titleFont.getHeight() + 2;
            graphics.setColor(this.titleBgColor);
            graphics.fillRect(0, 0, width, titleHeight);
            graphics.setColor(this.titleColor);
            graphics.drawString(this.title, width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.titleImage != null) {
            graphics.drawImage(this.titleImage, this.getWidth() >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.busy) {
            // busy indicator: a block sliding inside a frame
            graphics.setColor(12303291);
            final int centerX = width >> 1;
            final int centerY = height >> 1;
            graphics.drawRect(centerX - 50, centerY - 5, 100, 10);
            graphics.setColor(16751001);
            graphics.fillRect(centerX - 50 + this.busyAnimOffset, centerY - 4, 20, 9);
            // While busy, paint stops after the indicator, so the menu bar, score, scroll bar,
            // widget and overlay are not drawn.
            return;
        }
        if (this.showMenuBar) {
            final int menuFontHeight = this.menuFont.getHeight();
            graphics.setColor(5592405);
            graphics.setFont(this.menuFont);
            // Three one-pixel separator lines, each in its own colour, fill the top three rows of
            // the menu bar.
            graphics.drawLine(0, this.getHeight() - this.getMenuBarHeight() + 2, this.getWidth(), this.getHeight() - this.getMenuBarHeight() + 2);
            graphics.setColor(8947848);
            graphics.drawLine(0, this.getHeight() - this.getMenuBarHeight() + 1, this.getWidth(), this.getHeight() - this.getMenuBarHeight() + 1);
            graphics.setColor(12303291);
            graphics.drawLine(0, this.getHeight() - this.getMenuBarHeight(), this.getWidth(), this.getHeight() - this.getMenuBarHeight());
            graphics.setColor(0);
            // The left label is drawn at x 6, and the right label is right-aligned 6 pixels from
            // the edge by measuring its width. showMenuBar expects slot 0 to be filled.
            graphics.drawString(this.softKeyCommands[0].getLabel(), 6, this.getHeight() - menuFontHeight - 2, Graphics.TOP | Graphics.LEFT);
            if (this.softKeyCommands[1] != null) {
                graphics.drawString(this.softKeyCommands[1].getLabel(), this.getWidth() - this.menuFont.stringWidth(this.softKeyCommands[1].getLabel()) - 6, this.getHeight() - menuFontHeight - 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (this.score != null) {
            graphics.setFont(this.scoreFont);
            graphics.setColor(this.scoreColor);
            final int scoreFontHeight = this.scoreFont.getHeight();
            final int stringWidth = this.scoreFont.stringWidth(this.score);
            // The score sits right-aligned just above the menu-bar height, whether or not the bar
            // is shown.
            graphics.drawString(this.score, this.getWidth() - stringWidth - 2, this.getHeight() - this.getMenuBarHeight() - scoreFontHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.mainWidget != null && this.mainWidget.getHeight() > this.getAvailableHeight()) {
            // scroll bar, computed in 8-bit fixed point
            final int contentHeight = this.mainWidget.getHeight();
            // track is the track length (available height minus 3) shifted left by 8. Dividing by
            // the content height gives a fraction scaled by 256, and the final shift by 16 removes
            // both scalings. For available 200 and content 400, track = 50432 and the thumb length
            // is 50432 * 126 >> 16 = 96; with scrollY 100 the offset is 50432 * 64 >> 16 = 49.
            final int track = this.getAvailableHeight() - 3 << 8;
            final int thumbLength = track * (track / contentHeight) >> 16;
            final int thumbOffset = track * ((this.scrollY << 8) / contentHeight) >> 16;
            graphics.setColor(16764108);
            graphics.fillRect(width - 5, thumbOffset + this.getMinY(), width - 5 + 4, thumbLength);
        }
        // Top of the widget clip: below the taller of the title text and the title image, plus the
        // border, as in getMinY. The widget is painted with scrollY, so content scrolled past this
        // area is clipped.
        int clipY = this.borderWidth;
        if (this.title != null) {
            clipY = this.titleFont.getHeight() + 2 + this.borderWidth;
        }
        if (this.titleImage != null) {
            clipY = Math.max(clipY, this.titleImage.getHeight() + this.borderWidth);
        }
        graphics.setClip(0, clipY, width, this.getAvailableHeight());
        if (this.mainWidget != null) {
            this.mainWidget.paint(this.scrollY, graphics);
        }
        if (this.overlayVisible) {
            // The 30-row strip is drawn at overlayY, blended according to useAlpha; the translate
            // then makes the text coordinates relative to the strip.
            graphics.drawRGB(this.overlayPixels, 0, this.getWidth(), 0, this.overlayY, this.getWidth(), 30, GuiCanvas.useAlpha);
            graphics.translate(0, this.overlayY);
            graphics.setColor(16777215);
            graphics.setFont(this.menuFont);
            // Centres the menu font vertically in the 30-pixel strip.
            final int textY = 15 - (this.menuFont.getHeight() >> 1);
            graphics.drawString(this.overlayLeftText, 2, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(this.overlayRightText, this.getWidth() - 2, textY, Graphics.TOP | Graphics.RIGHT);
            // Translating by minus the current translation puts the origin back at 0, so later
            // drawing is not shifted.
            graphics.translate(0, -graphics.getTranslateY());
        }
    }
    
    public void showOverlay() {
        // Starts just below the screen; run slides it up.
        this.overlayY = this.getHeight();
        this.overlayVisible = true;
        // The pixel buffer is built once and reused on later calls.
        if (this.overlayPixels == null) {
            this.overlayPixels = new int[this.getWidth() * 30];
            for (int i = 0; i < this.overlayPixels.length; ++i) {
                this.overlayPixels[i] = -2013265920;
            }
        }
    }
    
    public void setBorderWidth(final int borderWidth) {
        this.borderWidth = borderWidth;
    }
    
    public void setCommandListener(final CommandListener commandListener) {
        this.commandListener = commandListener;
    }
    
    public void setValign(final int valign) {
        this.valign = valign;
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public void setTitle(final Image titleImage) {
        this.titleImage = titleImage;
    }
    
    public void setTitle(final String title, final int titleColor, final int titleBgColor) {
        this.title = title;
        this.titleBgColor = titleBgColor;
        this.titleColor = titleColor;
    }
    
    public boolean isWidgetVisible(final Widget widget) {
        return widget.posy - this.scrollY >= this.getMinY() && widget.posy + widget.getHeight() - 1 - this.scrollY <= this.getMaxY();
    }
    
    public Widget getSelectedWidget() {
        return this.mainWidget.getSelectedWidget();
    }
    
    public void onButtonPressed(final Widget widget, final Command command) {
        // The widget argument is ignored; the command goes to the listener, which must already be
        // set.
        this.commandListener.commandAction(command, this);
    }
    
    public void run() {
        while (this.running) {
            if (this.busy) {
                // Advances the busy block 2 pixels per tick and wraps at 80, matching the frame
                // width minus the block width.
                this.busyAnimOffset += 2;
                if (this.busyAnimOffset > 80) {
                    this.busyAnimOffset = 0;
                }
            }
            // Tick start time, used at the end to sleep only for what remains of 50 ms, so slow
            // ticks do not fall further behind.
            final long tickStart = System.currentTimeMillis();
            if (this.mainWidget != null) {
                this.mainWidget.animate();
            }
            // ease the scroll position towards the target
            if (this.scrollY < this.scrollTarget) {
                // Each step is one tenth of the remaining distance but at least 3, clamped so it
                // never overshoots. Going from 0 to 60, the steps are 6, 5, 4, 4, 4, 3 and so on
                // until it lands on 60.
                int step = (this.scrollTarget - this.scrollY) / 10;
                if (step < 3) {
                    step = 3;
                }
                this.scrollY += step;
                if (this.scrollY > this.scrollTarget) {
                    this.scrollY = this.scrollTarget;
                }
            }
            // Mirror of the upward easing, for scrolling back towards a smaller target.
            if (this.scrollY > this.scrollTarget) {
                int step = (this.scrollY - this.scrollTarget) / 10;
                if (step < 3) {
                    step = 3;
                }
                this.scrollY -= step;
                if (this.scrollY < this.scrollTarget) {
                    this.scrollY = this.scrollTarget;
                }
            }
            // Slides the overlay up until its top is 30 pixels above the bottom. Before
            // showOverlay, overlayY is 0, so nothing moves.
            if (this.overlayY > this.getHeight() - 30) {
                this.overlayY -= 2;
            }
            this.repaint();
            final long sleepTime = 50L - (System.currentTimeMillis() - tickStart);
            try {
                if (sleepTime > 0L) {
                    Thread.sleep(sleepTime);
                }
            }
            catch (InterruptedException ex) {}
        }
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    public void setBusy(final boolean busy) {
        this.busy = busy;
    }
    
    static {
        GuiCanvas.useAlpha = true;
        GuiCanvas.supportsJpeg = false;
        SELECT_COMMAND = new Command("Select", Command.ITEM, 1);
        // Default soft key codes, used when no platform fragment matches.
        GuiCanvas.leftSoftKeyCode = -6;
        GuiCanvas.rightSoftKeyCode = -7;
        GuiCanvas.commandMap = new Hashtable();
        // soft key codes per platform name fragment
        platformTable = new Object[][] { { "Nokia", new Integer(-6), new Integer(-7) }, { "ricsson", new Integer(-6), new Integer(-7) }, { "iemens", new Integer(-1), new Integer(-4) }, { "otorola", new Integer(-21), new Integer(-22) }, { "harp", new Integer(-21), new Integer(-22) }, { "j2me", new Integer(-6), new Integer(-7) } };
        final String platform = System.getProperty("microedition.platform");
        // The first matching row wins; its columns are the name fragment, the left key code and
        // the right key code.
        for (int i = 0; i < GuiCanvas.platformTable.length; ++i) {
            if (platform.indexOf((String)GuiCanvas.platformTable[i][0]) != -1) {
                // P900 / P908 have the soft keys swapped
                if (i == 1 && (platform.indexOf("P900") != -1 || platform.indexOf("P908") != -1)) {
                    GuiCanvas.leftSoftKeyCode = (int)GuiCanvas.platformTable[i][2];
                    GuiCanvas.rightSoftKeyCode = (int)GuiCanvas.platformTable[i][1];
                }
                else {
                    GuiCanvas.leftSoftKeyCode = (int)GuiCanvas.platformTable[i][1];
                    GuiCanvas.rightSoftKeyCode = (int)GuiCanvas.platformTable[i][2];
                }
                break;
            }
        }
    }
}
