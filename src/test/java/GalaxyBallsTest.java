/*
 * Launches the MIDlet once in a headless emulator with memory-backed record storage, then drives
 * fresh engines through canvas key presses and rendered frames and checks engine fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class GalaxyBallsTest {

    /**
     * Each test builds a new canvas that shares this one's midlet and display.
     */
    static GalaxyBallsCanvas shown;
    GalaxyBallsEngine e = this.game();

    @BeforeClass
    public static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GalaxyBallsMIDlet"});
        // Busy-waits until the emulated MIDlet has made its canvas current.
        while (shown == null) {
            shown = (GalaxyBallsCanvas)Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
    }

    GalaxyBallsEngine game() {
        return new GalaxyBallsCanvas(shown.midlet, shown.display).engine;
    }

    /**
     * Each render runs one tick while the engine is in play, so frames act as time steps.
     */
    void press(int key, int frames) {
        this.e.canvas.keyPressed(key);
        for (int i = 0; i < frames; i++) {
            this.e.render(Image.createImage(176, 208).getGraphics());
        }
    }

    @Test
    public void startShowsTitle() {
        assertEquals(0, shown.engine.state);
    }

    @Test
    public void keysMoveAndTurnPiece() {
        this.press(-6, 0);
        this.press(54, 1);
        assertEquals(2, this.e.pieceX);
        this.press(52, 8);
        this.press(54, 0);
        assertEquals(1, this.e.pieceX);
        this.e.piece = new byte[] {1, 2, 3};
        this.press(50, 0);
        assertArrayEquals(new byte[] {3, 1, 2}, this.e.piece);
    }

    @Test
    public void runsVanishUntilGalaxyCleared() {
        this.press(-6, 1);
        // the 2s vanish, then the 1 falls into a run of 1s
        byte[] b = this.e.board = new byte[72];
        b[66] = b[67] = 1;
        b[68] = 2;
        this.e.piece = new byte[] {1, 2, 2};
        // The piece comes to rest with its bottom ball on cell 68, at pieceY 8, so column 2 reads
        // 2, 2, 2 in rows 9 to 11.
        this.press(56, 11);
        assertEquals(3, this.e.state);
    }

    @Test
    public void blockedEntryEndsGame() {
        // Cell 8 is row 1, column 2, just under the entering piece's bottom ball, so the tenth
        // frame's gravity step finds no room while pieceY is -2.
        this.e.board[8] = 1;
        this.press(-6, 10);
        assertEquals(1, this.e.state);
        this.press(53, 0);
        assertEquals(0, this.e.board[8]);
        assertEquals(2, this.e.state);
    }

    @Test
    public void stopSavesOutsideGameOver() {
        this.e.canvas.stopThread();
        GalaxyBallsEngine next = this.game();
        // The new engine loads record 1, which the stop just wrote.
        assertArrayEquals(this.e.board, next.board);
        next.state = 1;
        next.board[0] = 1;
        next.canvas.stopThread();
        // The in-memory change to board[0] made while in state 1 is not found in the store, whose
        // board came from a fresh fill with an empty top row.
        assertEquals(0, this.game().board[0]);
    }
}
