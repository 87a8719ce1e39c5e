/*
 * Runs a 128x128 bingo game. One thread, created by startThread, runs run(): each 40 ms frame it
 * dispatches on the screen field to the boot, logo, loading, menu or game code, then repaints and
 * sleeps for what is left of the frame. setScreen switches screens and does the setup each one
 * needs. The two loading screens count slideOffset down and then perform one loading step per
 * frame until step 12. Inside the GAMELOOP screen, subState holds one of the bit-valued phase
 * constants: setPhase prepares a phase, updateGame applies keys and timers to it, and paintState
 * draws it and also moves the tray balls. Every field is static, so the key callbacks, the game
 * thread and paint all share keyState, score, the board arrays and the ball table.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/***************************************************************************************************************
 * Game canvas.  Runs the main loop and handles input, loading and drawing of the game.
 ***************************************************************************************************************/

public final class BingoCanvas extends FullCanvas implements Runnable
{
    /**
     * Passed to the SoundManager and AssetLoader constructors; run calls its exitGame once the
     * EXIT screen has been painted.
     */
    public static SkillBingo midlet;
    /**
     * Set by the constructor; until then paint returns without drawing anything.
     */
    private static boolean initialized;
    /**
     * run keeps looping while this is non-null. startThread creates a thread only when it is null,
     * and stopThread nulls it so the loop ends after its current frame.
     */
    public static Thread gameThread;
    /**
     * Indexed by the low byte of a key code; each entry holds one INPUT_ bit, or 0 for an unmapped
     * key. loadBoot builds it.
     */
    private static byte[] keyMap;
    /**
     * Holds the INPUT_ bit of the most recent press, or 0. Handlers clear it once they act, so a
     * single press takes effect once; a key release also clears it.
     */
    public static int keyState;
    /**
     * Set when the canvas is hidden or no longer shown; on its next GAMELOOP frame, run turns this
     * into the PAUSE screen instead of updating the game.
     */
    public static boolean paused;
    /**
     * When true, drawBoard allocates a new board image and repaints every cell; when false it only
     * draws scribbles over the existing image.
     */
    public static boolean rebuildBoard;

    // // Screen //
    private static Image logoImage;
    /**
     * A frame countdown for loadBoot and screen 12. On the logo screen it instead holds the low 32
     * bits of the logo's start time in milliseconds.
     */
    public static int stateTimer;
    /**
     * On the logo screen this is the logo index 0 to 2, with 3 meaning done; in the game loop it
     * is the current phase, one of the phase constants.
     */
    public static int subState;
    /**
     * Outcome phase, LEVEL_LOST or LEVEL_CLEARED, chosen when ROUND_END begins. updateGame passes
     * it to setPhase when the round-end animation finishes, and paintState picks the round-end
     * message from it.
     */
    private static int endMode;
    /**
     * Counts frames down to 0 before a loading transition begins, then keeps going negative;
     * -slideOffset is the loading step number. After a failed step it is reset to 5, so loading
     * retries.
     */
    public static int slideOffset;
    /**
     * nextState is the screen that a loading transition enters once it reaches step 12.
     */
    public static int screen, nextState;
    /**
     * Set by paint after it blacks out the EXIT screen, so run calls exitGame only after that
     * frame has been drawn.
     */
    public static boolean exitPainted = false;
    /**
     * Set by showNotify; on the next frame run restarts the menu music instead of advancing the
     * sound queue, then clears the flag.
     */
    private boolean resumePending = false;

    // // Sound //
    private static String[] soundNames = {"gameover", "button", "goodball", "ohno"};
    /**
     * Names handed to SoundManager.load together with the count 1, next to the four sound names;
     * queueSound is called in this class with indices 0 to 3.
     */
    private static String[] musicNames = {"music"};

    // // Generic //
    public static int loadFailed;        // // 0 - Ok; 1 - a loading step failed //
    /**
     * First argument to BingoScreen.loadMenu on every step of LOADMAIN. loadBoot sets 2; the end
     * of the logos and the game-over exit set 1.
     */
    public static int nextKind;          // // Kind of menu page loaded by the transition //
    /**
     * -1 means none. On game over it is set to 11 when the scaled score reaches the last entry of
     * BingoScreen.scores and to 12 otherwise; it is forwarded to loadMenu and set back to -1 at
     * step 12.
     */
    public static int pendingStage = -1;

    /**
     * 30 characters, allocated in load step 7 and dropped by unloadImages. formatText refills it
     * right before each game text is measured or drawn, so its contents are only valid directly
     * after that call.
     */
    private static char[] textBuffer; // // Text fetched from the menu texts //
    /**
     * The single generator behind every randomInt call.
     */
    private static Random random = new Random();
    /**
     * A 118x40 mutable image that drawBoard paints into and drawBackground copies to (6, 74).
     */
    private static Image boardImage; // // Pre-rendered bingo board //

    // Screens
    private static final int BOOTSTRAP = 0;
    /**
     * Screen constants are passed to setScreen and switched on in run and paint; setScreen also
     * handles the bare values 8, 11 and 12.
     */
    private static final int LOGOSCREEN = 2;
    private static final int LOADMAIN = 3;     // // Transition into the menu //
    private static final int MENU = 4;
    private static final int LOADGAME = 5;     // // Loading of the game resources //
    private static final int GAMELOOP = 6;
    private static final int PAUSE = 7;
    private static final int EXIT = 9;
    private static final int MESSAGE = 13;

    // Game loop phases
    private static final int LEVEL_LOST = 1;
    /**
     * Each phase is a distinct bit, but subState holds exactly one of them at a time and every
     * switch compares whole values.
     */
    private static final int LEVEL_CLEARED = 2;
    private static final int START_PROMPT = 4;
    private static final int BALL_DROP = 32;        // Ball drops into the tray
    private static final int BALL_SHOWN = 64;       // Ball waits for accept / reject
    private static final int NEXT_BALL = 128;
    private static final int HIDDEN_FALL = 256;     // A bouncing ball falls out of the tray
    private static final int INTRO_MESSAGE_1 = 512;
    private static final int INTRO_MESSAGE_2 = 1024;
    private static final int DROP_WAIT = 2048;      // Delay before the chosen ball drops
    private static final int SKIP_WAIT = 4096;      // Delay before another ball is chosen
    private static final int ROUND_END = 8192;
    private static final int LEVEL_INTRO = 16384;
    private static final int GAME_COMPLETE = 32768;

    // Input bits
    private static final int INPUT_LEFT = 0x01;
    private static final int INPUT_RIGHT = 0x02;
    private static final int INPUT_UP = 0x04;
    private static final int INPUT_DOWN = 0x08;
    private static final int INPUT_FIRE = 0x10;
    private static final int INPUT_RSOFT = 0x20;
    private static final int INPUT_LSOFT = 0x40;
    /**
     * 0x80 does not fit in a signed byte, so loadBoot stores it with a cast and keyPressed masks
     * the byte with 0xFF to get 128 back.
     */
    private static final int INPUT_ZERO = 0x80;

    // Result icons (index into the button images)
    private static final int RESULT_ACCEPT = 0;
    /**
     * Result indices 0 to 4 select buttonImages. On odd blink frames drawStreakIcons adds 5 to use
     * the recoloured copies in slots 5 to 9, and the index times 6 addresses the icon's record in
     * buttonTextData.
     */
    private static final int RESULT_BONUS_TIME = 1;
    private static final int RESULT_REJECT = 2;
    private static final int RESULT_TIME_OUT = 3;
    private static final int RESULT_TIME_PENALTY = 4;

    /**
     * run subtracts the time a frame took from this value; for example, 15 ms of work leaves a 25
     * ms sleep, and the sleep never goes below 0.
     */
    private static final long GLOBALDELAY = 40; // 40 milliseconds frame

    /**
     * Game time at the start of the round. showTimeChange moves it, so a +15000 change shifts it
     * 15 s later and drawTimeLeft shows 15 s more.
     */
    private static long boardStartTime = 0;
    /**
     * Set on every GAMELOOP frame to wall time minus pausedElapsed, so it stands still while the
     * PAUSE screen is up.
     */
    private static long gameTime = 0;
    /**
     * While paused, run sets this each frame to wall time minus the frozen gameTime. Example:
     * gameTime frozen at 1000 with wall time at 6000 gives 5000, so when play resumes at wall time
     * 6040, gameTime continues at 1040.
     */
    private static long pausedElapsed = 0;
    /**
     * Game time at which DROP_WAIT, SKIP_WAIT or ROUND_END began; dropDelay and the 3000 ms
     * round-end waits are measured from it.
     */
    private static long lastEventTime = 0;
    /**
     * Set when the drop animation passes frame 7. resolveBall measures the reaction time from it
     * in wall time, not gameTime.
     */
    private static long fallStartTime;  // Time when the current ball became selectable
    /**
     * findBallInRange allows balls far from the middle of the tray only once spawnWindow ms have
     * passed since this time.
     */
    private static long lastTapTime;    // Time when the next ball was requested
    /**
     * Added to the round limit in drawTimeLeft; this class only ever sets it to 0, when a fresh
     * game starts.
     */
    public static int bonusTime;

    /* Round time in milliseconds for each difficulty */
    private static int[] timeLimits = {105000, 100000, 85000};
    /**
     * Subtracted from the round limit in drawTimeLeft and reset to 0 on a fresh game. The
     * penalties applied during play go through showTimeChange instead.
     */
    private static int timePenalty;

    /* Milliseconds before the ball drops */
    private static long dropDelay;
    /**
     * gameTime at which a scrolling message reached the centre; drawMessage holds the message
     * there until more than 1000 ms have passed.
     */
    private static long textStartTime;

    // Current number sequence
    private static int[] numberSequence = new int[90];
    /**
     * resolveBall advances it past accepted or skipped numbers and wraps it to 0 at 90.
     * rotateSequence reads it as the slot it reorders from.
     */
    private static int sequenceOffset = 0;  // Next entry of the sequence
    // Special balls: 5 x 91, 1 x 92, 2 x 93
    private static int[] specialBalls = new int[8];
    /**
     * Values 1 to 90 are board numbers; 91, 92 and 93 are the three special ball kinds.
     */
    private static int currentBall;         // Current ball
    /**
     * chooseNextBall keeps drawing from the sequence while remainingBalls exceeds 38 minus this
     * count.
     */
    private static int bonusCount;          // How many special balls were issued

    // Balls hidden in the last 30 numbers of the sequence
    private static int[] hiddenBalls = new int[30];
    /**
     * Set the first time the tray phase picks a ball, so copyHiddenBalls runs once per round;
     * resetRound clears it.
     */
    private static boolean hiddenRevealed;

    /**
     * Set by the calibration in updateGame when the average frame takes 80 ms or more; setPhase
     * then uses a flat 50 ms wait before each drop or skip.
     */
    private static boolean lowPerformance = false;  // True when the device is slow
    // Scale from ball coordinates to the tray on screen
    private static int scaleX;
    /**
     * scaleX and scaleY are 16.16 factors from tray units to pixels. For example, x 50 gives 50 *
     * 83886 >> 16 = 63.
     */
    private static int scaleY;
    /**
     * Captured on the first updateGame after START_PROMPT is set, through calibrationStartPending.
     */
    private static long calibrateStart;             // start of the frame time measurement
    /**
     * Milliseconds from calibrateStart divided by calibrationFrames; it picks one of four speed
     * profiles.
     */
    private static long averageFrame;               // duration of an averaged frame
    /**
     * Set when the intro ends, by handleInput or drawMessage, so the measurement covers the start
     * prompt and the intro messages.
     */
    private static boolean calibrationPending;      // evaluate the measurement on next pass
    /**
     * Incremented on every updateGame call, including the one that evaluates the measurement.
     */
    private static int calibrationFrames;           // how many game frames
    /**
     * Set by setPhase(START_PROMPT); updateGame restarts the measurement on its next call and
     * clears it.
     */
    private static boolean calibrationStartPending; // should the measurement restart
    /**
     * Set to 5000, 2000, 800 or 90 by the calibration, from fastest to slowest device.
     */
    public static int spawnWindow;                  // ms after which any ball may be picked
    /**
     * In tray units; findBallInRange shifts it to 16.16 as the largest accepted distance from the
     * middle, 100 or 125 on slow devices.
     */
    public static int maxDistance;                  // max distance of a picked ball
    /**
     * drawBallAnimation adds it to ballFrame each frame, so at 1 the drop shows all 8 frames and
     * at 8 it jumps straight to the last one.
     */
    public static int speedFactor;                  // frames advanced per tick of the drop animation

    // Level management
    public static int level = 1;
    /**
     * Picked by prepareBoard from the level and used to fill each board cell.
     */
    private static int backgroundColor = 0;
    /**
     * Set by load step 0, by a cleared level and by a replay; prepareBoard reshuffles the board
     * when it is set and then clears it.
     */
    private static boolean gridDirty = false; // Indicates whether a grid should be rebuilt
    /**
     * 27 cells in row-major order (3 rows of 9), with -1 for an empty cell; allocated in load step
     * 0.
     */
    private static int[] boardGrid; // Board grid of numbers.
    /**
     * Parallel to boardGrid; allocated on first use by clearMarks.
     */
    private static boolean[] cellMarked; // Marked board cells
    /**
     * Recomputed by prepareBoard and decremented by resolveBall. At 0 the level is cleared; at 2
     * or less canSelectBall and canSelectHidden begin holding board numbers back.
     */
    private static int filledCount;      // How many cells with numbers are left

    // score variables
    public static int score;
    /**
     * Copied from score when a level is cleared; initStage and newGame restore it while
     * BingoScreen.continuing is set.
     */
    public static int savedScore;
    // record of the score at the beginning of the level
    private static int startScore;
    // Statistics
    private static long fastestTime;   // Fastest reaction (millisecs)
    /**
     * Sums the reaction times of all answers, right and wrong, truncated to int.
     */
    private static int totalTime;      // Sum of the reaction times
    private static int correctCount;   // How many good answers were given
    private static int wrongCount;     // how many wrong answers were given
    private static int streak;         // Good answers without a single miss
    /**
     * Reaching 5 adds 500 points and switches drawBackground to winBackground; accepting a 92 ball
     * resets it to 0.
     */
    public static int streakCount;     // How many 91 balls were accepted in a row
    /**
     * Counts numbers that were not on the board and were correctly rejected.
     */
    public static int missedBalls;     // Balls correctly rejected
    /**
     * Number of completed rows; it picks the 150, 300 or 700 bonus and the bingo message.
     */
    public static int bingoCount;
    /**
     * Balls still to be issued. resetRound sets 90 minus sequenceOffset plus the 8 specials;
     * BALL_DROP decrements it, and rotateSequence increments it for a number pushed back.
     */
    private static int remainingBalls;

