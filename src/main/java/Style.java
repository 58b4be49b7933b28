/*
 * Holds look settings that UiFactory fills from style tags and stores by name.
 */
import javax.microedition.lcdui.Font;

public class Style {
    public int bgColor = -1;
    public int color = 0;
    public boolean border = true;
    public int padding = 0;
    public boolean horizontalExpand = false;
    public String name = "";
    public Font font;
}
