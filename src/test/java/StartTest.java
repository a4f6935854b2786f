/*
 * Waits through the logos to the main menu, then checks that -3 moves the selection to item 3 and
 * -4 moves it to item 0.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {

    /**
     * Other tests call this too. It fails after 6 s unless the menu shows and its image has
     * loaded.
     */
    static GameCanvas mainMenu() throws Throwable {
        final GameCanvas canvas = Phone.canvas();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() { return canvas.showingMenu && canvas.menuImage != null; }
        }, 6000);
        return canvas;
    }

    @Test
    public void logosThenMainMenu() throws Throwable {
        assertTrue(Phone.canvas().showingLogo);
        GameCanvas canvas = mainMenu();
        assertEquals(4, canvas.logoIndex);
        Phone.press(-3);
        assertEquals(3, canvas.menuItem);
        Phone.press(-4);
        assertEquals(0, canvas.menuItem);
    }
}