    // Ball rendering
    // 38 balls:  30 white, 6 gold, 2 blue.
    private static int[][] ballData; // x, y, vx, vy, visible
    /**
     * Index 0 to 7 into the drop animation, whose frames occupy 6 bytes each in ballSpriteData.
     */
    private static int ballFrame; // drop animation frame
    /**
     * Result index last shown by drawStreakIcons and checked by the time panel's flash.
     */
    private static int lastResult; // last result icon
    /**
     * Selects which of two colours the HUD flashes use; this class only ever sets it to 0.
     */
    private static int blinkPhase; // reference for the blinking effect

    /**
     * Counts frames while blinkFrame is not -1; every second frame it wraps to 0 and blinkFrame
     * advances.
     */
    private static int blinkTick; // for the blinking effect.
    /**
     * -1 means no icons; each answer resets it to 0, and the icons and HUD flashes are drawn while
     * it is below their limit.
     */
    private static int blinkFrame; // for the blinking effect.
    /**
     * -1 when no tray ball is chosen. In HIDDEN_FALL, updateBalls skips the floor bounce for this
     * ball, so it falls out of the tray.
     */
    private static int lastHitIndex; // index of the falling hidden ball
    /**
     * Screen x of the scrolled text's right edge; drawMessage draws the text ending here.
     */
    private static int messageX; // for rendering scrolling messages.
    /**
     * 0 scrolls the text in, 1 holds it for a second, 2 scrolls it out.
     */
    private static int messagePhase; // for rendering scrolling messages.
    /**
     * The number of sequence entries skipped at the round start is this value minus 2 per level
     * beyond the first, floored at 0; for example, difficulty 0 on level 3 skips 36.
     */
    private static int[] initialCount = {40, 17, 2}; // numbers skipped at the start, per difficulty
    /**
     * Where drawing starts in numberSequence; createNumberSequence moves board numbers out of the
     * entries before it.
     */
    private static int sequenceStart;
    /**
     * -1 means no score flash, 0 a good-answer flash and 1 a bad-answer flash; drawScore picks its
     * colour pair from this value.
     */
    private static int feedbackKind;
    /**
     * Set by checkBingo; drawMessage clears it once the bingo message has scrolled off.
     */
    private static boolean bingoShown;  // bingo message is shown
    /**
     * Slots: 0 balls dropped, 1 percent correct, 2 and 3 the fastest reaction in seconds and
     * milliseconds, 4 and 5 the average reaction, 6 the longest streak, 7 that streak's squared
     * bonus, 8 points this level, 9 bonus points, 10 final score.
     */
    public static int[] statistics = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // on-screen +/- feedback.
    private static char[] scoreText;
    /**
     * Starts at 39 and is also the text's y coordinate: drawTimers draws it and counts down while
     * it is above 20, so the text rises from y 39 to y 21 over 19 frames.
     */
    private static int scoreTextTimer;
    /**
     * Text such as "+15s" or "-10s" built by showTimeChange.
     */
    private static char[] timeText;
    /**
     * Same rise as scoreTextTimer; initStage and newGame set it to 19 so nothing shows until a
     * time change occurs.
     */
    private static int timeTextTimer;

    // Images
    private static Image scribbleImage; // Scribble image
    private static Image backgroundImage; // Background image
    private static Image winBackground; // Background image shown after 5 accepted 91 balls
    // Drop animation (gold, blue, white)
    private static Image[] ballImages;
    /**
     * 48 bytes: 8 drop frames of 6 bytes each. Byte 0 is the width, 1 the height, 2 and 3 the
     * frame's offset in the sheet, and 4 and 5 its position on screen.
     */
    private static byte[] ballSpriteData; // Data for ball metrics
    private static Image hudImage; // HUD image
    /**
     * Three 6-byte records in the same layout: bytes 0 to 5 the streak pip, 6 to 11 the streak
     * bar, 12 to 17 the score and time panel.
     */
    private static byte[] hudData; // HUD icon metrics
    private static Image[] buttonImages; // Button image
    /**
     * Three 6-byte placement records for the result icon, all read with one image index.
     */
    private static byte[] buttonData; // Button metrics
    private static Image buttonTextImage; // Button text image
    /**
     * One 6-byte record per result index (5 records).
     */
    private static byte[] buttonTextData; // Button text metrics
    /**
     * Tray ball sprites: white for indices 0 to 29, gold for 30 to 35 and blue for 36 and 37.
     */
    private static Image whiteBounceImage, blueBounceImage, goldBounceImage;
    private static Image specialBallsImage;
    /**
     * Records at offset 0 for ball 92, 6 for 91 and 12 for 93.
     */
    private static byte[] specialBallsData; // Data for ball metrics
    /**
     * Raw code of the last press. handleInput uses it to tell the number keys 2, 8 and 5 apart
     * from navigation keys that map to the same bits.
     */
    private static int lastKeyCode; // need to know exact key pressed


    /***************************************************************************************************************
* The Constructor: Init of key vars
****************************************************************************************************************/
    public BingoCanvas(SkillBingo midlet)
    {
        // The SoundManager and AssetLoader instances are not kept; the midlet is passed to their
        // constructors.
        BingoCanvas.midlet = midlet;
        new SoundManager(BingoCanvas.midlet);
        new AssetLoader(BingoCanvas.midlet);

        // Set before setScreen so paint can draw the black BOOTSTRAP frame. stateTimer is still 0,
        // so the first loadBoot call runs at once.
        initialized = true;
        setScreen(BOOTSTRAP);
    }

    /***************************************************************************************************************
* loadBoot: Load menus and other.  Called only once
****************************************************************************************************************/
    private static void loadBoot()
    {
        // Returns while the pre-decremented countdown stays at 0 or above; with stateTimer at 0
        // the first call decrements to -1 and proceeds.
        if (--stateTimer >= 0)
            return;

        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        AssetLoader.buildSineTable();
        keyMap = new byte[256];
        // Registers the four sounds and one music track before BingoScreen is created and its
        // sound setting is read.
        SoundManager.load(soundNames, 4, musicNames, 1);
        new BingoScreen();
        // Bit 0 of soundSetting turns sound on.
        SoundManager.setEnabled((BingoScreen.soundSetting & 1) == 1);

        // Starts from an all-zero table so that unlisted keys produce no input.
        for (int i = 0; i <= 255; i++)
            keyMap[i] = 0;

        // Number keys
        keyMap[Canvas.KEY_NUM2] = INPUT_UP;
        keyMap[Canvas.KEY_NUM8] = INPUT_DOWN;
        keyMap[Canvas.KEY_NUM4] = INPUT_LEFT;
        keyMap[Canvas.KEY_NUM6] = INPUT_RIGHT;
        keyMap[Canvas.KEY_NUM5] = INPUT_FIRE;
        keyMap[Canvas.KEY_NUM0] = (byte) INPUT_ZERO;
        // Keys 1 and 7 duplicate left, and 3 and 9 duplicate right, so the diagonals also steer.
        keyMap[Canvas.KEY_NUM1] = INPUT_LEFT;
        keyMap[Canvas.KEY_NUM7] = INPUT_LEFT;
        keyMap[Canvas.KEY_NUM3] = INPUT_RIGHT;
        keyMap[Canvas.KEY_NUM9] = INPUT_RIGHT;

        // Navigation and soft keys (low byte of the negative key codes)
        keyMap[253] = INPUT_LEFT;
        // Negative key codes are indexed by their low byte: -1 & 0xFF = 255 maps to up, -4 gives
        // 252 for right, and -6 and -7 give the soft keys.
        keyMap[252] = INPUT_RIGHT;
        keyMap[255] = INPUT_UP;
        keyMap[254] = INPUT_DOWN;
        keyMap[251] = INPUT_FIRE;
        keyMap[250] = INPUT_LSOFT;
        keyMap[249] = INPUT_RSOFT;

        System.gc();
        // nextKind 2 selects the boot variant of the menu loading; nextState is set after
        // setScreen, which for LOADMAIN only sets slideOffset.
        nextKind = 2;
        setScreen(LOADMAIN);
        nextState = MENU;
    }

    /***************************************************************************************************************
* Canvas Thread: Low-level Canvas loop
****************************************************************************************************************/
    public final synchronized void startThread()
    {
        // Synchronized with the null check so repeated showNotify calls do not start a second
        // loop.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public static synchronized void stopThread()
    {
        // run checks this field at the top of each loop, so the thread exits after finishing its
        // current frame.
        gameThread = null;
    }

    /***************************************************************************************************************
* hideNotify()
****************************************************************************************************************/
    public final void hideNotify()
    {
        // Only the game loop is paused; the other screens carry on when shown again.
        if (screen == GAMELOOP)
            paused = true;
        slideOffset = 0;
        SoundManager.beginMidi();
    }

    /***************************************************************************************************************
* showNotify() - the application becomes visible again
****************************************************************************************************************/
    public final void showNotify()
    {
        // We need to restart the thread...
        startThread();
        // Discards any press recorded while the canvas was hidden.
        keyState = 0;
        resumePending = true;
        BingoScreen.animTicks = 10;
    }


    /***************************************************************************************************************
* keyReleased() and keyPressed(): callbacks.
****************************************************************************************************************/
    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode)
    {
        // Any release clears the input, so with two keys held, releasing one drops both.
        keyState = 0;
        lastKeyCode = 0;
    }

    public final void keyPressed(int keyCode)
    {
        // The 0xFF mask turns the signed table byte back into 0 to 255, so INPUT_ZERO reads as
        // 128.
        keyState = keyMap[keyCode & 0xFF] & 0xFF;
        lastKeyCode = keyCode;

        // if the text input is active, send key to that
        if (BingoScreen.nameEntry != null)
        {
            // While name entry is active, keys other than -1, -2 and the right soft key go to
            // MultiTapInput and are consumed once nameReady is set; those three keys clear
            // nameReady instead and still reach keyState.
            if (keyCode != -1 && keyCode != -2 && keyState != INPUT_RSOFT)
            {
                if (BingoScreen.nameReady)
                {
                    MultiTapInput.handleKey(keyCode, keyState);
                    keyState = 0;
                    return;
                }
            }
            else
                BingoScreen.nameReady = false;
        }
    }

    /***************************************************************************************************************
* vibrate()
****************************************************************************************************************/
    public static void vibrate(int duration)
    {
        // A vibrationSetting of 0 turns vibration off.
        if (BingoScreen.vibrationSetting == 0)
            return;
        try
        {
            // Exceptions are caught and printed, so a failed vibration never interrupts the game
            // loop.
            DeviceControl.startVibra(1, duration);
        }
        catch(Exception ex) { System.out.println("ex in vibrate"); }
    }

    /***************************************************************************************************************
* run()
****************************************************************************************************************/
    public final void run()
    {
        // One pass per frame: sound, screen update, synchronous repaint, then a sleep to fill 40
        // ms.
        while (gameThread != null)
        {
            //  Make sure we're still shown.
            if ((!isShown()) && (!paused))
                paused = true;

            // After a resume, menu screens with sound and music on replay the current track; on
            // every other frame the sound queue advances instead.
            if (resumePending)
            {
                if ((screen == MENU || screen == LOADMAIN) &&
                        SoundManager.isEnabled() && SoundManager.hasMidi())
                    SoundManager.repeatCurrent();

                resumePending = false;
            }
            else
                SoundManager.playNext();

            long ctime = System.currentTimeMillis();

            switch (screen)
            {
                case BOOTSTRAP: loadBoot(); break;
                case LOGOSCREEN: updateLogo(); break;
                case LOADMAIN: updateResultTransition(); break;
                // No break here: PAUSE falls through to the menu branch so the pause menu gets
                // keys, while the frozen gameTime is kept in pausedElapsed.
                case PAUSE: pausedElapsed = ctime - gameTime; // game time frozen
                case MENU: case MESSAGE:
                    BingoScreen.processAction(keyState);
                    keyState = 0;
                    break;
                case LOADGAME: updateLoadTransition(); break;
                case GAMELOOP:
                    // Game updates wait until SkillBingo.screen is set.
                    if (SkillBingo.screen == null)
                        break;
                    // The pause takes effect here rather than in hideNotify, so the switch happens
                    // on the game thread between frames.
                    if (paused)
                    {
                        paused = false;
                        setScreen(PAUSE);
                        keyState = 0;
                        break;
                    }

                    // Compensate for pauses
                    gameTime = ctime - pausedElapsed;
                    // gameTime excludes time spent paused, so round timers and drop delays do not
                    // run during a pause.
                    updateGame();
                    break;
            }
            // serviceRepaints blocks until paint has run, so the frame time measured below
            // includes drawing.
            repaint();
            serviceRepaints();

            long delay = GLOBALDELAY - (System.currentTimeMillis() - ctime);
            if (delay < 0)
                delay = 0;
            try
            {
                Thread.sleep(delay);
            } catch (Exception ioe) {}

            // Exits only after paint has drawn the black EXIT frame.
            if (screen == EXIT && exitPainted)
                midlet.exitGame();
        } // end of while-gameThread
    }

    /***************************************************************************************************************
* paint()
****************************************************************************************************************/
    public final void paint(Graphics g)
    {
        if (!initialized)
            return;

        switch (screen)
        {
            case BOOTSTRAP:
                // The boot screen is plain black while loadBoot runs.
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                return;
            case LOGOSCREEN: drawLogo(g); return;
            case LOADMAIN: drawSplash(g); return;
            case MENU: case PAUSE: case MESSAGE:
                BingoScreen.paintFrame(g); return;
            case LOADGAME: drawSplash(g); return;
            case GAMELOOP:
                // Exceptions from game drawing are swallowed, so a failing frame may be left
                // partly drawn and the loop continues.
                try { paintState(g); } catch (Exception e) {} return;
            case EXIT:
                g.setClip(0, 0, 128, 128);
                g.setColor(0);
                g.fillRect(0, 0, 128, 128);
                // Lets run know the exit frame is on screen.
                exitPainted = true;
                break;
        }
    }

