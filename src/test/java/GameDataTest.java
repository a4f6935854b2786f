import static org.junit.Assert.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/**
 * On the shipped data: 开始游戏 loads the resource pack, the text table and the tables,
 * then the bundled map s.0; moving the cursor names the tile under it in the status bar.
 */
public class GameDataTest {

    @Test
    public void startAGameThenMoveTheCursor() throws Throwable {
        final GameCanvas canvas = StartTest.mainMenu();
        Phone.press(-5);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return canvas.loaded && GameCanvas.loadFinished; }
        }, 20000);
        assertEquals(233, GameCanvas.images.length);
        assertEquals("资金不足", GameCanvas.strings[207]);
        assertEquals("空地", GameCanvas.itemNames[32]);
        assertEquals(-1, GameCanvas.config[8][0]);
        // s.0: 80 rows, 3000000000 in the funds (shown as 3亿元), a town from row 10
        assertEquals(80, GameCanvas.flags[28]);
        assertEquals(30, GameCanvas.stats[3]);
        assertEquals(36, GameCanvas.tileData[11 * 32 + 5] & 255);
        assertEquals(5 * 32 + 5, GameCanvas.cursor);

        // The bar settles on the date and the funds; then three steps down (key 8, two rows
        // each) bring the cursor onto a house, and the bar names it.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.msgParams[3] == 0 && GameCanvas.statusBarDirty == 0 && GameCanvas.clockUnits - GameCanvas.messageStart >= 200; }
        }, 5000);
        int[] before = bar();
        for (int step = 1; step <= 3; step++) {
            final int row = 5 + 2 * step;
            Phone.press('8');
            Phone.waitFor(new Phone.Condition() {
                public boolean met() { return GameCanvas.cursor == row * 32 + 5; }
            }, 3000);
        }
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.msgParams[3] == 1; }
        }, 3000);
        assertEquals("住宅", GameCanvas.itemNames[GameCanvas.flags[5]]);
        assertFalse(java.util.Arrays.equals(before, bar()));

        // A key held past 800 ms repeats; once it is released the cursor stays.
        canvas.keyPressed('6');
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.cursor >= 11 * 32 + 8; }
        }, 3000);
        canvas.keyReleased('6');
        Thread.sleep(200);
        final int held = GameCanvas.cursor;
        Thread.sleep(300);
        assertEquals(held, GameCanvas.cursor);
    }

    // The status bar strip of the game screen, below the map.
    private static int[] bar() {
        Image screen = GameCanvas.gameImage;
        int[] pixels = new int[GameCanvas.screenWidth * 18];
        screen.getRGB(pixels, 0, GameCanvas.screenWidth, 0, GameCanvas.screenHeight, GameCanvas.screenWidth, 18);
        return pixels;
    }
}
