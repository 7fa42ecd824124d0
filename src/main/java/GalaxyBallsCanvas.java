/*
 * A full-screen canvas that drives GalaxyBallsEngine. A worker thread repaints about every 50 ms
 * while the canvas is shown, and paint hands the Graphics to the engine's render. Key events
 * become engine state changes or movement calls. The engine is built with this canvas, and both
 * sides write its state, repaintNeeded and held flags without locking. Frames appear only after
 * startThread, and stopThread ends the loop by clearing the thread reference.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

class GalaxyBallsCanvas extends Canvas implements Runnable {

    public final GalaxyBallsMIDlet midlet;
    public final Display display;
    public final GalaxyBallsEngine engine;
    /**
     * run compares its own thread with this field each frame, so nulling or replacing it ends the
     * old loop; volatile makes that write visible to the worker thread.
     */
    private volatile Thread thread = null;
    /**
     * Both soft-key codes are used as switch case labels in keyPressed, so they must stay final
     * with constant initializers.
     */
    private final int softKeyLeft = -6;
    private final int softKeyRight = -7;
    private final int frameDelay = 50;
    private long frameStart = 0L;
    private long frameTime = 0L;
    public boolean keysLocked = false;

    public GalaxyBallsCanvas(GalaxyBallsMIDlet midlet, Display display) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.display = display;
        this.engine = new GalaxyBallsEngine(this);
    }

    protected void showNotify() {
        if (this.engine != null) {
            // Sets display light 0 to full level each time the canvas becomes visible.
            DeviceControl.setLights(0, 100);
            this.engine.repaintNeeded = true;
            this.display.callSerially(this);
        }
    }

    protected void hideNotify() {
        if (this.engine != null) {
            // Whenever the canvas is hidden, the current state is left through the engine and
            // state becomes 2.
            this.engine.leaveState(this.engine.state);
            this.engine.state = 2;
        }
    }

    public void startThread() {
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void stopThread() {
        // In state 1 progress is neither saved nor released; only the loop is stopped.
        if (this.engine.state != 1) {
            this.engine.leaveState(this.engine.state);
            this.engine.state = 2;
            this.engine.saveProgress();
            this.engine.releaseResources();
        }

        this.thread = null;
    }

    public void vibrate() {
        try {
            this.display.vibrate(200);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    public void run() {
        Thread currentThread = Thread.currentThread();

        try {
            while(currentThread == this.thread) {
                this.frameStart = System.currentTimeMillis();
                if (this.isShown()) {
                    this.repaint();
                }

                // sleep for the rest of the 50 ms frame
                this.frameTime = System.currentTimeMillis() - this.frameStart;
                // A frame that took 12 ms waits 38 ms, while one taking 50 ms or more starts the
                // next at once; wait needs the monitor, hence the synchronized block.
                if (this.frameTime < this.frameDelay) {
                    synchronized(this) {
                        this.wait(this.frameDelay - this.frameTime);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    public void paint(Graphics g) {
        this.engine.render(g);
    }

    protected void keyReleased(int keyCode) {
        // Releasing any key clears all four held flags, whichever key it was.
        this.engine.fireHeld = false;
        this.engine.leftHeld = false;
        this.engine.rightHeld = false;
        this.engine.downHeld = false;
    }

    protected void keyPressed(int keyCode) {
        // While keysLocked is true every press is ignored; it is set when state 0 is left with the
        // left soft key.
        if (!this.keysLocked) {
            if (this.engine.state == 0) {
                if (keyCode == this.softKeyRight) {
                    this.engine.state = 2;
                } else if (keyCode == this.softKeyLeft) {
                    this.engine.state = this.engine.playState;
                    this.engine.repaintNeeded = true;
                    this.keysLocked = true;
                }

            } else if (this.engine.state == 3) {
                if (keyCode == this.softKeyRight) {
                    this.engine.state = 2;
                }

            } else if (this.engine.state == 1) {
                this.engine.confirmAction();
                this.engine.state = 2;
            } else {
                // Digit keys 2, 4, 5 or 8, and 6 arrive as character codes 50 to 56; '2' calls
                // moveUpKey, not moveUp. Any other key falls back to the MIDP game actions UP,
                // LEFT, RIGHT and DOWN.
                switch(keyCode) {
                case softKeyRight:
                case softKeyLeft:
                    this.engine.leaveState(this.engine.state);
                    this.engine.state = 2;
                    break;
                case 50:
                    this.engine.moveUpKey();
                    break;
                case 52:
                    this.engine.moveLeft();
                    break;
                case 53:
                case 56:
                    this.engine.moveDown();
                    break;
                case 54:
                    this.engine.moveRight();
                    break;
                default:
                    switch(this.getGameAction(keyCode)) {
                    case 1:
                        this.engine.moveUp();
                        break;
                    case 2:
                        this.engine.moveLeft();
                        break;
                    case 5:
                        this.engine.moveRight();
                        break;
                    case 6:
                        this.engine.moveDown();
                    }
                }

            }
        }
    }
}
