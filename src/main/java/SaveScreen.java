/*
 * Runs the save screen with three parts: a slide animation driven one stage at a time, a list of
 * save slots showing each slot's date and name, and a one-line name editor. The animation methods
 * share the public y fields panelY, slotY, coverY, listY and upArrowY. Stages 2 and 5 set these
 * fields and later stages move them, so the stages must be called in ascending order. Name editing
 * is split between methods: handleKey sets caret and charDelta, and paint or endEdit applies the
 * change to name. Slots are stored as records named "Wood" plus the index, holding three date
 * ints, a string, then game fields in a fixed order that saveSlot writes and loadSlot reads back.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 保存画面类
 * 
 * 该类负责管理保存游戏的画面，包括以下功能：
 * 1. 绘制保存画面的背景和界面元素，以及进出画面的滑动动画
 * 2. 处理玩家名称输入
 * 3. 记录保存时的日期
 * 4. 读写存档槽位
 */
public final class SaveScreen
{
    /**
     * Canvas whose sprites, back buffer, save store and game fields this screen reads and writes.
     */
    private AdventureCanvas game;

    /**
     * setToday sets it to the current time before reading the date.
     */
    private Calendar calendar = Calendar.getInstance();

    /**
     * Text being edited, changed in place by applyCharEdit, deleteChar and handleKey; it must hold
     * a character at caret before paint runs, or the byte lookup fails.
     */
    public String name;

    /**
     * Year, month (1 to 12) and day, filled by setToday, loadSlot or readName; after drawSaveList
     * it holds the last listed slot's date, so saveSlot stores that unless open or setToday runs
     * again.
     */
    public int[] date = new int[3];

    public int originX;

    public int originY;

    public int width;

    /**
     * Width in pixels of the name field; with 7-pixel cells, a width of 56 lets caret reach at
     * most 7.
     */
    public int height;

    public int panelY;

    /**
     * Step added to the character at caret: +1, -1, or 0 for none; paint applies it on every call
     * until endEdit clears it.
     */
    public int charDelta;

    /**
     * Set by applyCharEdit and cleared by the up/down keys, so endEdit can tell whether a
     * requested step has been applied yet.
     */
    public boolean editApplied;

    /**
     * Index of the edited character; its cell starts at originX + caret * 7.
     */
    public int caret;

    public int blinkTimer;

    public int upArrowY;

    public int slotY;

    public int coverY;

    public int listY;

    /**
     * SaveScreen类的构造函数
     * @param game AdventureCanvas对象，用于绘制保存画面
     */
    public SaveScreen(AdventureCanvas game)
    {
        this.game = game;
    }

    /**
     * 打开名称输入
     * 
     * 该方法设置输入框的位置和大小，重置光标、闪烁计数和编辑状态，并记录今天的日期。
     */
    public void open(int x, int y, int width, int height)
    {
        originX = x;
        originY = y;
        this.width = width;
        this.height = height;
        caret = 0;
        blinkTimer = 0;
        charDelta = 0;
        editApplied = false;
        // Records today's date so a later saveSlot stores it.
        setToday();
    }

    /**
     * 绘制名称输入框
     * 
     * 先应用待处理的字符修改，然后绘制名称和闪烁的光标。
     * 
     * @param g 图形对象，用于绘制输入框
     */
    public void paint(Graphics g)
    {
        // charDelta is not cleared here, so a held step advances the character once per paint.
        applyCharEdit();

        blinkTimer = blinkTimer + 1;

        game.sprites.drawText(g, originX, originY, name);

        // Clips to the 7x10 cell under the caret so the background covers only that cell.
        g.setClip(originX + caret * 7, originY, 7, 10);

        // After the increment, counts 1, 4, 5, 8… cover the cell and 2, 3, 6, 7… leave it shown,
        // so the cursor blinks every two paints.
        if ((blinkTimer & 2) == 0)
            game.sprites.drawBackground(g, originX, originY);

        // Restores a full 176x198 clip for later drawing.
        g.setClip(0, 0, 176, 198);
    }

