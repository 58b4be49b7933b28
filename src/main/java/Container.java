/*
 * Stacks child widgets vertically with a fixed gap and keeps an index of the focused child for
 * keyboard navigation. layout() lays out each child first and sums their sizes; setPosition() then
 * places children top-down using those sizes, optionally centring them horizontally. paint() draws
 * the focus rectangle behind the selected child and then every child. Key presses go to the
 * selected child first; UP and DOWN otherwise move the selection to the next interactive child
 * that the canvas reports as visible.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Container extends Widget
{
	private ArrayList widgets;
	private boolean hasInteractive;
	/**
	 * Index into widgets of the focused child, or -1 when none is selected.
	 */
	private int selectedIndex;
	/**
	 * Only ever grows through Math.max in layout(); it is not reset between layouts.
	 */
	int maxWidth;
	int totalHeight;
	private final int spacing = 6;

	public Container(GuiCanvas gui)
	{
		super(gui);
		widgets = new ArrayList();
		hasInteractive = false;
		maxWidth = 0;
		totalHeight = 0;
		selectedIndex = -1;
	}

	/**
	 * Appends, using -1 as the "no index" marker of the two-argument form.
	 */
	public void addWidget(Widget widget)
	{
		addWidget(-1, widget);
	}

	public void addWidget(int idx, Widget widget)
	{
		if (idx == -1)
			widgets.add(widget);
		else
			widgets.add(idx, widget);

		if (widget.isInteractive())
		{
			hasInteractive = true;
			// Only the first interactive addition sets the selection; later ones leave it
			// unchanged.
			if (selectedIndex == -1)
				selectedIndex = idx == -1 ? widgets.size()-1 : idx;
		}
	}

	public void removeWidget(Widget widget)
	{
		if (widget != null)
		{
			widgets.remove(widget);
			// Clamps the selection to the new last index, which becomes -1 when the list empties.
			if (selectedIndex >= widgets.size())
				selectedIndex = widgets.size()-1;
		}
	}

	public Widget findWidget(String name)
	{
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget w = (Widget)widgets.get(i);
			if (w.getName() != null && w.getName().equals(name))
				return w;
		}
		return null;
	}

	public void setGuiCanvas(GuiCanvas canvas)
	{
		// Children receive the canvas before the container itself.
		for (int i = 0; i < widgets.size(); i++)
			((Widget)widgets.get(i)).setGuiCanvas(canvas);
		super.setGuiCanvas(canvas);
	}

	protected void layout()
	{
		totalHeight = 0;
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget w = (Widget)widgets.get(i);
			w.layout();
			maxWidth = Math.max(maxWidth, w.getWidth());
			totalHeight += w.getHeight();
		}
		// Gaps sit only between children: heights 20, 30 and 10 give 60 + 2*6 = 72.
		totalHeight += (widgets.size()-1) * spacing;
	}

	public void setPosition(int x, int y)
	{
		super.setPosition(x, y);
		for (int i = 0; i < widgets.size(); i++)
		{
			Widget w = (Widget)widgets.get(i);
			int mx = posx;
			// An hAlign of 2 centres the child: a 100 px container at x=10 places a 40 px child at
			// 50+10-20 = 40.
			if (w.getHAlign() == 2)
				mx = ((getWidth() >> 1)+posx) - (w.getWidth() >> 1);
			w.setPosition(mx, y);
			// Relies on child heights from layout() having been computed already.
			y += w.getHeight() + spacing;
		}
	}

	public void paint(int camy, Graphics g)
	{
		// Paint focus rect
		Widget sw = currentWidget();
		if (sw != null)
		{
			Style focusStyle = sw.getFocusStyle();
			if (focusStyle != null)
			{
				// The rectangle grows by padding on every side of the selected child, shifted by
				// camy into screen space.
				int rx = sw.posx-focusStyle.padding;
				int ry = sw.posy-focusStyle.padding-camy;
				int rw = sw.getWidth()+focusStyle.padding+focusStyle.padding;
				int rh = sw.getHeight()+focusStyle.padding+focusStyle.padding;

				// horizontalExpand stretches the highlight across the whole container width
				// instead of the child's.
				if (focusStyle.horizontalExpand)
				{
					rx = posx-focusStyle.padding;
					rw = getWidth()+focusStyle.padding+focusStyle.padding;
				}

				// A bgColor of -1 means no fill is drawn.
				if (focusStyle.bgColor != -1)
				{
					g.setColor(focusStyle.bgColor);
					g.fillRoundRect(rx,ry,rw,rh, 4,4);
				}

				if (focusStyle.border)
				{
					g.setColor(focusStyle.color);
					g.drawRoundRect(rx,ry,rw,rh, 4,4);
				}
			}
		}

		for (int i = 0; i < widgets.size(); i++)
			((Widget)widgets.get(i)).paint(camy, g);
	}

	public int getWidth()
	{
		return maxWidth;
	}

	public int getHeight()
	{
		return totalHeight;
	}

	public int getNumWidgets()
	{
		return widgets.size();
	}

	public boolean isInteractive()
	{
		return hasInteractive;
	}

	public boolean handleKeyPress(int keyCode)
	{
		// A nested container or button gets the first chance at every key.
		if (selectedIndex != -1 && currentWidget().handleKeyPress(keyCode) == true)
			return true;

		if (keyCode == Canvas.DOWN)
		{
			int idx = findNextInteractive(1);
			// The selection moves only onto a visible target; otherwise false reports the key as
			// unhandled.
			if (idx != -1 && canvas.isWidgetVisible((Widget)widgets.get(idx)))
				selectedIndex = idx;
			else
				return false;
			return true;
		}

		if (keyCode == Canvas.UP)
		{
			int idx = findNextInteractive(-1);
			if (idx != -1 && canvas.isWidgetVisible((Widget)widgets.get(idx)))
				selectedIndex = idx;
			else
				return false;
			return true;
		}

		return false;
	}

	/**
	 * Steps from the current index in direction inc (+1 or -1) until an interactive child or the
	 * list end; -1 when there is none.
	 */
	private int findNextInteractive(int inc)
	{
		// UP from no selection (-1) starts at the list end, -1, and finds nothing.
		int idx = Math.max(selectedIndex + inc, -1);
		int to = inc == 1 ? widgets.size() : -1;
		while (idx != to && !((Widget)widgets.get(idx)).isInteractive())
		{
			idx += inc;
		}
		if (idx == to)
			return -1;
		return idx;
	}

	private Widget currentWidget()
	{
		if (selectedIndex == -1) return null;
		return (Widget)widgets.get(selectedIndex);
	}

	/**
	 * Delegates to the child, so nested containers resolve to their own innermost selection.
	 */
	public Widget getSelectedWidget()
	{
		if (selectedIndex != -1)
			return currentWidget().getSelectedWidget();
		return null;
	}
}
