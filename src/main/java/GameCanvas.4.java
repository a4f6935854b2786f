import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: runs the simulation tick in update, handles menu and game keys, and holds shared
 * game state in static arrays. The board is 32 columns wide and flags[28] rows high, and a tile
 * index is y * 32 + x.
 */
public class GameCanvas extends Canvas {

    /// Key input is accepted only while this is true.
    public boolean running = true;
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean active = true;
    /// Toggled by the '*' key.
    public boolean paused = false;
    public boolean visible = true;
    public MainMidlet midlet;
    /// Image loaded from "/R.png".
    public static Image backgroundImage;
    /// Image loaded from "/L.png".
    public static Image backgroundImage2;
    public int menuIndex = 0;
    public int levelIndex = 0;
    public boolean dirty = false;
    public boolean busy = false;
    public int frameCount = 0;
    public Image backgroundImage3;
    public int state = 0;
    public boolean gameOver = false;
    public boolean dirty2 = false;
    public boolean keyHeld = false;
    public boolean keyRight = false;
    public boolean keyFire = false;
    public static GameCanvas instance;
    public static Random random = new Random();
    public static Graphics graphics;
    public static int[][] config;
    public static long lastTimeMillis;
    public static long coins;
    public static String[] strings = new String[443];
    public static int level = 1;
    public static int[] flags = new int[53];
    public static int[] tileData = new int[3008];
    public static int[][] unitTypes = new int[233][15];
    public static int[][] footprintRanges;
    public static int[][] playerSlots = new int[16][14];
    public static int[][] playerExtras = new int[16][14];
    public static int[][][] routes = new int[8][][];
    public static int[][][][] animFrames = new int[8][6][][];
    public static int[][] corpTable = new int[20][3];
    public static int[] loadedUnits = new int[256];
    public static int[] activeSlots = new int[16];
    public static String[][] labels = new String[80][];
    public static int[] corpStats = new int[4];
    public static int[] stats = new int[25];
    public static long[][] financeHistory = new long[12][4];
    public static int currentMonth;
    public static int drawMode;
    public static boolean[] autoSaveFlags = new boolean[2];
    public static int[] markers = new int[11];

