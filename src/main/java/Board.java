/*
 * Lays out a grid of rows by columns cells, sized from the block artwork and the screen, then
 * draws the backdrop and loads rounds into it. The constructor measures cells from the flash frame
 * and shrinks them by one pixel if the grid would overflow. It then centres the grid and may pull
 * gridTop and the paddle's bottom margin up so that grid, paddle and ball fit. bufferImage holds
 * the bare background that render draws, and screenImage holds that background plus the painted
 * blocks. loadRound renders into bufferImage and copies it to screenImage before painting the
 * cells.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Board {
    /**
     * Indexed [row][col]. Every slot is filled in the constructor, and the same objects are reset
     * by loadRound for each round.
     */
    public Cell[][] cells;
    public Paddle paddle;
    public Graphics screenGraphics;
    public Image screenImage;
    public Graphics bufferGraphics;
    public Image bufferImage;
    /**
     * rows and columns also bound Cell.attack and the chain search in Cell.hit, while
     * Wanderer.isBlocked writes the 11-by-21 size in directly.
     */
    public static int rows = 21;
    public static int columns = 11;
    public static int gapY = 0;
    public static int gapX = 0;
    public int cellWidth = 15;
    public int cellHeight = 9;
    public int gridWidth;
    private int gridHeight;
    public int gridLeft = 6;
    public int gridTop = 7;
    public int score = 0;
    /**
     * Sum of the remaining hit counts of all blocks except types 3 and 5. Cell.hit lowers it as
     * blocks take damage.
     */
    public int totalUnits = 0;
    private Frame[] wallFrames;
    private Frame[] mirroredWallFrames;
    private Frame topFrame;
    public Frame[] blockFrames;
    public Frame[] lightFrames;
    public Frame[] hitFrames;
    public Frame[] explosionFrames;
    /**
     * A character's index in this string picks the block that a round file places. Any other
     * character leaves the cell empty.
     */
    private static String levelCodes = "abcdefghij";
    /**
     * Played through Cell.playSprite by index: 0 and 1 when a type-3 block vanishes and returns, 2
     * for the type-9 sparkle, 3 for a blast.
     */
    public Anim[] effectSprites;
    private int currentRound = 0;

    public Board(HeroGame game, Paddle paddle) throws IOException {
        this.wallFrames = new Frame[4];
        this.mirroredWallFrames = new Frame[4];
        this.blockFrames = new Frame[10];
        this.lightFrames = new Frame[2];
        this.hitFrames = new Frame[3];
        this.explosionFrames = new Frame[4];
        this.effectSprites = new Anim[4];

        this.paddle = paddle;
        paddle.board = this;

        // block frames
        blockFrames[0] = FrameSheet.findFrame("b_flash.png");
        blockFrames[3] = FrameSheet.findFrame("b3_0.png");
        for (int i = 4; i < 8; i++) {
            blockFrames[i] = FrameSheet.findFrame("b" + i + ".png");
        }

        blockFrames[8] = FrameSheet.findFrame("b8_0.png");
        blockFrames[9] = FrameSheet.findFrame("b9_0.png");

        // frames for block type 1
        for (int i = 0; i < 2; i++) {
            this.lightFrames[i] = FrameSheet.findFrame("b1_" + i + ".png");
        }

        // frames for block type 2
        for (int count = 0; count < 3; count++) {
            this.hitFrames[count] = FrameSheet.findFrame("b2_" + count + ".png");
        }

        // overlay frames for block type 9
        for (int index = 0; index < 4; index++) {
            this.explosionFrames[index] = FrameSheet.findFrame("b9_p" + index + ".png");
        }

        // Cells are one pixel larger than the flash frame on each axis, which leaves a pixel
        // between neighbouring blocks.
        this.cellWidth = this.blockFrames[0].width + 1;

        this.gridWidth = (this.cellWidth + gapX) * columns;

        // Only one one-pixel shrink is tried. With a 20-pixel frame, cellWidth is 21 and 11
        // columns give gridWidth 231. On a 240-pixel screen, 231 + 12 exceeds 242, so cells become
        // 20 wide and the grid 220, one pixel less per column.
        if (this.gridWidth + (this.gridLeft << 1) > GameCanvas.screenWidth + 2) {
            this.cellWidth--;
            this.gridWidth -= columns;
        }

        // Shift binds looser than minus, so this centres the grid: (240 - 220) >> 1 gives gridLeft
        // 10, replacing the initial 6.
        this.gridLeft = GameCanvas.screenWidth - this.gridWidth >> 1;

        this.cellHeight = this.blockFrames[0].height + 1;

        this.gridHeight = (this.cellHeight + gapY) * rows;

        // The same one-step shrink is applied vertically, checked against the grid height, the top
        // offset and the paddle's bottom margin.
        if (this.gridHeight + this.gridTop + paddle.bottomMargin > GameCanvas.screenHeight + 2) {
            this.cellHeight--;
            this.gridHeight -= rows;
        }

        // If the grid, the paddle inset and one ball diameter still overflow, gridTop takes the
        // spare height, held within -2..7. The paddle's bottom margin then takes what remains,
        // capped at 12.
        if (this.gridHeight + this.gridTop + paddle.bottomMargin + paddle.anchorInset + (game.balls[0].halfSize << 1) > GameCanvas.screenHeight) {
            this.gridTop = Math.max(-2, Math.min(7, GameCanvas.screenHeight - this.gridHeight - paddle.bottomMargin - paddle.anchorInset - (game.balls[0].halfSize << 1)));
            paddle.bottomMargin = Math.min(12, GameCanvas.screenHeight - this.gridHeight - this.gridTop - paddle.anchorInset - (game.balls[0].halfSize << 1));
        }

        this.cells = new Cell[rows][columns];

        // Each cell gets its pixel top-left corner, stepping by cell size plus gap.
        int posY = this.gridTop;

        for (int row = 0; row < rows; row++) {
            int posX = this.gridLeft;

            for (int col = 0; col < columns; col++) {
                this.cells[row][col] = new Cell(this, posX, posY, col, row);
                posX += this.cellWidth + gapX;
            }

            posY += this.cellHeight + gapY;
        }

        // Recomputed from the final cellWidth and cellHeight, so render and Wanderer see the size
        // of the cells built above.
        this.gridWidth = (this.cellWidth + gapX) * columns;

        this.gridHeight = (this.cellHeight + gapY) * rows;

        // The side walls use paired frames, and the second frame of each pair is drawn on the
        // right side.
        for (int i = 0; i < 4; i++) {
            this.wallFrames[i] = FrameSheet.findFrame("t" + (i + 1) + "_L.png");
            this.mirroredWallFrames[i] = FrameSheet.findFrame("t" + (i + 1) + "_L.png_mr");
        }

        this.topFrame = FrameSheet.findFrame("t1_L.png_dn");
        this.effectSprites[0] = HeroGame.loadMonster("b3dis");
        this.effectSprites[1] = HeroGame.loadMonster("b3app");
        this.effectSprites[2] = HeroGame.loadMonster("iskra");
        this.effectSprites[3] = HeroGame.loadMonster("detonation");
        // bufferImage keeps the bare background, so Cell.changeState can erase a block by copying
        // that region back into screenImage.
        this.bufferImage = GameCanvas.createBuffer();
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.screenImage = GameCanvas.createBuffer();
        this.screenGraphics = this.screenImage.getGraphics();
    }

    /**
     * Draws into bufferImage only: a black fill, a grey band behind the grid, the level
     * background, then the side walls and the top border. FrameSheet.graphics is left pointing at
     * bufferGraphics, so the caller must redirect it, as loadRound does.
     */
    public void render() {
        FrameSheet.graphics = this.bufferGraphics;
        FrameSheet.graphics.setColor(0);
        FrameSheet.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        int posY = 0;
        int leftDecor = this.gridLeft - this.wallFrames[3].width;
        int rightDecor = this.gridLeft + this.gridWidth;
        FrameSheet.graphics.setColor(9211020);
        FrameSheet.graphics.fillRect(this.gridLeft, 0, this.gridWidth, GameCanvas.screenHeight);
        HeroGame.drawLevelBackground(this.currentRound);

        // A zero-width top frame would divide by zero below, so drawing stops after the
        // background.
        if (this.topFrame.width == 0) {
            return;
        } else {
            // adjustedWidth + 1 tiles overshoot the grid by wasted pixels. With gridWidth 210 and
            // frames 30 wide, 7 + 1 tiles overshoot by a whole tile (30), so wasted becomes 0 and
            // 7 tiles fit exactly.
            int adjustedWidth = this.gridWidth / this.topFrame.width;
            int wasted = (adjustedWidth + 1) * this.topFrame.width - this.gridWidth;

            if (wasted == this.topFrame.width) {
                wasted = 0;
                adjustedWidth--;
            }

            int height;

            // The corner piece and the top border are drawn only when gridTop leaves room for the
            // corner frame's height. Otherwise the walls start at the top edge.
            if (this.gridTop >= this.wallFrames[3].height) {
                this.wallFrames[3].draw(leftDecor + 1, posY);
                this.mirroredWallFrames[3].draw(rightDecor, posY);
                posY += this.wallFrames[3].height;
                height = (GameCanvas.screenHeight - this.wallFrames[3].height) / this.wallFrames[0].height;
            } else {
                height = GameCanvas.screenHeight / this.wallFrames[0].height;
            }

            // The loop is inclusive, so the last wall tile reaches past the screen bottom. Tiles
            // cycle through frames 0, 1 and 2.
            for (int y = 0; y <= height; y++) {
                this.wallFrames[y % 3].draw(leftDecor, posY);
                this.mirroredWallFrames[y % 3].draw(rightDecor, posY);
                posY += this.wallFrames[0].height;
            }

            if (this.gridTop >= this.wallFrames[3].height) {
                for (int layer = 0; layer <= adjustedWidth; layer++) {
                    // Each tile shifts left by its share of the overlap. With gridWidth 220, tiles
                    // 30 wide, 8 tiles and wasted 20, tile 4 starts at gridLeft + 120 - 10.
                    int posX = this.gridLeft + this.topFrame.width * layer - wasted * layer / (adjustedWidth + 1);
                    this.topFrame.draw(posX, 0);
                }
            }

        }
    }

    /**
     * Runs one draw-and-step for every non-empty cell, including cells in negative transitional
     * states. This is how flashes, fuses and reappearances progress.
     */
    public void updateCells() {
        for (int row = 0; row < rows; row++) {
            Cell[] currentRow = this.cells[row];

            for (int col = 0; col < columns; col++) {
                Cell cell = currentRow[col];

                if (cell.state != 0) {
                    cell.drawCell();
                }
            }
        }
    }

    /**
     * Bottom edge of a row is the top of the next row, in the same x16 units as rowY.
     */
    public int rowBottom(int row) {
        return this.rowY(row + 1);
    }

    /**
     * Takes a plain pixel x, unlike columnX. Division truncates toward zero, so an x less than one
     * cell left of gridLeft still gives column 0.
     */
    public int columnAt(int posX) {
        return (posX - this.gridLeft) / (this.cellWidth + gapX);
    }

    // fixed-point (x16) coordinate
    public int columnX(int col) {
        // The shift applies to the whole sum: with gridLeft 10, cellWidth 20 and column 2, the
        // result is (10 + 40) << 4 = 800.
        return this.gridLeft + (this.cellWidth + gapX) * col << 4;
    }

    public int columnRight(int col) {
        // The right edge of col is the left edge of the next column.
        return this.columnX(col + 1);
    }

    /**
     * Turns a pixel y into a row index, truncating in the same way as columnAt.
     */
    public int rowAt(int posY) {
        return (posY - this.gridTop) / (this.cellHeight + gapY);
    }

    // fixed-point (x16) coordinate
    public int rowY(int row) {
        // With gridTop 7, cellHeight 10 and row 3, the result is (7 + 30) << 4 = 592.
        return this.gridTop + (this.cellHeight + gapY) * row << 4;
    }

    /**
     * Draws the background, copies it into screenImage, then reads the round file row by row,
     * setting and painting each cell. It finally rolls bonuses.
     */
    public void loadRound(int level) throws IOException {
        this.currentRound = level;
        this.render();
        // Reset before the file adds each counted block's hit count.
        this.totalUnits = 0;
        // Cell painting below goes into screenImage until FrameSheet.graphics is restored to the
        // canvas graphics.
        FrameSheet.graphics = this.screenGraphics;
        FrameSheet.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        FrameSheet.graphics.drawImage(this.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Levels under 10 get a leading zero: level 5 reads round05.txt and level 12 reads
        // round12.txt.
        String path = "/ark_res/round" + (level < 10 ? "0" : "") + level + ".txt";
        DataInputStream stream = new DataInputStream(GameLib.openResource(path));

        for (int row = 0; row < rows; row++) {
            // Each line must hold at least columns characters.
            String line = this.readRow(stream, row);

            for (int col = 0; col < columns; col++) {
                // The second argument to applyState is the block's hit count (delay). Indexes 0
                // and 8 both give type 1 with 2 hits, index 1 gives type 2 with 3, and index 9
                // gives type 9 with 5. Indexes 2 to 7 give one-hit types 3 to 8.
                switch (levelCodes.indexOf(line.substring(col, col + 1))) {
                    case -1:
                        this.cells[row][col].applyState(0, 0);
                        break;
                    case 0:
                        this.cells[row][col].applyState(1, 2);
                        break;
                    case 1:
                        this.cells[row][col].applyState(2, 3);
                        break;
                    case 2:
                        this.cells[row][col].applyState(3, 1);
                        break;
                    case 3:
                        this.cells[row][col].applyState(4, 1);
                        break;
                    case 4:
                        this.cells[row][col].applyState(5, 1);
                        break;
                    case 5:
                        this.cells[row][col].applyState(6, 1);
                        break;
                    case 6:
                        this.cells[row][col].applyState(7, 1);
                        break;
                    case 7:
                        this.cells[row][col].applyState(8, 1);
                        break;
                    case 8:
                        this.cells[row][col].applyState(1, 2);
                        break;
                    case 9:
                        this.cells[row][col].applyState(9, 5);
                        break;
                    default:
                        break;
                }

                // Types 3 and 5 stay out of totalUnits, and empty cells add their delay of 0.
                if (this.cells[row][col].state != 3 && this.cells[row][col].state != 5) {
                    this.totalUnits += this.cells[row][col].delay;
                }

                this.cells[row][col].paintCell();
            }
        }

        stream.close();
        stream = null;
        FrameSheet.graphics = GameCanvas.currentGraphics;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                if (this.cells[row][col].state != 0 && this.cells[row][col].state != 3 && this.cells[row][col].state != 5) {
                    // Each counted block rolls once, and a roll below 13 becomes its bonus code.
                    // Cell.hit passes that code to paddle.spawnEffect when a kind-0 ball hits the
                    // block.
                    int rand = HeroGame.randomRange(1, 36);

                    if (rand < 13) {
                        this.cells[row][col].bonus = rand;
                    }
                }
            }
        }

    }

    /**
     * Collects bytes, each taken as one char, up to a carriage return, then drops the next byte,
     * the line feed of a CR LF pair. An empty line returns null, and the end of the stream throws
     * EOFException.
     */
    private String readRow(DataInputStream stream, int r) throws IOException {
        StringBuffer buffer = new StringBuffer();
        byte read;

        while ((read = stream.readByte()) != 13) {
            buffer.append((char) read);
        }

        stream.readByte();
        return buffer.length() > 0 ? buffer.toString() : null;
    }
}