    /***************************************************************************************************************
* setScreen()
****************************************************************************************************************/
    public static void setScreen(int s)
    {
        // Clears keyState so the key that caused the switch is not seen by the new screen.
        keyState = 0;
        screen = s;
        switch (screen)
        {
            case LOGOSCREEN:
                BingoScreen.releaseResources();
                // Loads the first logo and stamps its start time; updateLogo advances from here.
                logoImage = AssetLoader.loadImage("/logo0.png");
                stateTimer = (int) System.currentTimeMillis();
                subState = 0;
                return;

            case LOADMAIN: case LOADGAME:
                // Four frames pass before loading step 0 begins.
                slideOffset = 4;
                return;

            case MENU:
                // Only menu page 1 restarts the music, and only when sound is on.
                if (BingoScreen.menuNumber == 1)
                {
                    SoundManager.setEnabled((BingoScreen.soundSetting & 1) == 1);
                    if (!SoundManager.isEnabled())
                        break;

                    // Queues music 0; the fallthrough path for sound off ends with no music
                    // queued.
                    SoundManager.queueMidi(0);
                    return;
                }
                break;

            case GAMELOOP:
                paused = false;
                return;

            case PAUSE:
                BingoScreen.startStage(0);
                return;

            // Screens 8 and 11 need no setup; screen 12 arms the stateTimer countdown.
            case 8:
                return;

            case 11:
                return;

            case 12:
                stateTimer = 5;
                break;

            case MESSAGE:
                // MESSAGE opens stage 1 of BingoScreen, while PAUSE opens stage 0.
                BingoScreen.startStage(1);
                return;
        }
    }

    /***************************************************************************************************************
* drawSplash()
****************************************************************************************************************/
    private static void drawSplash(Graphics g)
    {
        g.setColor(14, 144, 17);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        // Passes -slideOffset, so during the countdown the value is negative and afterwards it is
        // the loading step.
        BingoScreen.drawProgressBar(g, -slideOffset, 8);
    }

    /***************************************************************************************************************
* updateLoadTransition() loads the game resources step by step
****************************************************************************************************************/
    private static void updateLoadTransition()
    {
        // Counting from 4 gives 3, 2, 1, 0; at 0 the menu resources are released and loading step
        // 0 runs on the same frame.
        slideOffset--;
        if (slideOffset == 0)
        {
            BingoScreen.releaseResources();
            loadFailed = 0;
        }

        // After the countdown, slideOffset 0, -1, -2 and so on run steps 0, 1, 2 and so on; steps
        // 9 to 11 have no case and do nothing.
        if (slideOffset > 0) return;

        loadStage(-slideOffset);
        if (loadFailed != 0)
        {
            // A failed step frees everything loaded so far and waits 5 frames, after which step 0
            // reloads from scratch.
            unloadImages();
            slideOffset = 5;
            return;
        }
        // Step 12 ends the load: the game starts in START_PROMPT.
        if (-slideOffset != 12) return;
        setPhase(START_PROMPT);
        nextState = GAMELOOP;
        setScreen(nextState);
    }

    //***************************************************************************************************************
    // updateResultTransition() loads the menu step by step
    //***************************************************************************************************************
    private static void updateResultTransition()
    {
        // Same countdown as the game loader, but first frees the game images and then runs
        // loadMenu steps 0 to 12.
        slideOffset--;
        if (slideOffset == 0)
        {
            try
            {
                unloadImages();
            } catch (Exception e) {}
            loadFailed = 0;
        }

        if (slideOffset > 0) return;

        // loadMenu gets the page kind, the step number and the pending stage.
        BingoScreen.loadMenu(nextKind, -slideOffset, pendingStage);
        if (loadFailed != 0)
        {
            BingoScreen.releaseResources();
            slideOffset = 5;
            return;
        }
        // At step 12 the pending stage is consumed and the target screen entered.
        if (-slideOffset != 12) return;
        pendingStage = -1;
        setScreen(nextState);

    }

    /***************************************************************************************************************
* drawLogo()
****************************************************************************************************************/
    private static void drawLogo(Graphics g)
    {
        // Draw the logo
        g.setGrayScale(255);
        // White fill; the logo is drawn centred only while subState is below 3.
        g.fillRect(0, 0, 128, 128);
        if (subState < 3 && logoImage != null)
            g.drawImage(logoImage, 64, 64, Graphics.VCENTER | Graphics.HCENTER);
    }

    /***************************************************************************************************************
* updateLogo()  Cycles through 3 logos, then loads the menu.
****************************************************************************************************************/
    private static void updateLogo()
    {
        // Both values are truncated to int the same way, so the difference stays correct when the
        // millisecond counter wraps.
        int deltaT = (int) System.currentTimeMillis() - stateTimer;

        // Stop on keys
        if ((keyState & INPUT_FIRE) != 0 || (keyState & INPUT_LSOFT) != 0)
        {
            // Fire or left soft skips the rest: deltaT past 2500 and subState 3 make ++subState
            // reach 4 and end the logos.
            deltaT = 2501;
            subState = 3;
        }
        // Each logo stays for 2.5 s; a missing image is loaded again on later frames.
        if (deltaT <= 2500)
        {
            if (logoImage == null)
                logoImage = AssetLoader.loadImage("/logo" + subState + ".png");
            return;
        }
        stateTimer = (int) System.currentTimeMillis();
        // After logo 2, the logo is freed and the menu loads with page kind 1.
        if (++subState >= 3)
        {
            if (logoImage != null)
            {
                logoImage = null;
                System.gc();
            }
            nextKind = 1;
            nextState = MENU;
            setScreen(LOADMAIN);
            return;
        }
        // The previous logo is released and collected before the next one loads, so only one is in
        // memory at a time.
        logoImage = null;
        System.gc();
        logoImage = AssetLoader.loadImage("/logo" + subState + ".png");
    }

    /***************************************************************************************************************
* loadButtonText(): get the ButtonText image / data based on language.
****************************************************************************************************************/
    private static void loadButtonText(int language)
    {
        // Languages 0 to 4 each have a 30-byte metrics file; any other value leaves the count at 0
        // and returns, keeping the earlier text data.
        String suffix = "_en";
        int buttonTextCount = 0;

        switch (language)
        {
            case 0:
                suffix = "_en";
                buttonTextCount = 30;
                break;
            case 1:
                suffix = "_fr";
                buttonTextCount = 30;
                break;
            case 2:
                suffix = "_de";
                buttonTextCount = 30;
                break;
            case 3:
                suffix = "_it";
                buttonTextCount = 30;
                break;
            case 4:
                suffix = "_es";
                buttonTextCount = 30;
                break;
        }
        if (buttonTextCount == 0)
            return;

        // Load errors are ignored, so buttonTextImage and buttonTextData keep their earlier
        // values.
        try
        {
            // Text of the button
            buttonTextImage = Image.createImage("/buttontext" + suffix + ".png");

            // Metadata for button text
            buttonTextData =
                AssetLoader.readResource("/buttontext" + suffix + ".bin", buttonTextCount);
        } catch (Exception e) { }
    }


    /***************************************************************************************************************
* loadButtons()
****************************************************************************************************************/
    private static void loadButtons()
    {
        try
        {
            // savedMode is passed as the language index.
            loadButtonText(BingoScreen.savedMode);

            // Slots 0 to 4 hold the plain icons and 5 to 9 the same icons recoloured with a second
            // palette.
            buttonImages = new Image[10];

            buttonImages[0] = Image.createImage("/accept.png");
            buttonImages[1] = Image.createImage("/bonus_time.png");
            buttonImages[2] = Image.createImage("/reject.png");
            buttonImages[3] = Image.createImage("/time_out.png");
            buttonImages[4] = Image.createImage("/time_penalty.png");

            // The same images with another palette, for blinking
            byte[] sprite = AssetLoader.readResource("/accept.png", 689);
            byte[] palette = AssetLoader.readResource("/acceptpal.bin", 108);
            // extractFrame builds an image from the PNG bytes and a palette file, giving the
            // recoloured copy; the sizes passed are the resource lengths.
            buttonImages[5] = AssetLoader.extractFrame(sprite, palette, 689, 0);

            sprite = AssetLoader.readResource("/bonus_time.png", 868);
            palette = AssetLoader.readResource("/bonus_timepal.bin", 204);
            buttonImages[6] = AssetLoader.extractFrame(sprite, palette, 868, 0);

            sprite = AssetLoader.readResource("/reject.png", 698);
            palette = AssetLoader.readResource("/rejectpal.bin", 108);
            buttonImages[7] = AssetLoader.extractFrame(sprite, palette, 698, 0);

            sprite = AssetLoader.readResource("/time_out.png", 857);
            palette = AssetLoader.readResource("/time_outpal.bin", 204);
            buttonImages[8] = AssetLoader.extractFrame(sprite, palette, 857, 0);

            sprite = AssetLoader.readResource("/time_penalty.png", 1042);
            palette = AssetLoader.readResource("/time_penaltypal.bin", 300);
            buttonImages[9] = AssetLoader.extractFrame(sprite, palette, 1042, 0);

            // One metrics table places all five icons, since drawStreakIcons reads only its three
            // placement records.
            buttonData = AssetLoader.readResource("/accept.bin", 18);
        }
        catch (Exception ioe)
        {
            System.out.println("Error loading the buttons");
        }
    }

    /***************************************************************************************************************
* loadStage() loads one step of the game resources
***************************************************************************************************************/
    private static void loadStage(int stage)
    {
        // Each call performs one step; load steps are spread over frames with collections and
        // short sleeps between allocations.
        System.gc();

        try
        {
            switch (stage) {
                // Step 0 allocates the board and marks it dirty, so initStage's prepareBoard
                // shuffles new numbers.
                case 0:
                    System.gc();
                    Thread.sleep(20);
                    boardGrid = new int[27];
                    gridDirty = true;
                    initStage();
                    return;
                case 1:
                    // The background PNG with the bgpal palette becomes the image shown after five
                    // 91 balls in a row.
                    winBackground = AssetLoader.extractFrame(
                        AssetLoader.readResource("/background.png", 5336),
                        AssetLoader.readResource("/bgpal.bin", 204), 5336, 0);
                    System.gc();
                    Thread.sleep(20);
                    return;
                case 2:
                    backgroundImage = Image.createImage("/background.png");
                    System.gc();
                    Thread.sleep(20);
                    return;
                case 3:
                    System.gc();
                    Thread.sleep(20);
                    loadButtons();
                    return;
                case 4:
                    Thread.sleep(20);
                    System.gc();
                    // Order gold, blue, white matches the element index chosen in
                    // drawBallAnimation.
                    ballImages = new Image[3];
                    ballImages[0] = Image.createImage("/goldball.png");
                    ballImages[1] = Image.createImage("/blueball.png");
                    ballImages[2] = Image.createImage("/balls.png");
                    System.gc();
                    Thread.sleep(20);
                    return;
                case 5:  // Game screen resources //
                    hudImage = Image.createImage("/hud.png");
                    specialBallsImage = Image.createImage("/specialballs.png");
                    goldBounceImage = Image.createImage("/goldbounce.png");
                    blueBounceImage = Image.createImage("/bluebounce.png");
                    whiteBounceImage = Image.createImage("/whitebounce.png");
                    scribbleImage = Image.createImage("/scribble.png");
                    // 38 balls with x, y, vx, vy and a visible flag, in 16.16 fixed point for the
                    // first four.
                    ballData = new int[38][5];
                    System.gc();
                    Thread.sleep(20);
                    return;
                case 6:
                    // Eight menu-loading steps of kind 3 run inside this single game-loading step.
                    for (int i = 0; i < 8; i++) {
                        BingoScreen.loadMenu(3, i, -1);
                        Thread.sleep(20);
                        System.gc();
                    }
                    break;
                case 7:
                    // startRound needs scribbleImage from step 5 and the board from step 0, and
                    // sets sequenceStart, which resetRound in step 8 then reads.
                    ballSpriteData = AssetLoader.readResource("/balls.bin", 48);
                    hudData = AssetLoader.readResource("/hud.bin", 18);
                    specialBallsData = AssetLoader.readResource("/specialballs.bin", 18);
                    textBuffer = new char[30];
                    startRound();
                    System.gc();
                    Thread.sleep(20);
                    return;
                case 8:
                    // Builds the sequence and resets the balls; it relies on ballData from step 5
                    // and sequenceStart from step 7.
                    resetRound();
                    System.gc();
                    Thread.sleep(20);
                    break;
            }
        }
        catch (Exception e)
        {
            // Any exception in a step flags the failure, so the transition unloads and retries.
            System.out.println("loadGame() error: " + stage + ", " +
                e.getMessage());
            loadFailed = 1;
        }
    }


    /***************************************************************************************************************
* initStage() called first time before first run of the level
***************************************************************************************************************/
    private static void initStage()
    {
        // 19 keeps the time text hidden, since drawTimers shows it only above 20.
        timeTextTimer = 19;
        scaleX = 83886;
        scaleY = 51118;
        if (level == 0)
            level = 1;

        // Continuing keeps the level and restores the saved score; otherwise the game starts over
        // at level 1 with no time adjustments.
        if (BingoScreen.continuing)
            score = savedScore;
        else
        {
            score = 0;
            level = 1;
            bonusTime = 0;
            timePenalty = 0;
        }
        // saveStatistics reports score minus this value as the points of the level.
        startScore = score; // record beginning of level score
        missedBalls = 0;

        // Shuffles if the board is dirty, then sets the colour and counts the numbers.
        prepareBoard();
    }

    /***************************************************************************************************************
* startRound() prepares the board image and the round timer
***************************************************************************************************************/
    private static void startRound()
    {
        // Marks are cleared before the full rebuild, so no old scribble is drawn onto the new
        // board.
        clearMarks();
        rebuildBoard = true;
        drawBoard();
        rebuildBoard = false;

        // Round time starts now with no paused time carried over.
        gameTime = System.currentTimeMillis();
        pausedElapsed = 0L;
        saveBoardTime();
        // Example: difficulty 1 on level 4 gives 17 - 6 = 11; level 10 gives a negative value,
        // floored to 0.
        sequenceStart = initialCount[BingoScreen.difficulty] - (level - 1) * 2;
        if (sequenceStart < 0)
            sequenceStart = 0;
        sequenceOffset = sequenceStart;
    }


