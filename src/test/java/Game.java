import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test driver. A Game is the MIDlet started in MicroEmulator's headless host, its own loop
 * painting while the test presses keys on its canvas. detached() gives a second canvas of the
 * same MIDlet that the test paints frame by frame instead.
 */
final class Game {

    final GarooAdventure midlet;

    final AdventureCanvas canvas;

    private final Graphics graphics = Image.createImage(208, 208).getGraphics();

    private Game(GarooAdventure midlet, AdventureCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Game start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GarooAdventure"});
        GarooAdventure midlet = (GarooAdventure) MIDletBridge.getCurrentMIDlet();
        return new Game(midlet, midlet.canvas);
    }

    // A canvas of a freshly started MIDlet, driven frame by frame from the title, not shown.
    static Game detached() {
        Game host = start();
        host.midlet.destroyApp(true);
        Game game = new Game(host.midlet, new AdventureCanvas(host.midlet));
        game.until("the title's any key line", () -> game.canvas.phase == 2 && game.canvas.frame >= 5);
        return game;
    }

    boolean isDetached() {
        return canvas != midlet.canvas;
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    // Whether the canvas is in that state and has painted it at least once.
    boolean in(int state) {
        return canvas.state == state && canvas.prevState == state;
    }

    // Frames pass (painted here when detached, by the game loop otherwise) until the condition holds.
    void until(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        for (int n = 0; !condition.getAsBoolean(); n++) {
            if (System.currentTimeMillis() > end || isDetached() && n > 3000)
                fail("never reached: " + what + " (state " + canvas.state + ", phase " + canvas.phase + ")");
            frames(1);
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (isDetached()) {
                canvas.paint(graphics);
            } else {
                int frame = canvas.frame, phase = canvas.phase, state = canvas.state;
                long end = System.currentTimeMillis() + 2000;
                while (frame == canvas.frame && phase == canvas.phase && state == canvas.state && System.currentTimeMillis() < end)
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
            }
        }
    }

    // From the title (or wherever the menu was entered) to the main menu, ready for keys.
    Game menu() {
        if (canvas.state == 1) {
            until("the title's any key line", () -> canvas.phase == 2);
            press('5');
        }
        until("the main menu", () -> in(3) && canvas.phase == 2);
        return this;
    }

    // A new game from the menu, the intro skipped, up to play.
    Game play() {
        menu();
        press(-7);
        until("the intro", () -> in(6) && canvas.phase >= 1);
        press(-6);
        until("play", () -> in(6) && canvas.phase == 10 && canvas.frame > 0);
        return this;
    }
}
