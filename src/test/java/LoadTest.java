import static org.junit.Assert.*;
import org.junit.Test;

/** A game with a station loaded again and again from the game menu plays on. */
public class LoadTest {

    @Test
    public void aStationSurvivesManyLoads() throws Throwable {
        MenuTest.home();
        // a station at tile 132, from the first build list, as the town test builds it
        for (int k = 1; k <= 6; k++) {
            final int tile = k <= 2 ? k * 64 : 128 + k - 2;
            MenuTest.key(k <= 2 ? '8' : '6', new Phone.Condition() {
                public boolean met() { return GameCanvas.cursor == tile; }
            });
        }
        MenuTest.key(-6, MenuTest.menu(15));
        MenuTest.key(-4, MenuTest.menu(56));
        MenuTest.key(-4, MenuTest.menu(57));
        MenuTest.key(-4, new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == 6; }
        });
        MenuTest.key('5', new Phone.Condition() {
            public boolean met() { return GameCanvas.pendingAction == 0; }
        });
        int station = GameCanvas.unitAt(132);
        SaveTest.choose(7);
        // each load groups the station's line anew, in one of 16 group slots
        for (int i = 0; i < 17; i++) {
            SaveTest.choose(8);
        }
        assertTrue(GameCanvas.groupIndex[station] >= 0);
        int hour = GameCanvas.corpStats[3];
        Thread.sleep(1000);
        assertTrue(GameCanvas.corpStats[3] > hour);
    }
}