    /***************************************************************************************************************
* resetRound(), before entering the game-loop state for the first time
***************************************************************************************************************/
    private static void resetRound()
    {
        // Uses sequenceStart and boardGrid, so startRound must have run first.
        createNumberSequence();
        streak = 0;
        streakCount = 0;
        bingoCount = 0;
        // Example: with sequenceOffset 40 this gives 90 - 40 + 8 = 58 balls.
        remainingBalls = 90 - (sequenceOffset) + 5 + 1 + 2;
        bonusCount = 0;
        initBalls();
        blinkPhase = blinkTick = 0;
        // -1 hides the result icons until the first answer.
        blinkFrame = -1;
        hiddenRevealed = false;
        correctCount = wrongCount = totalTime = 0;
        feedbackKind = -1;
        bingoShown = false;
        for (int i = 0; i < statistics.length; i++)
            statistics[i] = 0;

        // Any real reaction time is lower, so the first answer replaces it.
        fastestTime = 500000;

    }

    /***************************************************************************************************************
* newGame()
***************************************************************************************************************/
    public static void newGame()
    {
        // Does the work of initStage, startRound and resetRound in one call, without reallocating
        // the board; the end of the intro and a replay use it.
        timeTextTimer = 19;
        scaleX = 83886;
        scaleY = 51118;
        missedBalls = 0;
        if (level == 0)
            level = 1;

        if (BingoScreen.continuing)
            score = savedScore;
        else
        {
            score = 0;
            level = 1;
            bonusTime = 0;
            timePenalty = 0;
        }
        startScore = score; // record beginning of level score
        // When gridDirty is set, as on a replay, a new board is shuffled here.
        prepareBoard();
        clearMarks();
        rebuildBoard = true;
        drawBoard();
        rebuildBoard = false;

        gameTime = System.currentTimeMillis();
        pausedElapsed = 0L;
        saveBoardTime();
        sequenceStart = initialCount[BingoScreen.difficulty] - (level - 1) * 2;
        if (sequenceStart < 0)
            sequenceStart = 0;
        sequenceOffset = sequenceStart;

        // Must follow the sequenceStart assignment above, since the sequence is built around it.
        createNumberSequence();
        streak = 0;
        streakCount = 0;
        bingoCount = 0;
        remainingBalls = 90 - (sequenceOffset) + 5 + 1 + 2;
        bonusCount = 0;
        initBalls();
        blinkPhase = blinkTick = 0;
        blinkFrame = -1;
        hiddenRevealed = false;
        correctCount = wrongCount = totalTime = 0;
        feedbackKind = -1;
        bingoShown = false;
        for (int i = 0; i < statistics.length; i++)
            statistics[i] = 0;

        fastestTime = 500000;
    }


    /***************************************************************************************************************
* unloadImages()
***************************************************************************************************************/
    private static void unloadImages()
    {
        // Drops the references so the images can be collected; boardImage, boardGrid, cellMarked
        // and ballData are kept.
        winBackground = null;
        backgroundImage = null;

        if (buttonImages != null) {
            for (int i = 0; i < buttonImages.length; i++) {
                buttonImages[i] = null;
            }
            buttonImages = null;
        }

        if (ballImages != null) {
            ballImages[0] = null;
            for (int i = 0; i < 3; i++) {
                ballImages[i] = null;
            }
            ballImages = null;
        }
        hudImage = null;
        specialBallsImage = null;
        goldBounceImage = null;
        blueBounceImage = null;
        whiteBounceImage = null;
        scribbleImage = null;
        ballSpriteData = null;
        buttonData = null;
        hudData = null;
        specialBallsData = null;
        textBuffer = null;
    }


    /***************************************************************************************************************
* setPhase() - General preparation before the start of a phase
***************************************************************************************************************/
    public static void setPhase(int p)
    {
        // subState is set before the per-phase setup, so the code below sees the new phase.
        subState = p;
        switch (p)
        {
            // The game ends: statistics are saved, continuing is cleared, and the records are
            // stored.
            case LEVEL_LOST: case GAME_COMPLETE:
                saveStatistics();
                BingoScreen.continuing = false;
                BingoScreen.saveRecords();
                break;
            // Level up: the next load shuffles a new board and continues with the current score.
            case LEVEL_CLEARED:
                level++;
                gridDirty = true;
                BingoScreen.continuing = true;
                savedScore = score;
                saveStatistics();
                BingoScreen.saveRecords();
                return;
            case START_PROMPT:
                // updateGame restarts the frame-time measurement on its next call.
                calibrationStartPending = true;
                return;
            // Each drop uses up one ball and starts the animation at frame 0.
            case BALL_DROP:
                ballFrame = 0;
                remainingBalls--;
                statistics[0]++;
                return;
            case NEXT_BALL:
                // Starts the spawn window that findBallInRange checks for off-centre balls.
                lastTapTime = System.currentTimeMillis();
                return;
            case LEVEL_INTRO:
                // No return: the level intro also resets the message scroll below.
                SoundManager.queueSound(2);
            case INTRO_MESSAGE_1:
            case INTRO_MESSAGE_2:
                messageX = 0;
                messagePhase = 0;
                return;
            case DROP_WAIT:
                // randomInt returns 0 up to max - min, so randomInt(1, 3) is 0 or 1 and half the
                // drops wait 0 to 79 ms while the rest wait 0 to 1299 ms.
                lastEventTime = gameTime;
                if (lowPerformance)
                    dropDelay = 50;
                else if (randomInt(1, 3) == 0)
                    dropDelay = randomInt(20, 100);
                else
                    dropDelay = randomInt(100, 1400);
                return;
            case SKIP_WAIT:
                // A skipped number waits 100 to 798 ms before the next pick, or 50 ms on slow
                // devices.
                lastEventTime = gameTime;
                if (lowPerformance)
                    dropDelay = 50;
                else
                    dropDelay = 100 + randomInt(1, 700);
                return;
            case ROUND_END:
                lastEventTime = gameTime;
                // Starting at -100 delays the round-end message by 13 frames before its right edge
                // reaches 0.
                messageX = -100;
                messagePhase = 0;
                return;
        }
    }

/***************************************************************************************************************
** saveStatistics() : store the game statistics
***************************************************************************************************************/
    private static void saveStatistics()
    {
        // Example: 7 correct out of 8 gives divideRounded(700, 8) = 88; with no answers the
        // divisor is 0 and the result 0.
        statistics[1] = divideRounded(correctCount * 100,
            correctCount + wrongCount);
        // Example: 1234 ms becomes 1 and 234; with no answers the start value 500000 gives 500 and
        // 0.
        statistics[2] = ((int) fastestTime) / 1000; // seconds
        statistics[3] = ((int) fastestTime) % 1000; // millisecs

        // Average over all answers, right and wrong, rounded by divideRounded.
        int divTime = divideRounded(totalTime, correctCount + wrongCount);

        statistics[4] = divTime / 1000; // average seconds
        statistics[5] = divTime % 1000; // average millisecs
        statistics[8] = score - startScore;
        statistics[10] = score;
    }


    /***************************************************************************************************************
    * prepareBoard():
    ***************************************************************************************************************/
    private static void prepareBoard()
    {
        // The board has 3 rows of 9 cells, 5 numbers in each row.
        if (gridDirty) {
            // Only a dirty board is reshuffled, so the same board stays across a level retry that
            // does not set the flag.
            shuffleBoard(boardGrid);
            gridDirty = false;
        }

        // Background color cycles every 8 levels
        switch ((level - 1) & 7)
        {
            // (level - 1) & 7 repeats every 8 levels; level 9 uses the same colour as level 1.
            case 0:
                backgroundColor = 0x00BDEFEF;
                break;
            case 1:
                backgroundColor = 0x00EFBDEF;
                break;
            case 2:
                backgroundColor = 0x00CEEFBD;
                break;
            case 3:
                backgroundColor = 0x00EFEFBD;
                break;
            case 4:
                backgroundColor = 0x00EFCEBD;
                break;
            case 5:
                backgroundColor = 0x00CEBDEF;
                break;
            case 6:
                backgroundColor = 0x00DEEFBD;
                break;
            case 7:
                backgroundColor = 0x00EFEFEF;
                break;
        }

        // Count the cells that hold numbers
        filledCount = 0;
        // Counts placed numbers, from which resolveBall counts down to the level end.
        for (int i = 0; i < 27 ; i++)
            if (boardGrid[i] != -1) filledCount++;
    }

    /***************************************************************************************************************
    * shuffleBoard() fills the board with random numbers, ordered inside each column
    ***************************************************************************************************************/
    private static void shuffleBoard(int grid[])
    {
        // -1 marks empty; the number checks below treat any value above 0 as filled.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                grid[r * 9 + c] = -1;

        // Each of the 3 rows gets 5 numbers.
        for (int r = 0; r < 3; r++)
        {
            for (int k = 0; k < 5; k++)
            {
                int col = -1;

                // First column that is still empty in all rows
                for (int begin = 0; begin < 9; begin++)
                {
                    // Leftmost column that is still empty in all three rows.
                    if (grid[0 + begin] < 0 && grid[9 + begin] < 0 && grid[18 + begin] < 0)
                    {
                        col = begin;
                        break;
                    }
                }

                // Rows 0 and 1 always choose randomly; row 2 takes the leftmost fully empty column
                // when one exists, and otherwise chooses randomly too.
                if (r != 2 || col < 0)
                {
                    int used = 1;
                    int cycle = 0;
                    while (used > 0)
                    {
                        // randomInt(0, 9) gives column 0 to 8; a column is accepted when this
                        // row's cell is empty and the column holds fewer than 2 numbers.
                        col = randomInt(0, 9);

                        // Give up after 100 tries
                        if (cycle > 100 && grid[r * 9 + col] < 0)
                            break;

                        used = 0;

                        for (int x = 0; x < 3; x++)
                            if (grid[x * 9 + col] > 0) used++;

                        if (grid[r * 9 + col] < 0 && used < 2)
                            used = 0;
                        ++cycle;
                    }
                }

                // Pick an unused number from the column's range of ten
                int num = col;
                int dup = 1;
                while (dup > 0)
                {
                    int offset;
                    // Column 0 draws 1 to 9, columns 1 to 7 draw col*10 to col*10+9, and column 8
                    // draws 80 to 90; for example, column 3 gives 30 to 39.
                    if (col == 0)
                        offset = 9;
                    else if (col != 8)
                        offset = 10;
                    else
                        offset = 11;

                    offset = randomInt(0, offset);
                    if (col == 0) ++offset;
                    num = offset + col * 10;
                    dup = 0;

                    // Draws again while the number is already anywhere on the board.
                    for (int i = 0; i < 3 * 9; i++)
                    {
                        if (grid[i] == num)
                            dup++;
                    }
                }

                // keep the column sorted
                for (int i = 0; i < r; i++)
                {
                    // Insertion by swapping keeps each column ascending from top to bottom: with
                    // 35 in row 0 and a new 31, row 0 becomes 31 and 35 carries down.
                    if (grid[i * 9 + col] > num)
                    {
                        int temp = grid[i * 9 + col];
                        grid[i * 9 + col] = num;
                        num = temp;
                    }
                }

                grid[r * 9 + col] = num;

            }
        }
    }

    /***************************************************************************************************************
    * saveBoardTime() store the start time of the round
***************************************************************************************************************/
    private static void saveBoardTime()
    {
        // drawTimeLeft measures elapsed time from this value.
        boardStartTime = gameTime;
    }


    /***************************************************************************************************************
* initBalls() Initialize the 38 bouncing balls with random positions and speeds.
***************************************************************************************************************/
    private static void initBalls()
    {
        for (int ball = 0; ball < 38; ball++)
        {
            // x is 0 to 98 and y is 10 (655360 = 10 << 16), in 16.16 fixed point.
            ballData[ball][0] = (randomInt(1, 100)) << 16;
            ballData[ball][1] = 655360;
            // avoid slow horizontal speeds
            do
            {
                // vx is (-200 to 198) << 10, redrawn while its magnitude is under 30720, that is
                // below 30 << 10.
                ballData[ball][2] = (randomInt(1, 400) - 200) << 10;
            } while (ballData[ball][2] > -30720 &&
                        ballData[ball][2] < 30720);
            // vy is 30 to 59 shifted by 13, always upward at the start.
            ballData[ball][3] = (30 + randomInt(0, 30)) << 13;
            ballData[ball][4] = 1; // // visible //
        }
    }


    /***************************************************************************************************************
* clearMarks() Clear the scribble marks
***************************************************************************************************************/
    private static void clearMarks()
    {
        // The array is reused for later rounds and only cleared.
        if (cellMarked == null)
            cellMarked = new boolean[27]; // First time only
        for (int i = 0; i < 27; i++)
            cellMarked[i] = false;
    }



    /***************************************************************************************************************
* createNumberSequence() shuffles the numbers 1-90 and sets up the special balls
***************************************************************************************************************/
    private static void createNumberSequence()
    {
        // Entries hold the numbers still unplaced; 0 marks one already used.
        int[] ntransformed = new int[90];    // numbers not used yet (0 = used)
        int t = 0;

        for (int pass = 0; pass < 90; pass++)
            ntransformed[pass] = pass + 1;

        // The special balls line up with tray balls 30 to 37: five 91s at 30 to 34, one 92 at 35,
        // two 93s at 36 and 37.
        for (int i = 0; i < 5; i++)
            specialBalls[i] = 91;

        for (int i = 5; i < 6; i++)
            specialBalls[5] = 92;

        for (int i = 6; i < 8; i++)
            specialBalls[i] = 93;

        try
        {
            int p = 0;

            while (p < 90)
            {
                // randomInt(1, 92) yields 0 to 90; 0 and numbers already placed are rejected, so
                // this rejection sampling ends with every number 1 to 90 placed once.
                t = randomInt(1, 92);
                if (t == 0) continue;
                if (ntransformed[t - 1] == 0) continue;

                numberSequence[p] = ntransformed[t - 1];
                ++p;
                ntransformed[t - 1] = 0;
            }

            // Move board numbers out of the skipped start of the sequence
            p = 0;
            // Board numbers are moved out of the skipped entries before sequenceStart; p is not
            // advanced after a swap, so the incoming number is checked too.
            while (p < sequenceStart)
            {
                boolean found = false;

                for (int q2 = 0; q2 < boardGrid.length; q2++)
                    if (numberSequence[p] == boardGrid[q2]) found = true;

                if (!found)
                {
                    ++p;
                    continue;
                }
                // randomInt(sequenceStart, 89) gives 0 to 88 - sequenceStart, so the target slot
                // lies between sequenceStart and 88; for start 40 it is 40 to 88.
                int mandatory = sequenceStart +
                        randomInt(sequenceStart, 89);

                t = numberSequence[p];
                numberSequence[p] = numberSequence[mandatory];
                numberSequence[mandatory] = t;
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception: createNumberSequence() t= " +
                t);
        }
    }

