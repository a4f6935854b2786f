import static org.junit.Assert.*;
import org.junit.Test;

/** A train runs between TrackTest's two stations, joined by its track, inside the running MIDlet. */
public class TrainTest {

    @Test
    public void trainRunsBetweenTwoStationsStopsAndEarnsItsFares() throws Throwable {
        TrackTest line = new TrackTest();
        line.setUp();
        line.lay();
        // a whole tile step is progress 16
        GameCanvas.drawOffsets[8] = new int[4][8];
        GameCanvas.stats[2] = 0;
        GameCanvas.stats[3] = 1;
        // placed at a's middle (325), heading east, as gameLoop's pending action 3 leaves it
        GameCanvas.corpData[0] = new int[12];
        GameCanvas.corpData[0][7] = 1;
        GameCanvas.corpData[0][8] = 2;
        GameCanvas.corpLimits[0] = new int[] {326, 325, 325, 325, 325};
        GameCanvas.corpBytes[0] = new int[] {2, 2, 2};
        int[] stops = new int[2];
        int n = 0;
        for (int k = 0; k < 1000 && n < 2; k++) {
            boolean standing = GameCanvas.corpData[0][3] > 0;
            GameCanvas.animate(50);
            if (!standing && GameCanvas.corpData[0][3] > 0) {
                stops[n++] = GameCanvas.corpLimits[0][1];
                // at b it takes on passengers for a and their fares are paid
                assertTrue(GameCanvas.corpData[0][2] > 0);
                assertTrue(GameCanvas.stats[2] > 0);
            }
        }
        // it stood at b's far end, turned back and stood at a's
        assertArrayEquals(new int[] {333, 324}, stops);
    }
}
