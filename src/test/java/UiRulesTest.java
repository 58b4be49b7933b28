/*
 * The front end's screens: the .ui markup, focus moves and scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class UiRulesTest {
    static final String STYLE = "<style name=\"s\" font=\"system\" fontsize=\"small\"/>";

    static GuiCanvas ui(String markup) throws Exception {
        Phone.boot();
        UiFactory f = new UiFactory();
        f.env.put("paycost", "5 SEK");
        return f.createUiFromStream(new ByteArrayInputStream(markup.getBytes("UTF-8")));
    }

    static void key(GuiCanvas c, int action) {
        c.keyPressed(c.getKeyCode(action));
    }

    @Test
    public void markupBuildsButtonsAndLabelsWithVariables() throws Exception {
        GuiCanvas c = ui(STYLE + "<canvas><container>"
                + "<label name=\"l\" text=\"Cost {paycost}{unknown}!\" style=\"s\"/>"
                + "<button name=\"b\" text=\"Go\" style=\"s\" onpush=\"go\"></button>"
                + "</container></canvas>");
        ButtonWidget label = Phone.button(c, "l");
        assertEquals("Cost 5 SEK!", label.text);
        assertFalse(label.isInteractive());
        assertSame(Phone.button(c, "b"), c.getSelectedWidget());
        assertTrue(GuiCanvas.commandMap.containsKey("go"));
        assertNull(ui(STYLE + "<canvas><container><button text=\"x\" style=\"nostyle\"/></container></canvas>"));
    }

    @Test
    public void focusMovesBetweenButtonsOverLabels() throws Exception {
        GuiCanvas c = ui(STYLE + "<canvas><container><button name=\"a\" text=\"A\" style=\"s\"/>"
                + "<label text=\"-\" style=\"s\"/><button name=\"b\" text=\"B\" style=\"s\"/></container></canvas>");
        key(c, Canvas.DOWN);
        assertEquals("b", c.getSelectedWidget().getName());
        assertFalse(((Container) c.mainWidget).handleKeyPress(Canvas.DOWN));
        key(c, Canvas.UP);
        assertEquals("a", c.getSelectedWidget().getName());
    }

    @Test
    public void tallContentScrollsBySixtyAtMostAndNotAboveTheTop() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) text.append("line\n");
        GuiCanvas c = ui(STYLE + "<canvas><container><button text=\"top\" style=\"s\"/><label text=\"" + text + "\" style=\"s\"/></container></canvas>");
        int hidden = c.mainWidget.getHeight() - c.getAvailableHeight() + 10;
        int target = 0;
        for (int i = 0; i < 20; i++) {
            key(c, Canvas.DOWN);
            int next = (Integer) Phone.get(c, "scrollTarget");
            assertTrue(next - target <= 60);
            target = next;
        }
        assertEquals(hidden, target);
        key(c, Canvas.UP);
        assertEquals(hidden - 60, Phone.get(c, "scrollTarget"));
        for (int i = 0; i < 20; i++) key(c, Canvas.UP);
        assertEquals(0, Phone.get(c, "scrollTarget"));
    }
}
