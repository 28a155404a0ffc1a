/*
 * Drives the menu screens through key codes and checks the canvas fields they change: the grid
 * cursor, settings, help and story pages, the continue list, save slots, name editing and sound.
 * Each test starts its own Game, presses keys and waits with until for the canvas to reach and
 * paint the expected state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class MenuTest {

    /**
     * Presses a key, lets a frame pass and waits until no redraw is pending, so the cursor read
     * next is the one the key set.
     */
    private static void key(Game game, int key) {
        game.press(key);
        game.frames(1);
        game.until("the menu settled", () -> !game.canvas.needsRedraw);
    }

    @Test
    public void arrowsMoveAcrossTheGridWithoutWrappingAndDigitsPick() {
        Game game = Game.start().menu();
        // Pairs of key code and expected cursor on a grid three wide: from 0, right gives 1, 2 and
        // stays at 2, down gives 5 and stays, left gives 4, 3 and stays at 3, up gives 0 and
        // stays, so no edge wraps.
        int[][] moves = {{-4, 1}, {-4, 2}, {-4, 2}, {-2, 5}, {-2, 5}, {-3, 4}, {-3, 3}, {-3, 3}, {-1, 0}, {-1, 0}};
        for (int[] move : moves) {
            key(game, move[0]);
            assertEquals(move[1], game.canvas.cursor);
        }
        key(game, -4);
        game.press(-5);
        // With no saves to list, picking cursor 1, continue, starts a new game in state 6.
        game.until("continue without saves starts a new game", () -> game.in(6));
        Game again = Game.start().menu();
        again.press('4');
        again.until("help", () -> again.in(8));
    }

    @Test
    public void settingsToggleSoundAndSetTheSpeed() {
        Game game = Game.start().menu();
        game.press('3');
        game.until("the settings panel", () -> game.in(9) && game.canvas.frame > 14 && !game.canvas.needsRedraw);
        game.press(-5);
        assertEquals(1, game.canvas.muted);
        game.press(-5);
        assertEquals(0, game.canvas.muted);
        game.press(-2);
        // Fire on the second row cycles frameDelay, the game loop's sleep, through 90, 30 and 60.
        int[] limits = {90, 30, 60};
        for (int limit : limits) {
            game.press(-5);
            assertEquals(limit, game.canvas.frameDelay);
        }
        game.press(-2);
        game.press(-5);
        game.until("back in the menu", () -> game.in(3));
    }

    @Test
    public void helpHasFivePagesAndLeavesAtEitherEnd() {
        Game game = Game.start().menu();
        game.press('4');
        game.until("help", () -> game.in(8));
        // Pages run 0 to 4: fire turns forward, -7 back one, and fire on page 4 or -7 on page 0
        // returns to the menu, state 3.
        for (int page = 1; page <= 4; page++) {
            game.press(-5);
            assertEquals(page, game.canvas.phase);
        }
        game.press(-7);
        assertEquals(3, game.canvas.phase);
        game.press(-5);
        game.press(-5);
        assertEquals(3, game.canvas.state);
        game.until("the menu", () -> game.in(3) && game.canvas.phase == 2);
        game.press('4');
        game.until("help", () -> game.in(8));
        game.press(-7);
        assertEquals(3, game.canvas.state);
    }

    @Test
    public void storyHasThreePages() {
        Game game = Game.start().menu();
        game.press('5');
        game.until("the story", () -> game.in(10));
        // Same paging as help, over pages 0 to 2.
        game.press(-5);
        game.press(-5);
        assertEquals(2, game.canvas.phase);
        game.press(-7);
        assertEquals(1, game.canvas.phase);
        game.press(-5);
        game.press(-5);
        assertEquals(3, game.canvas.state);
    }

    @Test
    public void continueListsTheSavesAndAPickResumesThatSlot() {
        Game game = Game.start().play();
        AdventureCanvas canvas = game.canvas;
        // Two slots written straight from play with a different x and name, so the resumed values
        // show which slot was loaded.
        canvas.player.posX = 140;
        canvas.playerName = "EVE";
        canvas.saveScreen.setToday();
        canvas.saveScreen.saveSlot(0);
        canvas.player.posX = 40;
        canvas.playerName = "BOB";
        canvas.saveScreen.saveSlot(1);
        // -6 pauses play and '3' on the pause screen returns to the menu.
        game.press(-6);
        game.press('3');
        game.until("the menu", () -> game.in(3) && canvas.phase == 2);
        game.press('2');
        game.until("the list of saves", () -> game.in(2) && canvas.phase == 2);
        assertEquals(2, canvas.menuCount);
        assertTrue(canvas.continueList);
        game.press('1');
        game.until("play", () -> game.in(6) && canvas.phase == 10);
        assertEquals("EVE", canvas.playerName);
        assertEquals(140, canvas.player.posX);
        assertEquals(166, canvas.player.posY);
        assertFalse(canvas.continueList);
    }

    @Test
    public void aSlotIsWrittenAndReadBackAndCountingStopsAtAGap() {
        Game game = Game.detached().play();
        AdventureCanvas canvas = game.canvas;
        SaveScreen saves = canvas.saveScreen;
        canvas.level.startRow = 42;
        canvas.level.scrollX = -5;
        canvas.player.posX = 77;
        canvas.player.posY = 101;
        canvas.playerName = "JO";
        canvas.score = 1;
        canvas.totalPoints = 650;
        canvas.timeOffset = 12;
        canvas.livesBackup = 3;
        saves.setToday();
        // Slots 0 and 2 are written and 1 left empty, so countSaves stops at the gap and reports
        // 1.
        saves.saveSlot(0);
        saves.saveSlot(2);
        canvas.score = 0;
        canvas.totalPoints = 0;
        saves.loadSlot(2);
        assertEquals(1, saves.countSaves());
        int[] read = {canvas.savedRow, canvas.savedScrollX, canvas.savedX, canvas.savedY, canvas.totalPoints, canvas.score, canvas.timeOffset, canvas.livesBackup};
        // savedX is 47, the posX of 77 less the 30 that Player.setPosition adds back; the name
        // returns padded to three characters with a space.
        assertEquals("[42, -5, 47, 101, 650, 1, 12, 3]", java.util.Arrays.toString(read));
        assertEquals("JO ", canvas.playerName);
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), saves.date[0]);
    }

    @Test
    public void theNameIsEditedWithUpDownLeftRightAndClear() {
        Game game = Game.detached();
        SaveScreen saves = game.canvas.saveScreen;
        saves.name = "AAA";
        saves.open(101, 9, 21, 10);
        // Down at caret 0 turns A into B; right and up then turn the next A into @, the character
        // one below it.
        saves.handleKey(-2);
        saves.endEdit();
        saves.handleKey(-4);
        saves.handleKey(-1);
        saves.endEdit();
        saves.handleKey(-4);
        // A second right from caret 1 stops at 2, the last of the three characters.
        saves.handleKey(-4);
        assertEquals(2, saves.caret);
        saves.handleKey(-1);
        saves.endEdit();
        assertEquals("B@@", saves.name);
        // After left, -8 turns the last character into a space and puts the caret back at 0.
        saves.handleKey(-3);
        saves.handleKey(-8);
        assertEquals("B@ ", saves.name);
        assertEquals(0, saves.caret);
    }

    @Test
    public void playMusicHandsTheLoadedBytesToTheSound() throws Exception {
        Game game = Game.detached();
        AdventureCanvas canvas = game.canvas;
        canvas.playMusic("s_heal", 1);
        // Reads the canvas's private sound object to see the bytes it was given and whether it
        // plays.
        Object sound = field(canvas, "sound");
        assertSame(canvas.soundData, field(sound, "data"));
        assertEquals(true, field(sound, "playing"));
        canvas.stopSound();
        // Key -13 sets sound mode 3 and mutes; while muted, playMusic leaves soundData null and
        // starts nothing, and -14 unmutes.
        canvas.keyPressed(-13);
        assertEquals(3, canvas.soundMode);
        assertEquals(1, canvas.muted);
        canvas.soundData = null;
        canvas.playMusic("s_point", 1);
        assertEquals(null, canvas.soundData);
        assertEquals(false, field(sound, "playing"));
        canvas.keyPressed(-14);
        assertEquals(0, canvas.muted);
    }

    /**
     * Finds only fields declared in the owner's own class, private ones included, not inherited
     * ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
