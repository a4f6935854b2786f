import static org.junit.Assert.*;
import org.junit.Test;

/**
 * On the shipped map s.0, pressing keys on the game that 开始游戏 starts: 拆除 (code 65) on
 * a building pays its getSalePrice, one the player built goes for nothing, and with too little
 * money strings[207] shows.
 */
public class DemolishTest {

    @Test
    public void demolishPaysTheSalePriceUnlessThePlayerBuiltIt() throws Throwable {
        MenuTest.home();
        // row 12, column 2: a house of the map (type 36, price 30)
        for (int k = 1; k <= 8; k++) {
            MenuTest.key(k <= 2 ? '6' : '8', at(k <= 2 ? k : 2 + (k - 2) * 64));
        }
        assertEquals(36, GameCanvas.tileTypeAt(386));
        long funds = MenuTest.funds();
        demolish();
        assertEquals(32, GameCanvas.tileTypeAt(386));
        assertEquals(funds - 150000, MenuTest.funds());

        // a house the player builds there carries bit 0x1000
        MenuTest.key('5', MenuTest.menu(50));
        MenuTest.key(-4, MenuTest.menu(56));
        MenuTest.key(-2, MenuTest.selected(1));
        MenuTest.key(-4, MenuTest.menu(58));
        MenuTest.key(-4, pending(6));
        MenuTest.key('5', pending(0));
        assertEquals(0x1000, GameCanvas.tileData[386] & 0x1000);
        funds = MenuTest.funds();
        demolish();
        assertEquals(32, GameCanvas.tileTypeAt(386));
        assertEquals(funds, MenuTest.funds());

        // the shop beside it (type 42) takes 400000; the funds are 100000
        MenuTest.key('4', at(385));
        GameCanvas.stats[3] = 0;
        GameCanvas.stats[2] = 100000;
        MenuTest.key('5', MenuTest.menu(52));
        final GameCanvas canvas = Phone.canvas();
        Phone.press(-4);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return !canvas.inputEnabled; }
        }, 3000);
        Thread.sleep(200);
        int[] shown = messageBox();
        GameCanvas.drawMessageBox(GameCanvas.strings[207]);
        assertArrayEquals(messageBox(), shown);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return canvas.inputEnabled; }
        }, 3000);
        assertEquals(42, GameCanvas.tileTypeAt(385));
        assertEquals(100000, MenuTest.funds());
    }

    // Opens the building's menu (52) and chooses its one item, 拆除.
    static void demolish() throws Throwable {
        MenuTest.key('5', MenuTest.menu(52));
        assertEquals("拆除", GameCanvas.menuItems[0]);
        MenuTest.key(-4, MenuTest.closed());
    }

    static Phone.Condition at(final int tile) {
        return new Phone.Condition() {
            public boolean met() { return GameCanvas.cursor == tile; }
        };
    }

    static Phone.Condition pending(final int action) {
        return new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == action; }
        };
    }

    // The pixels of the game image where drawMessageBox draws.
    static int[] messageBox() {
        int[] pixels = new int[121 * 21];
        GameCanvas.gameImage.getRGB(pixels, 0, 121, (GameCanvas.screenWidth - 120) / 2,
                (GameCanvas.screenHeight - 20) / 2, 121, 21);
        return pixels;
    }
}
