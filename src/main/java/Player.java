import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The girl. posX is her left edge on the map (drawn at posX + scrollX) and posY her top on
 * screen, so she stands on a row when posY + 22 is that row's top, 188 - (row - startRow)*10.
 * drawPlayer steps her one frame, then draws her and the falling things.
 */
public final class Player {

    private AdventureCanvas game;

    private Random random = new Random();

    public int posX;

    public int posY;

    // Frame drawn: run sheet 11..16, climbing 18..19
    public int frameIndex = 11;

    // Facing: 11 right, 14 left
    public int pose = 11;

    // Stepped by drawPlayer while true
    public boolean active = true;

    public int stepCount;

    public boolean midAir;

    // Stunned after a hit: no moves, no further hits
    public boolean frozen;

    public boolean dead;

    // The first frames of a jump, while the branch left behind is drawn yOffset lower
    public boolean jumping;

    public int jumpTimer;

    public int yOffset;

    public boolean landed;

    public boolean onRope;

    public boolean climbing;

    public boolean ropeUp;

    public boolean ropeDown;

    public int climbDir;

    // Vertical speed, px a frame; negative is up
    public int speedY;

    // The walker she stands on, or -1
    public int walkerIndex = -1;

    // Bugs squashed in this stage
    public int bonusCount;

    // Falling things: [0] in use, [1] x, [2] y
    public int[][] fallingThings = new int[3][3];

    // -1 running left, 1 right, 0 standing
    private int moveDir;

    // Height at which the current fall began
    private int fallTop;

    private int frozenTimer;

    // x of the carrying walker at the last step
    private int walkerX;

    // Column of the vine she holds
    private int ropeCol;

    public Player(AdventureCanvas game) {
        this.game = game;
    }

    public void setPosition(int x, int y) {
        posX = x + 30;
        posY = y;
    }

    public void moveHorizontal(boolean left) {
        if (onRope)
            release(left);
        moveDir = left ? -1 : 1;
        pose = left ? 14 : 11;
    }

    public void stopMoving() {
        moveDir = 0;
    }

    // The jump, facing left or right.
    public void jump(boolean left) {
        pose = left ? 14 : 11;
        takeOff(-8, "s_jump");
    }

    // The big jump.
    public void bigJump() {
        if (!dead && !midAir && !frozen)
            takeOff(-10, "s_big_jump");
    }

    public boolean isGrounded() {
        return !midAir && !onRope && !dead;
    }

    // Drops a falling thing into a free slot.
    public void dropFallingThing() {
        for (int i = 0; i < 3; i++) {
            if (fallingThings[i][0] == 0) {
                fallingThings[i][0] = 1;
                fallingThings[i][1] = random.nextInt(199);
                fallingThings[i][2] = 19;
                return;
            }
        }
    }

    public void drawPlayer(Graphics g) {
        if (active)
            step(g);
        for (int i = 0; i < 3; i++) {
            if (fallingThings[i][0] != 0)
                game.sprites.drawFrame(g, 56, fallingThings[i][1] + game.level.scrollX, fallingThings[i][2]);
        }
        game.sprites.drawFrame(g, frameIndex, posX + game.level.scrollX, posY);
    }

