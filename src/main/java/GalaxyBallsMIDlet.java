/*
 * Builds a new canvas and starts its thread each time the MIDlet starts, and stops the thread on
 * pause or destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GalaxyBallsMIDlet extends MIDlet {

    private GalaxyBallsCanvas canvas;

    protected void startApp() {
        this.canvas = new GalaxyBallsCanvas(this, Display.getDisplay(this));
        this.canvas.display.setCurrent(this.canvas);
        this.canvas.startThread();
    }

    protected void pauseApp() {
        this.canvas.stopThread();
    }

    public void destroyApp(boolean unconditional) {
        this.canvas.stopThread();
    }
}
