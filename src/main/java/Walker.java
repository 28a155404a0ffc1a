/**
 * A platform that walks left and right on its row between minX and maxX, carrying the player.
 */
public final class Walker {

    public int row;

    public int x;

    // 188 - row*10; drawn at y + startRow*10
    public int y;

    public int minX;

    public int maxX;

    // width in px
    public int span;

    public int delay;

    // tile value, 4 or 5
    public int sprite;

    public boolean movingLeft;
}
