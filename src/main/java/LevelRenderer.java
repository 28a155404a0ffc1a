/*
 * Loads a 220-row by 8-column tile map for a level, turns marker tiles into walker, slider and
 * hazard records, and draws the visible part of that map over a back buffer on each render call.
 * initLevel must run before render, because it fills map and creates every walker and slider that
 * drawMovers reads. render draws the back buffer, then the tiles, then the movers. drawMovers also
 * moves each mover, so movement speed follows how often render runs. Tiles and movers share one
 * vertical formula (188 minus 10 pixels per row above startRow) and one horizontal one (25 pixels
 * per column plus scrollX).
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelRenderer {

    //start rendering the level part of the screen graphics
    public int scrollX;

    public int baseY;

    /**
     * Map row shown at the bottom of the window; drawTiles covers this row and the 17 above it, so
     * startRow + 17 must stay below 220.
     */
    public int startRow;

    /**
     * Together with playerRow, picks the one tile that drawTiles shifts by the player's yOffset
     * while the player is jumping.
     */
    public int playerCol;

    public int playerRow;

    public Walker[] walkers;

    public Slider[] sliders;

    /**
     * Indexed map[row][col] with row 0 at the bottom; initLevel allocates it, so drawTiles must
     * not run before initLevel.
     */
    public byte[][] map = null;

    /**
     * One record per hazard tile (value 8), at most 12: [0] selects the plain tile when 0, [1]
     * picks between two alternate frames with 6 as the split, [2] and [3] are the tile's row and
     * col, [4] and [5] are zeroed here and not read in this class.
     */
    public int[][] hazards = new int[12][6];

    private AdventureCanvas game;

    /**
     * The arrays are sized here but filled by initLevel, so drawMovers needs initLevel first.
     * Scroll and start row come from the game's saved values.
     */
    public LevelRenderer(AdventureCanvas game) {
        this.walkers = new Walker[30];
        this.sliders = new Slider[15];
        this.game = game;
        scrollX = game.savedScrollX;
        baseY = 19;

            this.startRow = game.savedRow;
    }

    public void render(Graphics g) {

        // Any positive or zero scroll becomes 0, so the left edge of the back buffer never moves
        // right of x = 0.
        if (scrollX >= 0)
            scrollX = 0;

        g.drawImage(game.backBuffer, scrollX, baseY, Graphics.TOP|Graphics.LEFT);

        drawTiles(g);
        drawMovers(g);

    }

    public void drawTiles(Graphics g) {
        // Row r is drawn at y = 188 - (r - startRow) * 10; for example, with startRow 40, row 42
        // lands at y = 168.
        for (int row = startRow; row < startRow + 13 + 5; row++) {
            for (int col = 0; col < 8; col++) {

                if (map[row][col] != 0) {
                    switch (map[row][col]) {
                        case 1: case 2: case 3:
                            // Draws only when the span from the tile's left edge to left edge plus
                            // value * 25 overlaps 0 to 208. For example, value 3 at col 1 with
                            // scrollX -90 gives 25 - 90 + 75 = 10, which is not below 0, so it
                            // draws. Frame is 21 + value - 1, so values 1 to 3 use frames 21 to
                            // 23.
                            if ((col * 25) + scrollX + (map[row][col] * 25) >= 0 && (col * 25) + scrollX < 208) {
                            // Only the tile under the player is lifted by yOffset, and only during
                            // a jump; every other tile uses the plain position.
                            if (!game.player.jumping)
                                game.sprites.drawFrame(g, 21+map[row][col]-1, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );
                            else if (row == playerRow && col == playerCol)
                                game.sprites.drawFrame(g, 21+map[row][col]-1, (col * 25) + scrollX, 188 - ((row - startRow) * 10) + game.player.yOffset );
                            else
                                game.sprites.drawFrame(g, 21+map[row][col]-1, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );
                            }
                        break;

                        case 8:
                            if ((col * 25) + scrollX + 25 >= 0 && (col * 25) + scrollX < 208) {

                            // Scans all 12 hazard records for the one bound to this cell; records
                            // never filled keep row and col 0, so they can also match the cell at
                            // row 0, col 0.
                            for (int hazard = 0; hazard < 12; hazard++) {
                                if (row == hazards[hazard][2] && col == hazards[hazard][3]) {
                                // State 0 draws the tile's own frame (28). Otherwise the counter
                                // in [1] chooses frame 42 below 6 and frame 43 from 6 up.
                                if (hazards[hazard][0] == 0) {
                                    game.sprites.drawFrame(g, 21+map[row][col]-1, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );
                                } else if (hazards[hazard][1] < 6) {
                                    game.sprites.drawFrame(g, 21+21, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );
                                } else if (hazards[hazard][1] >= 6){
                                    game.sprites.drawFrame(g, 21+22, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );
                                }
                            }
                            }

                            }
                        break;

                        case 6:
                            // This tile is drawn 10 pixels right of its column edge, and its
                            // visibility test uses a 5-pixel width.
                            if ((col * 25) + scrollX + 10 + 5 >= 0 && (col * 25) + scrollX + 10 < 208)
                            game.sprites.drawFrame(g, 21+map[row][col]-1, (col * 25) + scrollX + 10, 188 - ((row - startRow) * 10) );
                        break;

                        case 9:
                            // Drawn at scrollX regardless of column and without a range check, so
                            // it always starts at the level's left edge.
                            game.sprites.drawFrame(g, 21+map[row][col]-1, scrollX, 188 - ((row - startRow) * 10) );
                        break;

                        case 15:
                            // Uses frame 44 raised 13 pixels, with a 41-pixel width for the
                            // visibility test.
                            if ((col * 25) + scrollX + 41 >= 0 && (col * 25) + scrollX < 208)
                            game.sprites.drawFrame(g, 21+23, scrollX + (col * 25), 188 - ((row - startRow) * 10) - 13);
                        break;

                        case 16:
                            // Values 16 to 19 map to frames 52 to 55. Each has its own x inset,
                            // width and upward shift so the smaller images sit inside the cell.
                            if ((col * 25) + 6 + scrollX + 12 >= 0 && (col * 25) + 6 + scrollX < 208)
                            game.sprites.drawFrame(g, 52, scrollX + (col * 25) + 6 , 188 - ((row - startRow) * 10) -9);
                        break;

                        case 17:
                            if ((col * 25) + 6 + scrollX + 13 >= 0 && (col * 25) + 6 + scrollX < 208)
                            game.sprites.drawFrame(g, 52+1, scrollX + (col * 25) + 6 , 188 - ((row - startRow) * 10) - 6);
                        break;

                        case 18:
                            if ((col * 25) + 5 + scrollX + 15 >= 0 && (col * 25) + 5 + scrollX < 208)
                            game.sprites.drawFrame(g, 52+2, scrollX + (col * 25) + 5 , 188 - ((row - startRow) * 10) - 4);
                        break;

                        case 19:
                            if ((col * 25) + 5 + scrollX + 15 >= 0 && (col * 25) + 5 + scrollX < 208)
                            game.sprites.drawFrame(g, 52+3, scrollX + (col * 25) + 5 , 188 - ((row - startRow) * 10) - 4);
                        break;

                        case 10:
                            // Uses frame 30, inset 6 pixels and raised 7.
                            if ((col * 25) + 6 + scrollX + 12 >= 0 && (col * 25) + 6 + scrollX < 208)
                            game.sprites.drawFrame(g, 21+map[row][col]-1, scrollX + (col * 25) + 6, 188 - ((row - startRow) * 10) - 7);
                        break;

                        case 7:
                            if ((col * 25) + scrollX + 25 >= 0 && (col * 25) + scrollX < 208) {
                            // Exactly one frame is drawn: 27 when the player is not climbing, 40
                            // while climbing with climbDir below 0, and 41 while climbing with
                            // climbDir at 0 or more.
                            if (!game.player.climbing)
                            game.sprites.drawFrame(g, 21+map[row][col]-1, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );

                            if (game.player.climbing && game.player.climbDir < 0)
                            game.sprites.drawFrame(g, 21+19, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );

                            if (game.player.climbDir >= 0 && game.player.climbing)
                            game.sprites.drawFrame(g, 21+20, (col * 25) + scrollX, 188 - ((row - startRow) * 10) );
                            }
                        break;

                    }
                }
            }
        }

    }

    public void drawMovers(Graphics g) {
            // Every slot is visited, but slots that initLevel left at row -1 fail the range test
            // whenever startRow is 0 or more, so unused slots are neither moved nor drawn.
            for (int walkerIndex=0; walkerIndex<walkers.length; walkerIndex++) {
                // The upper bound is startRow + 18, one row more than drawTiles covers.
                if (walkers[walkerIndex].row >= startRow && walkers[walkerIndex].row <= startRow + 13 + 5) {
                if (walkers[walkerIndex].movingLeft) {
                    // Walkers move 5 pixels per render call and bounce between minX and maxX. Each
                    // bound is clamped to exactly, so x never overshoots it.
                    walkers[walkerIndex].x = walkers[walkerIndex].x - 5;

                    if (walkers[walkerIndex].x <= walkers[walkerIndex].minX) {
                        //turnaround on REACHING start
                            walkers[walkerIndex].x =  walkers[walkerIndex].minX;
                            walkers[walkerIndex].movingLeft = false;

                            // When the walker the player is on turns around and the player is
                            // grounded, the player gets an upward speed of -5.
                            if (walkerIndex == game.player.walkerIndex && game.player.isGrounded()) {
                                //player bounce!
                                game.player.speedY = -5;
                            }

                    }

                } else {
                    walkers[walkerIndex].x += 5;

                    if (walkers[walkerIndex].x >= walkers[walkerIndex].maxX) {
                        //turnaround on REACHING end
                        walkers[walkerIndex].x = walkers[walkerIndex].maxX;
                        walkers[walkerIndex].movingLeft = true;

                        if (walkerIndex == game.player.walkerIndex && game.player.isGrounded()) {
                            //player bounce!
                            game.player.speedY = -5;
                        }
                    }

                }

                // Because initLevel stores y as 188 - row * 10, adding startRow * 10 gives 188 -
                // (row - startRow) * 10, the same placement drawTiles uses for that row.
                game.sprites.drawFrame(g, 21+walkers[walkerIndex].sprite-1, walkers[walkerIndex].x + scrollX, walkers[walkerIndex].y + startRow * 10);
                }
            }

        for (int sliderIndex=0; sliderIndex<sliders.length; sliderIndex++) {

            // Sliders stay active up to 25 rows above startRow, so a slider keeps moving for a
            // while after it scrolls off the top.
            if (sliders[sliderIndex].row >= startRow && sliders[sliderIndex].row <= startRow + 13 + 12) {

                if (sliders[sliderIndex].goingDown) {
                    // Sliders move 1 pixel per call between minY and maxY, reversing at each end
                    // after clamping to it.
                    sliders[sliderIndex].y++;

                    if (sliders[sliderIndex].y > sliders[sliderIndex].maxY) {
                        sliders[sliderIndex].y = sliders[sliderIndex].maxY;
                        sliders[sliderIndex].goingDown = false;
                    }

                } else {
                    sliders[sliderIndex].y--;

                    if (sliders[sliderIndex].y < sliders[sliderIndex].minY) {
                        sliders[sliderIndex].y = sliders[sliderIndex].minY;
                        sliders[sliderIndex].goingDown = true;
                    }

                }

                // game.frame % 5 cycles through five consecutive frames starting at 21 + sprite -
                // 1; for sprite 11, that is frames 31 to 35.
                game.sprites.drawFrame(g, 21+sliders[sliderIndex].sprite-1 + game.frame%5, scrollX + sliders[sliderIndex].x, sliders[sliderIndex].y + startRow * 10 );
            }
            }

    }


    /**
     * Rebuilds map, the walker and slider pools and the hazard table from the level resource.
     * Every marker tile it handles is cleared to 0, so drawTiles draws only the remaining scenery.
     */
    public void initLevel() {
        int walkerIndex = 0;
        int slidersSpawned = 0;
        int hazardsSpawned = 0;

        // The level file holds 220 rows of 8 tile bytes, row 0 (the bottom) first.
        map = new byte[220][8];
        // Any failure, such as a missing or short resource, is caught silently; rows not yet read
        // stay all zero, so the level is just empty there.
        try {
            // The resource name is built from game.score, for example /level3.dat when score is 3.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level" + game.score + ".dat"));
            for (int row = 0; row < 220; row++) {
                in.readFully(map[row]);
            }
            in.close();
        } catch (Exception e) {
        }

        for (int i=0; i<walkers.length; i++) {
            walkers[i] = new Walker();
        }

        for (int i=0; i<sliders.length; i++) {
            sliders[i] = new Slider();
        }

        // Row -1 marks a slot as unused, so drawMovers' row range test skips it.
        for (int i=0; i<walkers.length; i++) {
            walkers[i].row = -1;
        }

        for (int i=0; i<sliders.length; i++) {
            sliders[i].row = -1;
        }

        for (int row = 0; row < 220; row++) {
            for (int col = 0; col < 8; col++) {
                if (map[row][col] != 0) {
                    switch (map[row][col]) {

                        case 13: case 14: case 4: case 5:

                            // Markers are read bottom row first, left to right, and walkerIndex
                            // advances only on 14. So a walker gets its minX, sprite and position
                            // from the 13 and 4 or 5 tiles seen before the 14 that closes it.
                            if (map[row][col] == 13) {
                                walkers[walkerIndex].minX = col * 25;
                                map[row][col] = 0;
                            } else if (map[row][col] == 14) {
                                walkers[walkerIndex].maxX = col * 25;
                                map[row][col] = 0;
                                walkerIndex++;
                            } else {
                                //we are in a sprite placeholder walker, a 4 or 5

                            walkers[walkerIndex].sprite = map[row][col];
                            walkers[walkerIndex].x = col * 25;
                            walkers[walkerIndex].y = 188 - ( row * 10 );
                            walkers[walkerIndex].row = row;
                            // Value 4 gives a span of 25 and value 5 gives 50.
                            walkers[walkerIndex].span = 25 * (map[row][col] - 3);
                            walkers[walkerIndex].delay = 10;
                            walkers[walkerIndex].movingLeft = true;

                            map[row][col] = 0;

                            }

                        break;

                        case 8:

                            // A 13th tile of value 8 would index past the 12 hazard records.
                            hazards[hazardsSpawned][0] = 0;
                            hazards[hazardsSpawned][1] = 0;
                            hazards[hazardsSpawned][2] = row;
                            hazards[hazardsSpawned][3] = col;
                            hazards[hazardsSpawned][4] = 0;
                            hazards[hazardsSpawned][5] = 0;
                            hazardsSpawned++;

                        break;

                        case 11:

                            int depth = 0;

                            // count the filled cells above, left of the slider, to find its travel height
                            for (int drop = 1; drop < 10; drop++) {
                                // Reads column col - 1 at lower row indices, up to 9 cells, and
                                // stops at the first zero. So col must be at least 1 and each
                                // scanned row index must stay at 0 or more.
                                if (map[row-drop][col-1] != 0) {
                                    depth++;
                                } else { break; }
                            }

                            sliders[slidersSpawned].sprite = map[row][col];
                            // The slider's x sits 22 pixels left of its own column edge, which
                            // places it over the neighbouring column that was scanned.
                            sliders[slidersSpawned].x = col * 25 - 22;
                            sliders[slidersSpawned].y = 188 - row * 10;
                            sliders[slidersSpawned].row = row;
                            sliders[slidersSpawned].span = 19;
                            sliders[slidersSpawned].delay = 14;
                            sliders[slidersSpawned].goingDown = true;
                            sliders[slidersSpawned].minY = 188 - row * 10;
                            // maxY equals minY + depth * 10. For example, a depth of 3 makes the
                            // slider travel 30 pixels down from its starting y and back.
                            sliders[slidersSpawned].maxY = 188 - (row - depth) * 10;

                            map[row][col] = 0;

                            slidersSpawned++;
                        break;
                    }
                }
            }
        }
    }

}
