/*
 * Holds one grid cell's block and drives it through a small state machine. Positive states are
 * block types 1 to 9, with delay as the remaining hits, and 0 is empty. Negative states are
 * transitions: -100 flashes then empties, -101 and -102 hide and later restore a type-3 block,
 * -103 counts down a fuse before blasting, and -104 waits for the blast animation. hit and attack
 * change state and repaint into board.screenImage through changeState. drawCell, called from
 * Board.updateCells, draws sprites and advances the timed states.
 */
import javax.microedition.lcdui.Graphics;

public class Cell {
    private Board board;
    public int posX;
    public int posY;
    private Frame image;
    public int state;
    public int delay;
    public int row;
    public int column;
    public int bonus = 0;
    /**
     * Per-cell playback copies of board.effectSprites, created on first use, so cells animate
     * independently while sharing frames.
     */
    private Anim[] unitSprites = new Anim[4];
    /**
     * At most one effect plays at a time. This is null when the cell is idle.
     */
    private Anim currentSprite;

    public Cell(Board board, int x, int y, int col, int row) {
        this.board = board;
        this.posX = x;
        this.posY = y;
        this.column = col;
        this.row = row;
    }

    public void drawCell() {
        if (this.currentSprite != null && !this.currentSprite.finished) {
            // Centres the current frame in the cell using the cell size, not the block image.
            this.currentSprite.draw(this.posX + (this.board.cellWidth >> 1) - (this.currentSprite.frames[this.currentSprite.frameIndex].width >> 1), this.posY + (this.board.cellHeight >> 1) - (this.currentSprite.frames[this.currentSprite.frameIndex].height >> 1));
        }

        this.updateState();
    }

