/*
 * Text rules: the bitmap font's widths and wrapping, the widgets' wrapping, the front end's
 * messages and the package list's parsing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class TextRulesTest {

    @Test
    public void glyphsOverlapByAPixelAndUnknownCharactersTakeThree() {
        // The expected width of 30 is written as one term per character of "a ?0", in order: 9 for
        // 'a', 3 for the space, 9 for '?' and 9 for '0'.
        assertEquals(9 + 3 + 9 + 9, Didmo.textWidth("a ?0"));
        assertEquals(13, Didmo.textWidth("m"));
    }

    @Test
    public void wrappingBreaksBeforeTheWordThatOverflowsAndAtNewlines() {
        // At a width of 176, three "abcde " words fit on the first line and the fourth starts a
        // new one. Each word keeps a trailing space, so the last word gains one that the input
        // lacks.
        assertEquals(Arrays.asList("abcde abcde abcde ", "abcde "), Didmo.wrapText("abcde abcde abcde abcde", 176));
        // The newline ends a line, and the spaces on either side of it are kept. The first line
        // keeps its trailing space; the second keeps its leading space and also gains a trailing
        // one.
        assertEquals(Arrays.asList("ab ", " cd "), Didmo.wrapText("ab \n cd", 176));
    }

    @Test
    public void buttonTextSplitsAtSpacesNewlinesOrMidWord() throws Exception {
        // The phone is booted first, as in the other tests here that use the lcdui classes.
        Phone.boot();
        Font f = Font.getDefaultFont();
        // The limit w is the width of "abc defg", so "abc def" fits on one line, while "abc def
        // ghi" has to break at its second space.
        int w = f.stringWidth("abc defg");
        assertArrayEquals(new String[] {"abc def"}, ButtonWidget.split("abc def", f, w, w));
        assertArrayEquals(new String[] {"abc def", "ghi"}, ButtonWidget.split("abc def ghi", f, w, w));
        assertArrayEquals(new String[] {"ab", "cd"}, ButtonWidget.split("ab\ncd", f, w, w));
        // A word with no space that is wider than "abcd" must be cut mid-word. The test fixes only
        // that there are two pieces and that they rejoin to the whole word, not where the cut
        // falls.
        String[] cut = ButtonWidget.split("abcdefgh", f, f.stringWidth("abcd"), w);
        assertEquals(2, cut.length);
        assertEquals("abcdefgh", cut[0] + cut[1]);
        // Even at a width of 1, the single character comes back whole rather than being dropped.
        assertArrayEquals(new String[] {"W"}, ButtonWidget.split("W", f, 1, 1));
    }

    @Test
    public void messagesInterleaveTheirArgumentsAndKeepTheRest() {
        // The four arguments fill message 0's slots in order.
        assertEquals("To buy this game you need to send an SMS to 72000 with the text BUY 1001. The cost is 10 SEK plus ordinary SMS-fee.",
                Locale.get(0, new String[] {"72000", "BUY", "1001", "10 SEK"}));
        // With one argument for a message that has more slots, each missing slot becomes empty.
        // That is why "text  ." has two spaces and "price is ." has nothing before the full stop.
        assertEquals("Your phone does not support sending SMS from within Java applications. Instead, send an SMS to 1 with the text  . The price is .",
                Locale.get(1, new String[] {"1"}));
    }

    @Test
    public void thePackageListPairsNamesWithPicturesAndDropsAnUnfinishedPair() throws Exception {
        Phone.boot();
        // The temporary folder is laid out as <host>/<path>, which is how HttpStandIn finds the
        // file. The list's body ends in "Cats", which has no '=' after it.
        File files = Files.createTempDirectory("packages").toFile();
        File list = new File(files, "www.games.example/xxxseries/1/test/p.txt");
        list.getParentFile().mkdirs();
        Files.write(list.toPath(), "Birds=fg;Fish=h;Cats".getBytes("UTF-8"));
        HttpServer server = HttpStandIn.start(files);
        try {
            System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
            Didmo.version = "1";
            Didmo.loadKeys("test");
            // Only complete name=picture pairs survive, so the unfinished "Cats" is dropped.
            assertArrayEquals(new String[] {"Birds", "Fish"}, Didmo.keys);
            assertArrayEquals(new String[] {"fg", "h"}, Didmo.values);
        } finally {
            server.stop(0);
            // Runs inside finally, so it happens even when an assertion above fails.
            Phone.serverUp(true);
        }
    }
}
