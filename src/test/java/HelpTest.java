/*
 * From the main menu, two presses of -4 and then select open the help. After eight more presses of
 * -4 the page is 6, -3 turns back to page 5, and -7 returns to the menu.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesAndBack() throws Throwable {
        GameCanvas canvas = StartTest.mainMenu();
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-5);
        assertTrue(canvas.showingHelp);
        assertNotNull(GameCanvas.nextPageImage);
        for (int i = 0; i < 8; i++) {
            Phone.press(-4);
        }
        assertEquals(6, canvas.helpPage);
        Phone.press(-3);
        assertEquals(5, canvas.helpPage);
        Phone.press(-7);
        assertTrue(canvas.showingMenu);
        assertFalse(canvas.showingHelp);
    }
}
