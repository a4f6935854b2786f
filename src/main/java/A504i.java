import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class A504i extends MIDlet {

    public GameCanvas gameCanvas;

    public Display display;

    public Timer timer;

    public A504i() throws Throwable{
        try {
            gameCanvas = new GameCanvas(this);
            // The flag is set before the canvas is shown; the startup repaint task clears it on
            // its fourth run.
            gameCanvas.showingLogo=true;
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
        } catch(Exception e) {
            System.out.println(e);
        }
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void pauseApp() {
        // Cleared again in startApp, so this flag is true only while paused.
        GameCanvas.autoSaveFlags[1] = true;
        // startApp starts a new timer on resume.
        timer.cancel();
    }

    protected void startApp() {
        GameCanvas.autoSaveFlags[1] = false;
        //The timer task (RepaintTask) calls repaint() and serviceRepaints()
        //on the gameCanvas once every second, starting immediately.
        timer = new Timer();
        timer.schedule(new RepaintTask(gameCanvas, 0), 0, 1000);
    }
}
