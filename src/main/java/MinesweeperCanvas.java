/*
 * Runs a capture game on a grid of 5-pixel cells laid over a level picture. The cursor leaves a
 * trail across uncovered cells, and closing the trail on a captured cell claims every enclosed
 * region that holds no mover, which reveals that part of the picture. All state is static and
 * shared with Mover and the download task, and cells holds bit flags for each cell. While state is
 * 2, run re-queues itself through callSerially every frame; keyPressed switches states and paint
 * draws by state. Progress persists in record store "A" through loadProgress, createSaveRecord and
 * saveProgress, which must keep the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MinesweeperCanvas extends Canvas implements Runnable {
    static final int glyphWidths[][] = { {10, 10, 10, 10, 10, 10, 10, 10, 5, 10, 10, 10, 14}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 14, 10, 10, 10}, {5, 7, 10, 15, 9, 4, 9, 4, 11, 4, 4, 6, 9}, {6, 10, 9, 10, 6, 10, 10, 10, 10, 10, 10, 10, 10}};
    /**
     * Grid size in cells (image size divided by 5) and the pixel offsets that centre the level
     * image on the 176x220 screen.
     */
    static int cols, rows, offsetX, offsetY, imageWidth, imageHeight;
    /**
     * Bit flags for each cell, indexed [x][y]: 1 uncovered interior, 2 cursor highlight, 4 trail,
     * 8 mover present, 16 border or captured; 32 and 64 are temporary marks used only inside
     * markRegions.
     */
    static int cells[][];
    /**
     * floodSafe is set on each floodFill pass and exploded ends the round. dirty means the trail
     * has grown since it last closed on a captured cell, and loading makes keyPressed ignore keys
     * while an image loads.
     */
    static boolean floodSafe = true, exploded = false, dirty = false, loading = false;
    final static Vector movers = new Vector(32);
    /**
     * cursorDir is 0 (still), 1 up, 2 right, 4 left or 8 down. state drives both run and paint: 1
     * load and init, 2 playing, 3 level solved, 4 level menu, 5 waiting for a key with the board
     * shown, 6 lost.
     */
    static int cursorX, cursorY, cursorDir, level, maxLevel, difficulty, state, bestLevel;
    static boolean showLevelText;
    static String levelName;
    static Image levelImage;
    /**
     * Off-screen copy of the picture with uncaptured cells painted over; only renderBoard redraws
     * it, and drawBoard blits it every frame.
     */
    static Image boardBuffer = Image.createImage(176, 220);
    /**
     * Time the current statusText was set; run clears the text 3000 ms later.
     */
    static long statusTime;
    static String statusText;
    /**
     * Level images keyed by level - 1, so revisiting a level skips reloading; the download task
     * clears this cache.
     */
    static Hashtable imageCache = new Hashtable(12);

    MinesweeperCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Defaults used when no saved record can be read; difficulty 2 gives three movers and a 70%
     * goal.
     */
    private static final void resetProgress() {
        showLevelText = true;
        difficulty = 2;
        maxLevel = 1;
        levelName = "";
        bestLevel = 0;
    }

    private static final void createSaveRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("A", true);
            // Writes the defaults only when the store is empty, so an existing record is never
            // overwritten here; the write order must match loadProgress.
            if (store.getNumRecords() == 0) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bo);
                output.writeInt(Didmo.savedCount);
                output.writeInt(maxLevel);
                output.writeInt(difficulty);
                output.writeBoolean(showLevelText);
                output.writeUTF(levelName);
                output.writeInt(bestLevel);
                store.addRecord(bo.toByteArray(), 0, bo.toByteArray().length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static final void loadProgress() {
        boolean success = true;
        try {
            RecordStore store = RecordStore.openRecordStore("A", false);
            // Reads the first record the enumeration returns; saveProgress later overwrites record
            // id 1, the first id a new store assigns.
            int idx = store.enumerateRecords(null, null, false).nextRecordId();
            byte[] b = store.getRecord(idx);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(b));
            Didmo.savedCount = input.readInt();
            maxLevel = input.readInt();
            difficulty = input.readInt();
            showLevelText = input.readBoolean();
            levelName = input.readUTF();
            bestLevel = input.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
            success = false;
        }
        // Any failure, including a missing store (it is opened with create set to false), falls
        // back to the defaults and creates the record.
        if (!success) {
            resetProgress();
            createSaveRecord();
        }
    }

    static final void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bo);
            output.writeInt(Didmo.savedCount);
            output.writeInt(maxLevel);
            output.writeInt(difficulty);
            output.writeBoolean(showLevelText);
            output.writeUTF(levelName);
            output.writeInt(bestLevel);
            // setRecord throws if the store or record 1 is missing, and the exception is
            // swallowed, so loadProgress must run first to guarantee the record exists.
            store.setRecord(1, bo.toByteArray(), 0, bo.toByteArray().length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the picture for the current level, or takes it from the cache, and sizes the grid from
     * it. With drawName set it repaints synchronously before and after, so the loading text shows
     * while loading is true.
     */
    final void loadLevel(boolean drawName) {
        loading = true;
        if (drawName)
            repaintScreen(true);
        // Dropping the old image before System.gc frees its memory before the next one is decoded.
        levelImage = null;
        System.gc();
        try {
            // Levels above Didmo.builtInLevels come from Didmo.loadRecordImage, numbered from 1
            // again (level - Didmo.builtInLevels); lower levels use sprite "i" with a zero-based
            // index. Both use the cache key level - 1.
            if (level > Didmo.builtInLevels) {
                int currentLevel = level - Didmo.builtInLevels;
                Integer cacheKey = new Integer(level - 1);
                if (imageCache.containsKey(cacheKey)) {
                    levelImage = (Image) imageCache.get(cacheKey);
                } else {
                    levelImage = Didmo.loadRecordImage(currentLevel);
                    imageCache.put(cacheKey, levelImage);
                }
            } else {
                int currentLevel = level - 1;
                Integer cacheKey = new Integer(level - 1);
                if (imageCache.containsKey(cacheKey)) {
                    levelImage = (Image) imageCache.get(cacheKey);
                } else {
                    levelImage = Didmo.loadSprite("i", currentLevel);
                    imageCache.put(cacheKey, levelImage);
                }
            }
            imageWidth = levelImage.getWidth();
            imageHeight = levelImage.getHeight();
            // Example: a 100x80 picture gives offsets 38 and 70 and a 20x16 grid; pixels beyond a
            // multiple of 5 get no cell.
            offsetX = (176 - imageWidth) / 2;
            offsetY = (220 - imageHeight) / 2;
            cols = imageWidth / 5;
            rows = imageHeight / 5;
            cells = new int[cols][rows];
        } catch (Exception e) {
            // On any load failure levelImage is left null.
            levelImage = null;
        } finally {
            loading = false;
            if (drawName)
                repaintScreen(true);
        }
    }

    /**
     * Sleeps for whatever remains of a 60 ms frame, then queues run on the display's serial queue.
     * Example: a tick that took 25 ms sleeps 35 ms, and callers passing 0, 0 always sleep the full
     * 60 ms. The sleep happens on the calling thread.
     */
    final void throttleFrame(long tickStart, long tickNow) {
        long timeToSleep = tickNow - tickStart;
        if (timeToSleep < 60) {
            try {
                Thread.sleep(60 - timeToSleep);
            } catch (Exception ignored) {
            }
        }
        Display.getDisplay(Didmo.instance).callSerially(this);
    }

    public void run() {
        long tickStart = System.currentTimeMillis(), tickNow;
        // Stops the frame loop while another displayable is shown; showNotify starts it again.
        if (Display.getDisplay(Didmo.instance).getCurrent() != this)
            return;

        switch (state) {
            case 1: // Level loading and board init
                // Load level
                if (levelImage == null)
                    loadLevel(true);

                // Initalize board
                initBoard();
                // State 5 shows the new board behind a press any key prompt; no frame is queued
                // until a key moves the game to state 2.
                state = 5;
                repaintScreen(false);
                break;
            case 2:  // Move cursor, check next move
                if (updateCursor()) {
                    // revealCell may already have set state 3 when the trail closed; this check
                    // advances the level and saves maxLevel when it exceeds the stored value.
                    if (isGoalReached(false)) {
                        if (level + 1 > maxLevel) {
                            maxLevel = level + 1;
                            saveProgress();
                        }
                        // Capped at one past the last available level (Didmo.builtInLevels +
                        // Didmo.savedCount); keyPressed in state 3 treats that value as the end of
                        // the game.
                        level = Math.min(level + 1, Didmo.builtInLevels + Didmo.savedCount + 1);
                        state = 3;
                        statusText = null;
                    }
                    if (exploded) {
                        state = 6;
                        statusText = null;
                    }

                    // Remove label
                    if (statusText != null && System.currentTimeMillis() - statusTime > 3000L) {
                        statusText = null;
                    }

                    repaintScreen(true);
                    // Preloads the next image while the solved picture is shown, so state 1 can
                    // skip loading; past the last level nothing is loaded.
                    if (state == 3 && level <= Didmo.builtInLevels + Didmo.savedCount) {
                        loadLevel(false);
                    }
                    
                    tickNow = System.currentTimeMillis();
                    // updateCursor always returns true, so every state-2 tick queues the next one.
                    // Once state becomes 3 or 6, the next run falls through without queuing, which
                    // ends the loop.
                    throttleFrame(tickStart, tickNow);
                }
                break;
            case 3: // Wait until user will press key
                break;
            case 4: // Wait in menu for selection
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the grid for a new round. Border cells become 16 and interior cells 1, the cursor
     * starts on the top-left border cell, difficulty + 1 movers are placed on random interior
     * cells, and the picture buffer is redrawn.
     */
    final void initBoard() {
        movers.removeAllElements();

        // Create border
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if (i == 0 || i == cols - 1 || j == 0 || j == rows - 1) {
                    cells[i][j] = 16;
                } else {
                    cells[i][j] = 1;
                }
            }
        }

        // Initialize cursor
        cursorX = cursorY = 0;
        cursorDir = 0;
        // dirty must start false so the cursor can cross captured cells without triggering
        // markRegions before any trail exists.
        dirty = false;
        // On a border cell revealCell only sets the highlight bit, which clearHighlight removes on
        // the first tick.
        revealCell(cursorX, cursorY);

        // Initialize mines
        Random rand = new Random();
        int i = 0, x, y;
        int dirX, dirY, invertX, invertY;
        while (i < difficulty + 1) {
            // Positions range over 1..cols-2 and 1..rows-2, so movers start inside the border; a
            // grid less than 3 cells wide or tall would divide by zero here.
            x = 1 + Math.abs(rand.nextInt()) % (cols - 2);
            y = 1 + Math.abs(rand.nextInt()) % (rows - 2);
            dirX = dirY = 1;
            invertX = Math.abs(rand.nextInt()) % 2;
            invertY = Math.abs(rand.nextInt()) % 2;
            if (invertX == 1) {
                dirX = -dirX;
            }
            if (invertY == 1) {
                dirY = -dirY;
            }
            // The Mover constructor sets bit 8 on its cell, so this rejects a second mover on the
            // same cell and the loop tries again; only an accepted mover advances i.
            if ((cells[x][y] & 8) == 0) {
                movers.addElement(new Mover(x, y, dirX, dirY));
                i++;
            }
        }

        // Set initial state for game objects
        exploded = false;
        statusTime = 0;
        statusText = null;
        renderBoard();
    }

    /**
     * Recursively marks with bit 32 the 4-connected region of uncovered cells around (x, y),
     * without crossing the trail (bit 4), and clears floodSafe if any marked cell holds a mover.
     * Border and captured cells lack bit 1, so the recursion stops before the array edge;
     * recursion depth grows with region size.
     */
    private static final void floodFill(int x, int y) {
        if ((cells[x][y] & 8) > 0)
            floodSafe = false;

        // Mark pixel
        cells[x][y] |= 32;

        if ((cells[x - 1][y] & 1) > 0)
            if ((cells[x - 1][y] & 32) == 0)
                if ((cells[x - 1][y] & 4) == 0)
                    floodFill(x - 1, y);

        if ((cells[x + 1][y] & 1) > 0)
            if ((cells[x + 1][y] & 32) == 0)
                if ((cells[x + 1][y] & 4) == 0)
                    floodFill(x + 1, y);

        if ((cells[x][y + 1] & 1) > 0)
            if ((cells[x][y + 1] & 32) == 0)
                if ((cells[x][y + 1] & 4) == 0)
                    floodFill(x, y + 1);

        if ((cells[x][y - 1] & 1) > 0)
            if ((cells[x][y - 1] & 32) == 0)
                if ((cells[x][y - 1] & 4) == 0)
                    floodFill(x, y - 1);
    }

    /**
     * Claims regions once the trail closes. Trail cells become captured (16), then each unvisited
     * region of uncovered cells is flood-filled: a region with no mover is captured, and one with
     * a mover is tagged 64 so it is not filled again. The 64 tags are removed at the end.
     */
    static final void markRegions() {
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if ((cells[i][j] & 4) > 0) {
                    // Assigning 16 replaces every other bit of the trail cell.
                    cells[i][j] = 16;
                }
            }
        }
        // Run flood fill for every pixel of picture
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                // Skips cells already in a region found unsafe (64) or in the current fill (32).
                if ((cells[i][j] & 1) > 0 && (cells[i][j] & 64) == 0 && (cells[i][j] & 32) == 0) {
                    floodSafe = true;
                    floodFill(i, j);

                    // Flood fill completed; find which region is safe
                    if (floodSafe) {
                        for (int k = 0; k < cols; k++) {
                            for (int l = 0; l < rows; l++) {
                                if ((cells[k][l] & 32) > 0) {
                                    // Clears 32, sets 16 and clears bit 1 by decrementing: 33
                                    // becomes 16, or 35 (with highlight) becomes 18, which Mover
                                    // treats as a wall.
                                    cells[k][l] -= 32;
                                    cells[k][l] |= 16;
                                    cells[k][l]--;
                                }
                            }
                        }
                    } else {
                        for (int k = 0; k < cols; k++) {
                            for (int l = 0; l < rows; l++) {
                                // Mark unsafe regions
                                if ((cells[k][l] & 32) > 0) {
                                    // Moves the mark from 32 to 64 so the outer loop skips this
                                    // region.
                                    cells[k][l] -= 32;
                                    cells[k][l] += 64;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Clear unsafe region marks
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if ((cells[i][j] & 64) > 0) {
                    cells[i][j] -= 64;
                }
            }
        }
    }

    /**
     * Counts captured cells as a whole percentage of the interior, starting negative by the border
     * count so only interior cells count. Example: a 20x16 grid has 68 border and 252 interior
     * cells; 180 captured interior cells give 71%, which meets the 70% goal at difficulty 2.
     */
    private static final boolean isGoalReached(boolean showStatus) {
        int numDiscovered = -2 * cols + -2 * rows + 4;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                if ((cells[i][j] & 16) > 0) {
                    numDiscovered++;
                }
            }
        }
        int discoveredPercent = numDiscovered * 100 / ((rows - 2) * (cols - 2));
        int goal = 60 + difficulty * 5;
        // showStatus sets the percentage label that drawBoard shows and run clears after 3
        // seconds.
        if (showStatus) {
            StringBuffer sb = new StringBuffer();
            sb.append(discoveredPercent);
            sb.append("%");
            sb.append(" / ");
            sb.append(goal);
            sb.append("%");
            statusText = sb.toString();
            statusTime = System.currentTimeMillis();
        }
        return discoveredPercent >= goal;
    }

    /**
     * Marks a mover on the cell; landing on a trail cell ends the round.
     */
    static final void flagCell(int x, int y) {
        if ((cells[x][y] & 4) > 0)
            exploded = true;
        cells[x][y] |= 8;
    }

    /**
     * Applies the cursor's arrival at a cell and always ends by setting highlight bit 2.
     */
    static final void revealCell(int x, int y) {
        // An uncovered cell with no trail and no mover joins the trail.
        if ((cells[x][y] & 1) > 0 && (cells[x][y] & 4) == 0 && (cells[x][y] & 8) == 0) {
            cells[x][y] |= 4;
            dirty = true;
        } else if ((cells[x][y] & 8) > 0 || (cells[x][y] & 4) > 0) {
            // Cursor hit a mover or its own trail
            exploded = true;
        } else if ((cells[x][y] & 16) > 0) {
            // Detected safe region; process if it has changed
            if (dirty) {
                // Only a trail that has grown since it last closed triggers region capture, so
                // moving along captured cells costs nothing.
                dirty = false;

                // Run flood fill to find safe regions and area to look for in goal formula
                markRegions();
                renderBoard();

                // Stop cursor at safe region
                cursorDir = 0;
                // Reaching the goal switches to state 3; run then detects it again and advances
                // the level.
                if (isGoalReached(true))
                    state = 3;
            }
        }
        cells[x][y] |= 2;
    }

    /**
     * Removes the mover bit only if it is present.
     */
    static final void unflagCell(int x, int y) {
        if ((cells[x][y] & 8) > 0)
            cells[x][y] -= 8;
    }

    /**
     * Subtracts without checking; it relies on revealCell having set bit 2 on the cursor cell in
     * the previous tick, so it must run exactly once per move.
     */
    static final void clearHighlight(int x, int y) {
        cells[x][y] -= 2;
    }

    /**
     * One game tick: the cursor moves one cell in cursorDir, clamped to the grid, then each mover
     * steps once. Because movers step after revealCell, a mover landing on the cursor's new trail
     * cell also explodes through flagCell.
     */
    final boolean updateCursor() {
        // Remove highlight from icons
        clearHighlight(cursorX, cursorY);

        // Update cursor position based on user input
        switch (cursorDir) {
            case 1: // Up
                if (cursorY > 0)
                    cursorY--;
                break;
            case 2: // Right
                if (cursorX < cols - 1)
                    cursorX++;
                break;
            case 4: // Left
                if (cursorX > 0)
                    cursorX--;
                break;
            case 8: // Down
                if (cursorY < rows - 1)
                    cursorY++;
                break;
        }

        // Update cell
        revealCell(cursorX, cursorY);

        // Move movers 1 step and process collisions
        for (Enumeration i = movers.elements(); i.hasMoreElements(); )
            ((Mover) i.nextElement()).move();

        return true;
    }

    /**
     * Accepts both digit keys and game actions, so the keys 2, 4, 5, 6 and 8 of the keypad work
     * alongside the arrows and fire.
     */
    protected void keyPressed(int keyCode) {
        if (loading)
            return;

        boolean rightSoft = false, enter = false, leftSoft = false, left = false, right = false, down = false, up = false;
        int gameAction = 9999;
        // Codes -6 and -7 skip getGameAction; gameAction stays 9999, which matches no game action.
        if (!(keyCode == -6 || keyCode == -7))
            gameAction = getGameAction(keyCode);
        enter = keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE;
        leftSoft = keyCode == -6;
        rightSoft = keyCode == -7;
        left = keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT;
        up = keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP;
        right = keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT;
        down = keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN;

        // Any other key is handled by state; the two soft keys fall through to the main menu.
        if (!(leftSoft || rightSoft)) {
            switch (state) {
                case 2: // Look for next mine
                    if (enter) {
                        // Fire pauses the game; the frame loop stops because state 5 does not
                        // re-queue it.
                        state = 5;
                        repaintScreen(true);
                    } else if (left)
                        cursorDir = 4;
                    else if (right)
                        cursorDir = 2;
                    else if (up)
                        cursorDir = 1;
                    else if (down)
                        cursorDir = 8;
                    break;
                case 3: // Wait for user input
                    // Past the last level the game is finished, so a congratulation form replaces
                    // the canvas and a new MainMenu becomes the menu screen.
                    if (level == Didmo.builtInLevels + Didmo.savedCount + 1) {
                        Didmo.menuScreen = new MainMenu();
                        MessageForm messageForm = new MessageForm("Congratulation!", 3);
                        Display.getDisplay(Didmo.instance).setCurrent(messageForm);
                        return;
                    }
                    state = 1;
                    // Queues run, which loads the level if needed and starts the next round.
                    throttleFrame(0, 0);
                    break;
                case 4: // In menu
                    // Key 0 toggles the level label and saves the setting at once.
                    if (keyCode == Canvas.KEY_NUM0) {
                        showLevelText = !showLevelText;
                        repaintScreen(true);
                        saveProgress();
                    } else if (left) {
                        if (level > 1) {
                            if (level == maxLevel) {
                                // Release image reference so it can be garbage collected
                                levelImage = null;
                            }
                            level--;
                            loadLevel(true);
                        }
                    } else if (right) {
                        // Browsing right stops at the highest level reached and at the last
                        // available one.
                        if (level < maxLevel && level < Didmo.builtInLevels + Didmo.savedCount) {
                            level++;
                            loadLevel(true);
                        }
                    } else if (enter) {
                        state = 1;
                        throttleFrame(0, 0);
                    }
                    break;
                case 5: // Start screen
                    // Any key starts or resumes play and the frame loop.
                    state = 2;
                    repaintScreen(true);
                    throttleFrame(0, 0);
                    break;
                case 6: // Lost screen
                    if (enter) {
                        // Enter prepares a new board on the same level before returning to the
                        // menu.
                        initBoard();
                        Display.getDisplay(Didmo.instance).setCurrent(Didmo.menuScreen);
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Enter main menu
        state = 5;
        // Dropping the image makes the next state 1 load the level again.
        levelImage = null;
        Display.getDisplay(Didmo.instance).setCurrent(Didmo.menuScreen);
    }

    protected void showNotify() {
        // Restarts the frame loop through Didmo.gameCanvas, since run returns without re-queuing
        // while the canvas is hidden.
        Didmo.gameCanvas.throttleFrame(0, 0);
    }

    protected void hideNotify() {
        // Pauses play when hidden, so on return the board shows with the press any key prompt.
        if (this.state == 2) {
            this.state = 5;
        }
    }

    /**
     * With block set, serviceRepaints waits until paint has run, so the screen is current before a
     * slow step such as image loading.
     */
    final void repaintScreen(boolean block) {
        repaint();
        if (block)
            serviceRepaints();
    }

    /**
     * Draws the screen for the current state; states 2 and 6 reuse the board drawing.
     */
    public void paint(Graphics g) {
        switch (state) {
            case 1:
                drawStart(g);
                break;
            case 2:
                drawBoard(g);
                break;
            case 3:
                drawSolved(g);
                break;
            case 4:
                drawLevelMenu(g);
                break;
            case 5:
                drawEnd(g);
                break;
            case 6:
                drawBoard(g);
                drawRetry(g);
                break;
            default:
                break;
        }
    }

    //######################
    // Display routines
    //######################
    static void drawBackground(Graphics g) {
        // Draw background
        g.setClip(0, 0, 176, 220);
        // The magenta fill shows wherever the optional background image is absent or transparent.
        g.setColor(255, 0, 255);
        g.fillRect(0, 0, 176, 220);
        if (Didmo.background != null) {
            g.drawImage(Didmo.background, 0, 0, g.TOP | g.LEFT);
        }
    }

    static void drawLevelMenu(Graphics g) {
        drawBackground(g);
        if (!loading) {
            // maxLevel is the next unsolved level, so its picture is hidden behind "?".
            if (level == maxLevel) {
                Didmo.drawWrappedText("?", 88, 110, g.HCENTER | g.VCENTER, g);
            } else {
                g.drawImage(levelImage, offsetX, offsetY, g.TOP | g.LEFT);
            }
            if (showLevelText) {
                StringBuffer sb = new StringBuffer();
                // Levels above Didmo.builtInLevels show their number counted from 1 again,
                // together with the stored levelName.
                if (level > Didmo.builtInLevels) {
                    sb.append(level - Didmo.builtInLevels);
                    sb.append("-");
                    sb.append(levelName);
                } else {
                    sb.append(level);
                    sb.append("-");
                    sb.append("default package");
                }
                Didmo.drawWrappedText(sb.toString(), 5, 5, g.TOP | g.LEFT, g);
            }
        } else {
            if (levelImage != null) {
                g.drawImage(levelImage, offsetX, offsetY, g.TOP | g.LEFT);
            }
            Didmo.drawText("loading...", 3, 201, g);
        }
    }

    static void drawStart(Graphics g) {
        drawBackground(g);
        if (loading) {
            Didmo.drawText("loading...", 3, 201, g);
        } else {
            Didmo.drawWrappedText("press any key", 88, 110, g.HCENTER | g.VCENTER, g);
        }
    }

    static void drawEnd(Graphics g) {
        drawBackground(g);
        drawBoard(g);
        Didmo.drawWrappedText("press any key", 88, 110, g.HCENTER | g.VCENTER, g);
    }

    static void drawSolved(Graphics g) {
        drawBackground(g);
        g.drawImage(levelImage, offsetX, offsetY, g.TOP | g.LEFT);
    }

    static void drawRetry(Graphics g) {
        Didmo.drawWrappedText("sorry, try again!", 88, 110, g.HCENTER | g.VCENTER, g);
    }

    /**
     * Redraws the cached picture buffer: the level image with every uncaptured interior cell
     * painted white, so only captured areas show the picture.
     */
    static void renderBoard() {
        Graphics g = boardBuffer.getGraphics();
        drawBackground(g);
        g.drawImage(levelImage, offsetX, offsetY, g.TOP | g.LEFT);

        // Center
        int offsetCellX = (176 - MinesweeperCanvas.cols * 5) / 2;
        int offsetCellY = (220 - MinesweeperCanvas.rows * 5) / 2;

        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                drawHiddenCell(g, i, j, offsetCellX + i * 5, offsetCellY + j * 5);
            }
        }
    }

    static void drawHiddenCell(Graphics g, int i, int j, int xPos, int yPos) {
        if ((cells[i][j] & 1) > 0 && (cells[i][j] & 16) == 0 && (cells[i][j] & 1) > 0) {
            g.setColor(0x00FFFFFF);
            g.fillRect(xPos, yPos, 5, 5);
        }
    }

    /**
     * Blits the picture buffer, then overlays the parts that change every tick: trail, movers and
     * cursor.
     */
    static void drawBoard(Graphics g) {
        g.drawImage(boardBuffer, 0, 0, g.TOP | g.LEFT);

        // Center
        int offsetCellX = (176 - MinesweeperCanvas.cols * 5) / 2;
        int offsetCellY = (220 - MinesweeperCanvas.rows * 5) / 2;
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                drawCell(g, i, j, offsetCellX + i * 5, offsetCellY + j * 5);
            }
        }
        // The status label is hidden while paused in state 5.
        if (statusText != null && state != 5)
            Didmo.drawWrappedText(statusText, 88, 110, g.HCENTER | g.VCENTER, g);
    }

    /**
     * Uncaptured interior cells show the trail in magenta, a mover as a black dot and the cursor
     * as a black square with a white outline, drawn in that order so the cursor covers the rest;
     * captured and border cells show only the cursor.
     */
    static void drawCell(Graphics g, int i, int j, int xPos, int yPos) {
        if ((cells[i][j] & 1) > 0 && (cells[i][j] & 16) == 0) {
            if ((cells[i][j] & 4) > 0) {
                g.setColor(0x00FF00FF);
                g.fillRect(xPos, yPos, 5, 5);
            }
            if ((cells[i][j] & 8) > 0) {
                g.setColor(0x00000000);
                g.fillArc(xPos, yPos, 5, 5, 0, 360);
            }
            if ((cells[i][j] & 2) > 0) {
                g.setColor(0x00000000);
                g.fillRect(xPos, yPos, 5, 5);
                g.setColor(0x00FFFFFF);
                g.drawRect(xPos, yPos, 4, 4);
            }
        } else if ((cells[i][j] & 16) > 0) {
            if ((cells[i][j] & 2) > 0) {
                g.setColor(0x00000000);
                g.fillRect(xPos, yPos, 5, 5);
                g.setColor(0x00FFFFFF);
                g.drawRect(xPos, yPos, 4, 4);
            }
        }
    }
}
