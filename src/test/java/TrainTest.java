import static org.junit.Assert.*;
import org.junit.Test;

/** A train runs between TrackTest's two stations, joined by its track, inside the running MIDlet. */
public class TrainTest {

    @Test
    public void trainRunsBetweenTwoStationsStopsAndEarnsItsFares() throws Throwable {
        place(1);
        int[] stops = new int[2];
        int n = 0;
        for (int k = 0; k < 1000 && n < 2; k++) {
            boolean standing = GameCanvas.trains[0][3] > 0;
            GameCanvas.animate(50);
            if (!standing && GameCanvas.trains[0][3] > 0) {
                stops[n++] = GameCanvas.trainTiles[0][1];
                // at b it takes on passengers for a and their fares are paid
                assertTrue(GameCanvas.trains[0][2] > 0);
                assertTrue(GameCanvas.stats[2] > 0);
            }
        }
        // it stood at b's far end, turned back and stood at a's
        assertArrayEquals(new int[] {333, 324}, stops);
    }

    @Test
    public void goodsTrainLoadsWhereSetToLoadAndEarnsWhereSetToUnload() throws Throwable {
        // the game's goods type 78: capacity 2, fare figure 200
        GameCanvas.trainSpecs[78] = new int[] {0, 2, 2, 250, 20, 200, 2, 1, 13};
        TrackTest line = place(78);
        GameCanvas.stations[line.b][6] = 1;
        int n = 0;
        for (int k = 0; k < 1000 && n < 2; k++) {
            boolean standing = GameCanvas.trains[0][3] > 0;
            GameCanvas.animate(50);
            if (!standing && GameCanvas.trains[0][3] > 0 && ++n == 1) {
                // b, set to load, fills it up and pays nothing yet
                assertEquals(2, GameCanvas.trains[0][2]);
                assertEquals(0, GameCanvas.stats[2]);
            }
        }
        // a, set to unload, takes it all: 2 over the 7 tiles from b at 200 / 2, less 30 percent
        assertEquals(2, n);
        assertEquals(0, GameCanvas.trains[0][2]);
        assertEquals(1400, GameCanvas.trains[0][5]);
        assertEquals(980, GameCanvas.stats[2]);
    }

    // A train of the given type placed at a's middle (325), heading east, as gameLoop's pending
    // action 3 leaves it, on TrackTest's line.
    static TrackTest place(int type) throws Throwable {
        TrackTest line = new TrackTest();
        line.setUp();
        line.lay();
        // a whole tile step is progress 16
        GameCanvas.drawOffsets[8] = new int[4][8];
        GameCanvas.stats[2] = 0;
        GameCanvas.stats[3] = 1;
        GameCanvas.trains[0] = new int[12];
        GameCanvas.trains[0][7] = type;
        GameCanvas.trains[0][8] = 2;
        GameCanvas.trainLoads[0] = new int[16][2];
        GameCanvas.trainTiles[0] = new int[] {326, 325, 325, 325, 325};
        GameCanvas.trainDirections[0] = new int[] {2, 2, 2};
        return line;
    }
}
