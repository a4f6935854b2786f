/*
 * Checks station footprints, track grouping, routes, tiles held by a path, train loading and
 * station removal, calling GameCanvas directly instead of pressing keys. Every test starts from
 * setUp, which puts a bare map and hand-made direction, footprint and type tables into
 * GameCanvas's static fields. It then places station a centred on tile 325 and station b centred
 * on 332, both on row 10. lay() joins the two stations with track, for the tests that need a line.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/**
 * Stations, track and trains on a bare map 32 x 64, inside the running MIDlet. The tables the
 * resource pack would give are set by hand: directions 0-7 clockwise from up, a step up being two
 * rows, and a station type facing east whose platform runs two rows above its base.
 */
public class TrackTest {

    static final int STATION = 100;
    static final int BUILDING = 101;
    GameCanvas canvas;
    int a;
    int b;

    /**
     * Runs before each test. The MIDlet is started once per run, so GameCanvas's statics still
     * hold earlier tests' data until they are replaced here.
     */
    @Before
    public void setUp() throws Throwable {
        canvas = Phone.canvas();
        int[] rows = {-2, -1, 0, 1, 2, 1, 0, -1};
        // The two column tables differ only in the diagonals 1, 3, 5 and 7. dirOffsets[0] is built
        // from the first table and dirOffsets[1] from the second.
        int[][] cols = {{0, 0, 1, 0, 0, -1, -1, -1}, {0, 1, 1, 1, 0, 0, -1, 0}};
        int[][] config = new int[13][];
        config[1] = rows;
        config[2] = new int[32];
        config[6] = new int[8];
        config[7] = new int[] {5};
        config[11] = new int[] {-1, 11, -1, 12, 13, 12, -1, -1};
        config[12] = new int[] {1, 2, 3, 4, 5};
        GameCanvas.dirOffsets = new int[2][8];
        Arrays.fill(config[2], -1);
        config[2][31] = 0;
        for (int d = 0; d < 8; d++) {
            GameCanvas.dirOffsets[0][d] = rows[d] * 32 + cols[0][d];
            GameCanvas.dirOffsets[1][d] = rows[d] * 32 + cols[1][d];
            // config[6][d] equals dirOffsets[0][d] + dirOffsets[1][d]. For example, direction 1
            // gives -64 + 0 + 1 = -63.
            config[6][d] = rows[d] * 64 + cols[0][d] + cols[1][d];
            // Types 0-7 get the single bit 1 << d. Types 8-11 get a direction and its opposite, so
            // type 10, which lay() uses, gets bits 2 and 6 (east and west), 0x44. Type 31 gets 0,
            // and all other types keep -1.
            config[2][d] = 1 << d;
            config[2][8 + d / 2] = 1 << d / 2 | 1 << d / 2 + 4;
            GameCanvas.unitTypes[d][3] = 2;
            GameCanvas.unitTypes[8 + d / 2][3] = 2;
        }
        GameCanvas.config = config;
        GameCanvas.directionDeltas = cols;
        GameCanvas.unitTypes[STATION] = new int[] {0, 0, 7, 1, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0};
        GameCanvas.footprintRanges = new int[8][4];
        GameCanvas.footprintRanges[7][1] = 3;
        GameCanvas.footprintRanges[1] = new int[] {3, 1, 0, 0};
        // With these tables, the tests expect the station's three tiles to lie two rows (64 tiles)
        // above its base, and the building's one tile as well: 389 - 64 = 325 and 500 - 64 = 436.
        GameCanvas.footprintOffsets = new int[][] {{0, -2}, {-1, -2}, {1, -2}, {0, -2}};
        GameCanvas.unitTypes[BUILDING][2] = 1;
        GameCanvas.unitTypes[BUILDING][3] = 5;
        GameCanvas.trainSpecs[1] = new int[] {0, 500, 3, 440, 25, 160, 2, 0, 5};
        GameCanvas.flags[28] = 64;
        Arrays.fill(GameCanvas.tileData, 32);
        // Clears groups, loads, markers, the 16 station slots and 20 trains, so that only a and b
        // exist when a test starts.
        Arrays.fill(GameCanvas.groupIndex, -1);
        Arrays.fill(GameCanvas.groupLayouts, null);
        Arrays.fill(GameCanvas.loadedUnits, -1);
        Arrays.fill(GameCanvas.markers, 0);
        for (int s = 0; s < 16; s++) {
            GameCanvas.stations[s][0] = -1;
        }
        for (int t = 0; t < 20; t++) {
            GameCanvas.trains[t][8] = 0;
        }
        // a covers 324-326, with base 389. b covers 331-333, with base 396, so 327-330 are free
        // between them.
        a = station(325);
        b = station(332);
    }

