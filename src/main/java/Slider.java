/**
 * A bug that crawls up and down between minY and maxY beside a filled column.
 */
public final class Slider {

    public int row;

    public int x;

    // drawn at y + startRow*10
    public int y;

    public int minY;

    public int maxY;

    public int span;

    public int delay;

    // tile value, 11
    public int sprite;

    public boolean goingDown;
}
