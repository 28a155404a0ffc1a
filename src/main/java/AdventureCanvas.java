/*
 * Runs the game's full-screen Nokia canvas as a two-level state machine: state picks the screen
 * (title, menu, play, help, settings, story, results and others) and phase picks the step within
 * it, while frame counts paints since either last changed. paint sends each frame to the draw
 * methods here or to the helper objects, and they advance phase or state. keyPressed and
 * keyReleased read and change the same state, phase and cursor fields, so input takes effect on
 * the next paint. Sprite slots, the shared backBuffer and sound are loaded and released per phase,
 * with System.gc() after large releases.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// AdventureCanvas — main game canvas, rendering, input handling, UI, state machine
public final class AdventureCanvas extends FullCanvas {


    // ===== Instance fields — game objects =====

    // Sound resource loader
    public Loader   loader       = new Loader(this);

    // Sound data handed to the player
    public byte[]         soundData;

    // Sound playback handler
    private Sound    sound        = null;

    // Owning MIDlet
    private GarooAdventure midlet;

    // Record store of the save slots
    public Effects  saveStore    = new Effects(this);

    // Level map
    public LevelRenderer level        = null;

    /**
     * Created anew with the level and player in load phase 9 at frame 0, then given the score
     * counter as text at frame 1.
     */
    public ScoreDisplay scoreDisplay = null;

    // Player instance
    public Player   player       = null;

    // Save slots and the results screens
    public SaveScreen saveScreen  = new SaveScreen(this);

    // Sprite storage and drawing
    public SpriteSheet  sprites      = new SpriteSheet(this);

    // UI menus and transitions
    public MenuRenderer  screens     = new MenuRenderer(this);

    // ===== Instance fields — state machine & rendering =====

    // Player sprite x during the intro animation
    private int     introX;

    // Horizontal offset of the intro background
    private int     scrollX;

    // Player sprite y during the intro jump
    private int     yPos;

    // Phase seen on the previous paint (used to detect phase transitions)
    private int     lastPhase;

    // Current game state
    public byte    state        = 1;

    // State seen on the previous paint (used to detect transitions)
    public byte    prevState;

    // Current phase within current game state
    public int     phase;

    // Previous cursor position (used to detect cursor movement)
    public int     lastCursor;

    // Step of the menu figure's move between entries
    public int     menuMove;

    // Sprite pose offset of the walking figure in the intro and the menu
    public int     poseOffset;

    // Position of the animated menu sprite
    public int     menuX;
    public int     menuY;

    // Currently selected menu item index
    public int     cursor;

    // Frames since the last state or phase change
    public int     frame;

    // ===== Instance fields — sound & settings =====

    // Whether the background music is started (0) or not (1)
    public int     soundEnabled = 1;

    // Sound setting; odd values mute
    public int     soundMode    = 2;

    // Milliseconds between frames: the speed setting
    public int     frameDelay;

    // Selected speed option
    public int     speedIndex   = 1;

    // ===== Instance fields — progress & counters =====

    public int     score;

    /**
     * Copy of score taken on the results screen; the reward path adds one to it before score is
     * set back from it, which moves the background choice in load phase 8 on by one step.
     */
    public int     totalScore;

    // Number of items in current menu
    public int     menuCount;

    /**
     * Reset to zero when the pause menu returns to the main menu.
     */
    public int     stageProgress;

    // Saved level scroll
    public int     savedScrollX;

    // Saved player position
    public int     savedX;
    public int     savedY;

    /**
     * Copied from level.startRow when the slot list is skipped; load phase 9 zeroes it, with
     * savedScrollX, when a new game starts.
     */
    public int     savedRow;

    /**
     * Added to level.startRow plus 16 to give the shown score in tens; it is set from the last
     * shown value when the results screen is left, and zeroed for a new game.
     */
    public int     timeOffset;

    // Last score value that was drawn
    public int     lastDrawnScore = -1;

    // Score value last passed to drawScore
    public int     displayScore;

    // Current lives count
    public int     lives;

    // Lives count last drawn
    public int     lastLives      = -1;

    // Lives to restore later
    public int     livesBackup    = 1;

    /**
     * Running total of points tallied on the results screen; savedPoints keeps a copy that
     * totalPoints is set back from after saving or skipping.
     */
    public int     totalPoints;

    public int     savedPoints;

    // Whether sound is muted (1) or not (0)
    public int     muted;

    public int     extraCounter;

    // Items collected per kind in the current stage
    public int[]   stageCoins     = new int[4];

    // ===== Instance fields — flags =====

    // Whether the intro is played when the next level loads
    private boolean introPlayed;

    // Whether the canvas needs to be redrawn
    public boolean needsRedraw;

    // True while the settings screen slides in, which leaves out the slots' cover frame
    public boolean settingsSlide;

    // Whether the results screen loads the saved slot back once it is written
    public boolean reloadAfterSave;

    /**
     * Set by a key press after the SMS was sent; it makes the results screen tally the stage and,
     * once used, adds one to totalScore and puts the player back at y 166 on row 0.
     */
    public boolean pendingReward;

    // If a full redraw is pending
    public boolean redrawPending;

    // Name the player entered for a save slot
    public String  playerName;

    public boolean extraFlag;

    // True if the player asked to send the SMS
    public boolean smsRequested;

    // True while the load screen lists the saves (its last line then starts a new game)
    public boolean continueList;

    /**
     * Twelve story lines drawn over the intro picture in play phase 1, in groups of five, one,
     * two, two and two as frame reaches 0, 12, 24, 44 and 64.
     */
    public String[] storyLines = {"\u5f53\u6211\u8fd8\u662f\u4e2a\u5c0f\u5b69",
            "\u5b50\u65f6\uff0c\u5728\u4e16\u754c\u4e2d\u95f4", "\u7684\u90a3\u68f5\u76f4\u901a\u5929\u9645",
            "\u7684\u5927\u6811\u6709\u7740\u5f88\u6d53", "\u7684\u597d\u5947\u5fc3\uff0c\u90a3\u662f",
            "\u4e00\u68f5\u591a\u4e48\u795e\u5947\u7684", "\u5927\u6811\u554a\uff01",
            "\u6211\u603b\u5728\u60f3\u6811\u9876\u4e0a", "\u7a76\u7adf\u6709\u7740\u4ec0\u4e48\u6837",
            "\u7684\u4e1c\u897f\u5462\uff1f", "\u6700\u7ec8\u6211\u51b3\u5b9a\u53bb",
            "\u63a2\u7d22\u90a3\u4e2a\u5927\u6811"};

    // Back buffer for off-screen rendering
    public Image backBuffer = null;

    // ===== Canvas rendering =====

    /**
     * Main rendering entry point. Called each frame by the game loop.
     */
    public void paint(Graphics g)
    {
        // An exception thrown while drawing a screen is caught here, which ends that paint; the
        // next paint runs whatever state is then set.
        try
        {
        // frame is set back to 0 on the first paint after state or phase changes, so every phase
        // sees frame 0 first and can use it for one-time setup.
        frame++;
        if(state!=prevState)
        {
            // A new state always starts at phase 0 with frame 0.
            frame=0;
            phase=0;
            prevState=state;
        }
        if(phase!=lastPhase)
        {
            frame=0;
            lastPhase=phase;
        }
        switch(state)
        {
        case 1://title
        {
            drawTitle(g);
        }
        break;
        case 2:
            // The save list for the continue entry is drawn by screens; keyPressed handles its
            // cursor in phase 2.
            screens.runLevelStart(g);
            break;
        case 3:   //menu
        {
            drawMenu(g);
        }
        break;
        case 4:   //new game
        {
            // New game: introPlayed makes drawScene play the intro and start at row 0, and score 0
            // picks the first background layer; play starts on the next paint.
            introPlayed=true;
            score=0;
            state=6;
        }
        break;
        case 5:
        {
            // Resume path used after the results screen: introPlayed is left as it is (cleared by
            // every level load), so drawScene skips the intro and restores the saved position.
            state=6;
        }
        break;
        case 6:   //play
        {
            drawScene(g);
        }
        break;
        case 8:  //help
        {
            // The help and story page shown is the current phase.
            screens.drawHelpPage(g,phase);
        }
        break;
        case 9:  //settings
        {
            screens.drawSettingsScreen(g,frame);
        }
        break;
        case 10:  //story
        {
            screens.drawStoryPage(g,phase);
        }
        break;
        case 11:  //results
        {
            drawResults(g);
        }
        break;
        // States 12 and 13 both hand the frame to screens.updateScene with the current phase and
        // frame; 12 repaints the footer first, 13 draws a transition first.
        case 12:
        {
            drawFooter(g);
            screens.updateScene(g,phase,frame);
        }
        break;
        case 13:
        {
            screens.drawTransition(g);
            screens.updateScene(g,phase,frame);
        }
        break;
        default:
            break;
        }
        }catch(Exception e){}
    }

    // ===== Input handling =====

    public void keyPressed(int code)
    {

        // Volume keys
        if(code==-13)
        {
            // These two keys clamp soundMode to 0..4, while the menus wrap past 4 back to 1; odd
            // values mute, so 2 up gives 3 and mutes, and 4 up stays 4, unmuted.
            soundMode++;
            if(soundMode>4) soundMode=4;
            if(soundMode%2!=0) muted=1;
            else muted=0;
        }
        else if(code==-14)
        {
            soundMode--;
            if(soundMode<0) soundMode=0;
            if(soundMode%2!=0) muted=1;
            else muted=0;
        }

        // The key handling above runs in every state; the switch below then handles the key for
        // the current screen.
        switch(state)
        {
        case 1://title
        {
            // The title only reacts once phase 2 has drawn its prompt; phase 3 then sends paint to
            // the menu.
            switch(phase)
            {
            case 2:
                phase++;
                break;
            }
        }
        break;
        case 2:
        {
            switch(phase)
            {
            // Save list: cursor steps through the menuCount saves and then jumps to entry 4, the
            // list's last line.
            case 2:
            {
                switch(code)
                {
                case -8:
                case -7:
                    state=3;
                    break;
                case -6:
                case -5:
                    phase++;
                    break;
                case -2:
                    // Down: with menuCount 2 the cursor goes 0, 1, 4 and wraps back to 0, passing
                    // over 2 and 3.
                    cursor++;
                    if (cursor <= 4 && cursor > (menuCount - 1))
                    {
                        cursor = 4;
                    }
                    if (cursor > 4)
                    {
                        cursor = 0;
                    }
                    playMusic("s_menu_move",1);
                    break;
                case -1:
                    // Up: from 4 the cursor drops to 3 and is clamped to menuCount-1, e.g. 1 for
                    // two saves; from 0 it wraps to 4.
                    cursor--;
                    if (cursor >= (menuCount - 1))
                    {
                        cursor = (menuCount - 1);
                    }
                    if (cursor < 0)
                    {
                        cursor = 4;
                    }
                    playMusic("s_menu_move",1);
                    break;
                default:
                {
                    // Digits 1 to menuCount pick a save directly, e.g. '2' gives cursor 1; '5'
                    // always picks entry 4.
                    if(code>'0'&&code<('1'+menuCount))
                    {
                        cursor=code-'0'-1;
                        phase++;
                        break;
                    }
                    if(code=='5')
                    {
                        cursor=4;
                        phase++;
                    }
                }
                break;
                }
                needsRedraw=true;
            }
            break;
            }
        }
        break;
        case 3://menu
        {
            switch(phase)
            {

            case 2://menu
            {
                // While a cursor move is still being drawn (needsRedraw set), every key here is
                // ignored.
                if(!needsRedraw)
                {

                    switch(code)
                    {
                    // The right soft key (FullCanvas.KEY_SOFTKEY2) starts a new game at once; menu
                    // slots 0 to 3 are reloaded first when slot 0 is empty.
                    case -7:
                    {
                        if(sprites.frames[0]==null)
                        {
                            sprites.load("menu");
                            for(int i=0;i<4;i++)
                            {
                                sprites.setFrame(i,0+i);
                            }
                            sprites.release();
                        }
                        state=4;
                        backBuffer=null;
                    }
                    break;
                    case -6:
                    case -5:
                        phase++;
                        break;
                    // Arrow keys move the cursor through the two rows of three menu entries;
                    // screens does the moving.
                    case -4:
                        screens.moveCursorHorizontal(false);
                        break;
                    case -3:
                        screens.moveCursorHorizontal(true);
                        break;
                    case -2:
                        screens.moveCursorVertical(false);
                        break;
                    case -1:
                        screens.moveCursorVertical(true);
                        break;
                    default:
                    {
                        // Digits 1 to 6 pick one of the six entries directly ('1' gives cursor 0);
                        // any other key returns without asking for a redraw.
                        if(code>'0'&&code<'0'+4+3)
                        {
                            cursor=code-'0'-1;
                            phase++;
                            break;
                        }
                        return ;
                    }
                    }
                    // Every handled key except the right soft key asks drawMenu to redraw the
                    // cursor.
                    if(code!=-7)
                        needsRedraw=true;
                }
            }
            break;
            }
        }
        break;
        case 6://play
        {
            // During the intro (phases 1 to 7) only the left soft key counts: it jumps to loading
            // the background, and introX 68 becomes the player's start x in load phase 9.
            if(phase>=1&&phase<=7)
            {
                if(code==-6)
                {
                    phase=8;
                    introX=68;
                }
                break;
            }
            switch(phase)
            {
            case 10://play
            {
                switch(code)
                {
                // Left soft key pauses: the sound stops and the pause menu opens on its first
                // entry.
                case -6:
                    stopSound();
                    cursor=0;
                    phase=13;
                    needsRedraw=true;
                    break;
                // Walking is ignored in mid-air or while frozen; true means left here, as the left
                // arrow (-3) and keypad '4' pass true and the right arrow and '6' pass false.
                case -4: case '6': if(!player.midAir && !player.frozen)
                        player.moveHorizontal(false); break;
                case -3: case '4': if(!player.midAir && !player.frozen)
                        player.moveHorizontal(true); break;
                case -2:
                case '8':
                    // On a rope, down and up only set the climb direction and play the rope sound
                    // when soundEnabled is 1; keyReleased clears both flags. Off the rope, down
                    // does a big jump.
                    if(player.onRope)
                    {
                        player.ropeUp=false;
                        player.ropeDown=true;
                        if(soundEnabled==1)
                            playMusic("s_rope",1);
                        break;
                    }
                    player.bigJump();
                    break;
                case -1:
                case '2':
                    if(player.onRope)
                    {
                        player.ropeDown=false;
                        player.ropeUp=true;
                        if(soundEnabled==1)
                            playMusic("s_rope",1);
                        break;
                    }
                    // Up jumps in place; the argument passes whether the current pose is 14.
                    if(!player.dead&&!player.midAir&&!player.frozen)
                        player.jump(player.pose==14);
                    break;
                // Keys '1' and '3' jump diagonally: a jump followed by a move to the left or
                // right, under the same conditions as the plain jump.
                case '1': if(!player.dead && !player.midAir && !player.frozen) {
                        player.jump(true); player.moveHorizontal(true);
                    }
                    break;
                case '3': if(!player.dead && !player.midAir && !player.frozen) {
                        player.jump(false); player.moveHorizontal(false);
                    }
                    break;
                default:
                    break;
                }
            }
            break;
            case 11://pay screen
            {
                // On the SMS screen the left soft key closes the application; the right soft key
                // only raises smsRequested, and drawScene's phase 11 sends the message on its next
                // paint.
                if(code==-6)
                {
                    // Exit the game
                    try {
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                    } catch (Exception e) {
                    }
                }
                if(code==-7)
                {
                    // Send SMS
                    smsRequested = true;
                }
            }
            break;
            case 13://pause
            {
                switch(code)
                {
                case -6:
                case -5:
                    // Select or left soft key act on the highlighted pause entry: 0 resume (phase
                    // 14), 1 sound, 2 quit to the main menu, 3 exit.
                    switch (cursor) {
                    case 0:
                        phase++;
                        break;
                    case 1:
                        // The sound toggle wraps past 4 back to 1, so repeated presses from 2 give
                        // 3 (muted), 4, 1 (muted), 2.
                        soundMode++;
                        if (soundMode > 4) {
                            soundMode = 1;
                        }
                        if (soundMode % 2 != 0) {
                            muted = 1;
                        } else {
                            muted = 0;
                        }
                        break;
                    case 2:
                        // Quitting to the menu drops the background and back buffer before the
                        // collection, and sets lives to 1 for the next game.
                        sprites.background = null;
                        backBuffer = null;
                        System.gc();
                        stopSound();
                        stageProgress = 0;
                        lives = 1;
                        state = 3;
                        break;
                    case 3:
                        try {
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    break;
                case -2:
                    // Down wraps over the four entries: 3 goes to 0.
                    cursor = ++cursor % 4;
                    playMusic("s_menu_move", 1);
                    break;
                case -1:
                    // Adding 4 first keeps the remainder from going negative: cursor 0 becomes 4,
                    // then 3 after the decrement.
                    cursor += 4;
                    cursor = --cursor % 4;
                    playMusic("s_menu_move", 1);
                    break;
                default:
                {
                    switch (code) {
                    case '1':
                        phase++;
                        break;
                    case '2':
                        soundMode++;
                        if (soundMode > 4) {
                            soundMode = 1;
                        }
                        if (soundMode % 2 != 0) {
                            muted = 1;
                        } else {
                            muted = 0;
                        }
                        break;
                    case '3':
                        sprites.background = null;
                        backBuffer = null;
                        stopSound();
                        System.gc();
                        stageProgress = 0;
                        lives = 1;
                        state = 3;
                        break;
                    case '4':
                        try {
                            midlet.destroyApp(false);
                            midlet.notifyDestroyed();
                        } catch (Exception e) {
                        }
                        break;
                    }
                    // Digits 1 to 4 act like the entries and also move the cursor there, e.g. '3'
                    // sets cursor 2.
                    if (code >= '1' && code <= '4')
                    {
                        cursor = code - '1';
                    }
                }
                break;
                }
                needsRedraw=true;
            }
            break;
            case 15:  //any key
            {
                // After the SMS was sent any key opens the results screen in reward mode, set up
                // to load the slot back once it has been written.
                if(code!=0)
                {
                    pendingReward = true;
                    state=11;
                    reloadAfterSave=true;
                }
            }
            break;
            }
        }
        break;
        case 7:
        {
            switch(phase)
            {
            case 3:
            {
                // With an empty list (menuCount 0) select, left soft key, -8 or '5' return to the
                // menu.
                if(menuCount==0)
                {
                    if(code==-5||code==-6||code==-8||code=='5')
                    {
                        state=3;
                    }
                }
                else
                {
                    switch(code)
                    {
                    case -8:
                    {
                        cursor=0;
                        state=3;
                    }
                    break;
                    case -6:
                    case -5:
                    {
                        // Entries below 4 move on to phase 4; entry 4 drops the back buffer and
                        // background and returns to the menu.
                        if(cursor<4)
                        {
                            phase++;
                        }
                        else
                        {
                            backBuffer=null;
                            sprites.background=null;
                            state=3;
                        }
                    }
                    break;
                    // Same cursor stepping as the save list in state 2, bounded by menuCount-1 and
                    // then entry 4.
                    case -2:
                        cursor++;
                        if (cursor <= 4 &&
                                cursor > (menuCount - 1))
                        {
                            cursor = 4;
                        }
                        if (cursor > 4)
                        {
                            cursor = 0;
                        }
                        playMusic("s_menu_move",1);
                        break;
                    case -1:
                        cursor--;
                        if (cursor >= (menuCount - 1))
                        {
                            cursor = (menuCount - 1);
                        }
                        if (cursor < 0)
                        {
                            cursor = 4;
                        }
                        playMusic("s_menu_move",1);
                        break;
                    default:
                    {
                        if (code > '0' && code < '1' + menuCount)
                        {
                            cursor = code - '0' - 1;
                            phase++;
                            break;
                        }
                        if (code == '5')
                        {
                            backBuffer=null;
                            sprites.background=null;
                            state=3;
                        }
                    }
                    break;
                    }
                }
                needsRedraw=true;
            }
            break;
            // Phase 5: select or left soft key move on; the right soft key and -8 go back to phase
            // 0.
            case 5:
            {
                switch(code)
                {
                case -6:
                case -5:
                    phase++;
                    break;
                case -7:
                case -8:
                    phase=0;
                    break;
                }
            }
            break;
            }
        }
        break;
        case 8://help
        {
            // Help has pages 0 to 4: select or left soft key go forward, the right soft key and -8
            // go back, and going past either end returns to the menu with the cursor on its first
            // entry.
            switch(phase)
            {
            case 0:
            {
                switch(code)
                {
                case -8:
                case -7:
                {
                    cursor=0;
                    state=3;
                }
                break;
                case -6:
                case -5:
                {
                    phase++;
                }
                break;
                }
            }
            break;
            case 1:
            case 2:
            case 3:
            {
                switch(code)
                {
                case -8:
                case -7:
                {
                    phase--;
                }
                break;
                case -6:
                case -5:
                {
                    phase++;
                }
                break;
                }
            }
            break;
            case 4:
            {
                switch(code)
                {
                case -8:
                case -7:
                {
                    phase--;
                }
                break;
                case -6:
                case -5:
                {
                    cursor=0;
                    state=3;
                }
                break;
                }
            }
            break;
            }
        }
        break;
        case 9://settings
        {
            // The settings list has three rows: 0 sound, 1 speed, 2 back.
            switch(code)
            {
            case -8:
            case -7:
            {
                cursor=0;
                state=3;
            }
            break;
            case -6:
            case -5:
            {
                switch(cursor)
                {
                case 0://sound
                {
                    soundMode++;
                    if(soundMode>4)
                        soundMode=1;
                    if(soundMode%2!=0)
                    {
                        muted=1;
                    }
                    else
                    {
                        muted=0;
                    }
                }
                break;
                case 1://speed
                {
                    // Speed cycles 0, 1, 2 and maps to frameDelay 30, 60 and 90 ms; from 2 it
                    // returns to 0 and 30 ms.
                    speedIndex++;
                    if(speedIndex>2)
                        speedIndex=0;
                    if(speedIndex==0)
                        frameDelay=30;
                    if(speedIndex==1)
                        frameDelay=60;
                    if(speedIndex==2)
                        frameDelay=90;
                }
                break;
                case 2://back
                {
                    cursor=0;
                    state=3;
                }
                break;
                default:
                    break;
                }
            }
            break;
            case -2:
                // Down wraps from 2 to 0 and up from 0 to 2.
                cursor++;
                if (cursor > 2)
                {
                    cursor = 0;
                }
                playMusic("s_menu_move",1);
                break;
            case -1:
                cursor--;
                if (cursor < 0)
                {
                    cursor = 2;
                }
                playMusic("s_menu_move",1);
                break;
            default:
            {
                switch(code)
                {
                // Digits 1 to 3 act as rows 0 to 2 without moving the cursor.
                case '1':
                {
                    soundMode++;
                    if(soundMode>4)
                        soundMode=1;
                    if(soundMode%2!=0)
                    {
                        muted=1;
                    }
                    else
                    {
                        muted=0;
                    }
                }
                break;
                case '2':
                {
                    speedIndex++;
                    if(speedIndex>2)
                        speedIndex=0;
                    if(speedIndex==0)
                        frameDelay=30;
                    if(speedIndex==1)
                        frameDelay=60;
                    if(speedIndex==2)
                        frameDelay=90;
                }
                break;
                case '3':
                {
                    state=3;
                }
                break;
                }
            }
            break;
            }
            // Every key in settings asks for a redraw.
            needsRedraw=true;
        }
        break;
        case 10://story
        {
            // Story pages 0 to 2 use the same forward and back keys as help.
            switch(phase)
            {
            case 0:
            {
                switch(code)
                {
                case -8:
                case -7:
                {
                    cursor=0;
                    state=3;
                }
                break;
                case -6:
                case -5:
                {
                    phase++;
                }
                break;
                }
            }
            break;
            case 1:
            {
                switch(code)
                {
                case -8:
                case -7:
                {
                    phase--;
                }
                break;
                case -6:
                case -5:
                {
                    phase++;
                }
                break;
                }
            }
            break;
            case 2:
            {
                switch(code)
                {
                case -8:
                case -7:
                {
                    phase--;
                }
                break;
                case -6:
                case -5:
                {
                    cursor=0;
                    state=3;
                }
                break;
                }
            }
            break;
            }
        }
        break;
        case 11://results
        {
            switch(phase)
            {

            case 0:
            {
                // In reward mode phase 0 waits for select or left soft key; item icons (52-55) and
                // map tiles (21-44) are freed before the slide starts.
                if(pendingReward&&(code==-6||code==-5))
                {
                    // free item icons if loaded
                    if(sprites.frames[52]!=null)
                    {
                        for(int i=0;i<4;i++)
                        {
                            sprites.releaseFrame(52+i);
                        }
                    }
                    // free map tiles if loaded
                    if(sprites.frames[21]!=null)
                    {
                        for(int i=0;i<24;i++)
                        {
                            sprites.releaseFrame(21+i);
                        }
                    }
                    System.gc();
                    phase++;
                }
            }
            break;
            case 3://slot select
            {
                switch(code)
                {
                case -6:
                case -5:
                    // Cursor 4 (or key '5' below) skips saving: slot frames 47-50 and buffers are
                    // dropped, any pending reward is applied, and totals plus the player's current
                    // spot are copied into the saved fields that load phase 9 restores through
                    // state 5.
                    if(cursor<4)
                    {
                        phase++;
                        break;
                    }
                    for(int i=0; i<4;i++)
                    {
                        sprites.releaseFrame(47+i);
                    }
                    System.gc();
                    backBuffer=null;
                    sprites.background=null;
                    reloadAfterSave=false;
                    if(pendingReward)
                    {
                        // The reward puts the player back at y 166 on row 0 and adds one to
                        // totalScore, which score takes a few lines below.
                        player.posY=166;
                        level.startRow=0;
                        totalScore++;
                        pendingReward=false;
                    }
                    totalPoints=savedPoints;
                    // Inverts drawScore's arithmetic: a shown 230 gives 23-16 = 7, so row 0 plus 7
                    // plus 16 shows 230 again.
                    timeOffset=(displayScore/10)-16;
                    score=totalScore;
                    savedRow=level.startRow;
                    savedScrollX=level.scrollX;
                    // The restored x is 30 pixels left of where the player stands, e.g. posX 100
                    // is restored as 70.
                    savedX=player.posX-30;
                    savedY=player.posY;
                    state=5;
                    break;
                case -2:
                    cursor++;
                    // Here the bound is menuCount, not menuCount-1, so the first free slot after
                    // the saves is reachable: with two saves the cursor goes 0, 1, 2, 4.
                    if (cursor <= 4 &&
                            cursor > menuCount)
                    {
                        cursor = 4;
                    }
                    if (cursor > 4)
                    {
                        cursor = 0;
                    }
                    playMusic("s_menu_move", 1);
                    break;
                case -1:
                    cursor--;
                    // Up from 4 drops to 3 and is clamped to menuCount, so the free slot is
                    // reached first; from 0 it wraps to 4.
                    if (cursor >= menuCount)
                    {
                        cursor = menuCount;
                    }
                    if (cursor < 0)
                    {
                        cursor = 4;
                    }
                    playMusic("s_menu_move", 1);
                    break;
                default:
                    // Digits 1 to menuCount+1 pick a slot, e.g. '1' to '3' with two saves; '5' is
                    // excluded so that it always means skip.
                    if (code > '0' && code < '0' + menuCount+2 && code!='5')
                    {
                        cursor = code - '0' - 1;
                        phase++;
                        break;
                    }
                    if (code == '5')
                    {
                        for(int i=0; i<4;i++)
                        {
                            sprites.releaseFrame(47+i);
                        }
                        System.gc();
                        backBuffer=null;
                        sprites.background=null;
                        reloadAfterSave=false;
                        if(pendingReward)
                        {
                            player.posY=166;
                            totalScore++;
                            level.startRow=0;
                            pendingReward=false;
                        }
                        totalPoints=savedPoints;
                        timeOffset=(displayScore/10)-16;
                        score=totalScore;
                        savedRow=level.startRow;
                        savedScrollX=level.scrollX;
                        savedX=player.posX-30;
                        savedY=player.posY;
                        state=5;
                    }
                    break;
                }
                needsRedraw=true;
            }
            break;
            case 5://name input
            {
                // Every key first goes to the name editor; then the right soft key or -8 cancel
                // back to the slot list, and select or left soft key confirm the name.
                saveScreen.handleKey(code);
                switch(code)
                {
                case -8:
                case -7:
                {
                    phase=3;
                    sprites.background=null;
                    needsRedraw=true;
                }
                break;
                case -6:
                case -5:
                    phase++;
                    break;
                }
            }
            break;
            }
        }
        break;
        case 13:
        {
            // State 13 ignores keys for its first 10 frames; then select or left soft key return
            // to the menu with the lives bookkeeping reset and the player's landing flag and jump
            // timer cleared.
            if(frame>10)
            {
                if(code==-6||code==-5)
                {
                    stopSound();
                    backBuffer=null;
                    System.gc();
                    lastLives=-1;
                    livesBackup=1;
                    player.landed=false;
                    player.jumpTimer=0;
                    state=3;
                }
            }
        }
        break;
        default:
            break;
        }
    }

    /**
     * Releasing a walk key, including the diagonal keys '1' and '3', stops the player; releasing a
     * climb key while on a rope stops climbing and, when soundEnabled is 1, the rope sound. During
     * name entry any release ends the current edit.
     */
    public void keyReleased(int code)
    {
        switch(state)
        {
        case 6://play
        {
            switch(phase)
            {
            case 10://play
            {
                switch(code)
                {
                case -4: case -3: case '1': case '3': case '4': case '6':
                    player.stopMoving();
                    break;
                case -2: case -1: case '2': case '8': if(player.onRope) {
                        player.ropeUp=false; player.ropeDown=false; if(soundEnabled==1) stopSound();
                    }
                    break;
                }
            }
            break;
            }
        }
        break;
        case 11://results
        {
            switch(phase)
            {
            case 5:
                saveScreen.endEdit();
                break;
            }
        }
        break;
        }
    }

    // Draw the active gameplay scene.
    //------Drawing------
    public void drawScene(Graphics g)
    {
        // Drawing is clipped to the play area below the 19-pixel top bar and above the footer at y
        // 198; phases that draw outside it reset the clip.
        g.setClip(0,19,208,179);

        switch(phase)
        {
        case 0:  //load sprites
        {
            // The back buffer holds the intro picture and later the level background, at play-area
            // size 208 x 179.
            backBuffer=Image.createImage(208,179);
            if(!introPlayed)   // skip the intro
            {
                // Without the intro the same slots are filled as below, leaving out the intro
                // picture (45): top bar 17 and 56, life icons 68-71, run poses 11-16 and climb
                // poses 18-19.
                sprites.load("ui");
                sprites.setFrame(0,17);
                sprites.setFrame(1,56);
                sprites.release();

                sprites.load("hp");
                for(int i=0;i<4;i++)
                {
                    sprites.setFrame(i,68+i);
                }
                sprites.release();

                sprites.load("run");
                for(int i=0;i<6;i++)
                {
                    sprites.setFrame(i,11+i);
                }
                sprites.release();

                sprites.load("up");
                for(int i=0;i<2;i++)
                {
                    sprites.setFrame(i,18+i);
                }
                sprites.release();

                drawFooter(g);
                phase=8;
                return ;
            }

            sprites.load("ui");
            sprites.setFrame(0,17);
            sprites.setFrame(1,56);
            sprites.release();

            sprites.load("intro0");
            sprites.setFrame(0,45);
            sprites.release();

            sprites.load("hp");
            for(int i=0;i<4;i++)
            {
                sprites.setFrame(i,68+i);
            }
            sprites.release();

            sprites.load("run");
            for(int i=0;i<6;i++)
            {
                sprites.setFrame(i,11+i);
            }
            sprites.release();

            sprites.load("up");
            for(int i=0;i<2;i++)
            {
                sprites.setFrame(i,18+i);
            }
            sprites.release();

            drawFooter(g);

            // Intro start: the player enters from x 112, the picture starts 24 pixels left of the
            // screen edge, and poseOffset 3 picks run frames 15 and 16.
            introX=112;
            scrollX=-24;
            poseOffset=3;
            phase++;
        }
        break;
        case 1:  //story
        {
            g.setClip(0,0,208,198);
            // Each story card is drawn once, on exactly frames 0, 12, 24, 44 and 64, over the full
            // picture in slot 45, and stays on screen until the next; frame 84 moves on.
            switch(frame)
            {
            case 0:
                sprites.drawFrame(g,45,0,0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                for(int i=0 ;i<5 ;i++) {
                    g.setColor(0); g.drawString(storyLines[i],88,60+i*17,Graphics.TOP|Graphics.HCENTER);
                }
                break;
            case 12:
                sprites.drawFrame(g,45,0,0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);g.drawString(storyLines[5],88,95,Graphics.TOP|Graphics.HCENTER);
                break;
            case 24:
                sprites.drawFrame(g,45,0,0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                for(int i=6 ;i<8 ;i++) {
                    g.setColor(0); g.drawString(storyLines[i],88,85+(i-6)*17,Graphics.TOP|Graphics.HCENTER);
                }
                break;
            case 44:
                sprites.drawFrame(g,45,0,0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                for(int i=8 ;i<10 ;i++) {
                    g.setColor(0); g.drawString(storyLines[i],88,85+(i-8)*17,Graphics.TOP|Graphics.HCENTER);
                }
                break;
            case 64:
                sprites.drawFrame(g,45,0,0);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.setColor(0);g.drawString(storyLines[10],88,85,Graphics.TOP|Graphics.HCENTER);
                g.drawString(storyLines[11],88,102,Graphics.TOP|Graphics.HCENTER);
                break;
            case 84:
                phase++;
                break;
            }

        }
        break;
        case 2:
        {
            g.setClip(0,19,208,179);
            sprites.load("intro1");
            // The intro picture is copied into the back buffer once, and the loaded image is
            // released right after.
            backBuffer.getGraphics().drawImage(sprites.loadFrame(0),0,0,Graphics.TOP|Graphics.LEFT);
            sprites.release();
            phase++;
        }
        break;
        case 3:  //walk in
        {
            if(frame==0)
            {
                // The top bar is drawn once at the start of the walk, with lives taken from
                // livesBackup.
                lastLives=0;
                lives=livesBackup;
                g.setClip(0,0,208,19);
                sprites.drawFrame(g, 17, 0, 0);
                drawScore(g,0);
                drawLives(g);
                g.setClip(0,19,208,179);
            }

            // Trace: introX 112 goes to 102 and then 92 over two frames; then the picture scrolls
            // from -24 by 10 to -14, -4 and clamps at 0, which ends the phase. Pose
            // 11+(3+(frame&1))+1 alternates 15 and 16.
            if(introX>100)
            {
                introX-=10;
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
            }
            else
            {
                scrollX+=10;
                if(scrollX>=0)
                    scrollX=0;
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                if(scrollX==0)
                {
                    phase++;
                }
            }
            sprites.drawFrame(g, 11+(poseOffset+(frame&1))+1, introX, 169);
        }
        break;
        case 4: {// walking animation
            // The player walks left by 10 from 92 down to 2; then it stands at x 10 in pose 14
            // until frame 13, when pose 11 is drawn at x 8 and the phase ends.
            if(introX>10)
            {
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 11+(poseOffset+(frame&1))+1, introX, 169);
                if(introX>10)
                    introX-=10;
            }
            else
            {
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 11+poseOffset, 10, 169);
                if(frame==13)
                {
                    poseOffset=0;
                    g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                    sprites.drawFrame(g, 11+poseOffset, 8, 169);
                    phase++;
                }
            }
        }
        break;
        case 5:
        {
            // Walks right by 11 in poses 12 and 13: 2, 13, and so on up to 68 and 79; once past 77
            // the jump starts from y 169.
            if(introX<=77)
            {
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 11+(poseOffset+(frame&1))+1, introX, 169);
                if(introX<77)
                    introX+=11;
            }
            else
            {
                poseOffset=0;
                yPos=169;
                phase++;
            }
        }
        break;
        case 6:  //start jumping
        {
            // The score shown during the jump follows height as (123-yPos+39)/10, so y 169 gives
            // -7/10 = 0 and y 145 gives 1, shown as 10.
            drawScore(g,(123-yPos+39)/10);
            // Two jump frames each lift the player by 12 and move it 8 right (y 169 to 145, x 79
            // to 95); at frame 2 the first climb pose is drawn and the climb starts.
            if(frame>1)
            {
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 18+(frame%2), introX, yPos);
                phase++;
            }
            else
            {
                if(frame==0&&soundEnabled==1)
                {
                    playMusic("s_jump",1);
                }
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 0+(poseOffset+1), introX, yPos);
                if(frame!=2)
                {
                    yPos-=12;
                    introX+=8;
                }
            }
        }
        break;
        case 7:  //climb
        {
            drawScore(g,(123-yPos+39)/10);
            // Sixteen climb frames lift y by 9 each, from 145 to 1, so the last score shown is
            // (162-1)/10 = 16, the same 160 that play shows at row 0 with timeOffset 0.
            if(frame>15)
            {
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                System.gc();
                stopSound();
                phase++;
            }
            else
            {
                if(frame==0&&soundEnabled==1)
                {
                    // The rope sound starts on the first climb frame and is stopped when the climb
                    // ends.
                    playMusic("s_rope",0);
                }
                g.drawImage(backBuffer,scrollX,19,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 18+(frame&1), introX, yPos);
                yPos-=9;
            }
        }
        break;
        case 8:  //load background
        {
            if(frame==0)
            {
                // The loading screen is a yellow band with a black panel inside it, under the
                // progress bar.
                drawFooter(g);
                // Draw background panel
                g.setColor(0xFFDE52);
                g.fillRect(0,65,208,35);
                // Draw info area
                g.setColor(0);
                g.fillRect(0,67,208,31);
            }
            // The background layer changes every four steps of score: 0-3 load back0, 4-7 back1.
            // It is loaded on frames 0 and 1, with the bar at 0 and then 1 of 10, before phase 9.
            int layer=score/4;
            sprites.load("back"+layer);
            backBuffer.getGraphics().drawImage(sprites.loadFrame(0),0,0,Graphics.TOP|Graphics.LEFT);
            sprites.release();
            sprites.drawProgressBar(g,frame,10);
            if(frame==1)
            {
                phase++;
            }
        }
        break;
        case 9://load level
        {
            switch(frame)
            {
            case 0:  // Create game objects
                // A new game starts at scroll 0 and row 0; a resume keeps the saved values.
                if(introPlayed)
                {
                    savedScrollX=0;
                    savedRow=0;
                }
                // Level, score display and player are created anew on every load, so nothing
                // carries over from the previous objects.
                level=new LevelRenderer(this);
                scoreDisplay = new ScoreDisplay(this);
                player=new Player(this);
                break;
            case 1:
                scoreDisplay.setText(""+score);
                break;
            case 2:  // Load map tiles (21-26)
                // Each map sheet fills six tile slots: map0 21-26, map1 27-32, map2 33-38, map3
                // 39-44; the results and menu screens release all 24 together.
                sprites.load("map0");
                for(int i=0;i<6;i++)
                    sprites.setFrame(i,21+i);
                sprites.release();
                break;
            case 3:  // Load map tiles (27-32)
                sprites.load("map1");
                for(int i=0;i<6;i++)
                    sprites.setFrame(i,21+i+6);
                sprites.release();
                break;
            case 4:  // Load map tiles (33-38)
                sprites.load("map2");
                for(int i=0;i<6;i++)
                    sprites.setFrame(i,21+i+12);
                sprites.release();
                break;
            case 5:  // Load map tiles (39-44)
                sprites.load("map3");
                for(int i=0;i<6;i++)
                    sprites.setFrame(i,21+i+18);
                sprites.release();
                break;
            case 6:  // Initialize level data
                // The player starts at introX on y 166 (95 after the full intro, 68 after skipping
                // it); all three falling things are cleared by zeroing their first field.
                player.setPosition(introX,166);
                level.initLevel();
                for(int i=0;i<3;i++)
                    player.fallingThings[i][0]=0;
                break;
            case 7:  // Load item sprites
                sprites.load("item");
                for(int i=0;i<4;i++)
                    sprites.setFrame(i,52+i);
                sprites.release();
                break;
            case 8:
                // Resume: lives and the saved position are restored and the top bar is drawn for
                // the current row; a new game gets one life and zero points.
                if(!introPlayed)
                {
                    lives=livesBackup;
                    player.setPosition(savedX,savedY);
                    g.setClip(0,0,208,19);
                    sprites.drawFrame(g, 17, 0, 0);
                    drawScore(g,level.startRow+timeOffset+16);
                    drawLives(g);
                    g.setClip(0,19,208,179);
                    drawField(g);
                }
                else
                {
                    lives=1;
                    timeOffset=0;
                    totalPoints=0;
                    drawField(g);
                }
                // Main music starts only when soundEnabled is 0; introPlayed is cleared, so the
                // next load is a resume unless state 4 sets it again.
                if(soundEnabled==0)
                    playMusic("m_main", 0);
                introPlayed=false;
                phase++;
                break;
            }
            // The bar continues from 2 to 9 of 10 over frames 0 to 7 of this phase.
            if(frame<8)
            {
                sprites.drawProgressBar(g,frame+2,10);
                System.gc();
            }
        }
        break;
        case 10://render game field
        {
            // redrawPending repaints the footer and top bar in full; zeroing the last drawn values
            // makes drawScore and drawLives paint again.
            if(redrawPending) {
                drawFooter(g);
                lastLives=0;
                lastDrawnScore=0;
                sprites.drawFrame(g, 17, 0, 0);
                drawScore(g,level.startRow+timeOffset+16);
                drawLives(g);
                redrawPending=false;
            }

            if(frame==0)
            {
                lastLives=0;
                lastDrawnScore=0;
                // Draw info area
                g.setClip(0,0,208,19);
                sprites.drawFrame(g, 17, 0, 0);
                drawScore(g,level.startRow+timeOffset+16);
                drawLives(g);
                g.setClip(0,19,208,179);
            }
            // Falling things come faster as score grows: every 150 frames at score 0, every 140 at
            // score 5.
            if(frame!=0&&(frame%(150-score*2))==0)
                player.dropFallingThing();
            drawField(g);
        }
        break;
        case 11:  //send sms to buy single pass
        {
            // The offer screen and soft key labels are drawn once; smsRequested is cleared, so
            // only a key press made on this screen sends.
            if (frame == 0) {
                g.setColor(0);
                g.fillRect(0, 0, 208, 208);
                g.setColor(255, 255, 255);
                g.drawString("发送短信过关", 14, 89, 20);
                g.drawString("消费1元", 14, 109, 20);
                drawFooter(g);
                g.drawString("退出游戏", 2, 175, 20);
                g.drawString("发送", 140, 175, 20);
                smsRequested = false;
            }
            // On the paint after the right soft key, a text message is sent through the Wireless
            // Messaging API; success moves to phase 15, and any throwable closes the application.
            if (smsRequested) {
                String dest = "sms://000000";
                MessageConnection conn = null;
                try {
                    conn = (MessageConnection) Connector.open(dest);
                    TextMessage msg = (TextMessage) conn.newMessage(
                            MessageConnection.TEXT_MESSAGE);
                    msg.setAddress(dest);
                    msg.setPayloadText("SERVICE_CODE");
                    conn.send(msg);

                    // sent; wait for any key
                    phase = 15;

                } catch (Throwable ex) {
                    System.out.println("Send caught: ");
                    try {
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                    } catch (Exception e) {
                    }

                }

                // The connection is closed, and the flag cleared, only when it was opened.
                if (conn != null) {
                    try {
                        conn.close();
                        smsRequested = false;
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        break;
        case 12:
        {
            // Resume play: footer redraw, main music when soundEnabled is 0, then phase 10, whose
            // frame 0 redraws the top bar.
            drawFooter(g);
            if(soundEnabled==0) playMusic("m_main",0);
            phase=10;
        }
        break;
        case 13:  //pause menu
        {
            screens.drawPauseMenu(g,frame);
        }
        break;
        case 14:
        {
            // Leaving the pause menu also drops sprites.background before play resumes.
            sprites.background=null;
            drawFooter(g);
            if(soundEnabled==0) playMusic("m_main",0);
            phase=10;
            System.gc();
        }
        break;
        case 15:  //any key
        {
            // Prompt screen after the SMS; keyPressed turns any key into the results screen.
            g.setColor(0);
            g.fillRect(0,0,208,208);
            g.setColor(255, 255, 255);
            g.drawString("按任意键", 14, 89,20);
        }
        break;
        default:
            break;
        }
    }

    // Draw the level and the player.
    public void drawField(Graphics g)
    {
        // Any exception from level or player drawing is caught here, and the field stays as far as
        // it was drawn.
        try
        {
            level.render(g);
            player.drawPlayer(g);
        }
        catch(Exception e)
        {

        }
    }

    // draw score (only when changed)
    public void drawScore(Graphics g, int s)
    {
        // s counts tens: play passes startRow+timeOffset+16. The box is only redrawn when the
        // value changed; e.g. s 5 gives "50", 14 pixels wide at 7 per digit, drawn at x 150 so it
        // ends at 164.
        displayScore=s*10;
        if (displayScore!= lastDrawnScore) {
            String txt = displayScore+"";
            if(displayScore==0) txt="0";
            int width=txt.length()*7;
            // clear the score box
            g.setClip(98, 4, 66, 11);
            g.setColor(0xB0D8FF);
            g.fillRect(98, 4, 66, 11);
            // draw the digits right-aligned
            sprites.drawText(g, 164 - width, 5, txt);
            g.setClip(0, 19, 208, 179);
            lastDrawnScore = displayScore;
        }
    }

    // Draw player lives (only when changed).
    public void drawLives(Graphics g)
    {
        // Redraws only on change: the strip is cleared with top bar frame 17 and one icon per life
        // is drawn 17 pixels apart from x 26, e.g. three lives at 26, 43 and 60; icons come from
        // slots 68-71.
        if (lives!=lastLives) {
            g.setClip(26, 4, 69, 11);
            sprites.drawFrame(g, 17, 0, 0);
            // Draw one icon per life
            for (int i = 0; i < lives; i++) {
                sprites.drawFrame(g, 68 + i, 26 + 17 * i, 4);
            }
            g.setClip(0, 19, 208, 179);
            lastLives = lives;
        }
    }

    // Draw title screen
    public void drawTitle(Graphics g)
    {
        // All eleven sounds are handed to loader.preload on every title paint, before the phase
        // switch.
        String[] soundIndex={"m_main","s_attack","s_big_jump","s_damage","s_die","s_heal","s_jump","s_menu_chararak","s_menu_move","s_point","s_rope"};
        for(int i=0;i<11;i++)
            loader.preload(soundIndex[i]);
        switch(phase)
        {
        case 0:   //logo
        {
            // Logo phase: white screen, logo frames into slots 0-1 and the font from the sheet's
            // third image; frames 0 to 5 draw with frame+1, frame 6 draws the final logo and frees
            // both slots.
            if(frame==0)
            {
                g.setColor(255,255,255);
                g.fillRect(0,0,208,208);
                introX=-55;
                scrollX=175;
                sprites.load("logo");
                for(int i=0;i<2;i++)
                    sprites.setFrame(i,0+i);
                sprites.font=sprites.loadFrame(2);
                sprites.release();
            }
            if(frame<6)
            {
                sprites.drawFrame(g, 0, 16, 33);
                sprites.drawUnused(g, 0, 69,128, 11, 0, true, frame+1);
            }
            else
            {
                g.setColor(255,255,255);
                g.fillRect(0,0,208,208);
                sprites.drawFrame(g, 0, 16, 33);
                phase++;
                for(int i=0;i<2;i++)
                    sprites.releaseFrame(0+i);
            }
        }
        break;
        case 1:
        {
            phase++;
            System.gc();
        }
        break;
        case 2:   //title picture
        {
            if(frame==0)
            {
                // The title picture goes into a new full-screen back buffer on frame 0; frames 0
                // to 4 show drawPlaceholder, frame 5 starts the music and shows the picture and
                // prompt, after which a key moves to phase 3.
                backBuffer=null; backBuffer=Image.createImage(208,208);
                sprites.load("front");
                backBuffer.getGraphics().drawImage(sprites.loadFrame(0),0,0,Graphics.TOP|Graphics.LEFT);
                sprites.release();
            }
            if(frame<5)
                sprites.drawPlaceholder(g,frame);
            if(frame==5)
            {
                playMusic("m_main",0);
                g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
                g.setClip(0,0,208,208);
                sprites.drawImageFile(g,"logo",0,0);
                g.setColor(255, 0, 0);
                g.drawString("按任意键开始", 30, 188,20);
            }
        }
        break;
        // any key pressed
        case 3:
        {
            // Reached by any key in phase 2; the menu starts on the next paint.
            state=3;
        }
        break;
        }

    }

    // Draw the menu interface.
    public void drawMenu(Graphics g)
    {
        // The soft key labels are drawn on every menu paint.
        g.drawString("确定",2,185,20);
        g.drawString("开始",170,185,20);

        switch(phase)
        {

        case 0:   //menu entry
        {
            // When redrawPending is set, releasing and reloading are skipped and the back buffer
            // already built is reused.
            if(!redrawPending)
            {
                // Free item frames (52-55) if loaded
                if(sprites.frames[52]!=null)
                {
                    for(int i=0;i<4;i++)
                    {
                        sprites.releaseFrame(52+i);
                    }
                }
                // Free walking animation frames (11-16) if loaded
                if(sprites.frames[11]!=null)
                {
                    for(int i=0;i<6;i++)
                    {
                        sprites.releaseFrame(11+i);
                    }
                }
                // Free map tiles (21-44) if loaded
                if(sprites.frames[21]!=null)
                {
                    for(int i=0;i<24;i++)
                    {
                        sprites.releaseFrame(21+i);
                    }
                }
                // Free UI frame 17 if loaded
                if(sprites.frames[17]!=null)
                {
                    sprites.releaseFrame(17);
                }
                // lastLives -1 forces the next drawLives to paint; the menu background goes into a
                // back buffer 198 pixels high, down to the footer.
                lastLives=-1;
                cursor=0;
                backBuffer=Image.createImage(208,198);
                sprites.load("menuBG");
                backBuffer.getGraphics().drawImage(sprites.loadFrame(0),0,0,Graphics.TOP|Graphics.LEFT);
                sprites.release();

                // Slots 0-3 are only reloaded when empty; slots 4-10 from the same sheet are
                // loaded each time and freed again in phase 3.
                if(sprites.frames[0]==null)
                {
                    sprites.load("menu");
                    for(int i=0;i<4;i++)
                        sprites.setFrame(i,0+i);
                    sprites.release();
                }
                sprites.load("menu");
                for(int i=4;i<11;i++)
                    sprites.setFrame(i,0+i);
                sprites.release();
            }
            redrawPending=false;

            drawFooter(g);
            needsRedraw=false;
            g.setClip(0,0,208,198);
            g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
            // Six entry labels in two rows of three, 48 pixels apart: slots 4-6 at y 85 and 7-9 at
            // y 145.
            for(int i=0;i<3;i++)
            {
                sprites.drawFrame(g, 0+(4+i), 23+i*48, 85);
                sprites.drawFrame(g, 0+(7+i), 23+i*48, 145);
            }
            menuX=28;
            menuY=31;
            phase++;
        }
        break;
        case 1:   //menu sprite animation
        {
            g.setClip(25,0, 22, 85);
            g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
            // The figure drops by 8 per frame inside a narrow clip; each paint draws it at the
            // previous y, so it appears at 31, 31, 39, 47, 55, 63, then lands at 70 and header
            // slot 10 is drawn.
            if(menuY<=63)
            {
                sprites.drawFrame(g, 0+1, menuX, menuY);
                menuY=31+frame*8;
            }
            else
            {
                menuY=70;
                g.setClip(23,63, 33, 70);
                g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
                sprites.drawFrame(g, 0,menuX,menuY);
                sprites.drawFrame(g, 0+4,23,91);
                g.setClip(24,10,150,20);
                sprites.drawFrame(g, 0+10,24,10);
                g.setClip(0,0,208,198);
                poseOffset=0;
                phase++;
            }
        }
        break;
        case 2:   //menu select state
        {
            // While cursor differs from lastCursor, screens.drawGameFrame draws the move and
            // needsRedraw stays set, which keeps keyPressed ignoring keys; once they match, the
            // flag clears.
            if(needsRedraw)
            {
                if(lastCursor!=cursor)
                {
                    screens.drawGameFrame(g);
                    break;
                }
                needsRedraw=false;
            }
        }
        break;
        case 3:   //menu functions
        {
            // The cursor maps to six entries: 0 new game, 1 continue (save list when any save
            // exists, else new game), 2 settings, 3 help, 4 story, 5 exit.
            switch(cursor)
            {
            case 0://new game
            {
                state=4;
                backBuffer=null;
            }
            break;
            case 1://continue
            {
                if(saveScreen.countSaves()>0)
                    state=2;
                else
                    state=4;
                backBuffer=null;

            }
            break;
            case 2://settings
            {
                state=9;
                cursor=0;
                settingsSlide=true;
                needsRedraw=true;
            }
            break;
            case 3://help
            {
                cursor=0;
                state=8;
                needsRedraw=true;
            }
            break;
            case 4://story
            {
                needsRedraw=true;
                state=10;
            }
            break;
            case 5://exit
            {
                try {
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                } catch (Exception e) {
                }
            }
            break;
            default:
                break;
            }
            // After any choice the back buffer and entry label slots 4-10 are freed; slots 0-3
            // stay loaded.
            backBuffer=null;
            for(int i=4;i<11;i++)
                sprites.releaseFrame(0+i);
            System.gc();
        }
        break;
        }
    }

    public void drawResults(Graphics g)
    {
        switch(phase)
        {
        case 0://result
        {
            // Without a reward, frames 0 and 1 free play sprites, copy score, points and lives
            // into their saved fields and draw the slide; frame 2 moves on.
            if(!pendingReward)
            {
                if(frame<=1)
                {
                    if(frame==0)
                    {
                        if(sprites.frames[52]!=null)
                        {
                            for(int i=0;i<4;i++)
                            {
                                sprites.releaseFrame(52+i);
                            }
                        }
                        if(sprites.frames[11]!=null)
                        {
                            for(int i=0;i<6;i++)
                            {
                                sprites.releaseFrame(11+i);
                            }
                        }
                        if(sprites.frames[21]!=null)
                        {
                            for(int i=0;i<24;i++)
                            {
                                sprites.releaseFrame(21+i);
                            }
                        }
                        if(sprites.frames[17]!=null)
                        {
                            sprites.releaseFrame(17);
                        }
                        cursor=0;
                        System.gc();
                    }
                    lastDrawnScore=0;
                    totalScore=score;
                    savedPoints=totalPoints;
                    lives=1;
                    livesBackup=lives;
                    saveScreen.drawSlide(g,frame);
                    break;
                }
                phase++;
                break;
            }
            // Reward mode: frames 0 and 1 draw the slide over the back buffer, frame 2 tallies the
            // stage, and phase 0 then waits for keyPressed.
            if(frame<=1)
            {
                if(frame==0)
                {
                    if(sprites.frames[11]!=null)
                    {
                        for(int i=0;i<6;i++)
                        {
                            sprites.releaseFrame(11+i);
                        }
                    }
                    if(sprites.frames[17]!=null)
                    {
                        sprites.releaseFrame(17);
                    }
                    cursor=0;
                    System.gc();
                }
                saveScreen.drawSlide(g,frame);
                if(frame==1)
                    g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
                drawFooter(g);
            }
            else
            {
                if(frame>1&&frame<=30)
                {
                    if(frame==2)
                    {
                        // Each item kind is worth 50 times its index plus one: kinds 0-3 give 50,
                        // 100, 150 and 200, so 3 of kind 1 count 300; bonuses (tile 36) are 100
                        // each. Counters are zeroed once counted, so a second tally adds nothing.
                        int sum=0;

                        for(int i=0;i<4;i++)
                        {
                            sprites.drawFrame(g, 52+i, 44, 30+i*20);
                            sprites.drawText(g, 64, 33+i*20,"x "+stageCoins[i]+" = "+(stageCoins[i]*(50*(i+1))));
                            sum+=(stageCoins[i]*(50*(i+1)));
                            stageCoins[i]=0;
                        }

                        sprites.drawFrame(g, 21+15, 44, 108);
                        sum+=(player.bonusCount*100);
                        sprites.drawText(g, 64, 108,"x "+player.bonusCount+" = "+(player.bonusCount*100));
                        player.bonusCount=0;
                        g.drawString("本关="+sum,34,126,20);
                        lastDrawnScore=0;
                        totalPoints=totalPoints+sum;
                        savedPoints=totalPoints;
                        totalScore=score;
                        lives=1;
                        livesBackup=lives;
                        g.drawString("总共="+totalPoints,34,146,20);
                    }
                }
                else
                {
                    // After frame 30 the item and tile slots are freed, when loaded, on each paint
                    // until a key moves on.
                    if(sprites.frames[52]!=null)
                    {
                        for(int i=0;i<4;i++)
                        {
                            sprites.releaseFrame(52+i);
                        }
                    }
                    if(sprites.frames[21]!=null)
                    {
                        for(int i=0;i<24;i++)
                        {
                            sprites.releaseFrame(21+i);
                        }
                    }
                    System.gc();
                }
            }
        }
        break;
        case 1:   //slide
        {
            // The slide continues from frame 2 to 15, leaving at frame 13.
            saveScreen.drawSlide(g,frame+2);
            if(frame==13)
                phase++;
        }
        break;
        case 2:
        {
            lastLives=-1;
            needsRedraw=true;
            saveScreen.drawSaveList(g);
            // The cursor starts on the first slot after the saves (menuCount).
            cursor=menuCount;
            drawFooter(g);
            phase++;
        }
        break;
        case 3:   //selecting save
        {
            saveScreen.drawCursor(g);
        }
        break;
        case 4:
        {
            sprites.background=null;
            // Clip to the chosen row (30 pixels per slot) and redraw its background before the
            // name editor is set up.
            g.setClip(0,4+cursor*30,178,19);
            g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
            for(int i=0;i<5;i++)
            {
                sprites.drawFrame(g, 47, 9,4+i*30);
            }
            sprites.resetAt(g,82,9+cursor*30,21,10);
            g.setClip(0,0,208,198);
            String name;
            if (cursor < saveScreen.countSaves()) {
                // only the slot's name: loading it would replace the game's own fields
                name = saveScreen.readName(cursor);
            } else {
                name = "AAA";
            }
            saveScreen.name=name;
            // The editor opens at x 101 on the row's text line, 9 plus 30 per slot.
            saveScreen.open(101,9+cursor*30,21,10);

            sprites.drawText(g, 34, 9+cursor*30,""+(cursor+1)+".");
            // Date fields are drawn as two digits each: date[0]-2000, date[1] and date[2] get a
            // leading zero below 10, e.g. 7 prints 07.
            if(saveScreen.date[0]-2000<10)
                sprites.drawText(g, 49, 9+cursor*30,"0"+(saveScreen.date[0]-2000));
            else
                sprites.drawText(g, 49, 9+cursor*30,""+(saveScreen.date[0]-2000));
            if(saveScreen.date[1]<10)
                sprites.drawText(g, 66, 9+cursor*30,"0"+saveScreen.date[1]);
            else
                sprites.drawText(g, 66, 9+cursor*30,""+saveScreen.date[1]);
            if(saveScreen.date[2]<10)
                sprites.drawText(g, 82, 9+cursor*30,"0"+saveScreen.date[2]);
            else
                sprites.drawText(g, 82, 9+cursor*30,""+saveScreen.date[2]);
            System.gc();
            phase++;
        }
        break;
        case 5:   //input state
        {
            saveScreen.paint(g);
        }
        break;
        case 6:   //save
        {
            // Same reward handling as skipping the slot list, done before the slot is written.
            if(pendingReward)
            {
                player.posY=166;
                totalScore++;
                level.startRow=0;
                pendingReward=false;
            }
            score=totalScore;
            totalPoints=savedPoints;
            timeOffset=(displayScore/10)-16;
            lives=livesBackup;
            // The entered name is trimmed before the slot is written.
            playerName=saveScreen.name.trim();
            saveScreen.saveSlot(cursor);
            phase++;
        }
        break;
        case 7:   //end save
        {
            for(int i=0;i<4;i++)
            {
                sprites.releaseFrame(47+i);
            }
            System.gc();
            sprites.background=null;
            backBuffer=null;
            if(reloadAfterSave)
            {
                // loadSlot reads the same slot back; then state 5 resumes play without the intro.
                saveScreen.loadSlot(cursor);
                reloadAfterSave=false;
            }
            state=5;
        }
        break;
        default:
            break;
        }
    }




    /**
     * frameDelay 60 matches the default speedIndex 1.
     */
    public AdventureCanvas(GarooAdventure m)
    {
        midlet=m;
        frameDelay=60;
    }

    // Load and play a sound resource.
    public void playMusic(String music,int loops)
    {
        // When muted nothing is loaded either; load or play errors are printed and ignored.
        if(muted==1) return ;
        try
        {
            loader.loadMusic(music);
            playSound(loops);
        }
        catch(Exception e)
        {
            System.out.println("no play midi");
        }
    }

    // Play the loaded sound data; loops is the loop count.
    public void playSound(int loops)
    {
        // One Sound object is reused: it is created on the first play, and after that stopped and
        // initialised again with the new data before playing.
        if(soundData!=null)
        {
            try
            {
                if(sound==null)
                    sound=new Sound(soundData,1);
                else
                {
                    sound.stop();
                    sound.init(soundData,1);
                }
                sound.setGain(255);
                sound.play(loops);
            }
            catch(Exception e)
            {
                System.out.println("no play sound");
            }
        }
    }

    public void stopSound()
    {
        // Before the first playback sound is null; the exception from stop is then caught and
        // printed.
        try
        {
            sound.stop();
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
    }

    public void showNotify() {
    }

    // Draw bottom status panel.
    public void drawFooter(Graphics g)
    {
        // Resets the clip to the whole screen so the strip at y 198-208 can be drawn; later
        // drawing must set its own clip.
        g.setClip(0,0,208,208);
        sprites.drawUnused(g, 0, 198,208,10,0,false,0);
        sprites.drawImageFile(g, "bar", 0, 198);
    }

}
