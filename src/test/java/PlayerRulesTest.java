/*
 * Checks the player rules of play by driving a detached game frame by frame. Each test puts the
 * player and the pieces it needs on an emptied map, then presses or releases keys on the canvas.
 * It runs frames until a condition holds, and asserts on position, state flags, lives and map
 * cells. The fixture keeps the rule that a standing player's top is 22 above the top of the row
 * she stands on, and that rows are 10 units high from ground y 188.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules play rests on, on a detached canvas in play whose map is cleared to the ground
 * (row 0, its top at y 188) before each test builds what it needs.
 */
public class PlayerRulesTest {

    private Game game;

    private AdventureCanvas canvas;

    private Player player;

    private LevelRenderer level;

    @Before
    public void clearedLevel() {
        // Starts play so that frames run the player and level rules; the fields below are read off
        // the playing canvas.
        game = Game.detached().play();
        canvas = game.canvas;
        player = canvas.player;
        level = canvas.level;
        // Gives 220 empty rows of 8 columns, then fills row 0 with cell 9 as solid ground.
        level.map = new byte[220][8];
        for (int col = 0; col < 8; col++)
            level.map[0][col] = 9;
        // A row of -1 takes a walker or slider out of play, so none of the level's own moves on.
        for (int i = 0; i < level.walkers.length; i++)
            level.walkers[i].row = -1;
        for (int i = 0; i < level.sliders.length; i++)
            level.sliders[i].row = -1;
        // Zeroed hazard rows match no map cell, so no branch breaks unless a test sets one.
        level.hazards = new int[12][6];
    }

    // Stands or drops the player at x, with her top at y.
    private void put(int x, int y, boolean midAir) {
        player.posX = x;
        player.posY = y;
        player.midAir = midAir;
    }

    private void landed() {
        // Runs frames until she is no longer in the air, failing under the given name if that
        // never happens.
        game.until("landed", () -> !player.midAir);
    }

    @Test
    public void jumpsUpThroughABranchAndLandsOnItsTop() {
        level.map[3][3] = 2;
        put(90, 166, false);
        // Key -1 makes her jump from the ground; in the air she passes up through the branch at
        // row 3.
        canvas.keyPressed(-1);
        landed();
        // Row 3's top is 188 - 3 * 10 = 158, so her feet (posY + 22) rest there.
        assertEquals(158, player.posY + 22);
        assertTrue(player.landed);
        canvas.keyPressed(-1);
        game.frames(1);
        assertTrue(player.jumping);
        // The jump shows as a positive yOffset while she stays logged on the branch's cell; three
        // frames later it is back to 0.
        assertTrue(player.yOffset > 0);
        assertEquals(3, level.playerRow);
        assertEquals(3, level.playerCol);
        game.frames(3);
        assertFalse(player.jumping);
        assertEquals(0, player.yOffset);
    }

    @Test
    public void sheFallsOnceNothingIsUnderHerFeet() {
        level.map[3][2] = 2;
        put(70, 136, false);
        canvas.keyPressed(-4);
        // Key -4 walks her right until the branch's cell is behind her, and she drops to the
        // ground at 166 with no life lost.
        game.until("past the branch", () -> player.posX >= 100);
        canvas.keyReleased(-4);
        assertTrue(player.midAir);
        landed();
        assertEquals(166, player.posY);
        assertEquals(1, canvas.lives);
    }

    @Test
    public void aVineIsGrabbedInTheAirClimbedAndLetGo() {
        for (int row = 2; row <= 6; row++)
            level.map[row][4] = 7;
        put(100, 120, true);
        game.frames(1);
        assertTrue(player.onRope);
        // Grabbing the vine in mid-air moves her to x 102 on it.
        assertEquals(102, player.posX);
        canvas.keyPressed(-1);
        game.frames(2);
        assertTrue(player.climbing);
        assertEquals(1, player.climbDir);
        game.frames(10);
        // Ten frames of climbing reach the vine's top, where a further frame leaves posY
        // unchanged.
        int top = player.posY;
        game.frames(1);
        assertEquals(top, player.posY);
        canvas.keyReleased(-1);
        assertFalse(player.ropeUp);
        canvas.keyPressed(-2);
        game.frames(1);
        assertEquals(-1, player.climbDir);
        game.until("down on the ground", () -> !player.onRope);
        assertEquals(166, player.posY);
        canvas.keyReleased(-2);
        canvas.keyPressed(-1);
        game.until("on the vine again", () -> player.onRope);
        // Pressing -4 on the vine lets go and moves her to x 115, from where she falls to the
        // ground.
        canvas.keyPressed(-4);
        canvas.keyReleased(-4);
        assertEquals(115, player.posX);
        landed();
        assertFalse(player.onRope);
        assertEquals(166, player.posY);
        assertEquals(1, canvas.lives);
    }