    int station(int middle) throws Throwable {
        assertEquals(1, canvas.placeUnit(middle, STATION, false));
        return GameCanvas.unitAt(middle);
    }

    // Straight east-west track on the four tiles between a's east end and b's west end.
    void lay() throws Throwable {
        for (int tile = 327; tile <= 330; tile++) {
            GameCanvas.tileData[tile] = 10;
        }
        GameCanvas.rebuildStationGroup(a, true);
    }

    @Test
    public void stationCoversItsTiles() throws Throwable {
        int[] slot = GameCanvas.stations[a];
        assertArrayEquals(new int[] {389, 2, 325, 324, 326}, Arrays.copyOf(slot, 5));
        int[] tiles = {324, 325, 326, 389};
        for (int k = 0; k < 4; k++) {
            assertEquals(a, GameCanvas.unitAt(tiles[k]));
            assertEquals(389, GameCanvas.resolveTile(tiles[k]));
            assertEquals(STATION, GameCanvas.tileTypeAt(tiles[k]));
        }
        assertEquals(-1, GameCanvas.unitAt(327));
        // A station centred on 327 would need tile 326, which is a's east tile, so placeUnit
        // refuses it with -210 instead of 1.
        assertEquals(-210, canvas.placeUnit(327, STATION, false));
    }

    @Test
    public void buildingStandsWithItsBaseOnTheCursor() throws Throwable {
        assertEquals(1, canvas.placeUnit(500, BUILDING, false));
        assertEquals(500, GameCanvas.resolveTile(436));
        assertEquals(BUILDING, GameCanvas.tileTypeAt(436));
    }

    @Test
    public void trackJoinsTwoStationsIntoOneLine() throws Throwable {
        lay();
        int group = GameCanvas.groupIndex[a];
        assertEquals(group, GameCanvas.groupIndex[b]);
        assertEquals(2, GameCanvas.groupLayouts[group].length);
        assertEquals(7, GameCanvas.groupLayouts[group][1][1]);
        assertArrayEquals(new int[] {a, 6, 4}, GameCanvas.findRoute(330, 6, 0));
        // trains leave a eastwards only and b westwards only
        assertTrue(GameCanvas.canStep(a, 8, false));
        assertFalse(GameCanvas.canStep(a, 9, false));
        assertFalse(GameCanvas.canStep(b, 8, false));
        assertTrue(GameCanvas.canStep(b, 9, false));
    }

    @Test
    public void trackStillBeingBuiltHoldsItsTilesAndEndStations() throws Throwable {
        int[] path = {327, 328, 329, 330};
        System.arraycopy(path, 0, GameCanvas.pathTiles, 0, 4);
        GameCanvas.markers[0] = 4;
        // With markers[1] at 2, tile 329 (pathTiles index 2) is held and 327 (index 0) is not. b's
        // tile 332 counts only when the second argument is 1.
        GameCanvas.markers[1] = 2;
        GameCanvas.markers[5] = a;
        GameCanvas.markers[6] = b;
        assertTrue(GameCanvas.isHeldByPath(329, 0));
        assertFalse(GameCanvas.isHeldByPath(327, 0));
        assertFalse(GameCanvas.isHeldByPath(332, 0));
        assertTrue(GameCanvas.isHeldByPath(332, 1));
    }

    @Test
    public void trainTurningAtTheLineEndLoadsPassengersForTheOtherStation() throws Throwable {
        lay();
        GameCanvas.trains[0] = new int[12];
        GameCanvas.trains[0][7] = 1;
        GameCanvas.trains[0][8] = 2;
        // Direction 6 is west, toward a's end of the line, since a's track leaves it eastward
        // only.
        GameCanvas.trainDirections[0][0] = 6;
        GameCanvas.updateUnitLoad(0, a);
        assertTrue(GameCanvas.trains[0][2] > 0);
    }

    @Test
    public void stationGoesWithItsTrackOnlyWhenNoTrainStandsOnIt() throws Throwable {
        lay();
        GameCanvas.trains[0][7] = 1;
        GameCanvas.trains[0][8] = 2;
        GameCanvas.trainTiles[0] = new int[] {397, 396, 396, 396, 396};
        assertFalse(canvas.removeUnit(396));
        assertEquals(b, GameCanvas.unitAt(332));
        // Once column 8 is cleared, the same removal takes b together with the track 327-330, and
        // a's layout drops to one entry.
        GameCanvas.trains[0][8] = 0;
        assertTrue(canvas.removeUnit(396));
        assertEquals(-1, GameCanvas.unitAt(332));
        assertEquals(32, GameCanvas.tileData[327]);
        assertFalse(GameCanvas.canStep(a, 8, false));
        assertEquals(1, GameCanvas.groupLayouts[GameCanvas.groupIndex[a]].length);
    }
}
