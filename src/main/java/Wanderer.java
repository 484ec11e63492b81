public class Wanderer {
    private Board board;
    public Ball target;
    private Paddle paddle;
    private int dirX = 0;
    private int dirY = 1;
    public boolean active = false;
    public int size = 11;
    public int spriteSize = 11;
    public int kind;
    private Anim[] bodySprites = new Anim[3];
    public long lastMoveTime;
    public int centerX;
    public int centerY;

    public Wanderer(Board board, Paddle paddle) {
        this.board = board;
        this.paddle = paddle;

        for (int i = 0; i < 3; i++) {
            this.bodySprites[i] = new Anim();
            this.bodySprites[i].frames = HeroGame.monsters[i].frames;
        }

    }

    /**
     * Uses the same pixel-to-cell rule as Board.columnAt and rowAt. Outside the grid, or over an
     * empty or transitional cell, nothing blocks. Truncation puts points just left of or above the
     * grid into column or row 0.
     */
    private boolean isBlocked(int px, int py) {
        int col = (px - this.board.gridLeft) / (this.board.cellWidth + Board.gapX);
        int row = (py - this.board.gridTop) / (this.board.cellHeight + Board.gapY);
        return col >= 0 && col <= 10 && row >= 0 && row <= 20 && this.board.cells[row][col].state > 0;
    }

    public void release() {
        this.active = false;
        // kind % 3 keeps kind 3 on the three body sprites.
        this.bodySprites[this.kind % 3].finished = true;

        if (this.kind == 3 && this.target != null) {
            this.target.alive = true;
            this.target.setPosition(this.centerX, this.centerY);
            ++this.paddle.ballCount;
        }

        this.target = null;
    }

    public void draw() {
        if (this.active) {
            this.bodySprites[this.kind % 3].draw(this.centerX - (this.spriteSize >> 1), this.centerY - (this.size >> 1));
        }

    }

    public void spawn() {
        if (HeroGame.randomRange(0, 2000) == 0) {
            this.paddle.exitAnim.finished = false;
            this.paddle.exitAnim.restart();
            // The kind, 0..2, also picks the body sprite.
            this.kind = HeroGame.randomRange(0, 2);
            this.target = null;
            this.active = true;
            this.centerX = GameCanvas.screenWidth >> 1;
            // Starts fully above the screen. move forces it downward while its top is above
            // gridTop.
            this.centerY = -this.size;
            this.dirY = 1;
            this.dirX = 0;
            this.bodySprites[this.kind].restart();
            this.lastMoveTime = System.currentTimeMillis();
        }

    }

    public void move() {
        // The threshold is re-rolled on every call, so the heading changes after somewhere between
        // 3 and 4 seconds.
        if (System.currentTimeMillis() - this.lastMoveTime > HeroGame.randomRange(3000, 4000)) {
            this.lastMoveTime = System.currentTimeMillis();
            // A horizontal direction of 0 is replaced by a random one, and a moving one reverses.
            this.dirX = this.dirX == 0 ? 1 - (HeroGame.randomRange(0, 1) << 1) : -this.dirX;
            this.dirY = HeroGame.randomRange(0, 2) - 1;
        }

        int newCenterX = this.centerX + this.dirX;
        int newCenterY = this.centerY + this.dirY;

        // The side checks use the old centre. The block probes test the leading edge at the new
        // centre and one body size above and below it.
        if (this.centerX - this.spriteSize < this.board.gridLeft) {
            this.dirX = 1;
        } else if (this.centerX + this.spriteSize > this.board.gridLeft + this.board.gridWidth) {
            this.dirX = -1;
        } else if (this.dirX > 0 && (this.isBlocked(newCenterX + this.spriteSize, newCenterY) || this.isBlocked(newCenterX + this.spriteSize, newCenterY + this.size) || this.isBlocked(newCenterX + this.spriteSize, newCenterY - this.size))) {
            this.dirX = -this.dirX;
        } else if (this.dirX < 0 && (this.isBlocked(newCenterX - this.spriteSize, newCenterY) || this.isBlocked(newCenterX - this.spriteSize, newCenterY + this.size) || this.isBlocked(newCenterX - this.spriteSize, newCenterY - this.size))) {
            this.dirX = -this.dirX;
        }

        this.centerX += this.dirX;

        // The vertical range runs from gridTop down to 30 pixels short of the screen bottom. The
        // block probes sit one size beyond the new centre, at the middle and at both sides.
        if (this.centerY - (this.size >> 1) < this.board.gridTop) {
            this.dirY = 1;
        } else if (this.centerY + (this.size >> 1) > GameCanvas.screenHeight - 30) {
            this.dirY = -1;
        } else if (this.dirY > 0 && (this.isBlocked(this.centerX, newCenterY + this.size) || this.isBlocked(this.centerX + this.spriteSize, newCenterY + this.size) || this.isBlocked(this.centerX - this.spriteSize, newCenterY + this.size))) {
            this.dirY = -this.dirY;
        } else if (this.dirY < 0 && (this.isBlocked(this.centerX, newCenterY - this.size) || this.isBlocked(this.centerX + this.spriteSize, newCenterY - this.size) || this.isBlocked(this.centerX - this.spriteSize, newCenterY - this.size))) {
            this.dirY = -this.dirY;
        }

        this.centerY += this.dirY;

        switch (this.kind) {
            case 1:
                if (!this.paddle.bonusBall.active && HeroGame.randomRange(0, 100) == 0) {
                    this.paddle.bonusBall.setPosition(this.centerX, this.centerY);
                    this.paddle.bonusBall.setActive(true);
                }
                break;
            case 3:
                // Kind 3 needs a non-null target, and spawn never picks kind 3.
                this.target.setPosition(this.centerX, this.centerY);
                break;
            default:
                break;
        }

    }
}
