import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromMainMenu() throws Throwable {
        final A504i midlet = Phone.midlet();
        final GameCanvas canvas = StartTest.mainMenu();
        Phone.press(-3);
        // The key is pressed on its own thread: once the MIDlet is destroyed, the
        // device serves no more repaints.
        new Thread() {
            public void run() {
                canvas.keyPressed(-5);
            }
        }.start();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return MIDletBridge.getMIDletContext(midlet) == null; }
        }, 5000);
    }
}
