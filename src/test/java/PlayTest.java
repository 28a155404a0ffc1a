/*
 * Plays the game through the canvas's key handling and checks where player and canvas end up: the
 * new-game start, the intro, running and pickups, the pause screen, save points, the stage goal
 * paid and unpaid, game over and the ending. Most tests run the MIDlet's own loop; the intro test
 * paints a detached canvas frame by frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.cdc.io.j2me.sms.Protocol;

public class PlayTest {

    // Puts the player just above the stage's goal (on the row 198 branch, column 1 of level 0).
    private static void nearTheGoal(AdventureCanvas canvas) {
        Player player = canvas.player;
        player.midAir = true;
        // Row 198's top is 188 - (198 - 190)*10 = 108, so her feet at 80 + 22 = 102 drop 6 px onto
        // it.
        player.posY = 80;
        player.posX = 30;
        canvas.level.startRow = 190;
    }

    @Test
    public void aNewGameSkipsTheIntroAndStartsAtTheBottomOfLevel0() {
        Game game = Game.start().play();
        AdventureCanvas canvas = game.canvas;
        assertEquals(0, canvas.score);
        assertEquals(0, canvas.level.startRow);
        assertEquals(98, canvas.player.posX);
        // Feet at 166 + 22 = 188, the top of row 0 with startRow 0.
        assertEquals(166, canvas.player.posY);
        assertEquals(1, canvas.lives);
        assertEquals(3, canvas.level.map[3][3]);
    }

    @Test
    public void theWholeIntroWalksInAndClimbsBeforePlay() {
        Game game = Game.detached().menu();
        game.press(-7);
        game.until("play", () -> game.in(6) && game.canvas.phase == 10);
        // Without -6 the intro runs to its end and play starts at x 125 rather than 98.
        assertEquals(125, game.canvas.player.posX);
    }

    @Test
    public void runJumpAndPickUpFruitAndItems() {
        Game game = Game.start().play();
        AdventureCanvas canvas = game.canvas;
        Player player = canvas.player;
        canvas.keyPressed(-4);
        game.frames(3);
        canvas.keyReleased(-4);
        assertTrue(player.posX > 98);
        assertEquals(11, player.pose);
        canvas.keyPressed(-3);
        // Running left is clamped at x 0; on the way she takes the fruit, lives going from 1 to 2,
        // and the coins of tile values 16 and 17.
        game.until("by the fruit", () -> player.posX == 0);
        canvas.keyReleased(-3);
        assertEquals(2, canvas.lives);
        assertArrayEquals(new int[] {1, 1, 0, 0}, canvas.stageCoins);
        assertEquals(14, player.pose);
        canvas.keyPressed(-1);
        assertTrue(player.midAir);
        game.until("landed", () -> !player.midAir);
        // After the jump she is back at 166, on row 0.
        assertEquals(166, player.posY);
        assertEquals(160, canvas.displayScore);
    }

    @Test
    public void pauseResumesTogglesSoundGoesToTheMenuAndExits() {
        Game game = Game.start().play();
        AdventureCanvas canvas = game.canvas;
        game.press(-6);
        // -6 opens the pause screen, phase 13; down then fire toggles sound, '1' resumes, '3' goes
        // to the menu and '4' ends the MIDlet.
        assertEquals(13, canvas.phase);
        game.press(-2);
        game.press(-5);
        assertEquals(1, canvas.muted);
        game.press('1');
        game.until("play again", () -> canvas.phase == 10);
        game.press(-6);
        game.press('3');
        game.play();
        game.press(-6);
        game.press('4');
        game.until("the game ended", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void landingByASavePointSavesAndPlayResumesThere() {
        Game game = Game.start().play();
        AdventureCanvas canvas = game.canvas;
        canvas.keyPressed(-4);
        game.until("by the save point", () -> canvas.player.posX >= 110);
        canvas.keyReleased(-4);
        game.press(-1);
        // Landing by a save point, tile value 6, switches to state 11, the save list.
        game.until("the save list", () -> game.in(11) && canvas.phase == 3);
        int x = canvas.player.posX;
        game.press(-5);
        game.until("the name", () -> canvas.phase == 5);
        // Down raises the name's first letter, giving BAA.
        game.press(-2);
        game.press(-5);
        game.until("play", () -> game.in(6) && canvas.phase == 10);
        assertEquals(x, canvas.player.posX);
        // Her feet at 136 + 22 = 158, the surface she landed on before saving.
        assertEquals(136, canvas.player.posY);
        assertEquals(1, canvas.saveScreen.countSaves());
        assertEquals("BAA", canvas.playerName);

        // Dropped from higher up, she lands by the same save point and the list opens again.
        canvas.player.posY = 100;
        canvas.player.midAir = true;
        game.until("the save list again", () -> game.in(11) && canvas.phase == 3);
        // '5' goes back to play at the same spot and the count stays 1.
        game.press('5');
        game.until("play", () -> game.in(6) && canvas.phase == 10);
        assertEquals(x, canvas.player.posX);
        assertEquals(136, canvas.player.posY);
        assertEquals(1, canvas.saveScreen.countSaves());

        // a second save with 3 lives is listed, then overwritten: she keeps her own 1 life
        canvas.livesBackup = 3;
        canvas.saveScreen.saveSlot(1);
        canvas.player.posY = 100;
        canvas.player.midAir = true;
        game.until("the save list a third time", () -> game.in(11) && canvas.phase == 3);
        // Up moves the list cursor to the second slot.
        game.press(-1);
        game.press(-5);
        game.until("the second slot's name", () -> canvas.phase == 5);
        game.press(-5);
        game.until("play", () -> game.in(6) && canvas.phase == 10);
        assertEquals(1, canvas.lives);
        assertEquals(2, canvas.saveScreen.countSaves());
    }

    @Test
    public void theGoalAsksForPaymentAndUnpaidEndsTheGame() {
        Game game = Game.start().play();
        nearTheGoal(game.canvas);
        // The goal tile, value 15, opens the pay screen, phase 11, since a next level's file
        // exists; -7 declines and the MIDlet ends.
        game.until("the pay screen", () -> game.canvas.phase == 11 && game.canvas.frame > 0);
        game.press(-7);
        game.until("the game ended", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    }

    @Test
    public void aPaidStageShowsTheTallySavesAndStartsStage1AtTheBottom() {
        Game game = Game.start().play();
        AdventureCanvas canvas = game.canvas;
        canvas.stageCoins = new int[] {1, 0, 0, 1};
        canvas.player.bonusCount = 2;
        nearTheGoal(canvas);
        game.until("the pay screen", () -> canvas.phase == 11 && canvas.frame > 0);
        // The sms Protocol is told to treat the payment as paid; finally restores unpaid for later
        // tests.
        Protocol.setPaid(true);
        try {
            game.press(-7);
            game.until("any key", () -> canvas.phase == 15);
        } finally {
            Protocol.setPaid(false);
        }
        game.press(-5);
        game.until("the tally", () -> game.in(11) && canvas.frame > 2);
        assertEquals(450, canvas.totalPoints);
        game.press(-5);
        game.until("the save list", () -> canvas.phase == 3);
        game.press(-5);
        game.until("the name", () -> canvas.phase == 5);
        game.press(-5);
        game.until("stage 1", () -> game.in(6) && canvas.phase == 10);
        assertEquals(1, canvas.score);
        assertEquals(0, canvas.level.startRow);
        assertEquals(166, canvas.player.posY);
        // A vine, tile 7, at row 100 column 1 shows stage 1's map was loaded.
        assertEquals(7, canvas.level.map[100][1]);
        assertEquals(1, canvas.saveScreen.countSaves());
    }

    @Test
    public void losingTheLastLifeRunsGameOverThenAKeyGoesToTheMenu() {
        Game game = Game.start().play();
        Player player = game.canvas.player;
        // A falling thing at her x and y 100 moves down 4 px a frame onto her; with 1 life the hit
        // kills her.
        player.fallingThings[0] = new int[] {1, player.posX, 100};
        game.until("game over", () -> game.in(13) && game.canvas.frame > 10);
        assertTrue(player.dead);
        assertEquals(0, game.canvas.lives);
        game.press(-5);
        // Fire on game over goes straight to the menu, state 3.
        assertEquals(3, game.canvas.state);
    }

    @Test
    public void theGoalOfTheLastStageRunsTheEndingAndReturnsToTheMenu() {
        Game game = Game.start().play();
        // With score 1 the goal looks for /level2.dat; reaching state 12, the ending, means there
        // is none.
        game.canvas.score = 1;
        nearTheGoal(game.canvas);
        game.until("the ending", () -> game.in(12));
        assertFalse(game.canvas.player.active);
        game.until("the menu", () -> game.in(3));
        assertEquals(60, game.canvas.frameDelay);
    }
}
