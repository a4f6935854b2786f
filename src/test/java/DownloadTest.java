/*
 * Runs the main menu's map download twice against the loopback port in Phone.mapServerPort. The
 * first run has nothing listening there: it ends on the failure screen, and select returns to the
 * main menu. The second run starts the stub MapServer over stubs/maps and fetches map s.2. The
 * first 4096 bytes of record 1 in the store "SAVE" must match that file, and the funds copied
 * between the runs must be unchanged.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class DownloadTest {
    @Test
    public void downloadsAMapFromTheMapServer() throws Throwable {
        final GameCanvas canvas = StartTest.mainMenu();

        // The map server is down: the failure screen, then select returns to the main menu.
        Phone.press(-4);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(canvas.downloadFailed);
        Phone.press(-5);
        assertTrue(canvas.showingMenu);
        int[] funds = Arrays.copyOfRange(GameCanvas.stats, 2, 4);

        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/MapServer.java", "" + Phone.mapServerPort, "stubs/maps").inheritIO().start();
        try {
            // Keeps connecting until the stub process accepts, for up to 30 s, because start()
            // returns before the server is listening.
            Phone.waitFor(new Phone.Condition() {
                public boolean met() {
                    try {
                        new Socket("127.0.0.1", Phone.mapServerPort).close();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
            }, 30000);
            // Map s.2: down twice in the list.
            Phone.press(-4);
            Phone.press(-5);
            Phone.press(-2);
            Phone.press(-2);
            Phone.press(-5);
            assertTrue(canvas.downloadSucceeded);
        } finally {
            // In finally, so the server process is ended even when an assertion or wait fails.
            server.destroy();
        }
        byte[] map = Files.readAllBytes(new File("stubs/maps/s.2").toPath());
        RecordStore store = RecordStore.openRecordStore("SAVE", false);
        byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // The saved game holds the map's tiles, and the player's funds are kept.
        assertArrayEquals(Arrays.copyOf(map, 4096), Arrays.copyOf(saved, 4096));
        assertArrayEquals(funds, Arrays.copyOfRange(GameCanvas.stats, 2, 4));
    }
}
