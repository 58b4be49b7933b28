/*
 * The game's jobs, each reached as a user does: through the front end's start ad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Plays the game through its real screens. Each test starts the MIDlet, seeds the stored maxLevel
 * and passes through the front end's start ad to the game's menu. It then drives the menu, forms
 * and game canvas with commands and key codes. Runs on the board are made predictable by removing
 * the movers and steering the cursor straight down from the top edge, which captures the whole
 * picture. The checks read MinesweeperCanvas's static fields and the record stores.
 */
public class GameTest extends Phone {
    /**
     * These codes go straight to the game canvas's keyPressed, without getKeyCode.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    static void key(int code) throws Exception {
        Didmo.gameCanvas.keyPressed(code);
        // Settling lets the event thread finish what the key started before the caller checks
        // anything.
        settle();
    }

    static java.util.List<String> entries(javax.microedition.lcdui.List l) {
        String[] e = new String[l.size()];
        for (int i = 0; i < e.length; i++) e[i] = l.getString(i);
        return Arrays.asList(e);
    }

    /** The board waiting for a key, with its movers taken off so a run goes as planned. */
    static void boardWithoutMovers() throws Exception {
        // State 5 is the board waiting for its first key. Each mover's cell flag is cleared as
        // well as the list, since a flagged cell alone explodes the cursor.
        await("the board", () -> current() == Didmo.gameCanvas && MinesweeperCanvas.state == 5);
        for (Object m : MinesweeperCanvas.movers) MinesweeperCanvas.unflagCell(((Mover) m).x, ((Mover) m).y);
        MinesweeperCanvas.movers.removeAllElements();
        key(FIRE);
        await("play", () -> MinesweeperCanvas.state == 2);
        key(RIGHT);
        // The cursor keeps moving after RIGHT, so DOWN is sent only once it has passed column 1,
        // turning it down into the interior.
        await("the cursor along the top edge", () -> MinesweeperCanvas.cursorX >= 2);
        key(DOWN);
    }

    /** Cuts the picture from the top edge to the bottom edge: with no movers, all of it is captured. */
    static void solve() throws Exception {
        boardWithoutMovers();
        await("the solved picture", () -> MinesweeperCanvas.state == 3);
        settle();
    }

    static void playLevel(int level) throws Exception {
        // With more than one level unlocked, Play opens the Select Image list. Ok there enters the
        // level browser at the highest unlocked level, which is the level every caller passes, and
        // FIRE plays it.
        select("Play");
        command("Ok");
        await("the level browser", () -> MinesweeperCanvas.state == 4 && MinesweeperCanvas.level == level);
        key(FIRE);
    }

    @Test
    public void theLoadingScreenLeadsToTheGamesMenu() throws Exception {
        // maxLevel 1 unlocks one of the two built-in pictures.
        MainMenu menu = gameMenu(1);
        assertEquals(Arrays.asList("Play", "Options", "About", "Exit"), entries(menu));
        assertEquals("1", Didmo.version);
        assertNotNull(Didmo.fontImage);
        assertEquals(2, Didmo.builtInLevels);
    }

    @Test
    public void playCapturesTheCutOffPartOpensTheNextPictureOrSaysSorry() throws Exception {
        gameMenu(1);
        select("Play");
        // With only level 1 unlocked, Play goes straight to the board: 12 columns and 3 movers at
        // the default difficulty.
        await("the board", () -> MinesweeperCanvas.state == 5);
        assertEquals(3, MinesweeperCanvas.movers.size());
        assertEquals(12, MinesweeperCanvas.cols);
        boardWithoutMovers();
        await("the trail", () -> MinesweeperCanvas.cursorY >= 2);
        // The left soft key leaves the board midway. Playing again builds a fresh board, with the
        // cursor back on row 0 and nothing captured.
        key(-6);
        select("Play");
        await("a new board", () -> MinesweeperCanvas.cursorY == 0);
        settle();
        assertEquals(0, MinesweeperCanvas.cells[1][1] & 16);
        solve();
        // Solving level 1 unlocks level 2, and FIRE on the solved picture opens it, 10 columns
        // wide.
        assertEquals(2, MinesweeperCanvas.maxLevel);
        key(FIRE);
        boardWithoutMovers();
        assertEquals(2, MinesweeperCanvas.level);
        assertEquals(10, MinesweeperCanvas.cols);
        await("the trail", () -> MinesweeperCanvas.cursorY >= 2);
        // Turning back up runs the cursor into its own trail and ends in state 6; FIRE there
        // returns to the menu.
        key(UP);
        await("sorry, try again!", () -> MinesweeperCanvas.state == 6);
        key(FIRE);
        await("the menu", () -> current() == Didmo.menuScreen);
    }

    @Test
    public void theLevelBrowserTogglesNamesAndPlaysTheChosenPicture() throws Exception {
        gameMenu(2);
        select("Play");
        assertEquals("Select Image", current().getTitle());
        command("Ok");
        await("the level browser", () -> MinesweeperCanvas.state == 4 && current() == Didmo.gameCanvas);
        assertEquals(2, MinesweeperCanvas.level);
        // The browser starts at level 2. Key 48 hides the level names and is stored at once, as
        // the later loadProgress shows. RIGHT past the last level stays at 2.
        key(LEFT);
        assertEquals(1, MinesweeperCanvas.level);
        assertEquals(60, MinesweeperCanvas.imageWidth);
        key(48);
        assertFalse(MinesweeperCanvas.showLevelText);
        key(RIGHT);
        key(RIGHT);
        assertEquals(2, MinesweeperCanvas.level);
        key(FIRE);
        await("the board", () -> MinesweeperCanvas.state == 5);
        assertEquals(10, MinesweeperCanvas.cols);
        MinesweeperCanvas.showLevelText = true;
        MinesweeperCanvas.loadProgress();
        assertFalse(MinesweeperCanvas.showLevelText);
    }