    @Test
    public void aWalkerCarriesHerAndKicksWhenItTurns() {
        Walker walker = level.walkers[0];
        walker.row = 3;
        // The walker's y is the top of row 3 (158), so a player at 136 stands on it.
        walker.y = 188 - 30;
        walker.x = 60;
        walker.minX = 40;
        walker.maxX = 150;
        walker.span = 25;
        walker.sprite = 4;
        walker.movingLeft = true;
        put(60, 136, false);
        game.frames(1);
        assertEquals(0, player.walkerIndex);
        int onIt = player.posX - walker.x;
        game.frames(2);
        // The walker moves 5 per frame from 60, and she keeps the same offset from it.
        assertEquals(45, walker.x);
        assertEquals(onIt, player.posX - walker.x);
        game.frames(1);
        assertEquals(40, walker.x);
        // At minX 40 the walker turns, throwing her up into the air above 136.
        assertTrue(player.midAir);
        assertTrue(player.posY < 136);
    }

    @Test
    public void aBreakingBranchHoldsSixFramesThenLetsHerThrough() {
        level.map[3][4] = 8;
        // Entries 2 and 3 tie this hazard to the branch at row 3, column 4; the test then sees
        // entry 0 set to 1 once she stands on it and entry 1 reach 6 when it breaks.
        level.hazards[0] = new int[] {0, 0, 3, 4, 0, 0};
        put(100, 100, true);
        landed();
        assertEquals(136, player.posY);
        assertEquals(1, level.hazards[0][0]);
        game.frames(4);
        assertFalse(player.midAir);
        game.until("broken", () -> player.midAir);
        assertEquals(6, level.hazards[0][1]);
        landed();
        assertEquals(166, player.posY);
    }

    @Test
    public void landingOnABugSquashesItButTouchingOneCostsALife() {
        Slider bug = level.sliders[0];
        bug.row = 5;
        bug.x = 100;
        bug.y = bug.minY = 188 - 50;
        bug.maxY = 188 - 30;
        bug.sprite = 11;
        put(100, 60, true);
        // A bug whose row goes below 0 is gone; squashing it adds one to bonusCount and costs no
        // life.
        game.until("the bug squashed", () -> bug.row < 0);
        assertEquals(1, player.bonusCount);
        assertEquals(1, canvas.lives);

        canvas.lives = 3;
        Slider other = level.sliders[1];
        other.row = 2;
        other.x = 160;
        other.y = other.minY = other.maxY = 188 - 20;
        other.sprite = 11;
        landed();
        canvas.keyPressed(-4);
        // Walking into the second bug freezes her and takes one life; five more frames take no
        // other.
        game.until("hit", () -> player.frozen);
        assertEquals(2, canvas.lives);
        game.frames(5);
        assertEquals(2, canvas.lives);
        assertEquals(1, player.bonusCount);
    }

    @Test
    public void aFallOfMoreThanSixRowsCostsALife() {
        canvas.lives = 3;
        level.map[6][3] = 1;
        // Feet at 106 + 22 = 128, the top of row 6: this fall of six rows is allowed, while the
        // fall from row 7 below costs a life and freezes her.
        put(80, 106, false);
        canvas.keyPressed(-4);
        game.until("off the branch", () -> player.midAir);
        landed();
        assertEquals(3, canvas.lives);
        canvas.keyReleased(-4);
        level.map[6][3] = 0;
        level.map[7][3] = 1;
        put(80, 96, false);
        canvas.keyPressed(-4);
        game.until("off the branch", () -> player.midAir);
        landed();
        assertEquals(2, canvas.lives);
        assertTrue(player.frozen);
    }

    @Test
    public void theViewFollowsHerUpAndDown() {
        put(100, 60, true);
        game.frames(1);
        // With her top at 60 the view moves up a row and the display score goes from 160 to 170.
        assertEquals(1, level.startRow);
        assertTrue(player.posY >= 70);
        assertEquals(170, canvas.displayScore);
        landed();
        assertEquals(0, level.startRow);
        assertEquals(166, player.posY);
        assertEquals(160, canvas.displayScore);
        // With the view already at row 202 a player near the top does not move it further.
        level.startRow = 202;
        put(100, 20, true);
        game.frames(1);
        assertEquals(202, level.startRow);
    }

    @Test
    public void fallingThingsDropFromTheTopAndCostALifeOnTouch() {
        canvas.lives = 2;
        put(0, 166, false);
        player.dropFallingThing();
        player.fallingThings[0][1] = 150;
        // A new falling thing starts at 19 and moves 4 per frame; entry 0 turns to 0 when it is
        // gone.
        assertEquals(19, player.fallingThings[0][2]);
        game.frames(2);
        assertEquals(27, player.fallingThings[0][2]);
        game.until("gone below the screen", () -> player.fallingThings[0][0] == 0);
        assertEquals(2, canvas.lives);
        player.dropFallingThing();
        // Dropped at x 5, close to her at x 0, it hits her and takes a life.
        player.fallingThings[0][1] = 5;
        game.until("hit", () -> player.fallingThings[0][0] == 0);
        assertEquals(1, canvas.lives);
    }

    @Test
    public void fruitGivesALifeUpToFour() {
        level.map[1][2] = 10;
        level.map[1][3] = 10;
        canvas.lives = 3;
        put(50, 166, false);
        game.frames(1);
        // Fruit adds a life from 3 to 4; at 4 a second fruit is taken off the map with no life
        // gained.
        assertEquals(4, canvas.lives);
        put(75, 166, false);
        game.frames(1);
        assertEquals(4, canvas.lives);
        assertEquals(0, level.map[1][3]);
    }
}
