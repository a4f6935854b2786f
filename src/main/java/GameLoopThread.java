//Runs the game loop of the canvas on a separate thread.
public class GameLoopThread extends Thread {

    public GameCanvas gameCanvas;

    public GameLoopThread(GameCanvas gameCanvas){
        this.gameCanvas=gameCanvas;
    }
    
    /**
     * start executes on this thread, so the caller of start() is not blocked.
     */
    public void run (){
        gameCanvas.start();
    }

}
