/*
 * The front end's screens: the .ui markup, focus moves and scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class UiRulesTest {
    /**
     * Every widget in these tests names style "s". Markup that names an unknown style yields no
     * canvas at all (see the null check below).
     */
    static final String STYLE = "<style name=\"s\" font=\"system\" fontsize=\"small\"/>";

    static GuiCanvas ui(String markup) throws Exception {
        Phone.boot();
        UiFactory f = new UiFactory();
        // Sets the variable that "{paycost}" in label text is replaced with.
        f.env.put("paycost", "5 SEK");
        return f.createUiFromStream(new ByteArrayInputStream(markup.getBytes("UTF-8")));
    }

    static void key(GuiCanvas c, int action) {
        // Turns the game action into this canvas's key code and presses it, so the test goes
        // through the same path as a real key.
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
        // The label is skipped, so the first button has the focus from the start.
        assertSame(Phone.button(c, "b"), c.getSelectedWidget());
        // commandMap is static, so commands registered by earlier canvases remain in it.
        assertTrue(GuiCanvas.commandMap.containsKey("go"));
        assertNull(ui(STYLE + "<canvas><container><button text=\"x\" style=\"nostyle\"/></container></canvas>"));

        GuiCanvas empty = ui(STYLE + "<canvas><container><container/><button name=\"b\" text=\"B\" style=\"s\"/></container></canvas>");
        // The empty nested container is passed over, and focus lands on the button after it.
        assertEquals("b", empty.getSelectedWidget().getName());
        GuiCanvas menu = ui(STYLE + "<canvas commanda=\"menuonly\"><container><button text=\"x\" style=\"s\" onpush=\"menuonly\"/></container></canvas>");
        assertNotNull(GuiCanvas.commandMap.get("menuonly"));
        // The command named in commanda and the one named by onpush are the same object, and it
        // sits in soft-key slot 0.
        assertSame(GuiCanvas.commandMap.get("menuonly"), ((Command[]) Phone.get(menu, "softKeyCommands"))[0]);
    }

    @Test
    public void focusMovesBetweenButtonsOverLabels() throws Exception {
        GuiCanvas c = ui(STYLE + "<canvas><container><button name=\"a\" text=\"A\" style=\"s\"/>"
                + "<label text=\"-\" style=\"s\"/><button name=\"b\" text=\"B\" style=\"s\"/></container></canvas>");
        key(c, Canvas.DOWN);
        assertEquals("b", c.getSelectedWidget().getName());
        // At the last button, the container reports a further DOWN as not handled.
        assertFalse(((Container) c.mainWidget).handleKeyPress(Canvas.DOWN));
        key(c, Canvas.UP);
        assertEquals("a", c.getSelectedWidget().getName());

        GuiCanvas labels = ui(STYLE + "<canvas><container><label text=\"-\" style=\"s\"/></container></canvas>");
        key(labels, Canvas.UP);
        // With only labels, no widget ever gets the focus.
        assertNull(labels.getSelectedWidget());
    }

    /** A label 40 lines tall. */
    static String tallLabel() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) text.append("line\n");
        return "<label text=\"" + text + "\" style=\"s\"/>";
    }

    /** Presses the key, each scroll run to its end, until the button has the focus; returns the presses. */
    static int focus(GuiCanvas c, int action, String name) throws Exception {
        int presses = 0;
        // Stops after 50 presses, so a focus that never arrives fails the assertion below instead
        // of looping forever.
        while (!name.equals(c.getSelectedWidget().getName()) && presses++ < 50) {
            key(c, action);
            // Copies scrollTarget into scrollY, so the scroll run ends at once instead of over
            // later frames.
            Phone.set(GuiCanvas.class, c, "scrollY", Phone.get(c, "scrollTarget"));
        }
        assertEquals(name, c.getSelectedWidget().getName());
        return presses;
    }

    @Test
    public void focusGoesToAButtonOutOfViewOnlyOnceScrollingShowsIt() throws Exception {
        GuiCanvas c = ui(STYLE + "<canvas><container><button name=\"a\" text=\"A\" style=\"s\"/>" + tallLabel()
                + "<button name=\"b\" text=\"B\" style=\"s\"/></container></canvas>");
        // More than one press is needed, because the first presses scroll the tall label into view
        // instead of moving the focus.
        assertTrue(focus(c, Canvas.DOWN, "b") > 1);
        assertTrue(focus(c, Canvas.UP, "a") > 1);
        assertEquals(0, Phone.get(c, "scrollY"));
    }

    @Test
    public void tallContentScrollsBySixtyAtMostAndNotAboveTheTop() throws Exception {
        GuiCanvas c = ui(STYLE + "<canvas><container><button text=\"top\" style=\"s\"/>" + tallLabel() + "</container></canvas>");
        // The lowest scroll target expected: for example, 500 pixels of content and 200 available
        // gives 310.
        int hidden = c.mainWidget.getHeight() - c.getAvailableHeight() + 10;
        int target = 0;
        for (int i = 0; i < 20; i++) {
            key(c, Canvas.DOWN);
            int next = (Integer) Phone.get(c, "scrollTarget");
            // Each press moves the target down by at most 60.
            assertTrue(next - target <= 60);
            target = next;
        }
        assertEquals(hidden, target);
        key(c, Canvas.UP);
        // From the bottom, one UP moves the target back exactly 60.
        assertEquals(hidden - 60, Phone.get(c, "scrollTarget"));
        for (int i = 0; i < 20; i++) key(c, Canvas.UP);
        // Twenty UPs are more than enough to reach the top, and the target stops at 0 rather than
        // going negative.
        assertEquals(0, Phone.get(c, "scrollTarget"));
    }
}
