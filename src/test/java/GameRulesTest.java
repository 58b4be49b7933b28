/*
 * The rules the board rests on: capture, goal, the cursor's arrival, movers, and the kept progress.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests the board rules directly on MinesweeperCanvas's static fields, without going through any
 * screen. Each test starts from the same 7x5 board built before it, calls one rule method and
 * checks the cell values and flags it leaves behind. In these cells, 16 marks the border and
 * captured cells and 1 an open interior cell; bit 4 is the trail and bit 8 a mover's cell.
 */
public class GameRulesTest {

    /** A 7x5 board: border 16, interior 1, no movers, no trail. */
    @Before
    public void board() throws Exception {
        // Boots the headless host, at most once per JVM, so Image and RecordStore calls have a
        // platform to run on.
        Phone.boot();
        MinesweeperCanvas.cols = 7;
        MinesweeperCanvas.rows = 5;
        MinesweeperCanvas.cells = new int[7][5];
        for (int x = 0; x < 7; x++)
            for (int y = 0; y < 5; y++)
                MinesweeperCanvas.cells[x][y] = x == 0 || y == 0 || x == 6 || y == 4 ? 16 : 1;
        MinesweeperCanvas.levelImage = Image.createImage(35, 25);
        MinesweeperCanvas.exploded = false;
        MinesweeperCanvas.dirty = false;
        MinesweeperCanvas.difficulty = 0;
        // State 2 is the play state, the one GameTest waits for after the first key.
        MinesweeperCanvas.state = 2;
    }

    static int[][] cells() {
        return MinesweeperCanvas.cells;
    }

