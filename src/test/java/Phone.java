/*
 * Test helper: runs the MIDlet in MicroEmulator's headless host inside the test JVM (so the tests
 * see its static fields), with the HTTP stand-in as the host's proxy and the SMS stand-in's outbox
 * under target/, and drives its screens as a user would: keys on canvases, commands on forms.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

import com.sun.net.httpserver.HttpServer;

class Phone {
    static final String OPENED = "handle the following URL: ";
    static final File OUTBOX = new File("target/test-outbox.txt");
    static final File JAD = new File("target/test.jad");
    /** URLs the MIDlet handed to the phone's browser (platformRequest). */
    static final List<String> opened = new CopyOnWriteArrayList<>();
    static Common host;
    static HttpServer server;

    static void boot() throws Exception {
        if (host != null) return;
        server = HttpStandIn.start(new File("stubs/files"));
        serverUp(true);
        System.setProperty("sms.outbox", OUTBOX.getPath());
        Logger.addAppender(e -> {
            String m = String.valueOf(e.getMessage());
            if (m.contains(OPENED)) opened.add(m.substring(m.indexOf(OPENED) + OPENED.length()));
        });
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "src/main/jad/didmo.jad", "Didmo"});
        host = (Common) MIDletBridge.getMicroEmulator();
    }

    /** Points the host's HTTP at the stand-in, or at a closed port when the servers are down. */
    static void serverUp(boolean up) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", up ? "" + server.getAddress().getPort() : "1");
    }

    /**
     * The host starts the MIDlet anew. Record stores are emptied first unless keepStores; props
     * are JAD properties (name, value, ...) added to the shipped JAD for this start.
     */
    static void start(boolean keepStores, String... props) throws Exception {
        boot();
        serverUp(true);
        if (!keepStores) {
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        }
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(new File("src/main/jad/didmo.jad").toPath()), "UTF-8"));
        for (int i = 0; i < props.length; i += 2) jad.append(props[i]).append(": ").append(props[i + 1]).append("\n");
        Files.write(JAD.toPath(), jad.toString().getBytes("UTF-8"));
        set(Common.class, host, "propertiesJad", JAD.toURI().toString());
        // what a fresh VM has
        set(Wrapper.class, null, "instance", null);
        MinesweeperCanvas.imageCache.clear();
        MinesweeperCanvas.levelImage = null;
        MinesweeperCanvas.maxLevel = 0;
        Didmo.savedCount = 0;
        opened.clear();
        OUTBOX.delete();
        host.initMIDlet(true);
    }

    /** First start of the day, then Download on the daily-ad screen: the front end's main screen. */
    static GuiCanvas mainScreen(String... props) throws Exception {
        start(false, props);
        push("dlad");
        return awaitButton("startgame");
    }

    /**
     * From the main screen through the start ad's Start Game and the loading screen to the game's
     * menu; with maxLevel 0 the record stores are kept, else the progress is stored first.
     */
    static MainMenu gameMenu(int maxLevel, String... props) throws Exception {
        start(maxLevel == 0, props);
        push("dlad");
        awaitButton("startgame");
        if (maxLevel > 0) {
            MinesweeperCanvas.loadProgress();
            MinesweeperCanvas.maxLevel = maxLevel;
            MinesweeperCanvas.saveProgress();
        }
        push("startgame");
        softKey(true, adOverlay());
        await("the game's menu", () -> current() instanceof MainMenu);
        return (MainMenu) current();
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof Didmo;
    }

    static void awaitExit() {
        await("the exit", () -> !running());
    }

    /** The host hands a URL to the phone's browser on a thread of its own: waits for the exit and the URL. */
    static List<String> awaitOpened() {
        awaitExit();
        await("the browser", () -> !opened.isEmpty());
        return opened;
    }

    static Displayable current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    static void await(String what, BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); sleep(20))
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what + ", showing " + current());
    }

    /** Waits until the host's event thread has handled all it was given, screen changes too. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) fail("the event thread is stuck");
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The front-end screen showing a button of that name or text. */
    static GuiCanvas awaitButton(String name) {
        await("a screen with " + name, () -> current() instanceof GuiCanvas && button((GuiCanvas) current(), name) != null);
        return (GuiCanvas) current();
    }

    static ButtonWidget button(GuiCanvas c, String name) {
        if (!(c.mainWidget instanceof Container)) return null;
        Container w = (Container) c.mainWidget;
        for (int i = 0; i < w.getNumWidgets(); i++) {
            ButtonWidget b = (ButtonWidget) ((ArrayList) get(w, "widgets")).get(i);
            if (name.equals(b.getName()) || name.equals(b.text)) return b;
        }
        return null;
    }

    /** Moves the focus to the button with UP and DOWN, as a user does, and presses fire. */
    static void push(String name) throws Exception {
        GuiCanvas c = awaitButton(name);
        awaitIdleWorker();
        for (int i = 0; i < 9; i++) c.keyPressed(c.getKeyCode(Canvas.UP));
        for (int i = 0; i < 9 && c.getSelectedWidget() != button(c, name); i++) c.keyPressed(c.getKeyCode(Canvas.DOWN));
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
    }

    /** Waits for the front end's worker to wait for work, as it long has when a user presses a key. */
    static void awaitIdleWorker() throws Exception {
        Object wrapper = field(Wrapper.class, "instance").get(null);
        await("the front end's worker", () -> {
            Thread w = wrapper == null ? null : (Thread) get(wrapper, "worker");
            return w == null || w.getState() == Thread.State.WAITING || w.getState() == Thread.State.TIMED_WAITING
                    || w.getState() == Thread.State.TERMINATED;
        });
    }

    static void softKey(boolean left, GuiCanvas c) {
        c.keyPressed(left ? -6 : -7);
    }

    /** The ad screen, once its overlay with the two commands has slid in. */
    static GuiCanvas adOverlay() {
        await("an ad with its commands", () -> current() instanceof GuiCanvas && ((GuiCanvas) current()).overlayLeftText != null
                && get(current(), "commandListener") != null);
        return (GuiCanvas) current();
    }

    /** Gives the command of that label on the current form, list or text box to its listener. */
    static void command(String label) throws Exception {
        await("a command " + label, () -> find(label) != null);
        awaitIdleWorker();
        Displayable d = current();
        ((CommandListener) call(d, "getCommandListener")).commandAction(find(label), d);
        settle();
    }

    static Command find(String label) {
        Displayable d = current();
        if (d == null) return null;
        for (Object c : (Vector) call(d, "getCommands"))
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        return null;
    }

    /** Chooses an entry of the game's menu or another implicit list. */
    static void select(String entry) throws Exception {
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < l.size(); i++)
            if (l.getString(i).equals(entry)) {
                l.setSelectedIndex(i, true);
                ((CommandListener) call(l, "getCommandListener")).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, l);
                settle();
                return;
            }
        fail("no entry " + entry);
    }

    static List<String> outbox() throws Exception {
        return OUTBOX.exists() ? Files.readAllLines(OUTBOX.toPath()) : Collections.<String>emptyList();
    }

    static Object get(Object o, String name) {
        try {
            return field(o.getClass(), name).get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        field(c, name).set(o, value);
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; ; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
    }

    static Object call(Object o, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