    public void updateState() {
        switch (this.state) {
            // Blast finished, so the cell becomes empty. Its image was already cleared when the
            // state was set, so nothing is repainted.
            case -104:
                if (this.currentSprite != null && this.currentSprite.finished) {
                    this.state = 0;
                    this.currentSprite = null;
                }
                break;
            // Fuse: delay counts update calls. hit(null) sets it to 6, so the blast comes on the
            // seventh update.
            case -103:
                if (this.delay == 0) {
                    this.attack();
                    this.state = -104;
                } else {
                    this.delay--;
                }
                break;
            // Once the return animation ends, the type-3 block is repainted into screenImage with
            // one hit and loses any bonus.
            case -102:
                if (this.currentSprite != null && this.currentSprite.finished) {
                    this.currentSprite = null;
                    FrameSheet.graphics = this.board.screenGraphics;
                    this.changeState(3, 1);
                    FrameSheet.graphics = GameCanvas.currentGraphics;
                    this.bonus = 0;
                }
                break;
            // Hidden type-3 block: once its vanish animation has ended, a rare random roll on an
            // idle update starts the return.
            case -101:
                if (this.currentSprite == null) {
                    if (HeroGame.randomRange(0, 2000) == 0) {
                        this.applyState(-102, 1);
                    }
                } else if (this.currentSprite.finished) {
                    this.currentSprite = null;
                }
                break;
            // The flash frame, shown for one update, is erased and the cell emptied in
            // screenImage.
            case -100:
                FrameSheet.graphics = this.board.screenGraphics;
                this.changeState(0, 0);
                FrameSheet.graphics = GameCanvas.currentGraphics;
                break;
            // Idle type-9 blocks occasionally replay the sparkle sprite.
            case 9:
                if (this.currentSprite == null) {
                    if (HeroGame.randomRange(0, 2000) == 0) {
                        this.playSprite(2);
                    }
                } else if (this.currentSprite.finished) {
                    this.currentSprite = null;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the static image into whatever FrameSheet.graphics targets, and for type 9 overlays
     * delay - 1 marks. With delay 5, marks 0..3 land at (0,0), (w,h+1), (0,h+1) and (w,0). Each
     * hit removes the last mark.
     */
    public void paintCell() {
        if (this.image != null) {
            this.image.draw(this.posX, this.posY);

            if (this.state == 9) {
                for (int i = 0; i < this.delay - 1; i++) {
                    this.board.explosionFrames[i].draw(this.posX + i % 2 * this.board.explosionFrames[i].width, this.posY + (i % 3 == 0 ? 0 : this.board.explosionFrames[i].height + 1));
                }

            }
        }

    }

    /**
     * Plays the blast sprite and hits every positive-state cell in the 3-by-3 block around this
     * one, clipped at the grid edges, with no ball. Neighbouring type-8 blocks start their own
     * fuses, so blasts spread.
     */
    public void attack() {
        HeroGame.sound.requestSound(HeroGame.soundNew, 1);
        this.playSprite(3);

        for (int currentRow = Math.max(0, this.row - 1); currentRow < Math.min(Board.rows, this.row + 2); currentRow++) {
            for (int currentCol = Math.max(0, this.column - 1); currentCol < Math.min(Board.columns, this.column + 2); currentCol++) {
                if (this.board.cells[currentRow][currentCol].state > 0 && (currentRow != this.row || currentCol != this.column)) {
                    this.board.cells[currentRow][currentCol].hit(null);
                }
            }
        }

    }

    /**
     * A ball whose state is at most 0, or whose kind is not 0, takes one hit off the block. A null
     * hitter (a blast), or a kind-0 ball with positive state, destroys the block outright and
     * scores all its remaining hits.
     */
    public void hit(Ball hitter) {
        // Read first, since every path below rewrites state.
        boolean chain = this.state == 4;

        if (hitter != null && (hitter.state <= 0 || hitter.kind != 0)) {
            // Type 5 ignores normal hits.
            if (this.state == 5) {
                HeroGame.sound.requestSound(HeroGame.soundShoot, 1);
            } else {
                this.delay--;

                if (this.state != 3) {
                    this.board.totalUnits--;
                }

                this.board.score++;

                // A type-3 block hides instead of flashing. Its delay reaches 0 here, but it never
                // counted toward totalUnits.
                if (this.state == 3) {
                    this.state = -101;
                } else if (this.delay == 0) {
                    this.state = -100;
                } else {
                    HeroGame.sound.requestSound(HeroGame.soundShoot, 1);
                    if (this.state == 9 && this.currentSprite == null) {
                        this.playSprite(2);
                    }
                }
            }
        } else {
            // Type 5 scores nothing here, yet a blast still clears it below.
            if (this.state > 0 && this.state != 5) {
                if (this.state != 3) {
                    this.board.totalUnits -= this.delay;
                }

                this.board.score += this.delay;
            }

            if (hitter == null) {
                // A type-8 block caught in a blast lights a six-update fuse instead of vanishing.
                if (this.state == 8) {
                    this.state = -103;
                    this.delay = 6;
                } else {
                    this.state = -100;
                    this.delay = 0;
                }
            } else if (hitter.state == 5) {
                this.attack();
                this.state = -104;
                this.delay = 0;
            } else {
                // A ball with state up to 2 sends a type-3 block into hiding. Any other block
                // flashes away.
                this.state = hitter.state <= 2 && this.state == 3 ? -101 : -100;
                this.delay = 0;
            }
        }

        // A type-4 block, however it was hit, flashes out and sets off the lowest type-8 block on
        // the board, the leftmost one in that row.
        if (chain) {
            this.state = -100;

            // detonate the lowest block of type 8
            for (int rowIdx = Board.rows - 1; rowIdx >= 0; --rowIdx) {
                int col;
                for (col = 0; col < Board.columns; ++col) {
                    if (this.board.cells[rowIdx][col].state == 8) {
                        // Counted and cleared as a caught type 8 block, then it blasts at once.
                        this.board.cells[rowIdx][col].hit(null);
                        this.board.cells[rowIdx][col].attack();
                        this.board.cells[rowIdx][col].applyState(-104, 0);
                        break;
                    }
                }

                // A match was found, so the row scan stops too.
                if (col < Board.columns) {
                    break;
                }
            }
        }

        // changeState draws through FrameSheet.graphics, so it must target screenImage here and is
        // then pointed back at the canvas.
        FrameSheet.graphics = this.board.screenGraphics;
        this.changeState(this.state, this.delay);
        FrameSheet.graphics = GameCanvas.currentGraphics;

        // Only kind-0 balls release the bonus, at the cell's top-left, and it is cleared so it is
        // released only once.
        if (hitter != null && hitter.kind == 0 && this.bonus > 0) {
            this.board.paddle.spawnEffect(this.bonus, this.posX, this.posY);
            this.bonus = 0;
        }

    }

    /**
     * Erases the old image by copying the same rectangle from the bare background buffer, then
     * applies and paints the new state. Callers point FrameSheet.graphics at screenGraphics first.
     */
    public void changeState(int newState, int newDelay) {
        if (this.image != null) {
            FrameSheet.graphics.setClip(this.posX, this.posY, this.image.width, this.image.height);
            FrameSheet.graphics.drawImage(this.board.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            FrameSheet.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }

        this.applyState(newState, newDelay);
        this.paintCell();
    }

    /**
     * finished is cleared before restart, so drawCell treats the sprite as playing at once.
     */
    private void playSprite(int spriteIndex) {
        if (this.unitSprites[spriteIndex] == null) {
            this.unitSprites[spriteIndex] = new Anim();
            this.unitSprites[spriteIndex].frames = this.board.effectSprites[spriteIndex].frames;
        }

        this.currentSprite = this.unitSprites[spriteIndex];
        this.currentSprite.finished = false;
        this.currentSprite.restart();
    }

    /**
     * Sets state, delay and image without repainting, and starts sounds and effect sprites for the
     * transitional states.
     */
    public void applyState(int newState, int newDelay) {
        this.state = newState;
        this.delay = newDelay;
        switch (newState) {
            case -104:
            case -103:
            case 0:
                this.image = null;
                break;
            case -102:
                this.image = null;
                this.playSprite(1);
                break;
            case -101:
                this.image = null;
                HeroGame.sound.requestSound(HeroGame.soundSensor, 1);
                this.playSprite(0);
                break;
            case -100:
                this.image = this.board.blockFrames[0];
                HeroGame.sound.requestSound(HeroGame.soundBoom, 1);
                break;
            case 1:
                // Delay 2 picks frame 0 and delay 1 picks frame 1. Type 2 maps delays 3, 2, 1 to
                // frames 0, 1, 2, so the art changes as hits land.
                this.image = this.board.lightFrames[2 - newDelay];
                break;
            case 2:
                this.image = this.board.hitFrames[3 - newDelay];
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Types 3 to 9 keep one frame whatever the delay. Type 9 shows damage through the
                // overlays in paintCell.
                this.image = this.board.blockFrames[newState];
                HeroGame.sound.requestSound(HeroGame.soundShoot, 1);
                break;
            default:
                break;
        }

    }
}
