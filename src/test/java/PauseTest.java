import static org.junit.Assert.*;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Paused, as the phone pauses the MIDlet, the game keeps its clock running without
 * drawing and saves at the end of the day; resumed, it plays on the map again.
 */
public class PauseTest {

    @Test
    public void pausedTheGameRunsOnAndSavesEachDay() throws Throwable {
        final GameCanvas canvas = Phone.canvas();
        MenuTest.home();
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet());
        phone.pauseApp();
        Thread.sleep(300);
        canvas.visible = false;
        // the last hour of day 10 comes up; paused, an hour lasts ten seconds
        GameCanvas.corpStats[3] = 239;
        GameCanvas.clockUnits = 23990;
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return GameCanvas.corpStats[3] == 240; }
        }, 10000);
        Thread.sleep(300);
        assertEquals(240, GameCanvas.corpStats[3]);
        RecordStore store = RecordStore.openRecordStore("SAVE", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // the date follows the tiles, stations, trains and stats
        saved.skipBytes(4096 + 16 * 13 * 4 + 20 * 115 + 25 * 4);
        assertEquals(240, saved.readInt());

        assertFalse(canvas.visible);
        phone.startApp();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return canvas.visible && GameCanvas.corpStats[3] > 241; }
        }, 10000);
    }
}
