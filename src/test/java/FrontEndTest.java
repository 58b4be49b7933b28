/*
 * The front end's jobs, each from a fresh start of the MIDlet in the host.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Checks the front end's screens end to end. Each test starts the MIDlet afresh through the
 * inherited helpers and presses buttons and soft keys as a user would. It then checks the screen
 * shown, the URLs handed to the browser and the lines written to the SMS outbox. A failure is
 * staged by pointing the HTTP proxy at a closed port or the outbox at a directory, and an odd ad
 * reply is staged with a local server of its own. System properties last for the whole JVM, so the
 * ones tests change are put back after each test.
 */
public class FrontEndTest extends Phone {

    /**
     * Runs after every test, because tests set ad.link and point sms.outbox elsewhere, and either
     * would otherwise carry into the next test.
     */
    @After
    public void serversBack() {
        System.clearProperty("ad.link");
        System.setProperty("sms.outbox", OUTBOX.getPath());
    }

    @Test
    public void firstStartOfTheDayShowsTheDailyAdScreen() throws Exception {
        // With every record store emptied, the first screen offers the dlad button.
        start(false);
        assertNotNull(button(awaitButton("dlad"), "dlad"));
    }

    @Test
    public void downloadingTheAdsShowsTheMainScreenAndAFailureOffersTryAgain() throws Exception {
        start(false);
        // Port 1 is closed, so the ad download fails and the Error form appears. Bringing the
        // server back before Try again lets the retry reach the main screen with its More games
        // and Buy this game buttons.
        serverUp(false);
        push("dlad");
        await("the error form", () -> current() instanceof Form);
        assertEquals("Error", current().getTitle());
        serverUp(true);
        command("Try again");
        GuiCanvas main = awaitButton("startgame");
        assertNotNull(button(main, "More games"));
        assertNotNull(button(main, "Buy this game"));
    }

