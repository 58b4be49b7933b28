/*
 * Base for the elements GuiCanvas lays out and draws. The canvas calls layout, then reads
 * getWidth, getHeight and getHAlign to place the widget through setPosition, and calls paint with
 * the current scroll offset. handleKeyPress returns whether the key was used; false lets the
 * canvas scroll. animate runs once per canvas tick.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected int align;
    protected int width;
    private Style focusStyle;
    protected GuiCanvas canvas;
    public int posx;
    public int posy;
    private String name;

    public Widget(final GuiCanvas canvas) {
        this.focusStyle = null;
        this.canvas = canvas;
        // The starting width is the canvas's available width, so the canvas must be non-null and
        // its border set before the widget is built.
        this.width = canvas.getAvailableWidth();
    }

    public void setPosition(final int posx, final int posy) {
        this.posx = posx;
        this.posy = posy;
    }

    public abstract void paint(final int camy, final Graphics g);

    public abstract int getWidth();

    public abstract int getHeight();

    public Widget getSelectedWidget() {
        return this;
    }

    public abstract boolean handleKeyPress(final int keyCode);

    protected abstract void layout();

    public Style getFocusStyle() {
        return this.focusStyle;
    }

    public void setFocusStyle(final Style focusStyle) {
        this.focusStyle = focusStyle;
    }

    public boolean isInteractive() {
        return false;
    }

    public void animate() {
    }

    public void setGuiCanvas(final GuiCanvas guiCanvas) {
        this.canvas = guiCanvas;
    }

    public int getHAlign() {
        return this.align;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
