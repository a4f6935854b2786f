import static org.junit.Assert.*;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * From the game menu: save (9) writes the record store "SAVE", load (10) brings the saved
 * game back, save and exit (6) saves and ends the MIDlet.
 */
public class SaveTest {

    @Test
    public void saveLoadThenSaveAndExit() throws Throwable {
        final A504i midlet = Phone.midlet();
        MenuTest.home();
        GameCanvas.addMoney(-12345, 1);
        GameCanvas.tileData[0] = 36;
        long funds = MenuTest.funds();
        choose(7);
        GameCanvas.addMoney(-1, 1);
        GameCanvas.tileData[0] = 33;
        // days go by fast, then the cursor moves on: the status bar names the tile for a while
        Phone.press('*');
        Thread.sleep(2000);
        Phone.press('*');
        MenuTest.key('6', new Phone.Condition() {
            public boolean met() { return GameCanvas.cursor == 1; }
        });
        choose(8);
        assertEquals(funds, MenuTest.funds());
        assertEquals(36, GameCanvas.tileData[0]);
        // back on the saved day, the bar settles on the date and the funds again
        Thread.sleep(500);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.msgParams[3] == 0 && GameCanvas.statusBarDirty == 0; }
        }, 8000);

        GameCanvas.tileData[0] = 37;
        choose(10);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return MIDletBridge.getMIDletContext(midlet) == null; }
        }, 5000);
        // tile 0 is the last of the first 2048 tiles, written from the last down
        RecordStore store = RecordStore.openRecordStore("SAVE", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(37, saved[4094] << 8 | saved[4095] & 255);
    }

    // The game menu's entry at that place.
    static void choose(int entry) throws Throwable {
        MenuTest.key(-6, MenuTest.menu(15));
        for (int i = 1; i <= entry; i++) {
            MenuTest.key(-2, MenuTest.selected(i));
        }
        MenuTest.key(-4, MenuTest.closed());
    }
}
