/*
 * Builds a GuiCanvas and its widgets from a small tag markup read from a stream.
 * createUiFromStream loads the whole text, then parseElement dispatches each tag to parseCanvas,
 * parseStyle, parseButton or parseContainer. These read name="value" properties through
 * readProperty and nested tags through parseElement, all driven by the expectToken tokenizer that
 * advances the shared position. Styles are stored by name as they are met and images are cached by
 * name, so a style must appear before any tag that uses it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class UiFactory {
    /**
     * Index of the next unread character in input; every token read advances it.
     */
    private int position;
    private String input;
    /**
     * Type of the last token: 1 is '<', 2 '=', 3 '>', 4 '/', 5 a quoted string, 6 a lowercase
     * identifier. Callers inspect it after a property loop ends to see how the tag closed.
     */
    private int tokenType;
    private String tokenValue;
    private Hashtable styles;
    private Hashtable images;
    /**
     * Set by parseCanvas and passed to every widget created afterwards.
     */
    private GuiCanvas currentCanvas;
    /**
     * Holds a single saved position; parseElement saves and restores within the same call, so
     * nested calls do not clash.
     */
    private int savedPosition;
    /**
     * Values substituted into button and label text; they must be filled before parsing.
     */
    public Hashtable env;
    
    public UiFactory() {
        this.styles = new Hashtable();
        this.images = new Hashtable();
        this.env = new Hashtable();
    }
    
    public GuiCanvas createUiFromStream(final InputStream inputStream) {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] b = new byte[1024];
            int read;
            // Reads until read returns -1, or 0.
            while ((read = inputStream.read(b)) > 0) {
                byteArrayOutputStream.write(b, 0, read);
            }
            // Decoded with the platform default charset.
            this.position = 0;
            this.input = new String(byteArrayOutputStream.toByteArray());
            try {
                Object element;
                do {
                    element = this.parseElement();
                    if (element != null) {
                        // At top level, styles are stored and the first canvas is returned at
                        // once; any text after it is not read.
                        if (element instanceof Style) {
                            this.styles.put(((Style)element).name, element);
                        }
                        else {
                            if (element instanceof GuiCanvas) {
                                return (GuiCanvas)element;
                            }
                            // Any other top-level element aborts parsing; it is caught below, so
                            // the method returns null.
                            throw new Exception("unexpected sheisse");
                        }
                    }
                } while (element != null);
            }
            catch (Exception ex) {
                // Running out of input also lands here, because charAt past the end throws. A
                // stream without a canvas therefore yields null after printing the trace.
                ex.printStackTrace();
            }
            return null;
        }
        catch (Throwable t) {
            // Errors from reading the stream are rethrown unchecked.
            throw sneakyThrow(t);
        }
    }
    
    public Style getStyle(final String name) {
        return (Style)this.styles.get(name);
    }
    
    private Object parseElement() {
        Object o = null;
        this.savePosition();
        // An opening tag is '<' followed by a tag name.
        this.expectToken(-1);
        final int firstType = this.tokenType;
        this.expectToken(-1);
        if (firstType == 1 && this.tokenType == 6) {
            if (this.tokenValue.equals("canvas")) {
                o = this.parseCanvas();
            }
            else if (this.tokenValue.equals("style")) {
                o = this.parseStyle();
            }
            else if (this.tokenValue.equals("button")) {
                o = this.parseButton(true);
            }
            else if (this.tokenValue.equals("label")) {
                o = this.parseButton(false);
            }
            else if (this.tokenValue.equals("container")) {
                o = this.parseContainer();
            }
            // An unknown tag name returns null with both tokens already consumed.
            return o;
        }
        // not an opening tag: rewind so the caller can read the closing tag
        this.restorePosition();
        return null;
    }
    
    private void restorePosition() {
        this.position = this.savedPosition;
    }
    
    private void savePosition() {
        this.savedPosition = this.position;
    }
    
    private Container parseContainer() {
        // Widget constructors read the canvas width, so containers, buttons and labels parse only
        // after a canvas tag has begun.
        final Container container = new Container(this.currentCanvas);
        // Container properties are read and discarded.
        while (this.readProperty() != null) {}
        // A self-closing "<container/>" has no children and no closing tag.
        if (this.tokenType == 4) {
            this.expectToken(3);
            return container;
        }
        Widget widget = null;
        // Children are parsed until parseElement meets the closing tag and rewinds.
        while ((widget = (Widget)this.parseElement()) != null) {
            container.addWidget(widget);
        }
        // Reads "</name>"; the name is not compared with the opening tag's.
        this.expectToken(1);
        this.expectToken(4);
        this.expectToken(6);
        this.expectToken(3);
        return container;
    }
    
    /**
     * Parses both button and label tags; only isInteractive differs.
     */
    private ButtonWidget parseButton(final boolean isInteractive) {
        final ButtonWidget buttonWidget = new ButtonWidget(this.currentCanvas);
        String[] property = null;
        while ((property = this.readProperty()) != null) {
            final String s = property[0];
            if (s.equals("name")) {
                buttonWidget.setName(property[1]);
            }
            else if (s.equals("text")) {
                buttonWidget.setText(this.expandVariables(property[1]));
            }
            else if (s.equals("icon")) {
                buttonWidget.icon = this.loadImage(property[1]);
            }
            else if (s.equals("style")) {
                // The style is looked up now, so it must be defined earlier in the text; an
                // unknown name gives null.
                buttonWidget.style = this.findStyle(property[1]);
            }
            else if (s.equals("focusstyle")) {
                buttonWidget.setFocusStyle(this.findStyle(property[1]));
            }
            else {
                if (!s.equals("onpush")) {
                    continue;
                }
                // Each onpush name gets one Command, created on first use with an empty label,
                // type ITEM and priority 1. Later buttons with the same name share that
                // Command.
                if (!GuiCanvas.commandMap.containsKey(property[1])) {
                    GuiCanvas.commandMap.put(property[1], new Command("", Command.ITEM, 1));
                }
                buttonWidget.setPushCommand((Command)GuiCanvas.commandMap.get(property[1]));
            }
        }
        buttonWidget.isInteractive = isInteractive;
        // After the property loop, tokenType 4 means a self-closing "/>"; otherwise '>' was read
        // and a closing tag follows.
        if (this.tokenType == 4) {
            this.expectToken(3);
        }
        else {
            this.expectToken(1);
            this.expectToken(4);
            this.expectToken(6);
            this.expectToken(3);
        }
        return buttonWidget;
    }
    
    // replaces {key} with the matching value from env
    private String expandVariables(final String s) {
        // For env {n: "Bob"} and "Hi {n}!", the brace is found at 3, the key is "n", "Hi " and
        // "Bob" are appended, copyFrom becomes 6, and the tail "!" gives "Hi Bob!".
        int i = 0;
        int copyFrom = 0;
        final StringBuffer sb = new StringBuffer(s.length() + 30);
        // Each '{' needs a later '}'. An unknown key is dropped together with its braces.
        while ((i = s.indexOf('{', i)) != -1) {
            ++i;
            final int index = s.indexOf('}', i);
            final String value = (String)this.env.get(s.substring(i, index));
            sb.append(s.substring(copyFrom, i - 1));
            if (value != null) {
                sb.append(value);
            }
            copyFrom = index + 1;
        }
        sb.append(s.substring(copyFrom));
        return sb.toString();
    }
    
    private Style findStyle(final String name) {
        return (Style)this.styles.get(name);
    }
    
    private Style parseStyle() {
        final Style style = new Style();
        String[] array = null;
        int face = -1;
        int size = 0;
        int fontStyle = 0;
        while ((array = this.readProperty()) != null) {
            final String s = array[0];
            if (s.equals("name")) {
                style.name = array[1];
            }
            else if (s.equals("backgroundcolor")) {
                // Colours are parsed as hexadecimal, padding as decimal.
                style.bgColor = Integer.parseInt(array[1], 16);
            }
            else if (s.equals("color")) {
                style.color = Integer.parseInt(array[1], 16);
            }
            else if (s.equals("border")) {
                style.border = array[1].equals("true");
            }
            else if (s.equals("padding")) {
                style.padding = Integer.parseInt(array[1]);
            }
            else if (s.equals("horizontalexpand")) {
                style.horizontalExpand = array[1].equals("true");
            }
            else if (s.equals("font")) {
                // The face names map to Font face constants; an unrecognised value leaves the
                // earlier choice.
                if (array[1].equals("system")) {
                    face = Font.FACE_SYSTEM;
                }
                else if (array[1].equals("monospace")) {
                    face = Font.FACE_MONOSPACE;
                }
                else {
                    if (!array[1].equals("proportional")) {
                        continue;
                    }
                    face = Font.FACE_PROPORTIONAL;
                }
            }
            else if (s.equals("fontsize")) {
                if (array[1].equals("small")) {
                    size = Font.SIZE_SMALL;
                }
                else if (array[1].equals("medium")) {
                    size = Font.SIZE_MEDIUM;
                }
                else {
                    if (!array[1].equals("large")) {
                        continue;
                    }
                    size = Font.SIZE_LARGE;
                }
            }
            else {
                if (!s.equals("fontstyle")) {
                    continue;
                }
                if (array[1].equals("bold")) {
                    fontStyle = Font.STYLE_BOLD;
                }
                else if (array[1].equals("italic")) {
                    fontStyle = Font.STYLE_ITALIC;
                }
                else if (array[1].equals("bolditalic")) {
                    fontStyle = Font.STYLE_BOLD | Font.STYLE_ITALIC;
                }
                else {
                    if (!array[1].equals("plain")) {
                        continue;
                    }
                    fontStyle = Font.STYLE_PLAIN;
                }
            }
        }
        // Only the "/>" form has its final '>' consumed here; after a plain '>' nothing more is
        // read for the style.
        if (this.tokenType == 4) {
            this.expectToken(3);
        }
        // A font is built only when a face was given; size and style default to medium and plain.
        if (face != -1) {
            style.font = Font.getFont(face, fontStyle, size);
        }
        return style;
    }
    
    private GuiCanvas parseCanvas() {
        final GuiCanvas currentCanvas = new GuiCanvas();
        this.currentCanvas = currentCanvas;
        String[] property = null;
        while ((property = this.readProperty()) != null) {
            final String s = property[0];
            // A command that only a button of this canvas names is created now, as parseButton
            // does, so the menu and the button share it.
            if ((s.equals("commanda") || s.equals("commandb")) && !GuiCanvas.commandMap.containsKey(property[1])) {
                GuiCanvas.commandMap.put(property[1], new Command("", Command.ITEM, 1));
            }
            if (s.equals("name")) {
                currentCanvas.setName(property[1]);
            }
            else if (s.equals("title")) {
                // A title ending in ".png" is loaded as an image; anything else is shown as text.
                if (property[1].endsWith(".png")) {
                    currentCanvas.setTitle(this.loadImage(property[1]));
                }
                else {
                    currentCanvas.setTitle(property[1]);
                }
            }
            else if (s.equals("background")) {
                currentCanvas.setBackground(this.loadImage(property[1]));
            }
            else if (s.equals("borderwidth")) {
                currentCanvas.setBorderWidth(Integer.parseInt(property[1]));
            }
            else if (s.equals("valign")) {
                // Values other than top and center keep the centred default.
                if (property[1].equals("top")) {
                    currentCanvas.setValign(1);
                }
                if (property[1].equals("center")) {
                    currentCanvas.setValign(2);
                }
            }
            else if (s.equals("commanda")) {
                // Only commanda turns the menu bar on.
                currentCanvas.addCommand((Command)GuiCanvas.commandMap.get(property[1]));
                currentCanvas.showMenuBar = true;
            }
            else {
                if (!s.equals("commandb")) {
                    continue;
                }
                currentCanvas.addCommand((Command)GuiCanvas.commandMap.get(property[1]));
            }
        }
        // The canvas takes exactly one child element as its root widget.
        currentCanvas.setMainWidget((Widget)this.parseElement());
        this.expectToken(1);
        this.expectToken(4);
        this.expectToken(6);
        this.expectToken(3);
        return currentCanvas;
    }
    
    private Image loadImage(final String name) {
        Image image = (Image)this.images.get(name);
        if (image == null) {
            // Names are loaded as resources with a leading "/", each once, and the Image is shared
            // by all its users.
            try {
                image = Image.createImage("/" + name);
            }
            catch (Throwable t) {
                throw sneakyThrow(t);
            }
            this.images.put(name, image);
        }
        return image;
    }
    
    // reads a name=value pair, or returns null at the end of the tag
    private String[] readProperty() {
        try {
            this.expectToken(-1);
            // '>' or '/' ends the property list, and tokenType stays set so callers can tell which
            // one it was.
            if (this.tokenType == 3 || this.tokenType == 4) {
                return null;
            }
            final String[] array = new String[2];
            if (this.tokenType != 6) {
                throw new Exception("Expected property identifier");
            }
            array[0] = this.tokenValue;
            // The value may be any token: a quoted string gives its contents, an unquoted one only
            // its lowercase letters.
            this.expectToken(2);
            this.expectToken(-1);
            array[1] = this.tokenValue;
            return array;
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    // reads the next token; a positive tokenType demands that type
    private void expectToken(final int tokenType) {
        try {
            this.skipWhitespace();
            // Reading past the end throws StringIndexOutOfBoundsException, which ends parsing.
            final char ch = this.input.charAt(this.position++);
            this.tokenType = -1;
            this.tokenValue = "";
            if (ch == '<') {
                this.tokenType = 1;
            }
            else if (ch == '=') {
                this.tokenType = 2;
            }
            else if (ch == '>') {
                this.tokenType = 3;
            }
            else if (ch == '/') {
                this.tokenType = 4;
            }
            else if (ch == '\"') {
                this.tokenType = 5;
                this.tokenValue = this.readToken(false);
            }
            else {
                // Steps back because the first letter belongs to the identifier.
                --this.position;
                this.tokenType = 6;
                this.tokenValue = this.readToken(true);
            }
            // -1 accepts any token type.
            if (tokenType > 0 && tokenType != this.tokenType) {
                throw new Exception("Expected token of type " + tokenType + " but got " + this.tokenType);
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    private String readToken(final boolean identifier) {
        final int start = this.position;
        if (!identifier) {
            // Quoted text has no escapes and runs to the next '"'.
            while (this.input.charAt(this.position) != '\"') {
                ++this.position;
            }
        }
        else {
            // Identifiers are only a-z. A digit, capital or other character gives an empty
            // identifier and is not consumed, so numeric and mixed-case values must be quoted.
            while (this.input.charAt(this.position) >= 'a' && this.input.charAt(this.position) <= 'z') {
                ++this.position;
            }
        }
        final String token = this.input.substring(start, this.position);
        if (!identifier) {
            // Skips the closing quote.
            ++this.position;
        }
        return token;
    }
    
    private void skipWhitespace() {
        char ch = this.input.charAt(this.position);
        // Every character up to and including space counts as whitespace.
        while (ch <= ' ') {
            ++this.position;
            ch = this.input.charAt(this.position);
        }
    }
    
    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        // The cast to the type variable is unchecked, so any Throwable passes through as it is.
        // Callers write "throw sneakyThrow(t)" so the compiler sees that the branch ends.
        throw (T) t;
    }
}