    @Test
    public void downloadStoresAPackagesPicturesToPlayOrShowsAnError() throws Exception {
        gameMenu(2);
        select("Download");
        await("the package list", () -> find("Download") != null);
        // The package list is the form's first item, filled from the HTTP server's files; it holds
        // one package, animals.
        ChoiceGroup packages = (ChoiceGroup) ((Form) current()).get(0);
        assertEquals(1, packages.size());
        assertEquals("animals", packages.getString(0));
        command("Download");
        await("the end of the download", () -> current() instanceof Alert);
        assertEquals("Download completed!", ((Alert) current()).getString());
        assertEquals(2, Didmo.savedCount);
        // After the download, maxLevel 3 makes the package's picture playable as level 3, 80
        // pixels wide.
        assertEquals(3, MinesweeperCanvas.maxLevel);
        assertEquals(1, MinesweeperCanvas.bestLevel);
        assertEquals("animals", MinesweeperCanvas.levelName);
        await("the menu", () -> current() == Didmo.menuScreen);
        playLevel(3);
        await("the board", () -> MinesweeperCanvas.state == 5);
        assertEquals(80, MinesweeperCanvas.imageWidth);

        // Leaving the board with the left soft key and then taking the servers down makes Download
        // end on the Error! screen.
        key(-6);
        serverUp(false);
        select("Download");
        await("the error", () -> "Error!".equals(current().getTitle()));
    }

    @Test
    public void optionsAreKeptAndPlayed() throws Exception {
        gameMenu(1);
        select("Options");
        OptionsForm options = (OptionsForm) current();
        // itemStateChanged is called by hand because a selection set in code does not notify the
        // listener. The choices are stored before Back, as loadProgress then confirms.
        options.levelGroup.setSelectedIndex(0, true);
        options.itemStateChanged(options.levelGroup);
        options.showGroup.setSelectedIndex(0, false);
        options.itemStateChanged(options.showGroup);
        command("Back");
        assertEquals(Didmo.menuScreen, current());
        MinesweeperCanvas.difficulty = 2;
        MinesweeperCanvas.showLevelText = true;
        MinesweeperCanvas.loadProgress();
        assertEquals(0, MinesweeperCanvas.difficulty);
        assertFalse(MinesweeperCanvas.showLevelText);
        select("Play");
        await("the board", () -> MinesweeperCanvas.state == 5);
        // Difficulty 0 gives one mover, where the default difficulty gave three.
        assertEquals(1, MinesweeperCanvas.movers.size());
    }

    @Test
    public void aboutShowsThePictureAndGoesBack() throws Exception {
        gameMenu(1);
        select("About");
        assertNotNull(((ImageItem) ((Form) current()).get(0)).getImage());
        command("Back");
        assertEquals(Didmo.menuScreen, current());
    }

    @Test
    public void progressIsKeptAcrossStarts() throws Exception {
        gameMenu(1);
        select("Play");
        solve();
        // Zeroing maxLevel and then starting with the stores kept shows that the 2 comes from the
        // store; with two levels unlocked, Play opens Select Image.
        MinesweeperCanvas.maxLevel = 0;
        gameMenu(0);
        assertEquals(2, MinesweeperCanvas.maxLevel);
        select("Play");
        assertEquals("Select Image", current().getTitle());
    }

    @Test
    public void findingAllPicturesCongratulatesAndLeadsToDownload() throws Exception {
        gameMenu(2);
        playLevel(2);
        // Solving level 2, the last built-in picture, leads to the Congratulation screen and adds
        // Download to the menu.
        solve();
        key(FIRE);
        assertEquals("Congratulation!", current().getTitle());
        assertTrue(entries(Didmo.menuScreen).contains("Download"));
        command("Download");
        assertTrue(current() instanceof DownloadForm);
    }

    @Test
    public void theGamesExitShowsTheQuitAdThenExits() throws Exception {
        gameMenu(1);
        select("Exit");
        GuiCanvas ad = adOverlay();
        assertEquals("Go to", ad.overlayRightText);
        // The game's Exit shows the quit ad, and its left soft key ends the MIDlet.
        softKey(true, ad);
        awaitExit();
    }

    static int storedHighscore() throws Exception {
        // The score is the first int of record 1 in didmohs.
        RecordStore rs = RecordStore.openRecordStore("didmohs", false);
        int score = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
        rs.closeRecordStore();
        return score;
    }

    @Test
    public void aBetterScoreOffersTheHighscoreScreenToSubmitOrSkip() throws Exception {
        // With the JAD property didmomember set to 1, Exit brings up the highscore screen; both
        // skipping and submitting then lead to the quit ad.
        for (String choice : new String[] {"skiphighscoresubmit", "submithighscore"}) {
            gameMenu(2, "didmomember", "1");
            select("Exit");
            GuiCanvas highscore = awaitButton(choice);
            assertEquals("Your new highscore is 1. Submit it?", button(highscore, "text").text);
            push(choice);
            assertEquals("Quit", adOverlay().overlayLeftText);
        }
        // After the submitting pass the store holds the score 1; a restart with emptied stores
        // holds -1 again.
        assertEquals(1, storedHighscore());
        gameMenu(2, "didmomember", "1");
        assertEquals(-1, storedHighscore());

        select("Exit");
        awaitButton("submithighscore");
        // With the servers down, a submission still reaches the quit ad but leaves -1 stored.
        serverUp(false);
        push("submithighscore");
        assertEquals("Quit", adOverlay().overlayLeftText);
        assertEquals(-1, storedHighscore());
    }
}
