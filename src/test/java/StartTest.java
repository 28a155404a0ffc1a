import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleThenAKeyLeadsToTheMainMenu() {
        Game game = Game.start().menu();
        assertEquals(3, game.canvas.state);
    }
}
