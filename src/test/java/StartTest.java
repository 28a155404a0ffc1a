/*
 * Starts the game in the harness and checks two start-up paths: from the title screen a key press
 * reaches the main menu (canvas state 3), and a sprite sheet still gives whole frames when its
 * stream hands out data in short pieces.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleThenAKeyLeadsToTheMainMenu() {
        Game game = Game.start().menu();
        assertEquals(3, game.canvas.state);
    }

    @Test
    public void aSheetReadInShortPiecesStillGivesWholeFrames() {
        SpriteSheet sheet = new SpriteSheet(Game.start().canvas);
        sheet.load("run");
        // a stream that, like a packed resource's, hands out a few bytes a call
        sheet.stream = new DataInputStream(new FilterInputStream(sheet.stream) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 7));
            }

            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 7));
            }
        });
        assertEquals(22, sheet.loadFrame(3).getHeight());
        assertEquals(22, sheet.loadFrame(4).getHeight());
    }
}
