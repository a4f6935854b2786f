import static org.junit.Assert.*;
import org.junit.Test;

/**
 * The clock runs on the map, faster with '*'; the hour that turns the year pays the day's
 * interest, writes the month's finance history, rolls the yearly totals over and finishes a
 * construction.
 */
public class TimeTest {

    @Test
    public void theClockRunsAndTheYearTurns() throws Throwable {
        MenuTest.home();
        int slow = hoursIn(1500);
        Phone.press('*');
        int fast = hoursIn(1500);
        Phone.press('*');
        assertTrue(slow > 0);
        assertTrue(fast > 2 * slow);

        // The clock held, as while placing, the last hour of the year comes up.
        GameCanvas.clockHeld = 1;
        Thread.sleep(300);
        GameCanvas.corpStats[3] = 8639;
        // a deposit of 100000000 at 36% a year: 100000 a day
        GameCanvas.stats[20] = 1;
        GameCanvas.stats[21] = 36;
        GameCanvas.stats[16] = 0;
        // this year's count, to which the year's last growth may still add
        GameCanvas.stats[10] = 7;
        // a house on tile 0 whose construction ends this hour
        GameCanvas.constructions[0] = new int[] {0, 36, 1};
        GameCanvas.tileData[0] = 0x8000 | 200;
        int month = GameCanvas.currentMonth;
        long funds = MenuTest.funds();
        GameCanvas.clockUnits = 864000;
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.stats[11] >= 7; }
        }, 5000);
        assertEquals(8640, GameCanvas.corpStats[3]);
        assertEquals(funds + 100000, MenuTest.funds());
        assertEquals((month + 1) % 12, GameCanvas.currentMonth);
        assertEquals(100000, GameCanvas.financeHistory[GameCanvas.currentMonth][0]);
        assertEquals(0, GameCanvas.stats[16]);
        assertEquals(0, GameCanvas.stats[10]);
        assertEquals(36, GameCanvas.tileData[0]);
    }

    static int hoursIn(long millis) throws Throwable {
        int start = GameCanvas.corpStats[3];
        Thread.sleep(millis);
        return GameCanvas.corpStats[3] - start;
    }
}