    static boolean goal(boolean showStatus) throws Exception {
        // isGoalReached is not accessible from here, so it is reached by reflection and invoked
        // without a receiver, as a static method.
        Method m = MinesweeperCanvas.class.getDeclaredMethod("isGoalReached", boolean.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(null, showStatus);
    }

    @Test
    public void closingTheTrailCapturesOnlyTheRegionsWithoutAMover() {
        // A trail down column 3 splits the interior. The mover flagged at (1,2), giving 9, keeps
        // the left part open, while the trail and the mover-free right part in columns 4 and 5
        // become 16.
        for (int y = 1; y < 4; y++) cells()[3][y] |= 4;
        MinesweeperCanvas.flagCell(1, 2);
        MinesweeperCanvas.markRegions();
        for (int y = 1; y < 4; y++) {
            assertEquals(16, cells()[3][y]);
            assertEquals(16, cells()[5][y]);
            assertEquals(1, cells()[2][y]);
        }
        assertEquals(9, cells()[1][2]);
    }

    @Test
    public void theGoalIsAShareOfTheInteriorSetByTheDifficulty() throws Exception {
        // The interior holds 15 cells, and i%5 and i/5 fill row 1 and then three cells of row 2.
        // Those eight cells fall short; the ninth makes 9/15 = 60%, which is enough at difficulty
        // 0 but not at difficulty 4.
        for (int i = 0; i < 8; i++) cells()[1 + i % 5][1 + i / 5] = 16;
        assertFalse(goal(false));
        cells()[4][2] = 16;
        assertTrue(goal(true));
        assertEquals("60% / 60%", MinesweeperCanvas.statusText);
        MinesweeperCanvas.difficulty = 4;
        assertFalse(goal(false));
    }

    @Test
    public void theCursorLaysATrailAndExplodesOnItOrOnAMover() {
        // Revealing an interior cell adds bits 2 and 4 to its 1 and marks the board dirty;
        // revealing a trail cell, or a cell holding a mover, sets exploded.
        MinesweeperCanvas.revealCell(2, 1);
        assertEquals(1 | 2 | 4, cells()[2][1]);
        assertTrue(MinesweeperCanvas.dirty);
        assertFalse(MinesweeperCanvas.exploded);
        MinesweeperCanvas.revealCell(2, 1);
        assertTrue(MinesweeperCanvas.exploded);

        MinesweeperCanvas.exploded = false;
        MinesweeperCanvas.flagCell(4, 2);
        MinesweeperCanvas.revealCell(4, 2);
        assertTrue(MinesweeperCanvas.exploded);
    }

    @Test
    public void reachingTheEdgeAfterATrailCapturesAndEndsTheLevel() {
        // On the border the cursor gains only bit 2, giving 18, and lays no trail. Reaching the
        // bottom border after a trail down column 3 captures the mover-free left side, clears
        // dirty and cursorDir, and sets state 3.
        MinesweeperCanvas.revealCell(3, 0);
        assertEquals(18, cells()[3][0]);
        assertEquals(1, cells()[3][2]);
        for (int y = 1; y < 4; y++) MinesweeperCanvas.revealCell(3, y);
        MinesweeperCanvas.cursorDir = 8;
        MinesweeperCanvas.revealCell(3, 4);
        assertFalse(MinesweeperCanvas.dirty);
        assertEquals(0, MinesweeperCanvas.cursorDir);
        assertEquals(3, MinesweeperCanvas.state);
        assertEquals(16, cells()[1][1]);
    }

    @Test
    public void moversBounceOffWallsAndCornersAndHitTheTrail() {
        // Each move clears bit 8 where the mover stood and sets it where it lands. The third move
        // turns at the bottom border row and ends at (4,3); the next, toward (5,2), hits the trail
        // laid there.
        Mover m = new Mover(1, 1, 1, 1);
        m.move();
        assertEquals(2, m.x);
        assertEquals(2, m.y);
        assertEquals(0, cells()[1][1] & 8);
        assertEquals(8, cells()[2][2] & 8);
        m.move();
        m.move();
        assertEquals(4, m.x);
        assertEquals(3, m.y);
        cells()[5][2] |= 4;
        m.move();
        assertTrue(MinesweeperCanvas.exploded);
        // With only the diagonal cell (2,2) blocked, the mover stays at (1,3) for that move.
        Mover corner = new Mover(1, 3, 1, -1);
        cells()[2][2] = 16;
        corner.move();
        assertEquals(1, corner.x);
        assertEquals(3, corner.y);
    }

    @Test
    public void progressIsSavedAndLoadedFieldByField() throws Exception {
        try {
            // Deleting the store named A leaves loadProgress nothing to read; the exception thrown
            // when the store does not exist is ignored.
            RecordStore.deleteRecordStore("A");
        } catch (Exception e) {
        }
        MinesweeperCanvas.maxLevel = 9;
        // With nothing stored, loadProgress sets the defaults, maxLevel 1 and difficulty 2,
        // replacing the 9 set just before.
        MinesweeperCanvas.loadProgress();
        assertEquals(1, MinesweeperCanvas.maxLevel);
        assertEquals(2, MinesweeperCanvas.difficulty);
        Didmo.savedCount = 3;
        MinesweeperCanvas.maxLevel = 4;
        MinesweeperCanvas.difficulty = 1;
        MinesweeperCanvas.showLevelText = false;
        MinesweeperCanvas.levelName = "plants";
        MinesweeperCanvas.bestLevel = 2;
        MinesweeperCanvas.saveProgress();
        // Zeroing savedCount before the load shows the value comes back from the store; it is
        // zeroed again at the end because the field is static and outlives this test.
        Didmo.savedCount = 0;
        MinesweeperCanvas.loadProgress();
        assertEquals(3, Didmo.savedCount);
        assertEquals(4, MinesweeperCanvas.maxLevel);
        assertEquals(1, MinesweeperCanvas.difficulty);
        assertFalse(MinesweeperCanvas.showLevelText);
        assertEquals("plants", MinesweeperCanvas.levelName);
        assertEquals(2, MinesweeperCanvas.bestLevel);
        Didmo.savedCount = 0;
    }
}