    private void step(Graphics g) {
        LevelRenderer level = game.level;
        stepCount++;
        if (frozen && --frozenTimer <= 0)
            frozen = false;
        if (jumping && --jumpTimer <= 0)
            jumping = false;
        yOffset = jumping ? jumpTimer : 0;
        if (dead) {
            // falls off through everything
            posY += speedY++;
            if (posY > 198) {
                active = false;
                game.state = 13;
            }
            return;
        }
        // a breaking branch, once stood on, breaks within 6 frames
        for (int h = 0; h < level.hazards.length; h++) {
            if (level.hazards[h][0] == 1 && level.hazards[h][1] < 6)
                level.hazards[h][1]++;
        }
        if (onRope) {
            climb();
        } else {
            posX = Math.max(0, Math.min(188, posX + moveDir * 5));
            if (isGrounded()) {
                if (walkerIndex >= 0)
                    posX += level.walkers[walkerIndex].x - walkerX;
                // a walker's kick up, or nothing under the feet
                if (speedY < 0 || !supportAt(posY + 22)) {
                    midAir = true;
                    landed = false;
                    fallTop = height();
                } else {
                    speedY = 0;
                }
            }
            if (midAir)
                fall();
        }
        touch();
        // the view follows her up and down
        while (posY < 70 && level.startRow < 202) {
            level.startRow++;
            posY += 10;
        }
        while (posY > 130 && level.startRow > 0) {
            level.startRow--;
            posY -= 10;
        }
        if (onRope)
            frameIndex = 18 + (climbing ? stepCount % 2 : 0);
        else if (midAir || moveDir == 0)
            frameIndex = pose + (midAir ? 1 : 0);
        else
            frameIndex = pose + 1 + stepCount % 2;
        game.drawScore(g, level.startRow + game.timeOffset + 16);
        game.drawLives(g);
    }

    private void takeOff(int speed, String sound) {
        if (onRope)
            release(pose == 14);
        midAir = true;
        landed = false;
        speedY = speed;
        fallTop = height();
        jumping = true;
        jumpTimer = 3;
        sound(sound);
    }

    // Moves by speedY, squashing a bug or landing on the first surface the feet cross.
    private void fall() {
        int feet = posY + 22;
        for (int y = feet + 1; y <= feet + speedY; y++) {
            for (int i = 0; i < game.level.sliders.length; i++) {
                Slider bug = game.level.sliders[i];
                if (bug.row >= 0 && bug.y + game.level.startRow * 10 == y && bug.x < posX + 20 && bug.x + 22 > posX) {
                    bug.row = -1;
                    bonusCount++;
                    sound("s_attack");
                }
            }
            if (supportAt(y)) {
                posY = y - 22;
                midAir = false;
                landed = true;
                speedY = 0;
                if (fallTop - height() > 60)
                    hurt();
                else if (tileAt(6) >= 0) {
                    // a save point
                    game.reloadAfterSave = true;
                    game.state = 11;
                }
                return;
            }
        }
        posY += speedY;
        if (speedY < 10)
            speedY++;
    }

    // Whether a surface holds her with her feet at y; notes the walker or the tile.
    private boolean supportAt(int y) {
        LevelRenderer level = game.level;
        walkerIndex = -1;
        for (int i = 0; i < level.walkers.length; i++) {
            Walker w = level.walkers[i];
            if (w.row >= 0 && w.y + level.startRow * 10 == y && w.x < posX + 20 && w.x + w.span > posX) {
                walkerIndex = i;
                walkerX = w.x;
                return true;
            }
        }
        int row = level.startRow + (188 - y) / 10;
        if ((188 - y) % 10 != 0 || row < 0 || row >= 220)
            return false;
        for (int col = 0; col < 8; col++) {
            int v = level.map[row][col];
            int x = v == 9 ? 0 : col * 25;
            int width = v == 9 ? 208 : v >= 1 && v <= 3 ? v * 25 : v == 8 ? 25 : 0;
            if (width > 0 && x < posX + 20 && x + width > posX && (v != 8 || holds(row, col))) {
                level.playerRow = row;
                level.playerCol = col;
                return true;
            }
        }
        return false;
    }

    // A breaking branch holds until its count reaches 6; standing on it starts the count.
    private boolean holds(int row, int col) {
        int[][] hazards = game.level.hazards;
        for (int h = 0; h < hazards.length; h++) {
            if (hazards[h][2] == row && hazards[h][3] == col) {
                hazards[h][0] = 1;
                return hazards[h][1] < 6;
            }
        }
        return true;
    }

    // Climbs 3 px a frame while the vine goes on; climbing down ends on a surface.
    private void climb() {
        climbing = ropeUp || ropeDown;
        if (ropeUp) {
            climbDir = 1;
            posY -= 3;
            if (tileAt(7) < 0)
                posY += 3;
        } else if (ropeDown) {
            climbDir = -1;
            for (int i = 0; i < 3; i++) {
                if (supportAt(posY + 23)) {
                    posY++;
                    onRope = climbing = ropeDown = false;
                    return;
                }
                posY++;
                if (tileAt(7) < 0) {
                    release(pose == 14);
                    return;
                }
            }
        }
    }

