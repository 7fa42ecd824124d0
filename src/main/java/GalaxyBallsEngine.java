/*
 * Runs a falling-ball puzzle on a 6-by-12 grid and saves the grid to a record store. A three-ball
 * column drops from the top, and held keys shift or rotate it. When it lands, its balls join the
 * grid, and runs of three matching colours vanish in repeated passes until none remain. render is
 * driven once per frame: in the play state it first advances the game by one tick, then draws the
 * grid and the falling piece. The state field selects between the title, game over, exit, cleared
 * and play screens.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

class GalaxyBallsEngine {

    /**
     * Indexed by cell value: 0 is the background and the colour of empty cells, and 1 to 4 are the
     * ball colours that randomize produces.
     */
    private static final int[] COLOURS = {0x000022, 0xFF3030, 0x30FF30, 0x3070FF, 0xFFFF30};
    public final GalaxyBallsCanvas canvas;
    /**
     * Also indexes the words table in render; setting it to 2 makes the next render shut the
     * MIDlet down.
     */
    public int state = 0;
    public int playState = 4;
    public boolean repaintNeeded = true;
    public boolean fireHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean downHeld = false;
    // cell = row * 6 + column
    byte[] board;
    /**
     * Colours from top to bottom: piece[i] sits at row pieceY + i in column pieceX.
     */
    byte[] piece = new byte[3];
    int pieceX;
    int pieceY;
    private int frame;
    private final Random random = new Random();
    private RecordStore store;

    public GalaxyBallsEngine(GalaxyBallsCanvas canvas) {
        this.canvas = canvas;
        // The board is built first so it exists even if the store fails; a saved record then
        // overwrites it in place.
        this.confirmAction();
        try {
            this.store = RecordStore.openRecordStore("GalaxyBalls", true);
            if (this.store.getNumRecords() > 0) {
                this.store.getRecord(1, this.board, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void randomize(byte[] cells, int from) {
        for (int i = from; i < cells.length; i++) {
            cells[i] = (byte)(1 + this.random.nextInt(4));
        }
    }

    private void newPiece() {
        this.randomize(this.piece, 0);
        this.pieceX = 2;
        // At -2, only the bottom ball is on the board (row 0); the upper two lie above it.
        this.pieceY = -2;
    }

    public void confirmAction() {
        this.board = new byte[72];
        // Cells 48 to 71 are the bottom four rows; clearRuns then removes any runs that the random
        // fill made.
        this.randomize(this.board, 48);
        this.clearRuns();
        this.newPiece();
    }

    public void saveProgress() {
        try {
            // Record 1 is the only record used, holding all 72 cells.
            if (this.store.getNumRecords() == 0) {
                this.store.addRecord(this.board, 0, 72);
            } else {
                this.store.setRecord(1, this.board, 0, 72);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseResources() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void leaveState(int state) {
        this.fireHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.downHeld = false;
    }

    public void moveUp() {
        // Rotates so the bottom ball moves to the top, e.g. {1, 2, 3} becomes {3, 1, 2}.
        this.piece = new byte[] {this.piece[2], this.piece[0], this.piece[1]};
    }

    public void moveUpKey() {
        this.fireHeld = true;
        this.moveUp();
    }

    public void moveLeft() {
        this.leftHeld = true;
        if (this.fits(this.pieceX - 1, this.pieceY)) {
            this.pieceX--;
        }
    }

    public void moveRight() {
        this.rightHeld = true;
        if (this.fits(this.pieceX + 1, this.pieceY)) {
            this.pieceX++;
        }
    }

    public void moveDown() {
        this.downHeld = true;
    }

    /**
     * Tests only the cell under the piece's lowest ball, at row y + 2; e.g. fits(2, -1) checks
     * cell 8.
     */
    private boolean fits(int x, int y) {
        return x >= 0 && x < 6 && y + 2 < 12 && this.board[(y + 2) * 6 + x] == 0;
    }

    private void tick() {
        this.frame++;
        // Held left, right and fire repeat once every 4 frames.
        if (this.frame % 4 == 0) {
            if (this.leftHeld) {
                this.moveLeft();
            }
            if (this.rightHeld) {
                this.moveRight();
            }
            if (this.fireHeld) {
                this.moveUp();
            }
        }
        // Gravity acts every 10th frame, or every frame while down is held.
        if (this.frame % 10 != 0 && !this.downHeld) {
            return;
        }
        if (this.fits(this.pieceX, this.pieceY + 1)) {
            this.pieceY++;
        } else if (this.pieceY < 0) {
            this.state = 1;
            this.repaintNeeded = true;
            this.canvas.vibrate();
        } else {
            for (int i = 0; i < 3; i++) {
                this.board[(this.pieceY + i) * 6 + this.pieceX] = this.piece[i];
            }
            // A count of zero means every ball vanished.
            if (this.clearRuns() == 0) {
                this.state = 3;
            }
            this.repaintNeeded = true;
            this.newPiece();
        }
    }

    private int clearRuns() {
        boolean found;
        int left;
        do {
            boolean[] marks = new boolean[72];
            found = false;
            for (int i = 0; i < 72; i++) {
                // i % 6 < 4 keeps a horizontal triple inside one row, and i < 60 keeps i + 12
                // within the grid; longer runs are marked by overlapping triples.
                found |= i % 6 < 4 && this.mark(marks, i, 1);
                found |= i < 60 && this.mark(marks, i, 6);
            }
            byte[] fallen = new byte[72];
            // to[c] is the next free cell in column c, starting at the bottom row; scanning from
            // 71 upward keeps each column's order.
            int[] to = {66, 67, 68, 69, 70, 71};
            left = 0;
            for (int from = 71; from >= 0; from--) {
                if (this.board[from] != 0 && !marks[from]) {
                    fallen[to[from % 6]] = this.board[from];
                    to[from % 6] -= 6;
                    left++;
                }
            }
            this.board = fallen;
        } while (found);
        return left;
    }

    private boolean mark(boolean[] marks, int i, int step) {
        byte colour = this.board[i];
        if (colour != 0 && this.board[i + step] == colour && this.board[i + 2 * step] == colour) {
            marks[i] = marks[i + step] = marks[i + 2 * step] = true;
            return true;
        }
        return false;
    }

    public void render(Graphics g) {
        if (this.state == 2) {
            this.canvas.midlet.destroyApp(true);
            this.canvas.midlet.notifyDestroyed();
            return;
        }
        if (this.state == this.playState) {
            this.tick();
        }
        int w = this.canvas.getWidth();
        int h = this.canvas.getHeight();
        // Text is drawn only after a state change sets repaintNeeded; the grid below is redrawn
        // every frame in play.
        if (this.repaintNeeded) {
            this.repaintNeeded = false;
            this.canvas.keysLocked = false;
            g.setColor(COLOURS[0]);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            // Indexed by state, so states 2 and 4 draw no caption.
            String[] words = {"GALAXY BALLS", "GAME OVER", "", "GALAXY CLEARED", ""};
            g.drawString(words[this.state], w / 2, h / 2, Graphics.HCENTER | Graphics.BASELINE);
            if (this.state == 0) {
                g.drawString("Play", 0, h, Graphics.LEFT | Graphics.BOTTOM);
            }
            g.drawString("Exit", w, h, Graphics.RIGHT | Graphics.BOTTOM);
        }
        if (this.state == this.playState) {
            // The cell size fits 6 columns and 12 rows with 40 pixels spare; e.g. 176 by 208 gives
            // min(29, 14) = 14 and left = 46.
            int size = Math.min(w / 6, (h - 40) / 12);
            int left = (w - 6 * size) / 2;
            for (int i = 0; i < 75; i++) {
                // Indices 72 to 74 stand for the piece's balls; negative cells lie above the board
                // and are skipped.
                int cell = i < 72 ? i : (this.pieceY + i - 72) * 6 + this.pieceX;
                if (cell >= 0) {
                    // Empty cells are painted in colour 0, which erases the piece's previous
                    // position.
                    g.setColor(COLOURS[i < 72 ? this.board[i] : this.piece[i - 72]]);
                    g.fillArc(left + cell % 6 * size, 20 + cell / 6 * size, size, size, 0, 360);
                }
            }
        }
    }
}
