/*
 * Draws the game's menus and in-between screens on a J2ME Graphics object and moves the menu
 * cursor, reading and writing the state kept on the AdventureCanvas passed to the constructor. The
 * main menu has six slots in two rows of three. The move methods set cursor, lastCursor,
 * poseOffset and menuMove, then drawGameFrame and drawWalkFrame walk a character sprite there over
 * several frames until menuMove reaches 8. The pause and settings screens paint their static parts
 * while needsRedraw is set, then clear it, so later frames repaint only the flashing highlight.
 * updateScene, drawTransition and runLevelStart are step sequences keyed on phase, frame or
 * stateTime counters, advancing game.phase or switching game.state once a count is reached.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuRenderer
{
    /**
     * The canvas whose fields every method here reads and changes, including cursor, menu
     * position, phase, frame, state, sprites and the back buffer.
     */
    private AdventureCanvas game;

    /**
     * Four reds picked by a frame counter masked with 3, used by the pause and settings screens to
     * flash the selected item.
     */
    public int[] highlightColors = {0xFE6262, 0xFC2424, 0xE40606, 0xA60202};

    /**
     * Reset to 0 and stepped by drawTransition, by 8 per frame for frames 0 to 5 and by 10 per
     * frame for frames 6 to 9.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Set to 130 when the clear sequence in updateScene starts.
     */
    public int pauseTimer;

    /**
     * Drawn as "1." to "4." rows, 17 px apart. The on/off word for the sound entry is drawn
     * separately after it.
     */
    public String[] pauseMenuItems = {"返回游戏", "声音: ", "主菜单", "退出"};
    public String[] soundLabels = {"音乐", "音效"};
    /**
     * Indexed by soundMode % 2, so any non-negative soundMode picks the first entry when even and
     * the second when odd.
     */
    public String[] onOffLabels = {"开", "关"};
    /**
     * Indexed directly by speedIndex in drawSettingsScreen.
     */
    public String[] speedLabels = {"快", "中", "慢"};
    /**
     * Five pages of exactly eight lines. drawHelpPage always draws eight lines of
     * keyHelpTexts[page], so each page needs eight entries, with empty strings as spacers, and
     * page must be 0 to 4.
     */
    public String[][] keyHelpTexts = {
        {
            "[按键]", "", "左键决定", "右键返回 ", "游戏中左键菜单",
            "右键暂停", "", "下一页          返回"
        },
        {
            "[跑 & 跳]", "", "左右方向键", "或4/6键 ", "向左右跑动",
            "上方向键", "或1/2/3键跳", ""
        },
        {
            "[攀爬]", "", "跳上蔓藤", "可以进行攀爬", "上下方向键",
            "或2/8键 ", "可以在蔓藤上", "爬上爬下"
        },
        {
            "[游戏]", "", "碰到虫子或高处", "落下都会损失生命",
            "吃到特殊果子能", "恢复生命", "生命槽空时", "游戏结束"
        },
        {
            "[关于]", "", "Example Studio制作", "示例公司代理发行",
            "000-00000000", " ", "wap.example", ""
        }
    };
    /**
     * Three pages of eight lines each for drawStoryPage, which always reads eight entries, so page
     * must be 0 to 2.
     */
    public String[][] storyTexts = {
        {
            "生活在西穆兰", "深处的小村庄,", "格鲁是个充满", "好奇心的小女孩",
            "她如果想了解", "什么事情的话", "即使是不睡觉", "也要找到答案"
        },
        {
            "那棵苍天巨树", "上面究竟有什", "么呢？", "她一遍又一遍",
            "的问自己，终于 ", "有一天好奇的", "格鲁决定爬上", "大树"
        },
        {
            "", "", "", "她的家人警告", "她树上很危险...", "", "", ""
        }
    };

    public MenuRenderer(AdventureCanvas game)
    {
        this.game = game;
    }

    /**
     * Slots 0 to 2 form the top row and 3 to 5 the bottom row, so moving a row is a step of 3. A
     * result outside 0 to 5 is undone from lastCursor. For example, cursor 1 moved up gives -2 and
     * is put back to 1. menuMove is still set, so the walk animation plays even when the cursor
     * stays put.
     */
    public void moveCursorVertical(boolean up)
    {
        game.lastCursor = 0;
        if(up)
        {
            game.lastCursor = game.cursor;
            game.cursor -= 3;
            if(game.cursor < 0)
                game.cursor = game.lastCursor;
            // menuMove starts the animation that drawGameFrame steps through: 0 for up, 2 down, 4
            // left, 6 right, and 8 once settled.
            game.menuMove = 0;
        } else
        {
            game.lastCursor = game.cursor;
            game.cursor += 3;
            if(game.cursor > 5)
                game.cursor = game.lastCursor;
            game.menuMove = 2;
        }
        // The jump sound plays on every move, blocked or not, but only when soundEnabled is
        // exactly 1.
        if(game.soundEnabled == 1)
            game.playMusic("s_jump", 1);
    }

    /**
     * Moves one slot within a row. A left move from 0 or 3 and a right move from 2 or 5 are put
     * back, so the cursor never wraps between rows. For example, 3 moved left would give 2 in the
     * top row and is restored to 3.
     */
    public void moveCursorHorizontal(boolean left)
    {
        game.lastCursor = 0;
        if(left)
        {
            game.lastCursor = game.cursor;
            game.cursor--;
            // poseOffset picks the sprite pair: frame poseOffset is drawn while settled and
            // poseOffset + 1 while walking.
            game.poseOffset = 2;
            if(game.lastCursor == 0 || game.lastCursor == 3)
                game.cursor = game.lastCursor;
            game.menuMove = 4;
        } else
        {
            game.lastCursor = game.cursor;
            game.cursor++;
            game.poseOffset = 0;
            if(game.lastCursor == 2 || game.lastCursor == 5)
                game.cursor = game.lastCursor;
            game.menuMove = 6;
        }
        if(game.soundEnabled == 1)
            game.playMusic("s_jump", 1);
    }

    /**
     * Called each frame. It blits backBuffer, then shifts the sprite position by the step for the
     * current menuMove. For values 0 to 7, drawWalkFrame then draws the walking pose and advances
     * menuMove. The settled case adds back 6 px of y. An up move therefore nets -33 -33 +6 = -60
     * and a down move 27 +27 +6 = 60, which is the row spacing between y 85 and 145. A left move
     * nets x -48 and y -6 +6 = 0, which is the 48 px column spacing.
     */
    public void drawGameFrame(Graphics g)
    {
        g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        switch(game.menuMove)
        {
        case 0:
        case 1:
            game.menuY -= 33;
            break;

        case 2:
        case 3:
            game.menuY += 27;
            break;

        case 4:
            game.menuX -= 24;
            game.menuY -= 6;
            break;

        case 5:
            game.menuX -= 24;
            break;

        case 6:
            game.menuX += 24;
            game.menuY -= 6;
            break;

        case 7:
            game.menuX += 24;
            break;

        // Settled state: draws the six tiles and the standing pose. The selected tile is drawn 6
        // px lower, at y 91 for the top row or 151 for the bottom row. needsRedraw is then
        // cleared.
        case 8:
            game.menuY += 6;
            for(int i = 0; i < 3; i++)
            {
                if(game.cursor < 3)
                {
                    if(game.cursor == i)
                    {
                        // Tile column x is 23 + i*48, so columns sit at 23, 71 and 119. Frames 4
                        // to 6 are the top row and 7 to 9 the bottom row.
                        game.sprites.drawFrame(g, 0 + (4 + i), 23 + i * 48, 91);
                        game.sprites.drawFrame(g, 0 + (7 + i), 23 + i * 48, 145);
                    } else
                    {
                        game.sprites.drawFrame(g, 0 + (4 + i), 23 + i * 48, 85);
                        game.sprites.drawFrame(g, 0 + (7 + i), 23 + i * 48, 145);
                    }
                    continue;
                }
                if(game.cursor > 2)
                {
                    if(game.cursor - 3 == i)
                    {
                        game.sprites.drawFrame(g, 0 + (4 + i), 23 + i * 48, 85);
                        game.sprites.drawFrame(g, 0 + (7 + i), 23 + i * 48, 151);
                    } else
                    {
                        game.sprites.drawFrame(g, 0 + (4 + i), 23 + i * 48, 85);
                        game.sprites.drawFrame(g, 0 + (7 + i), 23 + i * 48, 145);
                    }
                }
            }

            // Frame poseOffset is the standing pose, drawn at the position reached after the walk
            // steps.
            game.sprites.drawFrame(g, 0 + game.poseOffset, game.menuX, game.menuY);
            // With a 128x20 clip at (24,10), frame 10 is drawn 20 px higher per cursor slot, so
            // only one 20 px band of it shows. For example, cursor 2 draws it at y -30 and shows
            // the band 40 px into the image.
            g.setClip(24, 10, 128, 20);
            game.sprites.drawFrame(g, 0 + 10, 24, 10 - game.cursor * 20);
            // Widens the clip again for later drawing in the same frame.
            g.setClip(0, 0, 208, 198);
            game.needsRedraw = false;
            break;
        }
        if(game.menuMove != 8)
            drawWalkFrame(g);
    }

    /**
     * Draws all six tiles unselected, then walking frame poseOffset + 1. menuMove goes from an
     * even value to the next odd one, and from odd to 8, so each move takes two walk frames before
     * it settles.
     */
    public void drawWalkFrame(Graphics g)
    {
        for(int i = 0; i < 3; i++)
        {
            game.sprites.drawFrame(g, 0 + (4 + i), 23 + i * 48, 85);
            game.sprites.drawFrame(g, 0 + (7 + i), 23 + i * 48, 145);
        }

        game.sprites.drawFrame(g, 0 + (game.poseOffset + 1), game.menuX, game.menuY);
        if(game.menuMove == 1 || game.menuMove == 3 || game.menuMove == 5 || game.menuMove == 7)
            game.menuMove = 8;
        else
            game.menuMove++;
    }

    /**
     * While needsRedraw is set, paints the box: an 84x84 brown frame with an 80x80 grey inside at
     * y 100. Each string is drawn in black 1 px to the right, then in white, giving a shadow. The
     * footer and the "确定" label are drawn only when frame is 0.
     */
    public void drawPauseMenu(Graphics g, int frame)
    {
        if(game.needsRedraw)
        {
            if(frame == 0)
            {
                game.drawFooter(g);
                g.drawString("确定", 2, 180, 20);
            }
            g.setClip(0, 0, 208, 208);
            g.setColor(0x6B4200);
            g.fillRect(0, 100, 84, 84);
            g.setColor(0x808080);
            g.fillRect(2, 102, 80, 80);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            for(int i = 0; i < 4; i++)
            {
                g.setColor(0);
                // Item i sits at y 103 + i*17, matching the highlight rectangle below.
                g.drawString((i + 1) + "." + pauseMenuItems[i], 6, 103 + i * 17, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString((i + 1) + "." + pauseMenuItems[i], 5, 103 + i * 17, Graphics.LEFT | Graphics.TOP);
            }

            System.gc();
            g.setColor(0);
            // Placed at (50,120), the row of the second item (103 + 17), right after its "声音: "
            // text.
            g.drawString(onOffLabels[game.soundMode % 2], 51, 120, Graphics.LEFT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(onOffLabels[game.soundMode % 2], 50, 120, Graphics.LEFT | Graphics.TOP);
            game.needsRedraw = false;
        }
        // frame & 3 steps through the four highlight colours, so the box flashes as frames pass.
        // The 17 px step matches the item spacing.
        g.setColor(highlightColors[frame & 3]);
        // An 18 px tall box around the row at cursor, so cursor must stay 0 to 3 to land on an
        // item.
        g.drawRect(3, 103 + game.cursor * 17, 77, 18);
    }

    /**
     * While needsRedraw is set, the slide runs, then the panel is painted once and the flag is
     * cleared. On later calls only the line at cursor is redrawn, in a colour chosen from
     * game.frame rather than the frame argument.
     */
    public void drawSettingsScreen(Graphics g, int frame)
    {
        if(game.needsRedraw)
        {
            // Frames up to 13 are transition frames. The panel is drawn only from 14 on, and the
            // footer only on 14.
            if(frame <= 13)
            {
                game.saveScreen.animateSlide(g, frame);
                // Frame 13 is the last slide frame, so settingsSlide is cleared there.
                if(frame == 13)
                    game.settingsSlide = false;
            } else
            {
                if(frame == 14)
                    game.drawFooter(g);
                g.setClip(0, 0, 208, 208);
                // Frame 49 is drawn at x 21 and 141 along the top. Frame 47 is drawn at y 4, 44,
                // 84 and 124, a 40 px step matching the text rows at 48, 88 and 128.
                for(int i = 0; i < 2; i++)
                    game.sprites.drawFrame(g, 47 + 2, 21 + i * 120, 0);

                for(int i = 0; i < 4; i++)
                    game.sprites.drawFrame(g, 47, 11, 4 + i * 40);

                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // black outline first, then the white text on top
                g.setColor(0);
                g.drawString("选项", 88, 7, Graphics.TOP | Graphics.HCENTER);
                g.drawString("选项", 88, 9, Graphics.TOP | Graphics.HCENTER);
                g.drawString("选项", 87, 8, Graphics.TOP | Graphics.HCENTER);
                g.drawString("选项", 89, 8, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xFFFFFF);
                g.drawString("选项", 88, 8, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString("1.声音: " + onOffLabels[game.soundMode % 2], 34, 49, Graphics.LEFT | Graphics.TOP);
                g.drawString("1.声音: " + onOffLabels[game.soundMode % 2], 34, 47, Graphics.LEFT | Graphics.TOP);
                g.drawString("1.声音: " + onOffLabels[game.soundMode % 2], 33, 48, Graphics.LEFT | Graphics.TOP);
                g.drawString("1.声音: " + onOffLabels[game.soundMode % 2], 35, 48, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString("1.声音: " + onOffLabels[game.soundMode % 2], 34, 48, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                // speedIndex must stay within 0–2 to index speedLabels.
                g.drawString("2.速度: " + speedLabels[game.speedIndex], 33, 88, Graphics.LEFT | Graphics.TOP);
                g.drawString("2.速度: " + speedLabels[game.speedIndex], 35, 88, Graphics.LEFT | Graphics.TOP);
                g.drawString("2.速度: " + speedLabels[game.speedIndex], 34, 89, Graphics.LEFT | Graphics.TOP);
                g.drawString("2.速度: " + speedLabels[game.speedIndex], 34, 87, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString("2.速度: " + speedLabels[game.speedIndex], 34, 88, Graphics.LEFT | Graphics.TOP);
                g.setColor(0);
                g.drawString("3.主菜单", 33, 128, Graphics.LEFT | Graphics.TOP);
                g.drawString("3.主菜单", 35, 128, Graphics.LEFT | Graphics.TOP);
                g.drawString("3.主菜单", 34, 129, Graphics.LEFT | Graphics.TOP);
                g.drawString("3.主菜单", 34, 127, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString("3.主菜单", 34, 128, Graphics.LEFT | Graphics.TOP);
                game.needsRedraw = false;
                System.gc();
            }
        } else
        {
            // Cursor 0 to 2 picks which row to repaint. Any other value draws nothing. The string
            // is redrawn at the same spot as the white text, so only its colour changes.
            switch(game.cursor)
            {
            case 0:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(highlightColors[game.frame & 3]);
                g.drawString("1.声音: " + onOffLabels[game.soundMode % 2], 34, 48, Graphics.LEFT | Graphics.TOP);
                break;

            case 1:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(highlightColors[game.frame & 3]);
                g.drawString("2.速度: " + speedLabels[game.speedIndex], 34, 88, Graphics.LEFT | Graphics.TOP);
                break;

            case 2:
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(highlightColors[game.frame & 3]);
                g.drawString("3.主菜单", 34, 128, Graphics.LEFT | Graphics.TOP);
                break;
            }
        }
    }

    /**
     * The switch reads the phase argument but advances game.phase. Each case moves on when its
     * stateTime condition is met.
     */
    public void updateScene(Graphics g, int phase, int stateTime)
    {
        switch(phase)
        {
        case 0:
            // stateTime % 3 cycles player frames 11, 12 and 13 while the player moves 10 px right
            // per call. For example, from x 62 it takes five calls to reach 112 and end the phase.
            game.player.frameIndex = 11 + stateTime % 3;
            game.drawField(g);
            game.player.posX += 10;
            if(game.player.posX >= 112)
                game.phase++;
            break;

        case 1:
            if(stateTime == 0)
            {
                game.drawFooter(g);
                game.frameDelay = 150;
                // Dropping the back buffer reference and calling gc lets that image be collected.
                // After stateTime passes 5, the delay returns to 90 and the phase advances.
                game.backBuffer = null;
                System.gc();
            } else
            if(stateTime > 5)
            {
                System.gc();
                game.frameDelay = 90;
                game.phase++;
            }
            break;

        case 2:
            // Waits until stateTime exceeds 20.
            if(stateTime != 0 && stateTime > 20)
                game.phase++;
            break;

        case 3:
        {
            String clearTexts[] = {
                "恭喜", "通关", "", "", "", "", "", "", "",
                "", ""
            };
            // On the first call of this phase, starts the "m_main" music with argument 0 and sets
            // frameDelay and pauseTimer.
            if(stateTime <= 40 && stateTime == 0)
            {
                game.playMusic("m_main", 0);
                game.frameDelay = 90;
                pauseTimer = 130;
            }
            // At 40 control passes to state 3 with a frame delay of 60.
            if(stateTime == 40)
            {
                game.frameDelay = 60;
                game.state = 3;
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * Driven by game.frame. Frames 0 to 5 draw the two words in white and step scroll by 8, from 0
     * to 48. Frames 6 to 9 restart scroll at 0 and step by 10, up to 40. Frame 10 resets player
     * and stage progress. Every later frame moves level.startRow by 8.
     */
    public void drawTransition(Graphics g)
    {
        if(game.frame <= 9)
        {
            // Only on frame 0 is the player nudged down by 2 px.
            if(game.frame == 0)
                game.player.posY += 2;
            g.setClip(0, 19, 208, 320);
        }
        if(game.frame <= 5)
        {
            if(game.frame == 0)
            {
                scrollX = 0;
                scrollY = 0;
                game.drawFooter(g);
            }
            g.setColor(255, 255, 255);
            g.drawString("游戏", 13, 60, 20);
            g.drawString("结束", 128, 120, 20);
            g.setClip(0, 19, 208, 179);
            scrollX += 8;
            scrollY += 8;
        } else
        if(game.frame <= 9)
        {
            if(game.frame == 6)
            {
                scrollX = 0;
                scrollY = 0;
            }
            g.setClip(0, 19, 208, 179);
            scrollX += 10;
            scrollY += 10;
        } else
        if(game.frame == 10)
        {
            game.stageProgress = 0;
            game.player.active = false;
            game.player.stepCount = 0;
            System.gc();
        } else
        {
            game.level.startRow = game.level.startRow + 8;
        }
    }

    /**
     * Everything happens on frame 0, and later frames draw nothing. The footer is drawn for pages
     * 0, 1, 3 and 4. The "saveBG" image is loaded, drawn as the background and released straight
     * away, so it is held only for this draw. The eight lines are drawn 17 px apart, centred on x
     * 88, as black text over a white halo made of four 1 px offsets.
     */
    public void drawHelpPage(Graphics g, int page)
    {
        switch(page)
        {
        case 0:
            if(game.frame == 0)
                game.drawFooter(g);
            break;

        case 1:
            if(game.frame == 0)
                game.drawFooter(g);
            break;

        case 3:
            if(game.frame == 0)
                game.drawFooter(g);
            break;

        case 4:
            if(game.frame == 0)
                game.drawFooter(g);
            break;
        }
        if(game.frame == 0)
        {
            game.sprites.load("saveBG");
            g.setClip(0, 0, 208, 198);
            game.sprites.drawLoadedFrame(0, g, 0, 0);
            game.sprites.release();
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            for(int i = 0; i < 8; i++)
            {
                g.setColor(0xFFFFFF);
                g.drawString(keyHelpTexts[page][i], 87, 18 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.drawString(keyHelpTexts[page][i], 89, 18 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.drawString(keyHelpTexts[page][i], 88, 17 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.drawString(keyHelpTexts[page][i], 88, 19 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString(keyHelpTexts[page][i], 88, 18 + i * 17, Graphics.TOP | Graphics.HCENTER);
            }

            System.gc();
        }
    }

    /**
     * Works the same way as drawHelpPage, but with storyTexts and a footer on all three pages. It
     * also draws only on frame 0.
     */
    public void drawStoryPage(Graphics g, int page)
    {
        switch(page)
        {
        case 0:
            if(game.frame == 0)
                game.drawFooter(g);
            break;

        case 1:
            if(game.frame == 0)
                game.drawFooter(g);
            break;

        case 2:
            if(game.frame == 0)
                game.drawFooter(g);
            break;
        }
        if(game.frame == 0)
        {
            game.sprites.load("saveBG");
            g.setClip(0, 0, 208, 198);
            game.sprites.drawLoadedFrame(0, g, 0, 0);
            game.sprites.release();
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            for(int i = 0; i < 8; i++)
            {
                g.setColor(0xFFFFFF);
                g.drawString(storyTexts[page][i], 87, 18 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyTexts[page][i], 89, 18 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyTexts[page][i], 88, 17 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.drawString(storyTexts[page][i], 88, 19 + i * 17, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0);
                g.drawString(storyTexts[page][i], 88, 18 + i * 17, Graphics.TOP | Graphics.HCENTER);
            }

            System.gc();
        }
    }

    /**
     * Phase 0 runs the slide until frame 13. Phase 1 runs once: it sets continueList and
     * needsRedraw before drawSaveList, resets the cursor and draws the footer. Phase 2 redraws the
     * cursor each call until game.phase is moved past 2 by other code.
     */
    public void runLevelStart(Graphics g)
    {
        switch(game.phase)
        {
        case 0:
            game.saveScreen.drawSlide(g, game.frame);
            if(game.frame == 13)
                game.phase++;
            break;

        case 1:
            game.continueList = true;
            game.needsRedraw = true;
            game.saveScreen.drawSaveList(g);
            game.cursor = 0;
            game.drawFooter(g);
            game.phase++;
            break;

        case 2:
            game.saveScreen.drawCursor(g);
            break;

        default:
            // Drops the background and back buffer and releases frames 47 to 50, including those
            // the settings panel drew, before leaving this screen.
            game.sprites.background = null;
            game.backBuffer = null;
            game.continueList = false;
            for(int i = 0; i < 4; i++)
                game.sprites.releaseFrame(47 + i);

            System.gc();
            // Cursor 0 to 3 loads that save slot and enters state 5. Any higher cursor goes to
            // state 4. Both paths restore lives from livesBackup.
            if(game.cursor < 4)
            {
                game.saveScreen.loadSlot(game.cursor);
                game.lives = game.livesBackup;
                game.state = 5;
            } else
            {
                game.lives = game.livesBackup;
                game.state = 4;
            }
            break;
        }
    }
}