    /**
     * 绘制保存画面的滑动动画
     * 
     * 参数stage表示动画的阶段：0 载入背景和图片，1 到 12 移动画面元素，13 释放图片并结束动画。
     */
    public void drawSlide(Graphics g, int stage)
    {
        if (stage == 0)
        {
            // Stage 0 replaces the back buffer with a 208x198 image holding frame 0 of "saveBG",
            // then releases that sheet.
            game.backBuffer = null;
            game.backBuffer = Image.createImage(208, 198);
            game.sprites.load("saveBG");
            game.backBuffer.getGraphics().drawImage(game.sprites.loadFrame(0), 0, 0, Graphics.LEFT | Graphics.TOP);
            game.sprites.release();

            // The slot, panel, list and cover frames (47 to 50) are loaded only while index 47 is
            // empty, so a later entry reuses them.
            if (game.sprites.frames[47 + 0] == null)
            {
                game.sprites.load("save");

                for (int i = 0; i < 4; i++)
                {
                    game.sprites.setFrame(i, 47 + i);
                    System.gc();
                }

                game.sprites.release();
            }

            // Arrow frames 18 and 19 come from the "up" sheet, loaded the same way.
            if (game.sprites.frames[18 + 0] == null)
            {
                game.sprites.load("up");

                for (int i = 0; i < 2; i++)
                {
                    game.sprites.setFrame(i, 18 + i);
                    System.gc();
                }

                game.sprites.release();
            }
        }

        else if (stage == 1)
        {
            // Stage 1 draws the opening pose: panel at y 10, slot and cover at y 1 (cover only
            // when settingsSlide is false), and arrow at y 46.
            game.drawFooter(g);

            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            game.sprites.drawFrame(g, 47 + 1, 83, 10);

            game.sprites.drawFrame(g, 47, 11, 1);

            if (!game.settingsSlide)
                game.sprites.drawFrame(g, 47 + 3, 11, 1);

            game.sprites.drawFrame(g, 18, 81, 46);
        }

        else if (stage == 2)
        {
            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            game.sprites.drawFrame(g, 47 + 1, 83, 20);

            game.sprites.drawFrame(g, 47, 11, 1);

            if (!game.settingsSlide)
                game.sprites.drawFrame(g, 47 + 3, 11, 2);

            game.sprites.drawFrame(g, 18, 81, 56);

            // Stage 2 seeds the moving fields with the pose it just drew, so stages 3 to 5 move
            // from there.
            upArrowY = 56;
            slotY = 1;
            coverY = 2;
            panelY = 20;
        }

        else if (stage <= 5)
        {
            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            game.sprites.drawFrame(g, 47 + 1, 83, panelY);

            game.sprites.drawFrame(g, 47, 11, slotY);
            if (!game.settingsSlide)
                game.sprites.drawFrame(g, 47 + 3, 11, coverY);

            game.sprites.drawFrame(g, 18, 81, upArrowY);

            // Each of stages 3 to 5 lifts the arrow and panel by 20 and the slot and cover by 10;
            // panelY goes 20, 0, -20 and ends at -40.
            upArrowY -= 20;

            slotY -= 10;
            coverY -= 10;
            panelY -= 20;

            if (stage == 5)
            {
                // Parks the list frames and the slot stack above the screen for the drop-in that
                // follows.
                listY = -183;
                slotY = -180;
            }
        }

        else if (stage <= 12)
        {
            // Music starts once, on the first drop-in stage.
            if (stage == 6)
                game.playMusic("s_menu_chararak", 1);

            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            // The panel and arrow keep moving down 30 per stage through stage 10; panelY goes from
            // -40 to 110.
            if (stage <= 10)
                game.sprites.drawFrame(g, 47 + 1, 83, panelY);

            for (int i = 0; i < 2; i++)
                game.sprites.drawFrame(g, 47 + 2, 21 + i * 120, listY);

            // Five slot frames are stacked 30 pixels apart from slotY.
            for (int i = 0; i < 5; i++)
                game.sprites.drawFrame(g, 47, 11, slotY + i * 30);

            if (stage <= 10)
                game.sprites.drawFrame(g, 18, 81, upArrowY);
            else
                game.sprites.drawFrame(g, 0, 81, 145);

            if (stage <= 10)
            {
                upArrowY += 30;
                panelY += 30;
            }

            // Five steps of 30 take slotY from -180 to -30 and listY from -183 to -33; stage 11
            // then adds 34 and 33, so stage 12 draws slots at 4 + i * 30 with listY 0, matching
            // drawSaveList.
            if (stage <= 10)
            {
                slotY += 30;
                listY += 30;
            }

            if (stage == 11)
            {
                slotY += 34;
                listY += 33;
            }
        }

        else if (stage == 13)
        {
            // Stage 13 stops the sound, frees the arrow frames, and bakes the two list frames into
            // the back buffer at y 0.
            game.stopSound();

            for (int i = 0; i < 2; i++)
                game.sprites.releaseFrame(18 + i);

            for (int i = 0; i < 2; i++)
                game.backBuffer.getGraphics().drawImage(game.sprites.frames[47 + 2], 21 + i * 120, 0,
                        Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 绘制保存画面的滑动动画（另一种排列）
     * 
     * 与drawSlide相同，只是槽位的起始位置和间距不同，并在第6阶段重设面板位置。
     * 参数stage表示动画的阶段。
     */
    public void animateSlide(Graphics g, int stage)
    {
        if (stage == 0)
        {
            game.backBuffer = null;
            game.backBuffer = Image.createImage(208, 198);
            game.sprites.load("saveBG");
            game.backBuffer.getGraphics().drawImage(game.sprites.loadFrame(0), 0, 0, Graphics.LEFT | Graphics.TOP);
            game.sprites.release();

            if (game.sprites.frames[47 + 0] == null)
            {
                game.sprites.load("save");

                for (int i = 0; i < 4; i++)
                {
                    game.sprites.setFrame(i, 47 + i);
                    System.gc();
                }

                game.sprites.release();
            }

            if (game.sprites.frames[18 + 0] == null)
            {
                game.sprites.load("up");

                for (int i = 0; i < 2; i++)
                {
                    game.sprites.setFrame(i, 18 + i);
                    System.gc();
                }

                game.sprites.release();
            }
        }

        else if (stage == 1)
        {
            game.drawFooter(g);

            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            game.sprites.drawFrame(g, 47 + 1, 83, 10);

            game.sprites.drawFrame(g, 47, 11, 1);
            if (!game.settingsSlide)
                game.sprites.drawFrame(g, 47 + 3, 11, 1);

            game.sprites.drawFrame(g, 18, 81, 46);
        }

        else if (stage == 2)
        {
            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            game.sprites.drawFrame(g, 47 + 1, 83, 20);

            game.sprites.drawFrame(g, 47, 11, 1);
            if (!game.settingsSlide)
                game.sprites.drawFrame(g, 47 + 3, 11, 2);

            game.sprites.drawFrame(g, 18, 81, 56);

            upArrowY = 56;
            slotY = 1;
            coverY = 2;
            panelY = 20;
        }

        else if (stage <= 5)
        {
            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            game.sprites.drawFrame(g, 47 + 1, 83, panelY);

            game.sprites.drawFrame(g, 47, 11, slotY);
            if (!game.settingsSlide)
                game.sprites.drawFrame(g, 47 + 3, 11, coverY);

            game.sprites.drawFrame(g, 18, 81, upArrowY);

            upArrowY -= 20;

            slotY -= 10;
            coverY -= 10;
            panelY -= 20;

            if (stage == 5)
            {
                listY = -183;
                // With slotY -220, five steps of 30 and then 34 bring it to -36, so stage 12 draws
                // slots at -36, 4, 44, 84 and 124.
                slotY = -220;
            }
        }

        else if (stage <= 12)
        {
            if (stage == 6)
            {
                game.playMusic("s_menu_chararak", 1);

                // Puts the panel at -40 before the drop-in starts.
                panelY = -40;
            }

            g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

            if (stage <= 10)
                game.sprites.drawFrame(g, 47 + 1, 83, panelY);

            for (int i = 0; i < 2; i++)
                game.sprites.drawFrame(g, 47 + 2, 21 + i * 120, listY);

            // Slots are spaced 40 apart here instead of 30.
            for (int i = 0; i < 5; i++)
                game.sprites.drawFrame(g, 47, 11, slotY + i * 40);

            if (stage <= 10)
                game.sprites.drawFrame(g, 18, 81, upArrowY);
            else
                game.sprites.drawFrame(g, 0, 81, 145);

            if (stage <= 10)
            {
                upArrowY += 30;
                panelY += 30;
            }

            if (stage <= 10)
            {
                slotY += 30;
                listY += 30;
            }

            if (stage == 11)
            {
                slotY += 34;
                listY += 33;
            }
        }

        else if (stage == 13)
        {
            game.stopSound();

            for (int i = 0; i < 2; i++)
                game.sprites.releaseFrame(18 + i);

            for (int i = 0; i < 2; i++)
                game.backBuffer.getGraphics().drawImage(game.sprites.frames[47 + 2], 21 + i * 120, 0,
                        Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * 绘制保存列表
     * 
     * 该方法负责绘制游戏的保存列表，包括已保存的游戏和空记录。
     * 
     * @param g 图形对象，用于绘制游戏的背景、精灵、文字和空记录。
     */
    public void drawSaveList(Graphics g)
    {
        // Redraws the full list: background, list frames at listY, five slots at 4 + i * 30, and
        // frame 0 at (81, 145).
        g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);

        for (int i = 0; i < 2; i++)
            game.sprites.drawFrame(g, 47 + 2, 21 + i * 120, listY);

        for (int i = 0; i < 5; i++)
            game.sprites.drawFrame(g, 47, 11, 4 + i * 30);

        game.sprites.drawFrame(g, 0, 81, 145);

        // Stores the number of consecutive saves from slot 0, which the rows below and the canvas
        // use.
        game.menuCount = countSaves();

        if (game.menuCount == 0)
        {
            for (int i = 0; i < 4; i++)
                g.drawString(i + 1 + ".空记录", 34, 9 + i * 30, 20);

            // The fifth row's label depends on continueList.
            if (!game.continueList)
                g.drawString("5.继续游戏", 34, 129, 20);

            else
                g.drawString("5.新游戏", 34, 129, 20);
        }

        else
        {
            // Each listed slot calls readName, which overwrites date with that slot's date before
            // the fields are printed.
            for (int i = 0; i < game.menuCount; i++)
            {
                // Only the slot's date and name are read; the game's own fields keep their values.
                String slotName = readName(i);

                game.sprites.drawText(g, 34, 9 + i * 30, i + 1 + ".");

                // Each field is printed as two digits, so year 2009 gives 9 and prints "09", and
                // month 3 prints "03".
                int year = date[0] - 2000;

                if (year < 10)
                    game.sprites.drawText(g, 49, 9 + i * 30, "0" + year);

                else
                    game.sprites.drawText(g, 49, 9 + i * 30, "" + year);

                if (date[1] < 10)
                    game.sprites.drawText(g, 66, 9 + i * 30, "0" + date[1]);

                else
                    game.sprites.drawText(g, 66, 9 + i * 30, "" + date[1]);

                if (date[2] < 10)
                    game.sprites.drawText(g, 82, 9 + i * 30, "0" + date[2]);

                else
                    game.sprites.drawText(g, 82, 9 + i * 30, "" + date[2]);

                game.sprites.drawText(g, 101, 9 + i * 30, slotName);

                System.gc();
            }

            // Rows from menuCount up to index 3 get the empty-slot label.
            for (int i = game.menuCount; i < 4; i++)
                g.drawString(i + 1 + ".空记录", 34, 9 + i * 30, 20);

            if (!game.continueList)
                g.drawString("5.继续游戏", 34, 129, 20);

            else
                g.drawString("5.新游戏", 34, 129, 20);
        }

        game.sprites.resetAt(g, 19, 9 + game.cursor * 30, 88, 10);
    }

    /**
     * 绘制列表光标
     * 
     * 需要时先重绘保存列表，然后在当前选中的槽位上绘制左右抖动的光标。
     * 
     * @param g 图形对象，用于绘制光标。
     */
    public void drawCursor(Graphics g)
    {
        // Alternates the cursor 1 pixel left and right by frame parity: an even frame puts the
        // slot frame at x 10, an odd frame at x 12.
        final int[] marginX = { -1, 1 };

        // The whole list is redrawn only when flagged, and the flag is cleared so later frames
        // draw just the cursor.
        if (game.needsRedraw)
        {
            drawSaveList(g);
            game.needsRedraw = false;
        }

        game.sprites.drawFrame(g, 47, 11 + marginX[game.frame % 2], 4 + game.cursor * 30);

        game.sprites.drawBackground(g, 24 + marginX[game.frame % 2], 9 + game.cursor * 30);
    }

    /**
     * 应用字符编辑
     * 
     * 该方法根据当前的编辑位置，更新当前字符的ASCII码值，并重新设置当前字符串。
     */
    public void applyCharEdit()
    {
        // Works on a byte copy of the name; caret must be less than its length.
        byte[] names = name.getBytes();

        // Marked applied even when charDelta is 0 and nothing changes.
        editApplied = true;

        char c = (char)names[caret];

        if (charDelta == 0)
            return;

        // The reachable characters are space and codes 40 to 122: 122+1 gives 40, space-1 gives
        // 122, 40-1 gives space, and space+1 gives 40.
        c += charDelta;

        // 字符超出可选范围时回绕
        if (c == 39)
            c = 32;

        else if (c == 33)
            c = 40;

        else if (c == 123)
            c = 40;

        else if (c == 31)
            c = 122;

        names[caret] = (byte)c;
        name = new String(names);
    }

    /**
     * 删除字符
     * 
     * 该方法删除光标处的字符，并在末尾补一个空格。
     */
    public void deleteChar()
    {
        // Keeps the length fixed by padding with a space: "ABC" with caret 1 becomes "AC ".
        name = name.substring(0, caret) + name.substring(caret + 1, name.length()) + " ";
    }

    /**
     * 设置今天日期
     * 
     * 该方法用于设置今天的日期，并将年、月、日存储在date数组中。
     */
    public void setToday()
    {
        calendar.setTime(new Date());
        date[0] = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to store months 1 to 12.
        date[1] = calendar.get(Calendar.MONTH) + 1;
        date[2] = calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 保存游戏槽位
     * 
     * 该方法把日期、玩家名称和当前的游戏状态写入指定的存档槽位。
     * 
     * @param slot 游戏槽位编号
     */
    public void saveSlot(int slot)
    {
        // Opens with the create flag set; if opening fails, nothing is written.
        if (game.saveStore.open("Wood" + slot, true))
        {
            game.saveStore.writeInt(date[0]);
            game.saveStore.writeInt(date[1]);
            game.saveStore.writeInt(date[2]);
            // Stores the canvas's playerName, not this screen's name field.
            game.saveStore.writeString(game.playerName, 3);
            game.saveStore.writeInt(game.level.startRow);
            game.saveStore.writeInt(game.level.scrollX);
            // Stores the position 30 less than posX, and loadSlot puts that value into savedX
            // unchanged.
            game.saveStore.writeInt(game.player.posX - 30);
            game.saveStore.writeInt(game.player.posY);
            game.saveStore.writeInt(game.totalPoints);
            game.saveStore.writeInt(game.score);
            game.saveStore.writeInt(game.timeOffset);
            game.saveStore.writeInt(game.livesBackup);
            game.saveStore.close();
            System.gc();
        }
    }

    /**
     * 加载指定槽位的数据
     * 
     * 该方法用于加载指定槽位的数据到 game 对象中，以便在游戏中使用。
     * 参数：
     * slot：整数，表示要加载数据的槽位编号。
     */
    public void loadSlot(int slot)
    {
        // Reads fields in exactly saveSlot's write order; position values go to the saved fields,
        // not to the level or player.
        if (game.saveStore.open("Wood" + slot, false))
        {
            date[0] = game.saveStore.readInt();
            date[1] = game.saveStore.readInt();
            date[2] = game.saveStore.readInt();
            game.playerName = game.saveStore.readString(3);
            game.savedRow = game.saveStore.readInt();
            game.savedScrollX = game.saveStore.readInt();
            game.savedX = game.saveStore.readInt();
            game.savedY = game.saveStore.readInt();
            game.totalPoints = game.saveStore.readInt();
            game.score = game.saveStore.readInt();
            game.timeOffset = game.saveStore.readInt();
            game.livesBackup = game.saveStore.readInt();
            game.saveStore.close();
            System.gc();
        }
    }

    /**
     * 读取槽位的日期和名称
     * 
     * 该方法把指定槽位的日期读入date数组并返回其名称，不改动 game 对象的字段。
     * 
     * @param slot 游戏槽位编号
     */
    public String readName(int slot)
    {
        // If the slot can't be opened, date keeps its old values and the name returned is empty.
        String slotName = "";

        // If the slot cannot be opened, date keeps what it held and the name is empty.
        if (game.saveStore.open("Wood" + slot, false))
        {
            for (int i = 0; i < 3; i++)
                date[i] = game.saveStore.readInt();

            slotName = game.saveStore.readString(3);
            game.saveStore.close();
        }

        return slotName;
    }

    /**
     * 计算存档数量
     * 
     * 该方法从第0个槽位开始数连续存在的存档，最多5个。
     */
    public int countSaves()
    {
        int count = 0;

        for (int i = 0; i < 5; i++)
        {
            // Counting stops at the first missing record: if Wood0 and Wood1 exist, Wood2 is
            // missing and Wood3 exists, the count is 2.
            if (!game.saveStore.exists("Wood" + i))
                break;

            count++;
        }

        return count;
    }

    /**
     * 处理键盘事件
     * 
     * 该方法根据不同的键值，在名称输入中删除字符、移动光标或切换当前字符。
     * 
     * @param key 键值
     */
    public void handleKey(int key)
    {
        switch (key)
        {
            // -8 deletes at the caret and then moves it back one, never below 0.
            case -8:
                deleteChar();
                caret--;

                if (caret < 0)
                    caret = 0;

                break;
            case -4:
                // -4 advances the caret unless its cell would pass width.
                caret++;

                if (caret * 7 + 7 > width)
                    caret--;

                // Pads name so the caret always indexes a real character.
                if (name.length() <= caret)
                    name = name + " ";

                break;
            case -3:
                caret--;

                if (caret < 0)
                    caret = 0;

                break;
            case -2:
                // -2 and -1 request a +1 or -1 step and mark it as not yet applied.
                charDelta = 1;
                editApplied = false;
                break;
            case -1:
                charDelta = -1;
                editApplied = false;
                break;
        }
    }

    /**
     * 结束编辑
     * 
     * 如果字符修改尚未应用则先应用，然后将charDelta设置为0。
     */
    public void endEdit()
    {
        // Makes sure a requested step is applied once even if no paint ran; clearing charDelta
        // then stops paint from stepping further.
        if (!editApplied)
            applyCharEdit();

        charDelta = 0;
    }
}