    /***************************************************************************************************************
* drawBoard() draw the board graphics
***************************************************************************************************************/
    private static void drawBoard()
    {
        // A rebuild allocates the 118x40 image: 9 cells on a 13-pixel pitch give 117 wide, and 3
        // rows from y 1 give 40 high.
        if (rebuildBoard)
            boardImage = Image.createImage(118, 40);

        Graphics g = boardImage.getGraphics();

        if (rebuildBoard)
        {
            g.setColor(0x000000); // Black
            g.setClip(0, 0, 118, 40);
            g.fillRect(0, 0, 118, 40);
        }
        g.setColor(0x0000ff);

        // Each cell is 12x12 on a 13-pixel grid, leaving a 1-pixel black gap.
        int top = 1;
        for (int i = 0; i < 3; i++)
        {
            int ptX = 0;
            for (int j = 0; j < 9; j++)
            {
                if (rebuildBoard)
                {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(backgroundColor);
                    g.fillRect(ptX, top, 12, 12);

                    if (boardGrid[i * 9 + j] != -1)
                    {
                        // The number palette follows the background cycle, except that level slot
                        // 7 reuses palette 0.
                        int pal = (level - 1) & 7;

                        if (pal == 7)
                            pal = 0;

                        drawNumber(g,
                            boardGrid[i * 9 + j],
                            ptX + 6,
                            top + 3, 0,
                            pal, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                // Scribbles are drawn on every call, so without a rebuild a new mark is added over
                // the kept image.
                if (cellMarked[i * 9 + j])
                {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(scribbleImage,
                        ptX + 6,
                        top + 6,
                        Graphics.HCENTER | Graphics.VCENTER);
                }

                ptX += 13;
            }
            top += 13;
        }
    }

    /***************************************************************************************************************
* chooseNextBall() Pick the next number or special ball
***************************************************************************************************************/
    private static void chooseNextBall()
    {
        int i = 0;

        // -1 means no tray ball is falling out.
        lastHitIndex = -1;

        // Balls come from the sequence while more remain than the tray still holds, which is 30
        // plus the specials not yet issued.
        if (remainingBalls > 38 - bonusCount)
        {
            i = findBallInRange(30, 38);

            // Roll for special ball
            if (randomInt(1, 4) == 1 && i != -1)
            {
                // randomInt(1, 4) is 0 to 2, so a special is chosen one time in three when a
                // special tray ball is eligible; ball i maps to specialBalls[i - 30].
                currentBall = specialBalls[i - 30];
                // The special ball leaves the tray
                ballData[i][4] = 0;
                ++bonusCount;
                setPhase(DROP_WAIT);
                return;
            }

            // The next sequence number is checked against the hold-back rule before it drops.
            currentBall = numberSequence[sequenceOffset];
            if (!canSelectBall(currentBall))
            {
                // The held-back ball never dropped, so rotateSequence's count of it is taken back
                remainingBalls--;
                rotateSequence();
                // A skipped number waits out SKIP_WAIT and then returns to NEXT_BALL.
                setPhase(SKIP_WAIT);
                return;
            }
            setPhase(DROP_WAIT);
            return;
        }

        // take a ball out of the tray
        i = findBallInRange(0, 38);

        // Tray phase: with no eligible ball the phase stays NEXT_BALL and updateGame retries on
        // the next frame.
        if (i != - 1)
        {
            if (!hiddenRevealed)
            {
                // White tray balls 0 to 29 take the last 30 sequence numbers; this happens once
                // per round.
                copyHiddenBalls();
                hiddenRevealed = true;
            }

            if (i < 30)
                currentBall = hiddenBalls[i];
            else
                currentBall = specialBalls[i - 30];

            // HIDDEN_FALL lets this ball drop through the floor; updateGame then hides it and
            // starts BALL_DROP.
            lastHitIndex = i;
            setPhase(HIDDEN_FALL);
        }
    }

    /***************************************************************************************************************
* findBallInRange() Find the falling ball closest to the middle of the tray
***************************************************************************************************************/
    private static int findBallInRange(int start, int end)
    {
        // The tray middle is x 50 and the height limit is y 50, both in 16.16.
        int center = 50 << 16;
        int lowest = maxDistance << 16;
        int ball = -1;

        for (int i = start; i < end; i++)
        {
            if (ballData[i][4] != 1) continue; // Exclude invisible balls
            // Balls above the limit and balls moving up are skipped, so only descending low balls
            // qualify.
            if (ballData[i][1] > center) continue; // Exclude high balls
            if (ballData[i][3] >= 0)
                continue; // Exclude ascending balls

            // Outside the middle only after the spawn window passed
            if (ballData[i][0] < center - (10 << 16) ||
                    ballData[i][0] > center + (10 << 16))
            {
                // Balls more than 10 from the middle qualify only after spawnWindow ms since the
                // next ball was requested.
                if (System.currentTimeMillis() - lastTapTime < spawnWindow)
                    continue;
            }

            int distance;
            if (ballData[i][0] > center)
                distance = ballData[i][0] - center;
            else
                distance = center - ballData[i][0];

            // Keeps the nearest qualifying ball within maxDistance; -1 when none qualifies.
            if (distance < lowest && canSelectHidden(i))
            {
                lowest = distance;
                ball = i;
            }
        }
        return ball;
    }

    /***************************************************************************************************************
* canSelectHidden() whether a tray ball may be picked
***************************************************************************************************************/
    private static boolean canSelectHidden(int ball)
    {
        // Hold-back thresholds: 15 balls on difficulty 0, 10 on 1, 5 on 2.
        int minRemaining = 15;
        switch (BingoScreen.difficulty)
        {
            case 0:
                minRemaining = 15;
                break;
            case 1:
                minRemaining = 10;
                break;
            case 2:
                minRemaining = 5;
                break;
        }

        // Only white balls are checked: with 2 or fewer board numbers left and more than
        // minRemaining balls to go, a tray ball carrying a board number is refused. Example:
        // difficulty 1 with 20 balls left refuses it; with 10 left it is allowed.
        boolean ok = true;
        // Hold back the last board numbers while many balls remain
        if (ball < 30 && filledCount <= 2 && remainingBalls > minRemaining)
            for (int i = 0; i < boardGrid.length; i++)
                if (hiddenBalls[ball] == boardGrid[i]) ok = false;
        return ok;
    }

    /***************************************************************************************************************
* canSelectBall() whether the number may be drawn now
***************************************************************************************************************/
    private static boolean canSelectBall(int ball)
    {
        // Same thresholds and rule as canSelectHidden, applied to a sequence number.
        int minRemaining = 15;
        switch (BingoScreen.difficulty)
        {
            case 0:
                minRemaining = 15;
                break;
            case 1:
                minRemaining = 10;
                break;
            case 2:
                minRemaining = 5;
                break;
        }

        boolean ok = true;
        // Hold back the last board numbers while many balls remain
        if (filledCount <= 2 && remainingBalls > minRemaining)
            for (int i = 0; i < boardGrid.length; i++)
                if (ball == boardGrid[i]) ok = false;
        return ok;
    }

/***************************************************************************************************************
* copyHiddenBalls() Take the tray numbers from the end of the sequence
***************************************************************************************************************/
    private static void copyHiddenBalls()
    {
        // Entries 60 to 89 of the sequence fill tray balls 0 to 29.
        for (int i = 0; i < 30; i++)
            hiddenBalls[i] = numberSequence[60 + i];
    }

    /***************************************************************************************************************
* drawCurrentBall() Draw the current ball
***************************************************************************************************************/
    private static void drawCurrentBall(Graphics g)
    {
        // Specials are drawn from their own sprite sheet; numbers are drawn as text.
        if (currentBall > 90)
        {
            int src = 0;
            switch (currentBall)
            {
                case 91:
                    src = 6;
                    break;
                case 92:
                    src = 0;
                    break;
                case 93:
                    src = 12;
                    break;
            }

            // Centred on x 64.
            int x = 64 - (specialBallsData[src] >> 1);
            // Centres the sprite on the last drop frame (height at byte 43, y at byte 47 of frame
            // 7's record), one pixel up, with the 8-pixel upward shift used across game drawing.
            int y = (ballSpriteData[47]&0xFF) + ((ballSpriteData[43]&0xFF) >> 1) - (specialBallsData[src + 1] >> 1) - 1 - 8;

            // Draw with clipping
            g.setClip(x, y, specialBallsData[src], specialBallsData[src + 1]);
            g.drawImage(specialBallsImage, x - specialBallsData[src + 2],
                y - specialBallsData[src + 3], Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Centres the number text the same way, 4 pixels above the ball's centre.
        int y = (ballSpriteData[47]&0xFF) + ((ballSpriteData[43]&0xFF) >> 1) - 4 - 8;
        int palOffset = (level - 1) & 7;

        if (palOffset == 7)
            palOffset = 0;

        drawNumber(g, currentBall, 63, y, 0, palOffset, Graphics.HCENTER | Graphics.VCENTER);
    }

    /***************************************************************************************************************
* randomInt() random value in [0, max - min)
***************************************************************************************************************/
    private static int randomInt(int min, int max)
    {
        // Returns 0 up to max - min, not offset by min: randomInt(1, 4) gives 0, 1 or 2.
        return Math.abs(random.nextInt()) % (max - min);
    }

    /***************************************************************************************************************
* drawTimeLeft() Draw the remaining time
***************************************************************************************************************/
    private static void drawTimeLeft(Graphics g)
    {
        // Time left is the difficulty limit plus bonus minus penalty minus time since
        // boardStartTime; for example, difficulty 0 after 30 s gives 75000.
        long leftMs = timeLimits[BingoScreen.difficulty] + bonusTime
                - timePenalty - (gameTime - boardStartTime);

        // Index 1 is the separator and index 2 a digit used to measure digit width.
        char[] timeChars = {'A', ':', '0'};

        // Time out: the round-end phase starts with LEVEL_LOST and the panel is skipped this
        // frame.
        if (leftMs < 0)
        {
            SoundManager.queueSound(0);
            vibrate(500);
            endMode = LEVEL_LOST;
            setPhase(ROUND_END);
            return;
        }
        int digitWidth = BingoScreen.measureText(2, timeChars, 2, 1);

        // Panel right-aligned at x 126 using the panel record at bytes 12 to 17.
        int hudX = 126 - hudData[12];
        g.setClip(hudX, 0, hudData[12], hudData[13]);
        g.drawImage(hudImage, hudX - hudData[14], 0 - hudData[15], Graphics.TOP | Graphics.LEFT);

        // // Flash after a time change //
        if (blinkFrame >= 0 && blinkFrame < 6 && lastResult == RESULT_TIME_PENALTY)
        {
            if (blinkPhase == 0)
                g.setColor(255, 0, 0);
            else
                g.setColor(200, 0, 0);
            // The flash covers the digits while the icons blink after a time change.
            g.fillRect(hudX + 4, 4, 32, 8);
        }
        else if (blinkFrame >= 0 && blinkFrame < 6 && lastResult == RESULT_BONUS_TIME)
        {
            if (blinkPhase == 0)
                g.setColor(148, 200, 248);
            else
                g.setColor(17, 107, 255);
            g.fillRect(hudX + 4, 4, 32, 8);
        }

        // Minutes come first: 75000 / 60000 gives 1.
        hudX += 4;

        // minutes
        drawNumber(g, (int) leftMs / 60000,
            hudX, 1, 2, 0, Graphics.TOP | Graphics.LEFT);

        hudX += digitWidth;

        // separator
        BingoScreen.drawTextLine(g, hudX, 1, 2, timeChars, 1, 1, 0,
            Graphics.TOP | Graphics.LEFT);

        int colonWidth = BingoScreen.measureText(2, timeChars, 1, 1);
        hudX += colonWidth;

        // seconds
        int seconds = (int) leftMs % 60000;
        // seconds holds milliseconds within the minute. Below 10000, 100000 is added and chars 1
        // and 2 are drawn: 5300 becomes "105300" and shows "05"; 15000 draws chars 0 and 1, "15".
        if (seconds < 10000)
        {
            // Pad with a leading zero
            BingoScreen.drawTextLine(g, hudX, 1, 2,
                ("" + (seconds + 100000)).toCharArray(), 1, 2, 0,
                Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            BingoScreen.drawTextLine(g, hudX, 1, 2,
                ("" + seconds).toCharArray(), 0, 2, 0,
                Graphics.TOP | Graphics.LEFT);
        }
        // Moves past two digits plus a pixel.
        hudX += ((digitWidth << 1) + 1);

        // separator
        BingoScreen.drawTextLine(g, hudX, 1, 2, timeChars, 1, 1, 0,
            Graphics.TOP | Graphics.LEFT);

        hudX += colonWidth;

        // hundredths
        int fraction = (int) leftMs % 6000000;
        // Hundredths are chars 3 and 4 of a 6-digit string: 75340 becomes 175340 and shows "34",
        // while 104560 is already 6 digits and shows "56".
        if (fraction < 100000)
            fraction += 100000;
        BingoScreen.drawTextLine(g, hudX, 1, 2,
            ("" + fraction).toCharArray(), 3, 2,
            0, Graphics.TOP | Graphics.LEFT);
    }


    /***************************************************************************************************************
* drawNumber()
***************************************************************************************************************/
    private static void drawNumber(Graphics g,
        int number, // Values to draw
        int x, int y, // X and Y
        int font, // Font
        int palOffset, // Color palette offset
        int anchor) // Alignment anchor
    {
        // Draws the decimal digits with BingoScreen's text renderer.
        char[] text = ("" + number).toCharArray();
        BingoScreen.drawTextLine(g, x, y, font, text, 0, text.length, palOffset,
            anchor);
    }

/***************************************************************************************************************
* handleLevelClearedKey() Level cleared input
***************************************************************************************************************/
    private static void handleLevelClearedKey()
    {
        // Fire or left soft leaves the cleared level through the MESSAGE screen.
        if ((keyState & INPUT_LSOFT) != 0 || (keyState & INPUT_FIRE) != 0)
        {
            setScreen(MESSAGE);
            keyState = 0;
        }
    }

/***************************************************************************************************************
* handleGameOverKey() Game over input: replay or back to the menu
***************************************************************************************************************/
    private static void handleGameOverKey()
    {
        // The score counts double on medium and fourfold on hard
        int temp = score;

        // The score is doubled on difficulty 1 and quadrupled on 2 before it is compared with the
        // last record.
        if (BingoScreen.difficulty == 1)
        {
            temp = score * 2;
        }
        else if (BingoScreen.difficulty == 2)
        {
            temp = score * 4;
        }

        // A replay needs fire or left soft and a scaled score below the last record; it shuffles a
        // new board and restarts at the level intro.
        if (subState != GAME_COMPLETE &&
                ((keyState & INPUT_LSOFT) != 0 || (keyState & INPUT_FIRE) != 0) &&
                temp < BingoScreen.scores[BingoScreen.scores.length - 1])
        {
            gridDirty = true;
            newGame();
            setPhase(LEVEL_INTRO);
            keyState = 0;
            return;
        }
        // Otherwise the keys leave for the menu: right soft only without a new record, fire or
        // left soft in the other cases. Stage 11 follows a new record, 12 otherwise.
        if (((keyState & INPUT_RSOFT) != 0 &&
                temp < BingoScreen.scores[BingoScreen.scores.length - 1]) ||
                (keyState & INPUT_LSOFT) != 0 || (keyState & INPUT_FIRE) != 0)
        {
            nextKind = 1;
            if (temp >= BingoScreen.scores[BingoScreen.scores.length - 1])
                pendingStage = 11;
            else
                pendingStage = 12;
            nextState = MENU;
            setScreen(LOADMAIN);
        }
    }

/***************************************************************************************************************
* handleStartKey() Start prompt input
***************************************************************************************************************/
    private static void handleStartKey()
    {
        if ((keyState & INPUT_LSOFT) != 0 || (keyState & INPUT_RSOFT) != 0 ||
                (keyState & INPUT_FIRE) != 0)
        {
            setPhase(LEVEL_INTRO);
            keyState = 0;
        }
    }

/***************************************************************************************************************
* handleInput() handle key press; type 0 = intro, 1 = no ball shown, 2 = ball shown
***************************************************************************************************************/
    private static void handleInput(int type)
    {
        // Matches whole keyState values, so only single-bit inputs act.
        switch (keyState)
        {
            case INPUT_LEFT:
                // Left rejects the shown ball; if board numbers remain, the next ball is
                // requested, otherwise resolveBall has already started ROUND_END.
                if (type == 2)
                {
                    resolveBall(false);
                    if (filledCount != 0)
                        setPhase(NEXT_BALL);

                    // Starts the result icon blink.
                    blinkFrame = 0;
                    keyState = 0;
                    return;
                }
                break;

            case INPUT_RIGHT:
            case INPUT_RSOFT:
                // Right or right soft accepts the shown ball.
                if (type == 2)
                {
                    resolveBall(true);
                    if (filledCount != 0)
                        setPhase(NEXT_BALL);

                    blinkFrame = 0;
                    keyState = 0;
                }
                break;

            case INPUT_UP:
            case INPUT_DOWN:
            case INPUT_FIRE:
                // Only the navigation keys pause the game
                if (lastKeyCode != Canvas.KEY_NUM2 && lastKeyCode != Canvas.KEY_NUM8 &&
                        lastKeyCode != Canvas.KEY_NUM5)
                {
                    // The up, down and fire bits pause the game only from navigation keys; number
                    // keys 2, 8 and 5 produce the same bits and are ignored here.
                    setScreen(PAUSE);
                    keyState = 0;
                    lastKeyCode = 0;
                    return;
                }
                break;

            case INPUT_LSOFT:
                // In the intro, left soft skips to the next message, and on the last one starts
                // the round at once.
                if (type == 0)
                {
                    if (subState == LEVEL_INTRO)
                        setPhase(INTRO_MESSAGE_1);
                    else if (subState == INTRO_MESSAGE_1)
                        setPhase(INTRO_MESSAGE_2);
                    else if (subState == INTRO_MESSAGE_2)
                    {
                        newGame();
                        setPhase(NEXT_BALL);
                        // Ends the frame-rate measurement begun at START_PROMPT.
                        calibrationPending = true;
                    }
                    keyState = 0;
                    return;
                }
                if (type == 2)
                {
                    // Left soft also rejects a shown ball.
                    resolveBall(false);
                    if (filledCount != 0)
                        setPhase(NEXT_BALL);

                    blinkFrame = 0;
                    keyState = 0;
                    return;
                }
                break;

            case INPUT_ZERO:
                // Key 0 pauses in every phase.
                setScreen(PAUSE);
                keyState = 0;
                return;
        }
    }

/***************************************************************************************************************
* resolveBall() scores an accept (hit = true) or reject of the current ball
***************************************************************************************************************/
    private static void resolveBall(boolean hit)
    {
        boolean maybeScribble = false;
        // Reaction time in wall milliseconds since the ball finished dropping.
        long timeDelta = System.currentTimeMillis() - fallStartTime;

        totalTime = (int) (totalTime + timeDelta);
        if (timeDelta < fastestTime)
            fastestTime = timeDelta;

        int i;
        // i stays at the matching cell for the mark below, or 27 when the ball is not on the
        // board.
        for (i = 0; i < 27; i++)
            if (boardGrid[i] == currentBall)
            {
                maybeScribble = true;
                break;
            }

        // Special balls
        if (currentBall == 91 && hit)
        {
            // Accepting a 91 scores 40 and extends the 91 run; the fifth in a row adds 500 more.
            score += 40;
            ++streak;
            ++streakCount;
            ++correctCount;
            lastResult = RESULT_ACCEPT;
            feedbackKind = 0;

            if (streakCount == 5)
            {
                score += 500;
                statistics[9] += 500;
                showScoreChange(500);
            }
            SoundManager.queueSound(2);
        }
        else if (currentBall == 91 && !hit)
        {
            // Rejecting a 91 costs 20 points and 5 s.
            score -= 20;
            streak = 0;
            ++wrongCount;
            showTimeChange(-5000);
            lastResult = RESULT_TIME_PENALTY;
            feedbackKind = 1;
            SoundManager.queueSound(3);
        }
        else if (currentBall == 92 && hit)
        {
            // Accepting a 92 loses 40 per 91 in the current run and 10 s: a run of 3 costs 120.
            score -= 40 * streakCount;
            streakCount = 0;
            streak = 0;
            ++wrongCount;
            showTimeChange(-10000);
            lastResult = RESULT_TIME_PENALTY;
            feedbackKind = 1;
            SoundManager.queueSound(3);
        }
        else if (currentBall == 92 && !hit)
        {
            // Rejecting a 92 is correct and scores 50.
            score += 50;
            ++streak;
            ++correctCount;
            lastResult = RESULT_REJECT;
            feedbackKind = 0;
            SoundManager.queueSound(1);
        }
        else if (currentBall == 93 && hit)
        {
            // Accepting a 93 scores 40 and adds 15 s.
            score += 40;
            ++streak;
            ++correctCount;
            showTimeChange(15000);
            lastResult = RESULT_BONUS_TIME;
            feedbackKind = 0;
            SoundManager.queueSound(2);
        }
        else if (currentBall == 93 && !hit)
        {
            // Rejecting a 93 costs 10 s.
            streak = 0;
            ++wrongCount;
            showTimeChange(-10000);
            lastResult = RESULT_TIME_PENALTY;
            feedbackKind = -1;
            SoundManager.queueSound(3);
        }
        // Numbers
        else if (!maybeScribble && !hit)
        {
            // A number not on the board, rejected, is correct and the sequence moves on.
            ++streak;
            ++sequenceOffset;
            ++correctCount;
            lastResult = RESULT_REJECT;
            feedbackKind = -1;
            SoundManager.queueSound(1);
            ++missedBalls;
        }
        else if (maybeScribble && hit)
        {
            // Marks the cell, adds the scribble to the board image and checks the row; the last
            // number ends the level.
            cellMarked[i] = true;
            drawBoard();
            score += 60;
            ++streak;
            ++correctCount;
            checkBingo(currentBall);
            lastResult = RESULT_ACCEPT;
            feedbackKind = 0;
            ++sequenceOffset;
            --filledCount;
            if (filledCount == 0)
            {
                endMode = LEVEL_CLEARED;
                setPhase(ROUND_END);
            }
            SoundManager.queueSound(2);
        }
        else if (maybeScribble && !hit)
        {
            // Rejecting a board number pushes it later in the sequence so it comes back, and costs
            // 10 s and 10 points.
            rotateSequence();
            showTimeChange(-10000);
            score -= 10;
            streak = 0;
            ++wrongCount;
            lastResult = RESULT_TIME_PENALTY;
            feedbackKind = 1;
            SoundManager.queueSound(3);
        }
        else if (!maybeScribble && hit)
        {
            // Accepting a number not on the board costs 10 s.
            showTimeChange(-10000);
            streak = 0;
            ++sequenceOffset;
            ++wrongCount;
            lastResult = RESULT_TIME_PENALTY;
            feedbackKind = -1;
            SoundManager.queueSound(3);
        }

        // Streak bonus
        int temp2 = streak * streak;
        score += temp2;

        // A wrong answer sets streak to 0, so only correct answers earn the speed bonus. Example:
        // streak 3 at 800 ms adds 9 + 15.
        if (temp2 > 0)
        {
            // Speed bonus
            if (timeDelta <= 500)
            {
                score += 20;
                feedbackKind = 0;
            }
            else if (timeDelta <= 1000)
            {
                score += 15;
                feedbackKind = 0;
            }
            else if (timeDelta <= 1500)
            {
                score += 10;
                feedbackKind = 0;
            }
            else if (timeDelta <= 2000)
            {
                score += 5;
                feedbackKind = 0;
            }

            // Keeps the longest streak and its bonus for the statistics.
            if (streak > statistics[6])
            {
                statistics[6] = streak;
                statistics[7] = temp2;
            }
        } else
            vibrate(500);

        // Score never drops below 0; below, the sequence index wraps to 0 at 90.
        if (score < 0) score = 0;

        // Keep the number sequence within 90 entries
        if (sequenceOffset >= 90)
            sequenceOffset = 0;
    }

/***************************************************************************************************************
* checkBingo() This must be called immediately after a number is marked
***************************************************************************************************************/
    private static void checkBingo(int ball)
    {
        // Finds the cell of the ball just marked; its row r = i / 9 is the only one checked.
        int i = 0;

        for (i = 0; i < 27; i++)
            if (boardGrid[i] == ball) break;

        int r = i / 9;      // Row to check
        int c = 0;          // Marks counted

        // Empty cells count as done, so a row is complete when all 9 cells are marked or empty.
        for (i = 0; i < 9; i++)
            if (cellMarked[r * 9 + i] || boardGrid[r * 9 + i] == -1) ++c;

        if (c == 9)
        {
            // First bingo gives 150, second 300, any later one 700.
            if (bingoCount == 0)
            {
                score += 150;
                statistics[9] += 150;
                showScoreChange(150);
            }
            else if (bingoCount == 1)
            {
                score += 300;
                statistics[9] += 300;
                showScoreChange(300);
            }
            else
            {
                score += 700;
                statistics[9] += 700;
                showScoreChange(700);
            }
            ++bingoCount;
            // Starts the bingo message scroll from x 0.
            bingoShown = true;
            messagePhase = 0;
            messageX = 0;
        }
    }

//***************************************************************************************************************
// randomSequenceIndex() random index in the rest of the sequence
//***************************************************************************************************************
    private static int randomSequenceIndex()
    {
        // Index from sequenceOffset to 89: with offset 85, randomInt gives 0 to 4, so 85 to 89.
        return randomInt(0, 90 - sequenceOffset) + sequenceOffset;
    }

    //***************************************************************************************************************
    // showTimeChange() changes the round time and shows the change in seconds
    //***************************************************************************************************************
    private static void showTimeChange(int time)
    {
        // Moving the start later adds time: -10000 brings time out 10 s sooner.
        boardStartTime += (long) time;
        if (time > 0)
            timeText = ("+" + (time / 1000) + "s").toCharArray();
        else
            timeText = ("-" + (-time / 1000) + "s").toCharArray();
        // 39 starts the rising text animation in drawTimers.
        timeTextTimer = 39;
    }

    //***************************************************************************************************************
    // showScoreChange() shows a score bonus
    //***************************************************************************************************************
    private static void showScoreChange(int points)
    {
        if (points >= 0)
            scoreText = ("+" + points).toCharArray();
        else
            scoreText = ("-" + -points).toCharArray();
        // Same rise as the time text.
        scoreTextTimer = 39;
    }

    //***************************************************************************************************************
    // rotateSequence() moves the current number to a random later place
    //***************************************************************************************************************
    private static void rotateSequence()
    {
        try
        {
            // Entries after the current one, up to pos, shift left by one and the current number
            // goes to pos. Example: offset 10 and pos 13 move entries 11 to 13 into 10 to 12, and
            // the old entry 10 goes to 13. When pos equals the offset, nothing moves.
            int pos = randomSequenceIndex();
            int temp = numberSequence[sequenceOffset];

            if (sequenceOffset + 1 < 90)
            {
                System.arraycopy(numberSequence,
                    sequenceOffset + 1, // source pos
                    numberSequence,     // dest
                    sequenceOffset,     // dest pos
                    pos - sequenceOffset); // amount to copy
                numberSequence[pos] = temp;
            }

            // In the tray phase the rejected number's white ball is relaunched from x 50, y -5
            // with an upward speed.
            if (remainingBalls < 38 - bonusCount - 1)
            {
                // Put the ball back into the tray
                int i = 0;
                boolean found = false;
                while (!found)
                {
                    if (hiddenBalls[i] == currentBall)
                    {
                        ballData[i][4] = 1;
                        ballData[i][0] = 50 * 65536;
                        ballData[i][1] = -5 * 65536;
                        ballData[i][2] = (randomInt(1, 400) - 200) << 10;
                        ballData[i][3] = 100 << 12;
                        found = true;
                    }
                    else
                        ++i;
                }
            }
            // The number goes back into the count of balls to issue.
            remainingBalls++;
        }
        catch (Exception e) { }
    }

    /***************************************************************************************************************
* drawReadyText() Draws the two-line text box
***************************************************************************************************************/
    private static void drawReadyText(Graphics g)
    {
        char[] no = new char[1];
        no[0] = '.';

        // A box of two lines centred vertically: with 10-pixel lines, text starts at y 49.
        int lineHeight = BingoScreen.getItemSize(1);
        int y = 64 - (lineHeight * 3 >> 1);
        g.setClip(0, 0, 128, 128);
        drawBoxFill(g, 3, y - 2, 122, lineHeight * 2 + 4);

        // Draw two lines of text
        for (int i = 0; i < 2; i++)
        {
            // Each line formats text 17 with parameter 1 or 2.
            int len = BingoScreen.formatText(textBuffer, 0, 17, i + 1);
            BingoScreen.drawTextLine(g, 64, y, 1, textBuffer,
                0, len, 0,
                Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    /***************************************************************************************************************
* drawMessage() Scrolls a text across the screen
***************************************************************************************************************/
    private static void drawMessage(Graphics g, int text, int param, int y)
    {
        g.setClip(0, 0, 128, 128);

        // A text too wide for the 128-pixel screen in font 1 is drawn in font 2.
        int len = BingoScreen.formatText(textBuffer, 0, text, param);
        int mW = BingoScreen.measureText(1, textBuffer, 0, len);

        if (mW > 128)
        {
            mW = BingoScreen.measureText(2, textBuffer, 0, len);
            // Drawn so the text's right edge sits at messageX.
            BingoScreen.drawTextAt(messageX - mW, y, 2, textBuffer, 0, len, 0,
                Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            BingoScreen.drawTextAt(messageX - mW, y, 1, textBuffer, 0, len, 1,
                Graphics.TOP | Graphics.LEFT);
        }

        switch (messagePhase) {
            // Scroll to the middle of the screen
            case 0: messageX += 8;
            // Moves 8 pixels a frame until the text centre reaches 64, then snaps there. Example:
            // width 60 reaches messageX 96, which snaps to 94.
            if (messageX - (mW >> 1) >= 64) {
                messageX = 64 + (mW >> 1);
                textStartTime = gameTime;
                messagePhase = 1;
                return;
            } break;

            // One-second pause
            case 1: if (gameTime - textStartTime > 1000) {
                // Holds for just over a second of game time.
                messagePhase = 2;
                return;
            } break;

            // Scroll off the screen
            case 2:
                // messageX keeps growing after the text leaves, which ROUND_END waits on.
                messageX += 8;

                // Once off screen, each intro message leads to the next, and the last one starts
                // the round with calibration.
                if (messageX - mW >= 128) {
                    if (subState == LEVEL_INTRO) {
                        setPhase(INTRO_MESSAGE_1); return;
                    }
                    if (subState == INTRO_MESSAGE_1) {
                        setPhase(INTRO_MESSAGE_2); return;
                    }
                    if (subState == INTRO_MESSAGE_2) {
                        newGame();
                        setPhase(NEXT_BALL);
                        calibrationPending = true;
                        return;
                    }
                    if (bingoShown)
                        bingoShown = false;
                } break;
        }
    }

    /***************************************************************************************************************
* drawBingoMessage()
***************************************************************************************************************/
    private static void drawBingoMessage(Graphics g, int y)
    {
        // Parameter 0 or 1 picks the message for the first or second bingo; from the third on none
        // is shown.
        if (bingoShown && bingoCount < 3)
            drawMessage(g, 28, bingoCount - 1, y);
    }

    /***************************************************************************************************************
* divideRounded() fixed point division with rounding
***************************************************************************************************************/
    public static int divideRounded(int value, int divisor)
    {
        // A divisor of 0 gives 0.
        if (divisor == 0)
            return 0;

        int result;
        // Adds half (32 in 6 fractional bits) when the test bits are set. Example 700 / 8: 89600 /
        // 8 >> 4 = 700, 700 & 7 = 4, so (44800 / 8 + 32) >> 6 = 88.
        if (((value << 7) / divisor >> 4 & 7) != 0)
        {
            result = (value << 6) / divisor;
            result += 32;
        }
        else
            result = (value << 6) / divisor;
        return result >> 6;
    }

/***************************************************************************************************************
* drawLabel() Draws a soft key label at the bottom of the screen
***************************************************************************************************************/
    private static void drawLabel(Graphics g,
        int text, int x, int anchor)
    {
        // Soft key labels sit on the bottom edge in font 2.
        g.setClip(0, 0, 128, 128);

        int len = BingoScreen.formatText(textBuffer, 0,
            text, 0);
        BingoScreen.drawTextLine(g, x, 128, 2,
            textBuffer, 0, len, 0,
            anchor);
    }

    /***************************************************************************************************************
* drawBoxFill()
***************************************************************************************************************/
    private static void drawBoxFill(Graphics g,
        int x, int y, int width, int height)
    {
        // Frame and black inside
        g.setColor(254, 199, 84);
        // A 2-pixel frame around a black inside.
        g.fillRect(x - 2, y - 2, width + 4, height + 4);
        g.setGrayScale(0);
        g.fillRect(x, y, width, height);
    }

    /***************************************************************************************************************
* drawScoreBar() Draws the result text box
***************************************************************************************************************/
    private static void drawScoreBar(Graphics g)
    {
        // Scaled by difficulty like the game-over keys, so the text matches the keys shown.
        int temp = score;
        int lineHeight = BingoScreen.getItemSize(1);

        g.setClip(0, 0, 128, 128);
        drawBoxFill(g, 5, 64 - (lineHeight >> 1) - 2, 118, lineHeight + 4);

        if (BingoScreen.difficulty == 1)
        {
            temp = score * 2;
        }
        else if (BingoScreen.difficulty == 2)
        {
            temp = score * 4;
        }

        // A scaled score at or above the last record shows text 18, otherwise text 2.
        if (temp >= BingoScreen.scores[BingoScreen.scores.length - 1])
        {
            int len = BingoScreen.formatText(textBuffer, 0, 18, 0);
            BingoScreen.drawTextAt(64, 64 - (lineHeight >> 1), 1, textBuffer,
                0, len, 1,
                Graphics.TOP | Graphics.HCENTER);
            return;
        }
        int len = BingoScreen.formatText(textBuffer, 0, 2, 0);
        BingoScreen.drawTextAt(64, 64 - (lineHeight >> 1), 1, textBuffer, 0, len, 1,
            Graphics.TOP | Graphics.HCENTER);
    }

    /***************************************************************************************************************
    * drawBackground()
    *****************************************************************************************************************/
    private static void drawBackground(Graphics g)
    {
        g.setClip(0, 0, 128, 128);
        g.setGrayScale(0x00);
        g.fillRect(0, 0, 128, 128);

        // Five 91s in a row switch to the recoloured background.
        if (streakCount == 5)
            g.drawImage(winBackground, 64, 120,
                Graphics.BOTTOM | Graphics.HCENTER);
        else
            g.drawImage(backgroundImage, 64, 120,
                Graphics.BOTTOM | Graphics.HCENTER);

        // The board sits below the tray at (6, 74).
        g.drawImage(boardImage, 6, 74, Graphics.TOP | Graphics.LEFT);
    }

/***************************************************************************************************************
* drawStreakIcons() Draws the blinking result icons
***************************************************************************************************************/
    private static void drawStreakIcons(Graphics g,
        int resIndex, // result index
        int limit)
    {
        // blinkFrame advances every second frame; with limit 6 the icons show for 12 frames.
        if (blinkFrame != -1)
            blinkTick++;

        if (blinkTick == 2)
        {
            blinkTick = 0;
            blinkFrame++;
        }

        // Alternate between the two palettes
        if ((blinkFrame & 0x1) != 0)
            resIndex += 5;

        if (blinkFrame < 0 || blinkFrame >= limit)
            return;

        // Three icons at the three placement records, plus a mirrored one on the right.
        for (int i = 0; i < 3; i++)
        {
            int src = i * 6;
            g.setClip((buttonData[src+4]&0xff), (buttonData[src+5]&0xff) - 8,
                buttonData[src] & 0xff, buttonData[src + 1] & 0xff);
            g.drawImage(buttonImages[resIndex],
                (buttonData[src+4]&0xff) - (buttonData[src + 2]&0xff),
                (buttonData[src+5]&0xff) - 8 - (buttonData[src + 3]&0xff),
                Graphics.TOP | Graphics.LEFT);
        }

        // Mirrored icon on the right
        g.setClip(128 - (buttonData[0]&0xff) - (buttonData[4]&0xFF), (buttonData[5]&0xff) - 8,
            buttonData[0] & 0xff, buttonData[1] & 0xff);
        // Mirrored x is 128 minus width minus the left record's x.
        g.drawImage(buttonImages[resIndex],
            128 - (buttonData[0]&0xff) - (buttonData[4]&0xff) - (buttonData[2]&0xff),
            (buttonData[5]&0xff) - 8 - (buttonData[3]&0xff),
            Graphics.TOP | Graphics.LEFT);

        // Text records use the plain index 0 to 4.
        if (resIndex > 4) resIndex -= 5;
        // button text
        int t2 = resIndex * 6;
        g.setClip((buttonTextData[t2+4]&0xff), (buttonTextData[t2+5]&0xff) - 8,
            buttonTextData[t2] & 0xff, buttonTextData[t2 + 1] & 0xff);
        g.drawImage(buttonTextImage,
            (buttonTextData[t2+4]&0xff) - (buttonTextData[t2+2]&0xff),
            (buttonTextData[t2+5]&0xff) - 8 - (buttonTextData[t2+3]&0xff),
            Graphics.TOP | Graphics.LEFT);

        g.setClip(128 - (buttonTextData[t2+4]&0xff) - (buttonTextData[t2]&0xff), (buttonTextData[t2+5]&0xff) - 8,
            buttonTextData[t2] & 0xff, buttonTextData[t2 + 1] & 0xff);
        g.drawImage(buttonTextImage,
            128 - (buttonTextData[t2+4]&0xff) - (buttonTextData[t2+2]&0xff) - (buttonTextData[t2]&0xff),
            (buttonTextData[t2+5]&0xff) - 8 - (buttonTextData[t2+3]&0xff),
            Graphics.TOP | Graphics.LEFT);

    }

    /***************************************************************************************************************
    * drawScore() Draw the score
    ***************************************************************************************************************/
    private static void drawScore(Graphics g)
    {
        final int[] HUD_BALL_COLORS = { 0x00AA00, 0x00FF00, 0xAA0000, 0xFF0000 };

        // Draw score background
        g.setClip(2, 0, hudData[12], hudData[13]);
        // Panel from record bytes 12 to 15, left-aligned at x 2.
        g.drawImage(hudImage, 2 - hudData[14], 0 - hudData[15], Graphics.TOP | Graphics.LEFT);

        // // Indicate hit //
        if (blinkFrame >= 0 && blinkFrame < 6 &&
                feedbackKind != -1)
        {
            int i;
            // Pair 0 and 1 for good answers, pair 2 and 3 for bad; blinkPhase chooses within the
            // pair.
            if (feedbackKind == 0) i = 0;
            else i = 2;
            if (blinkPhase == 0)
                g.setColor(HUD_BALL_COLORS[i]);
            else
                g.setColor(HUD_BALL_COLORS[i + 1]);
            g.fillRect(6, 4, 32, 8);
        }
        drawNumber(g, score, 7,
            1, 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    /***************************************************************************************************************
    * drawStreak() Draw the streak of accepted 91 balls
    ***************************************************************************************************************/
    private static void drawStreak(Graphics g)
    {
        // Draw the background
        g.setClip(2, 0 + hudData[7], hudData[6], hudData[7]);
        // The bar from record bytes 6 to 9, placed one bar-height down.
        g.drawImage(hudImage, 2 - hudData[8], 0 + hudData[7] - hudData[9], Graphics.TOP | Graphics.LEFT);

        int streakX = 7;
        int streakY = hudData[7] + 4;

        // One pip per 91 accepted in a row, 6 pixels apart from x 7.
        for (int i = 0; i < streakCount; i++){
            g.setClip(streakX, streakY, hudData[0], hudData[1]);
            g.drawImage(hudImage, streakX - (hudData[2]&0xFF),
                streakY - hudData[3], Graphics.TOP | Graphics.LEFT);
            streakX += 6;
        }
    }

    /***************************************************************************************************************
* drawBallAnimation() ball dropping into view
***************************************************************************************************************/
    private static void drawBallAnimation(Graphics g)
    {
        int element;

        // 91 and 92 use the gold drop, 93 the blue one, and numbers the white one.
        if (currentBall == 91 || currentBall == 92)
            element = 0;
        else if (currentBall == 93)
            element = 1;
        else
            element = 2;

        // Draw with clipping
        int src = ballFrame * 6;
        // Each frame clips to its own record and offsets the sheet.
        g.setClip((ballSpriteData[src+4]&0xff), (ballSpriteData[src+5]&0xff) - 8,
            ballSpriteData[src], ballSpriteData[src + 1]);
        g.drawImage(ballImages[element],
            (ballSpriteData[src+4]&0xff) - ballSpriteData[src + 2],
            (ballSpriteData[src+5]&0xff) - 8 -
            ballSpriteData[src + 3],
            Graphics.TOP | Graphics.LEFT);

        // Only BALL_DROP advances; with speedFactor 3 the frames are 0, 3, 6, then 9 is clamped to
        // 7 and the ball becomes answerable.
        if (subState == BALL_DROP)
        {
            ballFrame += speedFactor;
            if (ballFrame > 7)
            {
                ballFrame = 7;
                fallStartTime = System.currentTimeMillis();
                setPhase(BALL_SHOWN);
            }
        }
    }

    /***************************************************************************************************************
* drawTimers() draws the +/- notifications
***************************************************************************************************************/
    private static void drawTimers(Graphics g)
    {
        // Both texts draw at y equal to their timer and stop once it reaches 20.
        if (scoreTextTimer > 20)
        {
            BingoScreen.drawTextLine(g, 10, scoreTextTimer, 2,
                scoreText, 0, scoreText.length, 0,
                Graphics.TOP | Graphics.LEFT);
            --scoreTextTimer;
        }
        if (timeTextTimer > 20)
        {
            BingoScreen.drawTextLine(g, 118, timeTextTimer, 2,
                timeText, 0, timeText.length, 0,
                Graphics.TOP | Graphics.RIGHT);
            --timeTextTimer;
        }
    }


/***************************************************************************************************************
* updateBalls() moves the bouncing balls
***************************************************************************************************************/
    private static void updateBalls()
    {
        // 16.16 values: right wall 95, floor reflection 10, minimum bounce speed 3.75.
        int end = 6225920;
        int floorRef = 655360;
        int minBounce = 245760;

        // Time since ROUND_END, or another phase, began.
        int time = (int) (gameTime - lastEventTime);

        boolean drop = true;

        // After 3 s of ROUND_END the floor disappears and all balls fall out.
        if (subState == ROUND_END && time > 3000) // // let the balls fall out //
            drop = false;

        for (int i = 0; i < 38; i++)
        {
            int[] ball = ballData[i];
            if (ball[4] != 1)
                continue;

            ball[0] += ball[2]; // add velocity to X
            // Left wall at 5 and right wall at 95 reverse only a ball moving toward them.
            if (ball[0] <= (5 << 16))
            {
                // Hit left wall
                if (ball[2] < 0) ball[2] = -ball[2];
            }
            else if (ball[0] >= end && ball[2] > 0)
            {
                // Hit right wall
                ball[2] = -ball[2];
            }

            // Gravity 40960 is 0.625 per frame per frame.
            ball[3] -= 40960; // gravity
            ball[1] += ball[3];

            // Bounce on floor
            if (drop && (subState != HIDDEN_FALL || i != lastHitIndex) &&
                    ball[1] <= (5 << 16) && ball[3] < 0)
            {
                // Reflects the ball about 5, so y 3 becomes 7, reverses it, and gives at least the
                // minimum speed so balls never settle; the chosen ball in HIDDEN_FALL skips this.
                ball[3] = -ball[3];
                ball[1] = floorRef - ball[1];
                if (ball[3] < minBounce)
                    ball[3] = minBounce;
            }
        }
    }

    /***************************************************************************************************************
* drawFallingBalls()
***************************************************************************************************************/
    private static void drawFallingBalls(Graphics g)
    {
        int[] coord = {0, 0};

        // Balls draw only in the top 31 rows.
        g.setClip(0, 0, 128, 31);

        for (int i = 0; i < 38; i++)
        {
            if (ballData[i][4] != 1)
                continue;

            int x = ballData[i][0] >> 16;
            int y = ballData[i][1] >> 16;

            // Scale to the tray on screen, y flipped
            coord[0] = x * scaleX >> 16;
            // Flipped so higher y is nearer the top: y 10 gives 39 - 7 = 32, drawn at 32 - 5 - 8.
            coord[1] = 39 - (y * scaleY >> 16);

            // Ball index decides the colour, matching the special ball order.
            if (i < 30)
            {
                g.drawImage(whiteBounceImage,
                    coord[0] - 5, coord[1] - 5 - 8,
                    Graphics.TOP | Graphics.LEFT);
            }
            else if (i < 36)
            {
                g.drawImage(goldBounceImage,
                    coord[0] - 5, coord[1] - 5 - 8,
                    Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawImage(blueBounceImage,
                    coord[0] - 5, coord[1] - 5 - 8,
                    Graphics.TOP | Graphics.LEFT);
            }
        }
    }


    /***************************************************************************************************************
* updateGame()
***************************************************************************************************************/
    private static void updateGame()
    {
        // Measurement starts on the first game frame after START_PROMPT.
        if (calibrationStartPending)
        {
            calibrateStart = System.currentTimeMillis();
            calibrationFrames = 0;
            calibrationStartPending = false;
        }
        ++calibrationFrames;

        if (calibrationPending)
        {
            // Measure the device speed from the frames of the intro
            long elapsed = System.currentTimeMillis() - calibrateStart;
            calibrationPending = false;

            // Fast, medium, slow ranges
            final long fastFrame = 42;
            final long mediumFrame = 60;
            final long slowFrame = 80;

            // Example: 7500 ms over 150 frames is 50, the medium profile with spawnWindow 2000 and
            // speedFactor 2.
            averageFrame = elapsed / calibrationFrames;

            lowPerformance = false;
            if (averageFrame < fastFrame)
            {
                spawnWindow = 5000;
                maxDistance = 100;
                speedFactor = 1;
            }
            else if (averageFrame < mediumFrame && averageFrame >= fastFrame)
            {
                spawnWindow = 2000;
                maxDistance = 100;
                speedFactor = 2;
            }
            else if (averageFrame < slowFrame &&
                    averageFrame >= mediumFrame)
            {
                spawnWindow = 800;
                maxDistance = 100;
                speedFactor = 3;
            }
            else
            {
                // 80 ms or more per frame: short waits, wider picks and a one-step drop.
                lowPerformance = true;
                spawnWindow = 90;
                maxDistance = 125;
                speedFactor = 8;
            }
        }

        switch (subState)
        {
            case LEVEL_LOST: case GAME_COMPLETE:
                // Game over phases only read keys.
                handleGameOverKey(); return;
            case LEVEL_CLEARED:
                handleLevelClearedKey(); break;
            case START_PROMPT:
                handleStartKey(); return;
            case BALL_DROP:
                handleInput(1); return;
            case BALL_SHOWN:
                handleInput(2); return;
            case NEXT_BALL:
                chooseNextBall();
                handleInput(1); return;
            case HIDDEN_FALL:
                handleInput(1);
                // The chosen tray ball is hidden once below -5 (-327680) and its drop begins.
                if (ballData[lastHitIndex][1] < -327680)
                {
                    ballData[lastHitIndex][4] = 0;
                    setPhase(BALL_DROP);
                    return;
                } break;
            case INTRO_MESSAGE_1: case INTRO_MESSAGE_2: case LEVEL_INTRO:
                handleInput(0); return;
            case DROP_WAIT:
                handleInput(1);
                // After dropDelay of game time the chosen ball drops.
                if (gameTime - lastEventTime > dropDelay)
                {
                    setPhase(BALL_DROP);
                    return;
                } break;
            case SKIP_WAIT:
                handleInput(1);
                // After the skip delay a new ball is chosen.
                if (gameTime - lastEventTime > dropDelay)
                {
                    setPhase(NEXT_BALL);
                    return;
                } break;

            case ROUND_END:
                // After 3 s, visible balls are counted along with those below -5.
                if (gameTime - lastEventTime > 3000)
                {
                    int fallen = 0;
                    int active = 0;
                    for (int i = 0; i < 38; i++)
                        if (ballData[i][4] == 1)
                        {
                            ++active;
                            if (ballData[i][1] < -327680)
                                ++fallen;
                        }

                    int w;
                    // Message 4 is measured for a loss and 17 for a clear.
                    if (endMode == LEVEL_LOST)
                        w = BingoScreen.measureText(1, textBuffer, 0, BingoScreen.formatText(textBuffer, 0, 4, 0));
                    else
                        w = BingoScreen.measureText(1, textBuffer, 0, BingoScreen.formatText(textBuffer, 0, 17, 0));

                    // All balls fell out and the message left the screen
                    if (fallen >= active && messageX - w > 128)
                    {
                        // Ends once every visible ball fell out and the message's left edge passed
                        // 128.
                        setPhase(endMode);
                        return;
                    }
                } break;
        }
    }

/***************************************************************************************************************
* paintState()
***************************************************************************************************************/
    private static void paintState(Graphics g)
    {
        // Green fill under everything, before the phase draws.
        g.setClip(0, 0, 128, 128);
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 128, 128);

        switch (subState) {
            case LEVEL_LOST:
                {
                    int temp = score;
                    drawBackground(g);
                    drawScore(g);
                    drawScoreBar(g);
                    if (BingoScreen.difficulty == 1)
                        temp = score * 2;
                    else if (BingoScreen.difficulty == 2)
                        temp = score * 4;
                    // Scaled score as in handleGameOverKey: a new record shows one label,
                    // otherwise labels 5 and 6 for the two soft keys.
                    if (temp >= BingoScreen.scores[BingoScreen.scores.length - 1])
                    {
                        drawLabel(g, 12, 0, Graphics.BOTTOM | Graphics.LEFT);
                        return;
                    }
                    drawLabel(g, 5, 0, Graphics.BOTTOM | Graphics.LEFT);
                    drawLabel(g, 6, 128, Graphics.BOTTOM | Graphics.RIGHT);
                    return;
                }

            case LEVEL_CLEARED:
                drawBackground(g);
                drawReadyText(g);
                drawLabel(g, 12, 0, Graphics.BOTTOM | Graphics.LEFT);
                return;

            case START_PROMPT:
                // Balls bounce behind the start prompt.
                drawBackground(g);
                updateBalls();
                drawFallingBalls(g);
                drawLabel(g, 3, 0, Graphics.BOTTOM | Graphics.LEFT);
                return;

            case BALL_DROP:
                drawBackground(g);
                drawStreakIcons(g, lastResult, 6);
                updateBalls();
                drawFallingBalls(g);
                drawLabel(g, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawLabel(g, 7, 128, Graphics.BOTTOM | Graphics.RIGHT);
                drawTimers(g);
                // drawTimeLeft may start ROUND_END during this frame when time runs out.
                drawTimeLeft(g);
                drawScore(g);
                drawStreak(g);
                drawBallAnimation(g);
                drawBingoMessage(g, 32);
                return;

            case BALL_SHOWN:
                drawBackground(g);
                drawStreakIcons(g, lastResult, 6);
                updateBalls();
                drawFallingBalls(g);
                drawLabel(g, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawLabel(g, 7, 128, Graphics.BOTTOM | Graphics.RIGHT);
                drawTimers(g);
                drawTimeLeft(g);
                drawScore(g);
                drawStreak(g);
                drawBallAnimation(g);
                // Drawn after the drop animation so the number or special sits on the ball.
                drawCurrentBall(g);
                drawBingoMessage(g, 32);
                return;

            case NEXT_BALL:
            case HIDDEN_FALL:
            case DROP_WAIT:
            case SKIP_WAIT:
                // Waiting phases show no current ball.
                drawBackground(g);
                drawStreakIcons(g, lastResult, 6);
                updateBalls();
                drawFallingBalls(g);
                drawLabel(g, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawLabel(g, 7, 128, Graphics.BOTTOM | Graphics.RIGHT);
                drawTimers(g);
                drawTimeLeft(g);
                drawScore(g);
                drawStreak(g);
                drawBingoMessage(g, 32);
                return;

            case INTRO_MESSAGE_1:
                drawBackground(g);
                updateBalls();
                drawFallingBalls(g);
                drawLabel(g, 13, 0, Graphics.BOTTOM | Graphics.LEFT);
                // Message 26 scrolls on the intro's second screen; its end calls setPhase.
                drawMessage(g, 26, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                return;

            case INTRO_MESSAGE_2:
                drawBackground(g);
                updateBalls();
                drawFallingBalls(g);
                drawLabel(g, 13, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawMessage(g, 27, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                return;

            case ROUND_END:
                drawBackground(g);
                updateBalls();
                drawFallingBalls(g);
                drawTimers(g);
                drawScore(g);

                // A loss also blinks the time-out icons; limit 3000 keeps them on through the end.
                if (endMode == GAME_COMPLETE)
                {
                    drawMessage(g, 29, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                    return;
                }
                if (endMode == LEVEL_LOST)
                {
                    drawStreakIcons(g, RESULT_TIME_OUT, 3000);
                    drawMessage(g, 4, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                    return;
                }
                drawMessage(g, 17, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                return;

            case LEVEL_INTRO:
                {
                    char[] slash = {'A', '/'};
                    int y = 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8;
                    drawBackground(g);
                    updateBalls();
                    drawFallingBalls(g);
                    drawLabel(g, 13, 0, Graphics.BOTTOM | Graphics.LEFT);
                    // messageX is read before drawMessage moves it so the level label follows the
                    // title.
                    int temp = messageX;
                    drawMessage(g, 23, BingoScreen.difficulty, y);

                    // Level number below the message, centered on it
                    int slashWidth = BingoScreen.measureText(1, slash, 0, 1);
                    int titleLen = BingoScreen.formatText(textBuffer, 0, 23, BingoScreen.difficulty);
                    int titleWidth = BingoScreen.measureText(1, textBuffer, 0, titleLen);
                    int levelLen = BingoScreen.formatText(textBuffer, 0, 24, 0);
                    // Level digits are estimated as slashWidth times level / 10 + 2: 2 widths for
                    // level 5, 3 for level 12.
                    int x = temp - (titleWidth >> 1) -
                        (BingoScreen.measureText(1, textBuffer, 0, levelLen) + slashWidth * (level / 10 + 2) >> 1);
                    // The level line sits one font-0 line plus 2 pixels below the title.
                    int levelY = y + (BingoScreen.getItemSize(0) + 2);

                    BingoScreen.drawTextAt(x, levelY, 1, textBuffer, 0, levelLen, 1,
                        Graphics.VCENTER | Graphics.LEFT);
                    drawNumber(g, level, x + slashWidth * (2 + levelLen), levelY, 1, 1,
                        Graphics.VCENTER | Graphics.LEFT);
                    return;
                }

            case GAME_COMPLETE:
                drawBackground(g);
                drawScore(g);
                drawScoreBar(g);
                // After the game is complete only left soft or fire, back to the menu, is offered.
                drawLabel(g, 12, 0, Graphics.BOTTOM | Graphics.LEFT);
                break;
        }

    }

}
