import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    public static Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public boolean enabled = true;
    public boolean pending = false;
    // true once the game screen has been painted
    public boolean gameScreenShown = true;
    public static Image nextPageImage;
    public static Image prevPageImage;
    public int helpPage = 0;
    public int mapSelection = 0;
    public boolean showingLogo = false;
    public boolean showingMenu = false;
    public int menuItem = 0;
    public Image menuImage;
    public boolean showingMapList = false;
    public boolean showingHelp = false;
    public boolean downloading = false;
    public boolean downloadSucceeded = false;
    public boolean downloadFailed = false;
    // which logo screen is shown: 1, 2 or 3
    public int logoIndex = 0;
    public static Image gameImage;

    /**
     * The first set flag in this order decides the screen, so if several are set, the earlier
     * branch wins. gameScreenShown is cleared here and set again only when the game image is
     * actually drawn.
     */
    public void paint(Graphics graphics) {
        gameScreenShown = false;
        graphics.setFont(font);
        // Each logo image is reloaded from the JAR on every repaint. If loading fails, the error
        // is printed and the white fill stays. A logoIndex outside 1 to 3 paints nothing.
        if (showingLogo) {
            try {
                if (logoIndex == 1) {
                    graphics.setColor(255, 255, 255);
                    // The screen size 176x208 is fixed throughout; other displays are not scaled.
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(Image.createImage("/mon.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                } else if (logoIndex == 2) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(Image.createImage("/COTA.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                } else if (logoIndex == 3) {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(Image.createImage("/nv60.png"), 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {
                System.out.println("LOGO: " + e);
            }
            return;
        }
        if (showingMenu) {
            graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0, 0, 0);
            if (menuItem == 0) {
                graphics.drawString("\u5f00\u59cb\u6e38\u620f", 56, 131, Graphics.TOP | Graphics.LEFT);
            } else if (menuItem == 1) {
                graphics.drawString("\u4e0b\u8f7d\u5730\u56fe", 56, 131, Graphics.TOP | Graphics.LEFT);
            } else if (menuItem == 2) {
                graphics.drawString("\u6e38\u620f\u5e2e\u52a9", 56, 131, Graphics.TOP | Graphics.LEFT);
            } else if (menuItem == 3) {
                graphics.drawString("\u9000\u51fa\u6e38\u620f", 56, 131, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (showingMapList) {
            // highlighted row on screen; the list scrolls once the selection passes row 6
            int selectedRow = mapSelection;
            if (selectedRow > 6) {
                selectedRow = 6;
            }
            graphics.setFont(font);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 255);
            // The bar's y uses the same 45 + 20*row formula as the text rows, so it sits behind
            // the selected entry.
            graphics.fillRect(40, 45 + selectedRow * 20, 98, 18);
            graphics.setColor(255, 255, 255);
            drawCenteredText(graphics, "\u5730\u56fe\u4e0b\u8f7d", 20);
            for (int row = 0; row < 7; row++) {
                // The window shows seven entries, ending at the selection once it is past row 6.
                // For example, with mapSelection 9 it draws entries 3 to 9. The array therefore
                // needs at least max(mapSelection, 6) + 1 entries.
                drawCenteredText(graphics, a_3[row + mapSelection - selectedRow], 45 + 20 * row);
            }
            return;
        }
        if (showingHelp) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            // Page 0 has only a next arrow, page 6 only a previous one, and pages 1 to 5 have
            // both.
            if (helpPage == 0) {
                graphics.drawImage(nextPageImage, 110, 170, Graphics.TOP | Graphics.LEFT);
            } else if (helpPage == 6) {
                graphics.drawImage(prevPageImage, 60, 170, Graphics.TOP | Graphics.LEFT);
            } else if (helpPage > 0 && helpPage < 6) {
                graphics.drawImage(nextPageImage, 110, 170, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(prevPageImage, 60, 170, Graphics.TOP | Graphics.LEFT);
            }
            // each help page holds 10 entries, of which the first 9 are drawn; the last drawn line is red
            for (int line = 0; line < 9; line++) {
                if (line == 8) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                // Page 6 reads entries 60 to 68, so at least 69 entries are needed. The centering
                // matches drawCenteredText.
                int x = 88 - font.stringWidth(b_2[line + helpPage * 10]) / 2;
                graphics.drawString(b_2[line + helpPage * 10], x, 18 * line + 20, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        if (downloading) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            graphics.setColor(255, 255, 255);
            drawCenteredText(graphics, "A\u5217\u8f66", 45);
            drawCenteredText(graphics, "\u5730\u56fe\u6587\u4ef6\u4e0b\u8f7d\u4e2d", 65);
            drawCenteredText(graphics, "\u8bf7\u7b49\u5f85", 85);
            return;
        }
        if (downloadSucceeded) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 255);
            // This bar sits behind the button text drawn at y 125.
            graphics.fillRect(40, 123, 98, 18);
            graphics.setColor(255, 255, 255);
            drawCenteredText(graphics, "A\u5217\u8f66", 45);
            drawCenteredText(graphics, "\u5730\u56fe\u6587\u4ef6\u4e0b\u8f7d\u6210\u529f", 65);
            drawCenteredText(graphics, "\u8bf7\u5148\u91cd\u65b0\u542f\u52a8\u6e38\u620f", 85);
            drawCenteredText(graphics, "\u786e\u5b9a", 125);
            return;
        }
        if (downloadFailed) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            graphics.setColor(0, 0, 255);
            graphics.fillRect(40, 123, 98, 18);
            graphics.setColor(255, 255, 255);
            drawCenteredText(graphics, "A\u5217\u8f66", 45);
            drawCenteredText(graphics, "\u5730\u56fe\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25", 65);
            drawCenteredText(graphics, "\u6309\u786e\u5b9a\u952e\u8fd4\u56de\u4e3b\u754c\u9762", 85);
            drawCenteredText(graphics, "\u786e\u5b9a", 125);
            return;
        }
        graphics.drawImage(gameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        gameScreenShown = true;
    }

    private void drawCenteredText(Graphics g, String text, int y) {
        // Half the fixed 176 width is 88, so a 40-pixel string starts at x 68.
        g.drawString(text, (176 >> 1) - (font.stringWidth(text) >> 1), y, Graphics.LEFT | Graphics.TOP);
    }
}
