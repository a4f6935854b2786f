import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet A504i once per test run in MicroEmulator's headless device, as the
 * phone would, and presses keys on its canvas.
 */
public class Phone {

    public interface Condition {
        boolean met() throws Throwable;
    }

    private static A504i midlet;

    /** A free loopback port; the MIDlet's Map-Server setting points at it. */
    public static int mapServerPort;

    public static synchronized A504i midlet() throws Throwable {
        if (midlet == null) {
            ServerSocket socket = new ServerSocket(0);
            mapServerPort = socket.getLocalPort();
            socket.close();
            File jad = File.createTempFile("a504i", ".jad");
            jad.deleteOnExit();
            FileWriter writer = new FileWriter(jad);
            writer.write("Map-Server: http://127.0.0.1:" + mapServerPort + "\n");
            writer.close();
            Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "A504i"});
            waitFor(new Condition() {
                public boolean met() {
                    return MIDletBridge.getCurrentMIDlet() instanceof A504i;
                }
            }, 10000);
            midlet = (A504i) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static GameCanvas canvas() throws Throwable {
        return midlet().gameCanvas;
    }

    /** Presses and releases one key, as the device does. */
    public static void press(int keyCode) throws Throwable {
        canvas().keyPressed(keyCode);
        canvas().keyReleased(keyCode);
    }

    public static void waitFor(Condition condition, long millis) throws Throwable {
        long end = System.currentTimeMillis() + millis;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