    /**
     * One simulation tick. corpStats[3] counts ticks, and every periodic step below is keyed off
     * it. When catchingUp is set, deltaSec seconds of elapsed time are replayed first.
     */
    public void update(int deltaSec, boolean catchingUp) throws Throwable {

        corpStats[3]++;

        if (catchingUp) {
            for (int i = deltaSec - 1; i >= 0; i--) {
                updateUnits(100);
            }
            markers[8] += deltaSec;

            // markers[7] must be positive, or this loop ends only when advanceTurn returns true.
            // Time left below markers[7] stays in markers[8] for the next call.
            while (markers[8] >= markers[7]) {
                if (advanceTurn()) {
                    break;
                }
                markers[8] -= markers[7];
            }
        }

        // Spread the active nodes.
        if (corpStats[3] % 6 == 0) {
            for (int index = 0; index < 16; index++) {
                int nodeID = activeSlots[index];
                if (nodeID >= 0) {
                    int unitId = tileData[nodeID];
                    int[] t = getReachableTiles(nodeID, unitId & 255);

                    // The first two entries are never changed. At most one tile per node changes
                    // level per pass: the first one from the end for which changeLevel returns
                    // true.
                    for (int i = t.length - 1; i >= 2; i--) {
                        if (changeLevel(t[i], 1)) {
                            break;
                        }
                    }
                }
            }
        }

        for (int playerID = 0; playerID < 16; playerID++) {
            if (playerSlots[playerID][0] >= 0 && 0 == (playerSlots[playerID][7] & 1)) {
                playerSlots[playerID][12]--;
                if (playerSlots[playerID][12] < 0) {
                    playerSlots[playerID][12] = 0;
                }
            }
        }

        // Place new growth: at a random spot (playerID == -1) or around each player.
        for (int playerID = -1; playerID < 16 && corpStats[3] % 48 == 0; playerID++) {
            // The random spot runs only when the tick is also a multiple of 120, so once every 240
            // ticks. Players run every 48 ticks.
            if (playerID == -1 && corpStats[3] % 120 != 0) {
                continue;
            }
            int origin = -1;
            int range = -1;
            if (playerID != -1) {
                if (playerSlots[playerID][0] < 0 || 0 != (playerSlots[playerID][7] & 1)) {
                    continue;
                }
                origin = playerSlots[playerID][2];
                range = playerExtras[playerID][10];
            }
            int distance = 0;
            int target;
            if (playerID == -1) {
                // nextInt() % n may be negative, so Math.abs keeps the result in 0 .. 32 *
                // flags[28] - 1.
                target = Math.abs(random.nextInt() % (32 * flags[28]));
            } else {
                int originX = origin % 32;
                int originY = origin / 32;
                int x;
                int y;
                do {
                    // Offsets fall in -range..range across and -2*range..2*range down, and range
                    // must be at least 0 or % throws. The loop retries until the spot is on the
                    // board and passes the config[13][distance] percent roll.
                    x = originX + random.nextInt() % (range + 1);
                    y = originY + random.nextInt() % (range * 2 + 1);
                    distance = moveCost(originX, originY, x, y);
                } while (0 > x || x >= 32 || 0 > y || y >= flags[28]
                        || Math.abs(random.nextInt() % 100) > config[13][distance]);
                target = y * 32 + x;
            }

            if (target >= 0) {
                int curNodeID = -1;
                int corpCount = 0;
                if (playerID != -1) {
                    corpCount = playerSlots[playerID][11];
                }
                // With about a config[10][corpCount] percent chance, the node is chosen from
                // routes by the neighbouring tile types; otherwise it comes from the animFrames
                // chance table.
                if (config[10][corpCount] >= Math.abs(random.nextInt() % 100)) {
                    int[][] typesForID = routes[corpCount];
                    int[][] matches = new int[8][2];
                    int total = 0;
                    int[] ns = getNeighbours(target, 1);
                    for (int n = ns.length - 1; n >= 0; n--) {
                        for (int row = typesForID.length - 1; row >= 0; row--) {
                            for (int col = typesForID[row].length - 1; col >= 0; col--) {
                                if (typesForID[row][col] == tileTypeAt(ns[n])) {
                                    // Matches are tallied in the first slot only.
                                    if (matches[0][1] > 0 && matches[0][0] == row) {
                                        matches[0][1]++;
                                    } else {
                                        matches[0][0] = row;
                                        matches[0][1] = 1;
                                    }
                                    total++;
                                    break;
                                }
                            }
                        }
                    }
                    if (total > 0) {
                        // Only slot 0 holds a count, so a node is picked with chance matches[0][1]
                        // / total, and curNodeID otherwise stays -1. The column grows with the
                        // run: a run of 1-3 gives column 0, 4-6 gives column 1, and the result is
                        // clamped to the last column.
                        int pick = Math.abs(random.nextInt() % total);
                        for (int slot = 0; slot < 8; slot++) {
                            total -= matches[slot][1];
                            if (total <= pick) {
                                int row = matches[slot][0];
                                int col = (matches[slot][1] - 1) / 3;
                                if (col >= typesForID[row].length) {
                                    col = typesForID[row].length - 1;
                                }
                                curNodeID = typesForID[row][col];
                                break;
                            }
                        }
                    }
                } else {
                    int unitID;
                    // Growth at a random spot needs at least one neighbour whose type is not 32.
                    if (playerID == -1) {
                        unitID = -1;
                        int[] ns1 = getNeighbours(target, 1);
                        for (int n = ns1.length - 1; n >= 0; n--) {
                            if (32 != tileTypeAt(ns1[n])) {
                                unitID = 0;
                            }
                        }
                    } else {
                        unitID = playerExtras[playerID][9];
                        // Beyond distance 3 the level drops by one per step, so level 4 at
                        // distance 5 gives 2. A negative result skips placement, and the result
                        // must stay below 6, the animFrames width.
                        if (distance > 3) {
                            unitID = unitID - distance + 3;
                        }
                    }
                    if (unitID >= 0) {
                        int[][] chances = animFrames[corpCount][unitID];
                        int roll = Math.abs(random.nextInt() % 100);
                        // The rows are cumulative percent thresholds in rising order. The first
                        // row at or above the roll wins, and a roll above all of them picks
                        // nothing.
                        for (int j = 0; j < chances.length; j++) {
                            if (roll <= chances[j][1]) {
                                curNodeID = chances[j][0];
                                break;
                            }
                        }
                    }
                }

                if (curNodeID >= 0) {
                    int[] unitIds = getReachableTiles(target, curNodeID);
                    // The footprint must be complete: its tile count minus one must equal the
                    // type's footprint range.
                    if (unitIds != null && unitIds.length - 1 == footprintRanges[unitTypes[curNodeID][2]][1]) {
                        int tmpInt;
                        // tmpInt ends at -1 only when every footprint tile has type 32.
                        for (tmpInt = unitIds.length - 1; tmpInt >= 0 && 32 == tileTypeAt(unitIds[tmpInt]); tmpInt--) {
                        }
                        if (tmpInt >= 0 && 50 > Math.abs(random.nextInt() % 100)) {
                            selectUnits(target, selectUnits(target, (int[]) null, 1), 1);
                        } else {
                            int[] resolvedTiles = new int[unitIds.length];
                            int resolvedCount = 0;
                            for (int i = unitIds.length - 1; i >= 0; i--) {
                                resolvedCount = addUnique(resolvedTiles, resolvedCount, resolveTile(unitIds[i]));
                            }
                            int weight = 0;
                            for (int i = resolvedTiles.length - 1; i >= 0; i--) {
                                weight += unitTypes[tileData[resolvedTiles[i]] & 255][13];
                            }
                            // Existing content resists replacement: weight 0 always passes, weight
                            // 12 passes half the time, and weight 24 or more never passes.
                            if (weight > Math.abs(random.nextInt() % 24)) {
                                continue;
                            }
                            int tileIndex;
                            for (tileIndex = resolvedTiles.length - 1; tileIndex >= 0; tileIndex--) {
                                for (int j1 = (footprintRanges[unitTypes[tileData[resolvedTiles[tileIndex]] & 255][2]][1] + 1) / 2 - 1;
                                        j1 >= 0; j1--) {
                                    // & 0x64 keeps only bits 2, 5 and 6, so the value is below 50
                                    // exactly when bit 6 is clear, and each check hits with chance
                                    // 1/2. Each tile gets (range + 1) / 2 checks.
                                    if (50 > Math.abs(random.nextInt() & 0x64)) {
                                        tileIndex = -1;
                                        break;
                                    }
                                }
                            }
                            // -2 means one of the random checks above hit.
                            if (tileIndex == -2) {
                                continue;
                            }
                            int[] supportTiles = null;
                            int supportCount = unitTypes[curNodeID][13];
                            if (supportCount > 0 && null == (supportTiles = selectUnits(target, (int[]) null, supportCount))) {
                                continue;
                            }
                            if (supportCount > 0) {
                                int dist = moveCost(origin % 32, origin / 32, supportTiles[0] % 32, supportTiles[0] / 32);
                                // Past distance 6 the keep chance is 100 * (20 - dist) / 14
                                // percent: 92 at 7, 50 at 13, and none from 20 on.
                                if (dist > 6 && 100 * (dist - 20) / -14 < Math.abs(random.nextInt() % 100)) {
                                    continue;
                                }
                            }

                            int[] props = null;
                            // A free construction slot has a zero countdown. With all 20 slots
                            // busy, nothing is placed.
                            for (int slot = 0; slot < 20; slot++) {
                                if (corpTable[slot][2] == 0) {
                                    props = corpTable[slot];
                                    break;
                                }
                            }

                            if (props != null && unitIds != null) {
                                for (int el = 0; el < unitIds.length; el++) {
                                    if (!canMoveOnto(unitIds[el], curNodeID)) {
                                        // target = -1 marks the whole footprint as refused.
                                        target = -1;
                                        break;
                                    }
                                }
                                if (target >= 0) {
                                    props[0] = target;
                                    props[1] = curNodeID;
                                    // Countdown in ticks, and the first decrement happens later in
                                    // this same call. With no support tiles the countdown is set
                                    // to 1, so construction completes in this call and the tiles
                                    // get value 32.
                                    props[2] = 24;
                                    for (int el = 0; el < unitIds.length; el++) {
                                        int tileValue = 200;
                                        moveUnitTo(unitIds[el]);
                                        if (5 == unitTypes[curNodeID][6]) {
                                            tileValue = curNodeID - unitTypes[curNodeID][8];
                                        }
                                        if (supportCount == 0) {
                                            props[2] = 1;
                                            tileValue = 32;
                                        }
                                        // Bit 0x100 of the old value is kept, and 0x8000 marks the
                                        // tile as under construction until the countdown ends.
                                        tileData[unitIds[el]] = tileData[unitIds[el]] & 0x100 | tileValue | 0x8000;
                                        if (drawMode != 2) {
                                            refreshUnit(unitIds[el]);
                                        }
                                    }
                                    if (supportCount > 0) {
                                        selectUnits(target, supportTiles, supportCount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Count down the pending constructions.
        for (int pos = 0; pos < 20; pos++) {
            int[] props = corpTable[pos];
            if (props[2] > 0 && --props[2] == 0) {
                int nodeID = props[0];
                int unitId = props[1];
                // Type 5 units grow one step per 24 ticks from u - unitTypes[u][8] up to the final
                // id. With [8] = 3 the tile shows u-3, then u-2, then u-1, and the unit is placed
                // after 72 ticks.
                if (5 == unitTypes[unitId][6]) {
                    int current = tileData[nodeID] & 255;
                    if (current + 1 != unitId) {
                        tileData[nodeID] = tileData[nodeID] & 0x100 | current + 1 | 0x8000;
                        props[2] = 24;
                        if (drawMode != 2) {
                            refreshUnit(nodeID);
                        }
                        continue;
                    }
                }
                int[] ns = getReachableTiles(nodeID, unitId);
                for (int index = 0; index < ns.length; index++) {
                    // Footprint tiles go back to value 32, keeping bit 0x100 and clearing 0x8000,
                    // before placeUnit runs.
                    tileData[ns[index]] = (tileData[ns[index]] & 0x100 | 0x20) & ~0x8000;
                }
                placeUnit(nodeID, unitId, true);
            }
        }

        int count = 0;
        int sum = 0;
        for (int i = 32 * flags[28] - 1; i >= 0; i--) {
            int[] type2 = unitTypes[tileTypeAt(i)];
            if (1 == type2[6]) {
                sum += type2[14];
                count++;
            }
        }
        // The long math avoids overflow. Example: on a 32 x 20 board with count 64 and sum 1000,
        // this gives 1000 + 9 * 1000 * 64 / 640 = 1900. flags[28] must be non-zero.
        corpStats[0] = sum + (int) (9L * sum * count / (32 * flags[28]));

        for (int i = 0; i < 16; i++) {
            if (playerSlots[i][0] >= 0) {
                computeWeights(i);
            }
        }

        if (0 == corpStats[3] % 24) {
            // Every 24 ticks, stats[20] is scaled by stats[21], or by stats[22] when stats[20] is
            // negative.
            int rate = stats[21];
            if (stats[20] < 0) {
                rate = stats[22];
            }
            addMoney((int) (stats[20] * 100000000L * rate / 36000L), 1);
            addMoney(stats[6], 1);

            for (int i = 15; i >= 0; i--) {
                playerSlots[i][10] = 0;
                if (playerSlots[i][9] > 0) {
                    // Percent change against the previous period: 200 then 250 gives 25. A zero
                    // previous value leaves 0.
                    playerSlots[i][10] = (playerSlots[i][8] - playerSlots[i][9]) * 100 / playerSlots[i][9];
                }
                playerSlots[i][9] = playerSlots[i][8];
                playerSlots[i][8] = 0;
            }
        }

        // Every 720 ticks the month index advances and wraps at 12. The 8640 below is 12 of these.
        if (0 == corpStats[3] % 720) {
            currentMonth++;
            if (currentMonth >= 12) {
                currentMonth = 0;
            }
            long[] history = financeHistory[currentMonth];
            history[2] = corpStats[0];
            // Each value is stored as a high part times 100000000 plus a low part, so 3 and 5 give
            // 300000005.
            history[0] = stats[17] * 100000000L + stats[16];
            history[1] = stats[19] * 100000000L + stats[18];
            stats[16] = 0;
            stats[17] = 0;
            stats[18] = 0;
            stats[19] = 0;
        }

        if (0 == corpStats[3] % 8640) {
            stats[11] = stats[10];
            stats[13] = stats[12];
            stats[15] = stats[14];
            stats[10] = 0;
            stats[12] = 0;
            stats[14] = 0;
        }

        if ((autoSaveFlags[0] || autoSaveFlags[1]) && 0 == corpStats[3] % 24) {
            if (catchingUp) {
                saveGame();
            } else {
                drawMessage(strings[263]);
                saveGame();
                // Both timestamps restart from now once the save is done.
                coins = lastTimeMillis = System.currentTimeMillis();
            }
        }
    }

    /// Returns the loaded units within maxDist of the given tile, sorted by distance.
    public static int[] tilesInRange(int currentSource, int maxDist, boolean includeAll) throws Throwable {
        int[] t = new int[256];
        int[] dists = new int[256];
        int index = 0;
        // Negative loadedUnits entries are empty slots. With includeAll false, only types whose
        // [5] is positive are kept.
        for (int i = 255; i >= 0; i--) {
            int nodeID = loadedUnits[i];
            if (nodeID >= 0 && (includeAll || unitTypes[tileData[nodeID] & 255][5] > 0)) {
                int dist = moveCost(nodeID % 32, nodeID / 32, currentSource % 32, currentSource / 32);
                if (dist <= maxDist) {
                    t[index] = nodeID;
                    dists[index] = dist;
                    index++;
                }
            }
        }
        sortByKey(dists, t, 0, index - 1);
        return resizeArray(t, index);
    }

    /**
     * Handles the menus and in-game key presses.
     */
    public void keyPressed(int keyCode) {

        if (!running) {
            return;
        }

        // Map alternative key codes onto the standard ones.
        if (keyCode == 20) {
            keyCode = -5;
        } else if (keyCode == 2) {
            keyCode = -3;
        } else if (keyCode == 1) {
            keyCode = -1;
        } else if (keyCode == 5) {
            keyCode = -4;
        } else if (keyCode == 6) {
            keyCode = -2;
        } else if (keyCode == 21) {
            keyCode = -6;
        } else if (keyCode == 22) {
            keyCode = -7;
        }

        // Main menu.
        if (busy) {
            // frameCount is the main-menu cursor and wraps through 0..3.
            if (keyCode == -3) {
                frameCount--;
                if (frameCount < 0) {
                    frameCount = 3;
                }
            } else if (keyCode == -4) {
                frameCount++;
                if (frameCount > 3) {
                    frameCount = 0;
                }
            } else if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                if (frameCount == 0) {
                    busy = false;
                    gameOver = false;
                    dirty2 = false;
                    keyRight = false;
                    keyFire = false;
                    backgroundImage3 = null;
                    new GameThread(this).start();
                    return;
                }
                if (frameCount == 1) {
                    busy = false;
                    gameOver = true;
                    levelIndex = 0;
                } else if (frameCount == 2) {
                    busy = false;
                    dirty2 = true;
                    try {
                        backgroundImage = Image.createImage("/R.png");
                        backgroundImage2 = Image.createImage("/L.png");
                    } catch (Exception e) {
                        System.out.println(new StringBuffer().append("RL e = ").append(e).toString());
                    }
                } else if (frameCount == 3) {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
            }
            repaint();
            serviceRepaints();
            return;
        }
        // Input is ignored while a save is running.
        if (keyHeld) {
            return;
        }
        if (keyRight) {
            // After a successful save, select exits the app.
            if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                keyRight = false;
                busy = true;
                frameCount = 0;
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }
            return;
        }
        if (keyFire) {
            // After a failed save, select returns to the main menu.
            if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                keyFire = false;
                busy = true;
                frameCount = 0;
                repaint();
                serviceRepaints();
            }
            return;
        }
        if (gameOver) {
            if (keyCode == -7) {
                busy = true;
                gameOver = false;
                frameCount = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -1) {
                if (levelIndex > 0) {
                    levelIndex--;
                    repaint();
                    serviceRepaints();
                }
            } else if (keyCode == -2) {
                if (levelIndex < 9) {
                    levelIndex++;
                    repaint();
                    serviceRepaints();
                }
            } else if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                busy = false;
                dirty2 = false;
                gameOver = false;
                // keyHeld is set and the screen repainted first, so the save runs with input
                // blocked. Any exception counts as a failed save.
                keyHeld = true;
                repaint();
                serviceRepaints();
                try {
                    if (saveToRms()) {
                        keyHeld = false;
                        keyRight = true;
                        keyFire = false;
                        dirty2 = false;
                        gameOver = false;
                        repaint();
                        serviceRepaints();
                    } else {
                        keyHeld = false;
                        keyRight = false;
                        keyFire = true;
                        dirty2 = false;
                        gameOver = false;
                        repaint();
                        serviceRepaints();
                    }
                } catch (Throwable e) {
                    keyHeld = false;
                    keyRight = false;
                    keyFire = true;
                    dirty2 = false;
                    gameOver = false;
                    repaint();
                    serviceRepaints();
                    System.out.println(new StringBuffer().append("SaveToRMS e = ").append(e).toString());
                }
            }
            return;
        }

        // menuIndex ranges over 0..6. With drawMode 5, the right soft key returns straight to
        // drawMode 1 and level 1 instead of the main menu.
        if (dirty2) {
            if (keyCode == -7) {
                if (drawMode == 5) {
                    dirty2 = false;
                    backgroundImage = null;
                    backgroundImage2 = null;
                    drawMode = 1;
                    level = 1;
                    menuIndex = 0;
                    return;
                }
                busy = true;
                dirty2 = false;
                backgroundImage = null;
                backgroundImage2 = null;
                frameCount = 0;
                menuIndex = 0;
                repaint();
                serviceRepaints();
            } else if (keyCode == -3) {
                if (menuIndex > 0) {
                    menuIndex--;
                    repaint();
                    serviceRepaints();
                }
            } else if (keyCode == -4 && menuIndex < 6) {
                menuIndex++;
                repaint();
            }
            return;
        }

        // Fire is folded into '5', so both set bit 5.
        if (keyCode == -5) {
            keyCode = 53;
        }

        int word = 0;

        // Bit index: digits give 0-9, '*' 10, '#' 11, arrows 16-19, and the soft keys 21 and 22
        // via 15 - keyCode. Other codes fall back to bit 0.
        if (48 <= keyCode && keyCode <= 57) {
            word = keyCode - 48;
        } else if (keyCode == -1) {
            word = 17;
        } else if (keyCode == -2) {
            word = 19;
        } else if (keyCode == -4) {
            word = 18;
        } else if (keyCode == -3) {
            word = 16;
        } else if (keyCode == -5) {
            word = 20;
        } else if (keyCode != -6 && keyCode != -7) {
            if (keyCode == 42) {
                word = 10;
                paused = !paused;
            } else if (keyCode == 35) {
                word = 11;
            }
        } else {
            word = 15 - keyCode;
        }
        // flags[13] holds only the latest press, and flags[23] holds its bit index.
        flags[13] = 1 << word;
        flags[23] = word;
    }

    /**
     * Handle key releases.
     */
    public void keyReleased(int keyCode) {

        int word = 0;

        // Alternate codes are not remapped here and fire is not folded into '5', so releasing fire
        // sets bit 20.
        if (48 <= keyCode && keyCode <= 57) {
            word = keyCode - 48;
        } else if (keyCode == -1) {
            word = 17;
        } else if (keyCode == -2) {
            word = 19;
        } else if (keyCode == -4) {
            word = 18;
        } else if (keyCode == -3) {
            word = 16;
        } else if (keyCode == -5) {
            word = 20;
        } else if (keyCode != -6 && keyCode != -7) {
            if (keyCode == 42) {
                word = 10;
            } else if (keyCode == 35) {
                word = 11;
            }
        } else {
            word = 15 - keyCode;
        }
        // Releases accumulate in flags[14] rather than replacing earlier ones.
        flags[14] |= 1 << word;
    }
}
