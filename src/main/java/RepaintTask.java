import java.util.TimerTask;

import javax.microedition.lcdui.Image;

public class RepaintTask extends TimerTask {

    public GameCanvas gameCanvas;
    public int mode;

    public RepaintTask(GameCanvas gameCanvas, int mode){
        //reference to gamecanvas is stored in a field in order to be able to call
        //repaint() and serviceRepaints() methods later on, when the task is executed
        this.gameCanvas=gameCanvas;
        this.mode=mode;
        // Every new task resets the state counter that mode 1 advances.
        this.gameCanvas.loadingFrame=0;
    }

    public void run() {
        //there are two different modes. In mode 0 the canvas is repainted on each of the
        //first three runs; on the fourth run the task cancels itself, the title image is
        //loaded and the canvas is repainted. In mode 1 the state counter is advanced and
        //a region of the canvas is repainted.
        if (mode==0){
            gameCanvas.logoIndex++;
            if (gameCanvas.logoIndex==1 || gameCanvas.logoIndex==2 || gameCanvas.logoIndex==3){
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();                
            }
            else if (gameCanvas.logoIndex==4){
                gameCanvas.showingLogo=false;
                System.gc();
                // cancel() only stops later runs; this run still loads the image and repaints.
                // With startApp's one-second period, this is about three seconds after the first
                // run.
                this.cancel();
                gameCanvas.showingMenu=true;
                gameCanvas.menuItem=0;
                try{
                    gameCanvas.menuImage=Image.createImage("/title.png");
                }
                catch (Exception e){
                    // On failure the error is printed and the repaint below still runs.
                    System.out.println("MAINMENU: " + e);
                }
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
            }
        }
        else if (mode==1){
            gameCanvas.loadingFrame++;
            // Covers x 60 to 119 and y 15 to 74.
            gameCanvas.repaint(60, 15, 60, 60);
            gameCanvas.serviceRepaints();
        }
    }

}