    // Lets go of the vine, just beside it on the given side.
    private void release(boolean left) {
        onRope = climbing = ropeUp = ropeDown = false;
        midAir = true;
        speedY = 0;
        fallTop = height();
        posX = Math.max(0, Math.min(188, left ? ropeCol * 25 - 11 : ropeCol * 25 + 15));
    }

    // Bugs, falling things and the tiles she overlaps.
    private void touch() {
        LevelRenderer level = game.level;
        for (int i = 0; i < level.sliders.length; i++) {
            Slider bug = level.sliders[i];
            int top = bug.y + level.startRow * 10;
            if (bug.row >= 0 && bug.x < posX + 20 && bug.x + 22 > posX && top < posY + 22 && top + 20 > posY)
                hurt();
        }
        for (int i = 0; i < 3; i++) {
            if (fallingThings[i][0] != 0) {
                fallingThings[i][2] += 4;
                if (fallingThings[i][1] < posX + 20 && fallingThings[i][1] + 10 > posX
                        && fallingThings[i][2] < posY + 22 && fallingThings[i][2] + 10 > posY) {
                    fallingThings[i][0] = 0;
                    hurt();
                } else if (fallingThings[i][2] > 198) {
                    fallingThings[i][0] = 0;
                }
            }
        }
        if (dead)
            return;
        int cell = tileAt(15);
        if (cell >= 0) {
            // the stage's goal: the pay screen where a next level exists, else the ending
            active = false;
            moveDir = 0;
            if (getClass().getResourceAsStream("/level" + (game.score + 1) + ".dat") != null)
                game.phase = 11;
            else
                game.state = 12;
            return;
        }
        cell = tileAt(10);
        if (cell >= 0) {
            // a fruit: one more life, at most 4
            level.map[cell / 8][cell % 8] = 0;
            if (game.lives < 4)
                game.lives++;
            sound("s_heal");
        }
        for (int v = 16; v <= 19; v++) {
            cell = tileAt(v);
            if (cell >= 0) {
                level.map[cell / 8][cell % 8] = 0;
                game.stageCoins[v - 16]++;
                sound("s_point");
            }
        }
        cell = tileAt(7);
        if (midAir && cell >= 0) {
            // a vine grabbed
            onRope = true;
            midAir = false;
            speedY = 0;
            moveDir = 0;
            ropeCol = cell % 8;
            posX = ropeCol * 25 + 2;
        }
    }

    // The first visible cell holding v that she overlaps (row*8 + col), or -1; for a vine only
    // the column of her middle counts.
    private int tileAt(int v) {
        LevelRenderer level = game.level;
        for (int row = level.startRow; row < level.startRow + 20 && row < 220; row++) {
            int top = 188 - (row - level.startRow) * 10;
            for (int col = 0; col < 8; col++) {
                if (level.map[row][col] == v && top < posY + 22 && top + 10 > posY && col * 25 < posX + 20
                        && col * 25 + 25 > posX && (v != 7 || col == (posX + 10) / 25))
                    return row * 8 + col;
            }
        }
        return -1;
    }

    // Loses a life: frozen for a short while, or dead at none left.
    private void hurt() {
        if (frozen || dead)
            return;
        game.lives--;
        moveDir = 0;
        if (game.lives <= 0) {
            dead = true;
            midAir = true;
            onRope = climbing = false;
            speedY = -6;
            sound("s_die");
        } else {
            frozen = true;
            frozenTimer = 20;
            sound("s_damage");
        }
    }

    // Height of her feet above row 0's top.
    private int height() {
        return game.level.startRow * 10 + 166 - posY;
    }

    private void sound(String name) {
        if (game.soundEnabled == 1)
            game.playMusic(name, 1);
    }
}
