import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// GarooAdventure — the MIDlet the host starts: shows the canvas and runs the game loop
public class GarooAdventure extends MIDlet implements Runnable {

    // The game canvas
    AdventureCanvas canvas;

    // Whether the game loop keeps running
    private boolean running;

    protected void startApp() {
        if (canvas == null) {
            canvas = new AdventureCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    // Game loop: one frame, then sleep the canvas's frame delay in milliseconds.
    public void run() {
        while (running) {
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                Thread.sleep(canvas.frameDelay);
            } catch (InterruptedException e) {
            }
        }
    }
}
