import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    @Test
    public void logosThenMainMenu() throws Throwable {
        final GameCanvas canvas = Phone.canvas();
        assertTrue(canvas.showingLogo);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return canvas.showingMenu; }
        }, 6000);
        assertEquals(4, canvas.logoIndex);
        Phone.press(-4);
        assertEquals(1, canvas.menuItem);
    }
}
