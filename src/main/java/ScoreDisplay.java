/**
 * Keeps the stage number's text, set while a level loads.
 */
public final class ScoreDisplay {

    private AdventureCanvas game;

    public String text;

    public ScoreDisplay(AdventureCanvas game) {
        this.game = game;
    }

    public void setText(String text) {
        this.text = text;
    }
}