    @Test
    public void aLaterDayOrAClockSetBackShowsTheUpgradeScreen() throws Exception {
        // Runs twice, with the download stamped two days in the past and then two days in the
        // future; both must give the upgrade screen without a start button.
        long day = 24 * 3600 * 1000L;
        for (long downloaded : new long[] {System.currentTimeMillis() - 2 * day, System.currentTimeMillis() + 2 * day}) {
            start(false);
            awaitButton("dlad");
            // Overwrites record 1 of gotd with a UTF id followed by two longs, both set to the
            // chosen time, then restarts with the stores kept so the front end reads this record.
            RecordStore rs = RecordStore.openRecordStore("gotd", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("1001");
            out.writeLong(downloaded);
            out.writeLong(downloaded);
            rs.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            rs.closeRecordStore();
            start(true);
            GuiCanvas upgrade = awaitButton("upgrade");
            assertNull(button(upgrade, "startgame"));
        }
        // The upgrade button hands the browser a URL that carries the id 1001 written above;
        // awaitOpened first waits for the MIDlet to exit.
        push("upgrade");
        awaitOpened();
        assertTrue(opened.get(0), opened.get(0).matches("http://wap\\.gamehub\\.example/up2_\\d+_\\d+_1001_.*/4711\\.jad"));
    }

    @Test
    public void startGameShowsTheStartAdThenTheGame() throws Exception {
        mainScreen();
        push("startgame");
        // The start ad's overlay puts Start Game on the left soft key and Go to on the right; the
        // left one continues to the game's loading canvas.
        GuiCanvas ad = adOverlay();
        assertEquals("Start Game", ad.overlayLeftText);
        assertEquals("Go to", ad.overlayRightText);
        softKey(true, ad);
        await("the game's loading screen", () -> current() instanceof SlideCanvas);
    }

    @Test
    public void goToOnAnAdOpensItsLinkAndExits() throws Exception {
        mainScreen();
        push("startgame");
        // The right soft key opens the ad's link and ends the MIDlet.
        softKey(false, adOverlay());
        assertEquals(Arrays.asList("http://www.gamehub.example/games"), awaitOpened());
    }

    @Test
    public void inviteFriendsSendsTheInvitationToTwoNumbers() throws Exception {
        mainScreen();
        // The first number is typed with a space and is sent as 0701234, so spaces are dropped;
        // entering a lone space for the second friend keeps the number already chosen.
        push("invite");
        pick("inv1", "0701 234");
        pick("inv2", "0709876");
        pick("inv2", " ");
        assertEquals("0709876", button(awaitButton("inv2"), "inv2").text);
        sendInvite();
        assertEquals("Your invitation was sent!", ((Alert) current()).getString());
        // One outbox line per friend, each of the form number:5000 followed by the message text.
        assertEquals(2, outbox().size());
        assertTrue(outbox().get(0), outbox().get(0).startsWith("0701234:5000 Play free mobile games"));
        assertTrue(outbox().get(1).startsWith("0709876:5000 "));

        // Second pass: with the outbox pointed at the directory target, the send fails and ends on
        // the Error screen.
        mainScreen();
        System.setProperty("sms.outbox", "target");
        push("invite");
        pick("inv1", "1");
        sendInvite();
        assertEquals("Error", current().getTitle());
    }

    /**
     * Opens the friend's number box, fills it and confirms with Ok, which leads back to the invite
     * screen.
     */
    static void pick(String friend, String number) throws Exception {
        push(friend);
        await("the number box", () -> current() instanceof TextBox);
        ((TextBox) current()).setString(number);
        command("Ok");
    }

    /** Send, with the worker held until the wait form shows, as it does when the phone is slower than a test. */
    static void sendInvite() throws Exception {
        // The monitor is the lock field of the single Wrapper instance, reached by reflection. It
        // is released only after settle has drained the event thread, so the wait form is already
        // shown when the worker goes on.
        synchronized (get(field(Wrapper.class, "instance").get(null), "lock")) {
            push("sendinvite");
            settle();
        }
        await("the alert", () -> current() instanceof Alert);
    }

    @Test
    public void buySendsThePurchaseSmsAndExitsOrShowsTheInstructions() throws Exception {
        mainScreen();
        push("Buy this game");
        // The buy screen's text names the price; dobuy then sends a single purchase SMS and exits.
        assertTrue(button(awaitButton("dobuy"), "text").text.contains("10 SEK"));
        push("dobuy");
        awaitExit();
        assertEquals(Arrays.asList("72000:5000 BUYDIDMO 1001"), outbox());

        // Second pass: with sending broken, the MIDlet keeps running and shows instructions built
        // by Locale.get from the number, keyword, id and price.
        mainScreen();
        System.setProperty("sms.outbox", "target");
        push("Buy this game");
        push("dobuy");
        await("the instructions", () -> current() instanceof Form);
        assertEquals(Locale.get(1, new String[] {"72000", "BUYDIDMO", "1001", "10 SEK"}),
                ((StringItem) ((Form) current()).get(0)).getText());
        assertTrue(running());
    }

    @Test
    public void proShowsThePROScreen() throws Exception {
        // The JAD property pro set to 1 gives the main screen a PRO button, which leads to the PRO
        // text and a back button.
        mainScreen("pro", "1");
        push("PRO");
        assertNotNull(button(awaitButton("back"), "You are PRO: no ads, and a new game every day."));
    }

    @Test
    public void theAdLinkButtonOpensItsLink() throws Exception {
        mainScreen();
        push("More games");
        assertEquals(Arrays.asList("http://www.gamehub.example/games"), awaitOpened());
    }

    @Test
    public void quitShowsTheQuitAdThenExits() throws Exception {
        mainScreen();
        push("quit");
        // The quit ad's left soft key exits without handing any link to the browser.
        GuiCanvas ad = adOverlay();
        assertEquals("Quit", ad.overlayLeftText);
        softKey(true, ad);
        awaitExit();
        assertTrue(opened.isEmpty());
    }

    @Test
    public void anAdLeadingToProOpensBecomePRO() throws Exception {
        System.setProperty("ad.link", "didmo://pro");
        mainScreen();
        push("startgame");
        softKey(false, adOverlay());
        GuiCanvas pro = awaitButton("Become PRO");
        assertNotNull(button(pro, "Become PRO now and gain many benefits! Read more about PRO at http://www.gamehub.example"));
        push("Back");
        awaitButton("startgame");
        push("startgame");
        softKey(false, adOverlay());
        push("Become PRO");
        awaitExit();
        assertEquals(Arrays.asList("72000:5000 BUYDIDMO 1001"), outbox());
    }

    @Test
    public void anAdReplySkipsUnknownTagsKeepsNewIdsAndWithoutAdsStartAndQuitGoStraightOn() throws Exception {
        // Builds a reply of records, each an int tag, an int length and that many bytes. Tag 9
        // carries 3 filler bytes that must be skipped; tag 5 carries 10 bytes, the UTF strings u77
        // and d88 at 2+3 bytes each.
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeInt(9);
        out.writeInt(3);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(5);
        out.writeInt(10);
        out.writeUTF("u77");
        out.writeUTF("d88");
        byte[] body = reply.toByteArray();
        // Port 0 lets the system choose a free port.
        HttpServer ads = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ads.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            // in two pieces, as a slow network hands it on
            x.getResponseBody().write(body, 0, 11);
            // This flush sends the first 11 bytes, 4+4+3, exactly the skipped record; the
            // remaining 18 of the 29 bytes follow 500 ms later.
            x.getResponseBody().flush();
            sleep(500);
            x.getResponseBody().write(body, 11, body.length - 11);
            x.close();
        });
        ads.start();
        try {
            for (String choice : new String[] {"startgame", "quit"}) {
                start(false);
                // Set after start, because start points the proxy back at the usual server.
                System.setProperty("http.proxyPort", "" + ads.getAddress().getPort());
                push("dlad");
                // A reply without ad records leaves the main screen without a More games button.
                assertNull(button(awaitButton(choice), "More games"));
                // Record 2 of gotd holds the two ids from the tag-5 record, in the order sent.
                RecordStore rs = RecordStore.openRecordStore("gotd", false);
                DataInputStream ids = new DataInputStream(new ByteArrayInputStream(rs.getRecord(2)));
                rs.closeRecordStore();
                assertEquals("u77", ids.readUTF());
                assertEquals("d88", ids.readUTF());
                push(choice);
                // Without ads, Start Game goes straight to the loading canvas and quit goes
                // straight to the exit; the exit is awaited after the loop because quit is the
                // last choice.
                if (choice.equals("startgame")) await("the game's loading screen", () -> current() instanceof SlideCanvas);
            }
            awaitExit();
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            ads.stop(0);
        }
    }
}
