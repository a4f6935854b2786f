import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/**
 * On the shipped tables, pressing keys on the game that 开始游戏 starts: the
 * menus (menuTables), a build list (buildLists), the town growing around a station (growthByNeighbour,
 * growthChances, config) and the report windows (labelSpecs).
 */
public class MenuTest {

    @Test
    public void cursorMenuAndGameMenuOpenWithTheirItems() throws Throwable {
        home();
        // select on empty land: its menu (50) and the tile's window, then the build lists (56)
        key('5', menu(50));
        assertEquals(Arrays.asList("建设", "购地"), Arrays.asList(GameCanvas.menuItems));
        assertEquals(3, GameCanvas.activeWindow);
        key(-4, menu(56));
        assertEquals(Arrays.asList("车站", "住宅", "商业", "工业", "公共设施", "开发区", "绿化", "道路"),
                Arrays.asList(GameCanvas.menuItems));
        key(-3, menu(50));
        key(-7, closed());
        key(-6, menu(15));
        assertEquals(12, GameCanvas.menuState[3]);
        assertEquals("不保存退出", GameCanvas.menuItems[11]);
        key(-7, closed());
    }

    @Test
    public void aHouseFromTheBuildListIsPaidAndPlaced() throws Throwable {
        home();
        key('6', new Phone.Condition() {
            public boolean met() { return GameCanvas.cursor == 1; }
        });
        key(-6, menu(15));
        key(-4, menu(56));
        key(-2, selected(1));
        key(-4, menu(58));
        assertEquals(Arrays.asList("住宅", "公寓"), Arrays.asList(GameCanvas.menuItems));
        assertEquals(7, GameCanvas.activeWindow);
        assertEquals(300000, GameCanvas.costParts[0]);
        final long funds = funds();
        key(-4, new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == 6; }
        });
        key('5', new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == 0; }
        });
        // the house's price and half the price of the land under it
        assertEquals(36, GameCanvas.tileTypeAt(1));
        assertEquals(funds - 300000 - 50000, funds());
    }

    @Test
    public void theTownGrowsAroundANewStation() throws Throwable {
        home();
        // row 4, column 14: out of reach of the tiles the other tests use
        for (int k = 1; k <= 16; k++) {
            final int tile = k <= 2 ? k * 64 : 128 + k - 2;
            key(k <= 2 ? '8' : '6', new Phone.Condition() {
                public boolean met() { return GameCanvas.cursor == tile; }
            });
        }
        key(-6, menu(15));
        key(-4, menu(56));
        key(-4, menu(57));
        key(-4, new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == 6; }
        });
        key('5', new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == 0; }
        });
        assertTrue(GameCanvas.unitAt(142) >= 0);
        // the station's menu buys a train to place at it (44)
        key('5', menu(32));
        assertEquals(44, GameCanvas.menuItemIds[2][1]);
        key(-7, closed());
        final int before = built(142);
        // '*' runs the clock fast: a growth step every 48 game hours, about two seconds
        Phone.press('*');
        try {
            Phone.waitFor(new Phone.Condition() {
                public boolean met() throws Throwable { return built(142) > before; }
            }, 60000);
        } finally {
            Phone.press('*');
        }
    }

    // Buildings (homes to offices) within four tiles of tile.
    static int built(int tile) throws Throwable {
        int n = 0;
        for (int t : GameCanvas.getNeighbours(tile, 4)) {
            int kind = GameCanvas.unitTypes[GameCanvas.tileTypeAt(t)][3];
            if (kind >= 3 && kind <= 7) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void financeAndCompanyWindowsOpen() throws Throwable {
        home();
        key(-6, menu(15));
        key(-2, selected(1));
        key(-2, selected(2));
        key(-4, menu(16));
        assertEquals(1, GameCanvas.activeWindow);
        assertEquals(296, GameCanvas.labelSpecs[1][2][0]);
        drawn();
        key(-3, menu(15));
        for (int i = 1; i <= 6; i++) {
            key(-2, selected(i));
        }
        key(-4, menu(28));
        assertEquals(Arrays.asList("财务", "经营状况"), Arrays.asList(GameCanvas.menuItems));
        assertEquals(2, GameCanvas.activeWindow);
        drawn();
        key(-2, selected(1));
        key(-4, menu(20));
        assertEquals(8, GameCanvas.activeWindow);
        assertEquals("股份公司", GameCanvas.strings[GameCanvas.labelSpecs[8][0][2]]);
        drawn();
        key(-7, closed());
    }

    // Starts the game once, then moves the cursor to the top left tile (empty land in s.0).
    static void home() throws Throwable {
        if (!GameCanvas.loadFinished) {
            StartTest.mainMenu();
            Phone.press(-5);
            Phone.waitFor(new Phone.Condition() {
                public boolean met() { return GameCanvas.loadFinished && GameCanvas.drawMode == 1; }
            }, 20000);
        }
        while (GameCanvas.cursor != 0) {
            key(GameCanvas.cursorRow > 0 ? -1 : -3, new Phone.Condition() {
                final int before = GameCanvas.cursor;
                public boolean met() { return GameCanvas.cursor != before; }
            });
        }
    }

    static void key(int code, Phone.Condition until) throws Throwable {
        Phone.press(code);
        Phone.waitFor(until, 3000);
    }

    static Phone.Condition menu(final int code) {
        return new Phone.Condition() {
            public boolean met() { return GameCanvas.menuState[1] == code && GameCanvas.menuState[4] == 0; }
        };
    }

    static Phone.Condition closed() {
        return new Phone.Condition() {
            public boolean met() { return GameCanvas.menuState[1] == 0 && GameCanvas.drawMode == 1; }
        };
    }

    static Phone.Condition selected(final int item) {
        return new Phone.Condition() {
            public boolean met() { return GameCanvas.menuState[2] == item && GameCanvas.menuState[4] == 0; }
        };
    }

    // The game loop has drawn the window (and lives on).
    static void drawn() throws Throwable {
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.flags[10] == 0; }
        }, 3000);
    }

    static long funds() {
        return GameCanvas.stats[3] * 100000000L + GameCanvas.stats[2];
    }
}
