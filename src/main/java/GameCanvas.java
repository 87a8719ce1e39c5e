/*
 * Runs a bingo game on a 128 by 128 FullCanvas. One thread calls run about every 40 ms; run
 * advances whatever state holds and then repaints, and paint draws that same state. Startup goes
 * through initGame, the logo sequence and staged loading, and each frame performs one step of
 * loadStage or BingoScreen.loadMenu so the work is spread over many frames. During play, setPhase
 * stores the round phase in subState. updateGameLogic reacts to keys and timers for each phase,
 * while paintState draws the phase and also advances ball physics, banner blinking and popups. The
 * card (grid), the draw order (ballQueue) and the 38 bouncing balls (ballPhysics) are static
 * fields shared by all of these methods, and the results are left in stats for BingoScreen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop in one class. state picks the screen: 0 setup, 2 logos, 3 and 5 loading, 4,
 * 7 and 13 screens run by BingoScreen, 6 play, 9 exit. During play, subState holds the round
 * phase.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Owning MIDlet. It is set by the constructor and then used for every resource lookup through
     * getClass and for exitGame, so the canvas must be constructed before any loading runs.
     */
    public static SkillBingo midlet;
    private static boolean initialised;
    public static Thread thread;
    /**
     * Action bits for each key code masked to 0..255. The table is filled in initGame, so keys
     * pressed before that index a null array.
     */
    private static byte[] keyActions;
    /**
     * Action bits of the last key pressed. keyReleased clears them, and most handlers set them to
     * 0 after acting so that one press is handled only once.
     */
    public static int keyAction;
    public static boolean paused;
    public static boolean rebuildingBoard;
    private static Image logoImage;
    private static Image titleImage;
    /**
     * Has two uses: a millisecond timestamp stored as an int during the logos, and a frame
     * countdown for initGame and state 12.
     */
    public static int stateTimer;
    /**
     * Logo index in state 2, and the round phase (a single bit value such as 32 or 8192) during
     * play.
     */
    public static int subState;
    /**
     * Phase that setPhase enters after the end-of-round animation: 1 when the time ran out, 2 when
     * the card was cleared.
     */
    private static int endType;
    /**
     * Frames left before loading starts. It then runs negative, and its negation is the load step
     * number, so 0, -1 and -2 run steps 0, 1 and 2.
     */
    public static int countdown;
    public static int state;
    public static int nextState;
    public static boolean exitPainted = false;
    private static String[] soundNames = {"gameover", "button", "goodball", "ohno"};
    private static String[] musicNames = {"music"};
    public static int loadStatus;
    public static int nextScreen;
    /**
     * Stage passed to BingoScreen.loadMenu when returning to a menu; -1 means none, and
     * updateReturn restores -1 once the load completes.
     */
    public static int pendingStage = -1;
    private static char[] textBuffer;
    private static Random random = new Random();
    private static Image boardImage;
    /**
     * Game time at which the current timer started. addTimeBonus shifts it to add or remove time.
     */
    private static long boardStartTime = 0L;
    /**
     * Game clock. In play it equals the wall clock minus all the time spent paused, so the timer
     * and the phase delays stop while the pause screen is shown.
     */
    private static long frameTime = 0L;
    /**
     * Total paused time that run subtracts from the wall clock to get frameTime.
     */
    private static long elapsedTime = 0L;
    /**
     * frameTime at which the 2048, 4096 or 8192 phase began. Each phase waits against this value.
     */
    private static long actionTime = 0L;
    private static long actionDelay;
    private static long flashTime;
    private static long animStart;
    private static long timerStart;
    public static int timeBonus;
    /**
     * Round length in ms for each BingoScreen.difficulty, indexed 0 to 2.
     */
    private static int[] timeLimits = {105000, 100000, 85000};
    private static int timePenalty;
    /**
     * The numbers 1 to 90 in shuffled order. queueHead is the next one drawn, and positions before
     * queueStart are kept free of card numbers.
     */
    private static int[] ballQueue = new int[90];
    private static int queueHead = 0;
    /**
     * The eight special values (91 five times, 92 once, 93 twice) that belong to bouncing balls 30
     * to 37 in ballPhysics.
     */
    private static int[] specialBalls = new int[8];
    private static int queueStart;
    private static int currentBall;
    private static int specialUsed;
    /**
     * Values of bouncing balls 0 to 29, copied from ballQueue positions 60 to 89 the first time
     * balls are taken from the air.
     */
    private static int[] hiddenBalls = new int[30];
    private static boolean hiddenRevealed;
    private static boolean lowPerformance = false;
    /**
     * 16.16 factors that map the ball field to screen pixels in drawBalls. For example, x 100
     * times scaleX, shifted right 16, gives pixel 127.
     */
    private static int scaleX;
    private static int scaleY;
    private static boolean startPending;
    private static long timeStart;
    private static long avgFrameTime;
    private static boolean benchmarkPending;
    private static int frameCount;
    /**
     * spawnWindow, maxDistance and animSpeed are set by the frame-time benchmark in
     * updateGameLogic and read by findBall and drawSpecialBall.
     */
    public static int spawnWindow;
    public static int maxDistance;
    public static int animSpeed;
    public static int level = 1;
    private static int tileColor = 0;
    private static boolean needsGridRebuild = false;
    private static int[] grid;
    /**
     * Card numbers not yet marked. prepareBoard sets it to the count of filled cells, and each
     * correct mark lowers it. At 0 the round ends as cleared.
     */
    private static int remaining;
    public static int score;
    public static int savedScore;
    private static int startScore;
    private static long bestTime;
    private static int totalTime;
    private static int correctCount;
    private static int wrongCount;
    private static int streak;
    public static int consecutive;
    public static int misses;
    public static int completedRows;
    /**
     * One row per bouncing ball: x, y, x speed, y speed in 16.16 fixed point, then 1 while the
     * ball is in play. Rows 0 to 29 carry hiddenBalls and rows 30 to 37 carry specialBalls.
     */
    private static int[][] ballPhysics;
    /**
     * Balls still to come in the round. chooseBall compares it with the bouncing ball count to
     * decide whether to draw from the queue or from the air.
     */
    private static int ballsLeft;
    private static int animFrame;
    private static int resultType;
    private static int blink;
    private static int blinkTimer;
    /**
     * Banner blink step. -1 means idle, setting it to 0 starts the blink, and drawResultBanner
     * advances it every two painted frames.
     */
    private static int blinkCount;
    private static int selectedBall;
    private static int scrollX;
    private static int scrollState;
    /**
     * Opening queue length per difficulty during which no card number is drawn, reduced by 2 for
     * each level after the first.
     */
    private static int[] initialCount = {40, 20, 10};
    /**
     * Colour of the score highlight after an answer: 0 for the first colour pair, 1 for the second
     * pair, -1 for no highlight.
     */
    private static int feedback;
    private static boolean rowBonus;
    /**
     * Results for BingoScreen: 0 balls drawn, 1 accuracy percent, 2 and 3 best reaction in seconds
     * and ms, 4 and 5 average reaction, 6 and 7 best streak and its bonus, 8 points this level, 9
     * bonus points, 10 score.
     */
    public static int[] stats = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static char[] plusText;
    /**
     * Popup timers start at 39 and a popup is shown while its timer is above 20, so each popup
     * lasts 19 frames and rises one pixel per frame. A value of 19 means hidden.
     */
    private static int plusTimer;
    private static int timeTimer;
    private static int lastKey;
    private static char[] timeText;
    private static int soundCount;
    private static int musicCount;
    private static Image[] ballImages;
    private static Image scribbleImage;
    private static boolean[] cellMarked;
    private static Image centreBar;
    private static Image hudImage;
    private static Image buttonText;
    private static byte[] hudLayout;
    private static byte[] buttonLayout;
    private static Image whiteBounce;
    private static Image blueBounce;
    private static Image goldBounce;
    private static Image specialBallImage;
    private static byte[] specialLayout;
    private static boolean soundOn;
    private static Sound[] sounds;
    private static byte[][] soundData;

    /**
     * Marks the canvas ready for paint and enters state 0, so the first frames of run go to
     * initGame.
     */
    public GameCanvas(SkillBingo owner) {
        midlet = owner;
        initialised = true;
        setState(0);
    }

    /**
     * Does one-time setup: the tables, sounds, BingoScreen and the key map. It then queues the
     * load of menu screen 2, which leads to state 4.
     */
    private static void initGame() {
        // stateTimer starts at 0, so the first call already falls through. A positive value would
        // hold setup back by that many frames.
        if (--stateTimer >= 0) {
            return;
        }

        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        buildSinTable();
        // Must be allocated before any key press, because keyPressed indexes this array directly.
        keyActions = new byte[256];
        loadSounds(soundNames, 4, musicNames, 0);
        new BingoScreen();
        setSoundEnabled((BingoScreen.soundSetting & 1) == 1);

        for (int i = 0; i <= 255; i++) {
            keyActions[i] = 0;
        }

        // key codes (masked to a byte) mapped to action bits
        keyActions['2'] = 4;
        keyActions['8'] = 8;
        keyActions['4'] = 1;
        keyActions['6'] = 2;
        keyActions['5'] = 16;
        // Stored as a signed byte; keyPressed masks it back to action 128, which handleAction
        // treats as a pause.
        keyActions['0'] = -128;
        keyActions['1'] = 1;
        keyActions['7'] = 1;
        keyActions['3'] = 2;
        keyActions['9'] = 2;
        // Negative key codes land at the top of the table after masking; for example, -1 & 255
        // gives 0xff, which maps to action 4.
        keyActions['\u00fd'] = 1;
        keyActions['\u00fc'] = 2;
        keyActions['\u00ff'] = 4;
        keyActions['\u00fe'] = 8;
        keyActions['\u00fb'] = 16;
        keyActions['\u00fa'] = 64;
        keyActions['\u00f9'] = 32;
        System.gc();
        // nextScreen and nextState are read by updateReturn once the loading countdown entered
        // through setState(3) ends.
        nextScreen = 2;
        setState(3);
        nextState = 4;
    }

    /**
     * Starts the loop only once. A second call while a thread exists does nothing.
     */
    public final synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }

    }

    /**
     * Clearing the reference makes run leave its loop after the current frame.
     */
    public static synchronized void stopThread() {
        thread = null;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        keyAction = 0;
        lastKey = 0;
    }

    public final void keyPressed(int keyCode) {
        // The mask folds negative key codes into 0..255. Codes that are not mapped give action 0.
        keyAction = keyActions[keyCode & 255] & 255;
        lastKey = keyCode;
        if (BingoScreen.nameEntry == null) {
            return;
        }

        // Codes -1 and -2, or action 32, clear BingoScreen.nameReady. While it is set, keys go to
        // MultiTapInput and are consumed.
        if (keyCode == -1 || keyCode == -2 || keyAction == 32) {
            BingoScreen.nameReady = false;
        }

        if (BingoScreen.nameReady) {
            MultiTapInput.handleKey(keyCode, keyAction);
            keyAction = 0;
        }
    }

    /**
     * Does nothing when BingoScreen.vibrationSetting is 0. Any exception from the device is
     * printed and ignored.
     */
    public static void vibrate(int duration) {
        if (BingoScreen.vibrationSetting == 0) {
            return;
        }

        try {
            DeviceControl.startVibra(1, duration);
        } catch (Exception e) {
            System.out.println("ex in vibrate");
        }

    }

    /**
     * Each pass updates the current state, repaints synchronously and then sleeps for the rest of
     * a 40 ms frame. The update runs before the paint, so a state set by an update is painted in
     * the same pass.
     */
    public final void run() {
        while (thread != null) {
            // A hidden canvas raises paused, and state 6 turns that flag into the pause screen on
            // its next frame.
            if (!isShown() && !paused) {
                paused = true;
            }

            long start = System.currentTimeMillis();
            switch (state) {
                case 0:
                    initGame();
                    break;
                case 2:
                    updateLogo();
                    break;
                case 3:
                    updateReturn();
                    break;
                // Falls through into the menu handling. While paused, elapsedTime grows with the
                // wall clock, which keeps frameTime frozen at its last value.
                case 7:
                    elapsedTime = start - frameTime;
                case 4:
                case 13:
                    BingoScreen.processAction(keyAction);
                    keyAction = 0;
                    break;
                case 5:
                    updateCountdown();
                    break;
                case 6:
                    if (SkillBingo.screen != null) {
                        if (paused) {
                            paused = false;
                            setState(7);
                            keyAction = 0;
                        } else {
                            // Example: after a 3000 ms pause, elapsedTime is 3000 and the game
                            // clock runs 3000 ms behind the wall clock, so no round time is lost.
                            frameTime = start - elapsedTime;
                            updateGameLogic();
                        }
                    }
            }

            repaint();
            serviceRepaints();
            long delay;
            // Sleeps at least 5 ms even when a frame takes longer than 40 ms, which leaves time
            // for other threads.
            if ((delay = 40L - (System.currentTimeMillis() - start)) < 5L) {
                delay = 5L;
            }

            try {
                Thread.sleep(delay);
            } catch (Exception e) {
            }

            // Exits only after paint has drawn the black state 9 frame and set exitPainted.
            if (state == 9 && exitPainted) {
                midlet.exitGame();
            }
        }

    }

    public final void paint(Graphics g) {
        if (initialised) {
            switch (state) {
                // Falls through into default, so state 0 draws a black screen and returns.
                case 0:
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                default:
                    return;
                case 2:
                    drawLogo(g);
                    return;
                case 3:
                    drawLoading(g);
                    return;
                case 4:
                case 7:
                case 13:
                    BingoScreen.paintFrame(g);
                    return;
                case 5:
                    drawLoading(g);
                    return;
                case 6:
                    try {
                        paintState(g);
                    } catch (Exception e) {
                    }

                    return;
                // exitPainted tells run that the black frame has been drawn, and run then calls
                // exitGame.
                case 9:
                    g.setClip(0, 0, 128, 128);
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 128);
                    exitPainted = true;
            }
        }
    }

    /**
     * Switches the screen and does its entry work. keyAction is cleared first, so a key that
     * caused the switch does not carry over into the new state.
     */
    public static void setState(int newState) {
        keyAction = 0;
        state = newState;
        switch (newState) {
            case 2:
                BingoScreen.releaseResources();
                logoImage = loadImage("/logo0.png");
                // Stored as an int; updateLogo subtracts an int of the same clock, so wrap-around
                // cancels out.
                stateTimer = (int) System.currentTimeMillis();
                subState = 0;
                return;
            case 3:
            case 5:
                // Both loading states wait 4 frames before the first load step.
                countdown = 4;
                return;
            case 4:
                // Music starts only when entering menu 1 with sound on.
                if (BingoScreen.menuNumber == 1) {
                    setSoundEnabled((BingoScreen.soundSetting & 1) == 1);
                    if (isSoundEnabled()) {
                        playMusic(0);
                    }
                }

                return;
            case 6:
                paused = false;
                return;
            // Falls through to return once the pause stage has been started.
            case 7:
                BingoScreen.startStage(0);
            case 8:
            default:
                return;
            case 11:
                return;
            case 12:
                // State 12 gets only this counter here.
                stateTimer = 5;
                return;
            case 13:
                BingoScreen.startStage(1);
        }
    }

    private static void drawLoading(Graphics g) {
        g.setColor(14, 144, 17);
        g.setClip(0, 0, 128, 128);
        g.fillRect(0, 0, 128, 128);
        BingoScreen.drawProgressBar(g, -countdown, 8);
    }

    /**
     * Runs once per frame. The loading starts after 4 frames, then one step of loadStage runs per
     * frame; at step 12 play begins. Steps 9 to 11 match no case in loadStage and act as short
     * pauses.
     */
    private static void updateCountdown() {
        --countdown;
        // Resources are released once, on the frame that reaches 0, before step 0 runs.
        if (countdown == 0) {
            BingoScreen.releaseResources();
            loadStatus = 0;
        }

        if (countdown <= 0) {
            loadStage(-countdown);
            // On a failed step the loaded images are dropped and countdown goes back to 5. At 0
            // the status is reset and loading restarts from step 0.
            if (loadStatus != 0) {
                unloadImages();
                countdown = 5;
            } else {
                // setPhase(4) comes before setState(6), so the first play frame starts the frame
                // count and shows the start prompt.
                if (-countdown == 12) {
                    setPhase(4);
                    nextState = 6;
                    setState(nextState);
                }

            }
        }
    }

    /**
     * Same sequence as updateCountdown, driving BingoScreen.loadMenu for nextScreen and then
     * entering nextState.
     */
    private static void updateReturn() {
        --countdown;
        if (countdown == 0) {
            try {
                unloadImages();
            } catch (Exception e) {
            }

            loadStatus = 0;
        }

        if (countdown <= 0) {
            BingoScreen.loadMenu(nextScreen, -countdown, pendingStage);
            // On failure the menu resources are released and the whole sequence reruns after 5
            // frames, as in updateCountdown.
            if (loadStatus != 0) {
                BingoScreen.releaseResources();
                countdown = 5;
            } else {
                if (-countdown == 12) {
                    pendingStage = -1;
                    setState(nextState);
                }

            }
        }
    }

    /**
     * Fills the screen with white and draws the current logo centred. During the third logo the
     * title is drawn over the background.
     */
    private static void drawLogo(Graphics g) {
        g.setGrayScale(255);
        g.fillRect(0, 0, 128, 128);
        if (subState < 3 && logoImage != null) {
            g.drawImage(logoImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            if (subState == 2 && titleImage != null) {
                g.drawImage(titleImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

    }

    /**
     * Shows logo0, then logo1, then the background with the title, each for 2500 ms, and then
     * loads menu screen 1. Each image is loaded only when its turn comes and is dropped before the
     * next, so only one set is held at a time.
     */
    private static void updateLogo() {
        int elapsed = (int) System.currentTimeMillis() - stateTimer;
        // 16 or 64 skips ahead: subState 3 becomes 4 below, which ends the logos.
        if ((keyAction & 16) != 0 || (keyAction & 64) != 0) {
            elapsed = 2501;
            subState = 3;
        }

        // The phase ends 2500 ms after stateTimer. The timer restarts for each logo.
        if (elapsed > 2500) {
            stateTimer = (int) System.currentTimeMillis();
            ++subState;
            if (subState >= 3) {
                if (logoImage != null) {
                    logoImage = null;
                    titleImage = null;
                    System.gc();
                }

                nextScreen = 1;
                nextState = 4;
                setState(3);
                return;
            }

            // The old image is released and garbage is collected before the next image is loaded.
            logoImage = null;
            System.gc();
            if (subState == 2) {
                logoImage = loadImage("/mbg.png");
                titleImage = loadImage("/title.png");
                return;
            }

            logoImage = loadImage("/logo" + subState + ".png");
        } else if (logoImage == null) {
            if (subState == 2) {
                logoImage = loadImage("/mbg.png");
                titleImage = loadImage("/title.png");
                return;
            }

            logoImage = loadImage("/logo" + subState + ".png");
        }

    }

    /**
     * Reads until length bytes have arrived or the stream ends. An exception is swallowed, so
     * bytes that were not read stay as they were in the buffer.
     */
    private static void readFully(InputStream stream, byte[] buffer, int offset, int length) throws Exception {
        try {
            while (length > 0) {
                int read;
                if ((read = stream.read(buffer, offset, length)) < 0) {
                    return;
                }

                offset += read;
                length -= read;
            }
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Returns an array of exactly size bytes. Anything past the end of a shorter resource stays 0.
     * A failed read returns null.
     */
    public static byte[] loadResource(String name, int size) {
        byte[] data;
        try {
            InputStream stream = midlet.getClass().getResourceAsStream(name);
            data = new byte[size];
            readFully(stream, data, 0, size);
            stream.close();
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    /**
     * Returns null instead of throwing, so callers check the result before drawing.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds 512 ints from 128 little-endian 16-bit values. Each half holds the values in order,
     * then 65536 at position 128, then the values back down in reverse. The second half is the
     * first negated.
     */
    private static int[] buildSinTable() {
        int[] table = new int[512];
        byte[] data = loadResource("/sintab.bin", 256);
        int index = 0;

        for (int half = 0; half < 2; ++half) {
            int step = 2;
            int offset = 0;

            for (int i = 0; i < 256; offset += step) {
                int value;
                // At 128 the read offset is 256 and the step turns to -2, so position 129 reads
                // the last pair at offset 254, and position 255 ends back at offset 2.
                if (i == 128) {
                    value = 65536;
                    step = -step;
                } else {
                    value = (data[offset + 0] & 255) | ((data[offset + 1] & 255) << 8);
                }

                if (half == 1) {
                    value = -value;
                }

                table[index] = value;
                ++index;
                ++i;
            }
        }

        System.gc();
        return table;
    }

    /**
     * Copies one frame into the image bytes and decodes the result. The header holds the
     * destination offset in bytes 0 and 1 and the frame size in bytes 4 and 5, and frames start at
     * byte 8. Example: with a size of 100, frame 2 is read from byte 208.
     */
    public static Image loadSpriteFrame(byte[] imageData, byte[] frameData, int length, int frame) {
        int frameSize = (frameData[4] & 255) | ((frameData[5] & 255) << 8);
        System.arraycopy(frameData, 8 + frameSize * frame, imageData, frameData[0] & 255 | ((frameData[1] & 255) << 8), frameSize);
        return Image.createImage(imageData, 0, length);
    }

    public static void setSoundEnabled(boolean enabled) {
        soundOn = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundOn;
    }

    /**
     * Sounds share one array: names first, reached through playSound, then extraNames, reached
     * through playMusic. A failing extra only turns playMusic off. A failing name leaves both
     * counts as they were, 0 at start.
     */
    private static void loadSounds(String[] names, int count, String[] extraNames, int extraCount) {
        // If a sound in names fails, the outer catch leaves soundCount and musicCount at 0, so
        // playSound and playMusic do nothing.
        try {
            sounds = new Sound[count + extraCount];
            soundData = new byte[count + extraCount][];

            for (int i = 0; i < count; ++i) {
                soundData[i] = readResource("/" + names[i] + ".bin");
                sounds[i] = new Sound(soundData[i], 1);
            }

            try {
                for (int i = 0; i < extraCount; ++i) {
                    soundData[count + i] = readResource("/" + extraNames[i] + ".bin");
                    sounds[count + i] = new Sound(soundData[count + i], 1);
                }
            } catch (Exception e) {
                extraCount = 0;
            }

            soundCount = count;
            musicCount = extraCount;
        } catch (Exception e) {
        }

    }

    public static boolean hasMusic() {
        return musicCount > 0;
    }

    /**
     * Indexes the names group: playSound(2) plays "goodball" and playSound(3) plays "ohno".
     */
    public static void playSound(int index) {
        if (index >= 0 && index < soundCount) {
            playClip(index);
        }

    }

    public static void playMusic(int index) {
        if (index >= 0 && index < musicCount) {
            playClip(index + soundCount);
        }

    }

    /**
     * Plays the clip once at full gain. It does nothing when sound is off or when that clip failed
     * to load.
     */
    private static void playClip(int index) {
        if (!soundOn) {
            return;
        }

        if (sounds[index] != null) {
            sounds[index].setGain(255);
            sounds[index].play(1);
        }

    }

    /**
     * Reads the whole resource one byte at a time into a growing buffer. Returns null if the
     * resource cannot be read.
     */
    private static byte[] readResource(String name) {
        byte[] data = null;

        try {
            InputStream stream = midlet.getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            try {
                for (int read = stream.read(); read >= 0; read = stream.read()) {
                    out.write(read);
                }
            } finally {
                stream.close();
            }

            data = out.toByteArray();
        } catch (Exception e) {
        }

        return data;
    }

    /**
     * Loads the button text image and its 30-byte layout table, which holds five entries of six
     * bytes used by drawResultBanner. A failure is printed and leaves both fields as they were.
     */
    private static void loadButtonText() {
        try {
            buttonText = Image.createImage("/buttontext.png");
            buttonLayout = loadResource("/buttontext.bin", 30);
        } catch (Exception e) {
            System.out.println("Error loading the buttons");
        }

    }

    /**
     * Runs one load step per call. The order matters: the grid and ballPhysics from steps 0 and 5
     * must exist before step 7 starts the round and step 8 shuffles the queue and places the
     * balls. Any exception sets loadStatus so the caller can retry.
     */
    private static void loadStage(int stage) {
        System.gc();

        try {
            switch (stage) {
                case 0:
                    System.gc();
                    Thread.sleep(20L);
                    // A new grid is always refilled, because prepareBoard, called through
                    // initSession, sees needsGridRebuild.
                    grid = new int[27];
                    needsGridRebuild = true;
                    initSession();
                    return;
                case 1:
                    centreBar = Image.createImage("/centrebar.png");
                    System.gc();
                    Thread.sleep(20L);
                    return;
                case 2:
                    System.gc();
                    Thread.sleep(20L);
                    return;
                case 3:
                    System.gc();
                    Thread.sleep(20L);
                    loadButtonText();
                    return;
                case 4:
                    Thread.sleep(20L);
                    System.gc();
                    ballImages = new Image[3];
                    ballImages[0] = Image.createImage("/gold.png");
                    ballImages[1] = Image.createImage("/blue.png");
                    ballImages[2] = Image.createImage("/white.png");
                    System.gc();
                    Thread.sleep(20L);
                    return;
                case 5:
                    hudImage = Image.createImage("/hud.png");
                    specialBallImage = Image.createImage("/specialballs.png");
                    goldBounce = Image.createImage("/goldbounce.png");
                    blueBounce = Image.createImage("/bluebounce.png");
                    whiteBounce = Image.createImage("/whitebounce.png");
                    scribbleImage = Image.createImage("/scribble.png");
                    // Holds 38 balls with 5 fields each. initBalls fills them at step 8.
                    ballPhysics = new int[38][5];
                    System.gc();
                    Thread.sleep(20L);
                    return;
                case 6:
                    // Menu screen 3 is loaded in its 8 steps here, with a short sleep and a
                    // collection after each step.
                    for (int i = 0; i < 8; ++i) {
                        BingoScreen.loadMenu(3, i, -1);
                        Thread.sleep(20L);
                        System.gc();
                    }

                    break;
                case 7:
                    // hudLayout must be loaded before play starts, because drawTimer,
                    // drawPlayerScore and drawQueue read it on every frame.
                    hudLayout = loadResource("/hud.bin", 18);
                    specialLayout = loadResource("/specialballs.bin", 18);
                    textBuffer = new char[30];
                    startRound();
                    System.gc();
                    Thread.sleep(20L);
                    return;
                case 8:
                    resetRound();
                    System.gc();
                    Thread.sleep(20L);
            }

        } catch (Exception e) {
            System.out.println("loadGame() error: " + stage + ", " + e.getMessage());
            loadStatus = 1;
        }
    }

    /**
     * Sets up the score and level for a new round. Level, score and the time adjustments carry
     * over only after a cleared card; otherwise they reset. Then the card is prepared.
     */
    private static void initSession() {
        timeTimer = 19;
        // Hides the time popup (timeTimer 19) and sets the draw scales: x 0 to 100 maps to about 0
        // to 128 pixels, and y 0 to 50 maps to about 0 to 38 rows.
        scaleX = 83886;
        scaleY = 51118;
        if (level == 0) {
            level = 1;
        }

        // setPhase(2) sets BingoScreen.continuing after a cleared card, and setPhase(1) clears it.
        // When it is set, score and level carry over; otherwise a new game starts at level 1 with
        // score 0.
        if (BingoScreen.continuing) {
            score = savedScore;
        } else {
            score = 0;
            level = 1;
            timeBonus = 0;
            timePenalty = 0;
        }

        // stats[8] later reports score minus this value as the points made this level.
        startScore = score;
        misses = 0;
        prepareBoard();
    }

    /**
     * Clears the marks, redraws the whole card image, restarts the timer at the current time, and
     * sets the length of the opening queue that shuffleQueue keeps free of card numbers.
     */
    private static void startRound() {
        clearMarks();
        // The flag makes drawBoard recreate the image and paint every tile and number, not only
        // the marks.
        rebuildingBoard = true;
        drawBoard();
        rebuildingBoard = false;
        frameTime = System.currentTimeMillis();
        elapsedTime = 0L;
        saveBoardTime();
        // Example: difficulty 0 at level 3 gives 40 - 4 = 36 opening balls that cannot be on the
        // card. Higher levels shorten this, down to 0.
        queueStart = initialCount[BingoScreen.difficulty] - (level - 1) * 2;
        if (queueStart < 0) {
            queueStart = 0;
        }

        queueHead = queueStart;
    }

    /**
     * Shuffles the balls and resets every per-round counter. It needs queueHead and queueStart
     * from startRound and grid from prepareBoard.
     */
    private static void resetRound() {
        shuffleQueue();
        streak = 0;
        consecutive = 0;
        completedRows = 0;
        // The queue balls from queueHead, plus the 8 special balls. Example: a queueHead of 36
        // gives 54 + 8 = 62.
        ballsLeft = 90 - queueHead + 5 + 1 + 2;
        specialUsed = 0;
        initBalls();
        blink = 0;
        blinkTimer = 0;
        blinkCount = -1;
        hiddenRevealed = false;
        correctCount = 0;
        wrongCount = 0;
        totalTime = 0;
        feedback = -1;
        rowBonus = false;

        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }

        // A large start value, so the first reaction time always becomes the best.
        bestTime = 500000L;
    }

    /**
     * Runs initSession, startRound and resetRound in one go for a replay. It does not set
     * needsGridRebuild itself, so the card is refilled only if a caller or setPhase(2) set that
     * flag.
     */
    public static void restartLevel() {
        timeTimer = 19;
        scaleX = 83886;
        scaleY = 51118;
        misses = 0;
        if (level == 0) {
            level = 1;
        }

        if (BingoScreen.continuing) {
            score = savedScore;
        } else {
            score = 0;
            level = 1;
            timeBonus = 0;
            timePenalty = 0;
        }

        startScore = score;
        prepareBoard();
        clearMarks();
        rebuildingBoard = true;
        drawBoard();
        rebuildingBoard = false;
        frameTime = System.currentTimeMillis();
        elapsedTime = 0L;
        saveBoardTime();
        queueStart = initialCount[BingoScreen.difficulty] - (level - 1) * 2;
        if (queueStart < 0) {
            queueStart = 0;
        }

        queueHead = queueStart;
        shuffleQueue();
        streak = 0;
        consecutive = 0;
        completedRows = 0;
        ballsLeft = 90 - queueHead + 5 + 1 + 2;
        specialUsed = 0;
        initBalls();
        blink = 0;
        blinkTimer = 0;
        blinkCount = -1;
        hiddenRevealed = false;
        correctCount = 0;
        wrongCount = 0;
        totalTime = 0;
        feedback = -1;
        rowBonus = false;

        for (int i = 0; i < stats.length; ++i) {
            stats[i] = 0;
        }

        bestTime = 500000L;
    }

    /**
     * Drops every play image and table so that a retried load or a menu load starts with free
     * memory.
     */
    private static void unloadImages() {
        centreBar = null;
        if (ballImages != null) {
            for (int i = 0; i < 3; ++i) {
                ballImages[i] = null;
            }

            ballImages = null;
        }

        hudImage = null;
        specialBallImage = null;
        goldBounce = null;
        blueBounce = null;
        whiteBounce = null;
        scribbleImage = null;
        hudLayout = null;
        specialLayout = null;
        textBuffer = null;
    }

    /**
     * Sets the round phase in subState and does its entry work. updateGameLogic and paintState
     * both switch on the same value. 1 ends the game and 2 clears the card. 4 starts frame
     * counting, 32 animates the new ball in, 64 waits for the answer and 128 chooses a ball. 256
     * takes a bouncing ball, 512, 1024 and 16384 show the intro texts, 2048 and 4096 wait
     * actionDelay, and 8192 ends the round.
     */
    public static void setPhase(int phase) {
        subState = phase;
        switch (phase) {
            case 1:
            case 32768:
                // Game over: the stats are finished and the records saved with continuing false,
                // so the next session starts at level 1.
                updateStats();
                BingoScreen.continuing = false;
                BingoScreen.saveRecords();
                return;
            case 2:
                // Card cleared: the level goes up, a new card is requested, and the score is saved
                // so that initSession carries it into the next round.
                ++level;
                needsGridRebuild = true;
                BingoScreen.continuing = true;
                savedScore = score;
                updateStats();
                BingoScreen.saveRecords();
                return;
            case 4:
                // updateGameLogic restarts the frame-time measurement on its next call.
                startPending = true;
                return;
            case 32:
                animFrame = 0;
                // Every ball that starts its drop counts as drawn in stats[0].
                --ballsLeft;
                ++stats[0];
                return;
            case 128:
                timerStart = System.currentTimeMillis();
                return;
            case 16384:
                // Plays a sound, then falls through to reset the text scroll like the other intro
                // phases.
                playSound(2);
            case 512:
            case 1024:
                scrollX = 0;
                scrollState = 0;
                return;
            case 2048:
                // The wait is measured on the game clock, so pausing does not shorten it.
                actionTime = frameTime;
                if (lowPerformance) {
                    actionDelay = 50L;
                    return;
                }

                // randomRange(1, 3) gives 0 or 1, so about half the draws use a short wait of 0 to
                // 79 ms, and the rest use 0 to 1299 ms.
                if (randomRange(1, 3) == 0) {
                    actionDelay = randomRange(20, 100);
                    return;
                }

                actionDelay = randomRange(100, 1400);
                return;
            case 4096:
                actionTime = frameTime;
                if (lowPerformance) {
                    actionDelay = 50L;
                    return;
                }

                // Waits 100 to 798 ms before chooseBall tries again.
                actionDelay = 100 + randomRange(1, 700);
                return;
            case 8192:
                actionTime = frameTime;
                scrollX = -100;
                scrollState = 0;
            default:
        }
    }

    /**
     * Fills stats for the results screen. divideRounded returns 0 when no answers were given, so
     * an empty round gives 0 percent and 0 ms.
     */
    private static void updateStats() {
        // Example: 2 correct out of 3 gives 200 / 3, which rounds to 67 percent.
        stats[1] = divideRounded(correctCount * 100, correctCount + wrongCount);
        stats[2] = (int) bestTime / 1000;
        stats[3] = (int) bestTime % 1000;
        int averageTime = divideRounded(totalTime, correctCount + wrongCount);
        stats[4] = averageTime / 1000;
        stats[5] = averageTime % 1000;
        stats[8] = score - startScore;
        stats[10] = score;
    }

    /**
     * Refills the card only when requested, picks the tile colour by level, cycling every 8
     * levels, and counts the filled cells into remaining. fillGrid places 15 numbers.
     */
    private static void prepareBoard() {
        if (needsGridRebuild) {
            fillGrid(grid);
            needsGridRebuild = false;
        }

        // Example: level 9 gives (9 - 1) & 7 = 0 and reuses the colour of level 1.
        switch ((level - 1) & 7) {
            case 0:
                tileColor = 12447727;
                break;
            case 1:
                tileColor = 15711727;
                break;
            case 2:
                tileColor = 13561789;
                break;
            case 3:
                tileColor = 15724477;
                break;
            case 4:
                tileColor = 15716029;
                break;
            case 5:
                tileColor = 13549039;
                break;
            case 6:
                tileColor = 14610365;
                break;
            case 7:
                tileColor = 15724527;
        }

        // Counted here instead of fixed, so remaining matches the card even if it was not
        // refilled.
        remaining = 0;

        for (int i = 0; i < 27; ++i) {
            if (grid[i] != -1) {
                ++remaining;
            }
        }

    }

    /**
     * Fills a 3 by 9 card with 15 distinct numbers, five per row, with -1 in the empty cells. Each
     * column holds numbers from its own tens range, and no column gets all three rows unless the
     * random search gives up.
     */
    private static void fillGrid(int[] cells) {
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                cells[row * 9 + col] = -1;
            }
        }

        for (int row = 0; row < 3; ++row) {
            for (int n = 0; n < 5; ++n) {
                int column = -1;

                // first column that is still empty in every row
                for (int col = 0; col < 9; ++col) {
                    if (cells[0 + col] < 0 && cells[9 + col] < 0 && cells[18 + col] < 0) {
                        column = col;
                        break;
                    }
                }

                // Row 2 must take the first column that is still empty in all rows, so columns
                // left empty by rows 0 and 1 get a number first. Otherwise the column is chosen at
                // random.
                if (row != 2 || column < 0) {
                    int used = 1;
                    int tries = 0;

                    while (used > 0) {
                        column = randomRange(0, 9);
                        // After 100 tries the limit on numbers per column is dropped, and only an
                        // empty cell is required.
                        if (tries > 100 && cells[row * 9 + column] < 0) {
                            break;
                        }

                        used = 0;

                        for (int r = 0; r < 3; ++r) {
                            if (cells[r * 9 + column] > 0) {
                                ++used;
                            }
                        }

                        // Accepts the column when this row's cell is empty and at most one earlier
                        // row uses the column.
                        if (cells[row * 9 + column] < 0 && used < 2) {
                            used = 0;
                        }

                        ++tries;
                    }
                }

                int value = 0;
                int duplicates = 1;

                // column 0 holds 1-9, column 8 holds 80-90, the rest hold their tens
                while (duplicates > 0) {
                    int range;
                    // Column 0 gives 1 to 9, columns 1 to 7 give c0 to c9, and column 8 gives 80
                    // to 90. A value already on the card is drawn again.
                    if (column == 0) {
                        range = 9;
                    } else if (column != 8) {
                        range = 10;
                    } else {
                        range = 11;
                    }

                    int pick = randomRange(0, range);
                    if (column == 0) {
                        ++pick;
                    }

                    value = pick + column * 10;
                    duplicates = 0;

                    for (int i = 0; i < 27; ++i) {
                        if (cells[i] == value) {
                            ++duplicates;
                        }
                    }
                }

                // keep each column sorted from top to bottom
                for (int r = 0; r < row; ++r) {
                    if (cells[r * 9 + column] > value) {
                        int swap = cells[r * 9 + column];
                        cells[r * 9 + column] = value;
                        value = swap;
                    }
                }

                cells[row * 9 + column] = value;
            }
        }

    }

    /**
     * Starts the round timer at the current game time.
     */
    private static void saveBoardTime() {
        boardStartTime = frameTime;
    }

    /**
     * Places all 38 balls at height 10.0, at a random x from 0 to 98, with a random x speed and an
     * upward speed, all in play.
     */
    private static void initBalls() {
        for (int i = 0; i < 38; ++i) {
            ballPhysics[i][0] = randomRange(1, 100) << 16;
            ballPhysics[i][1] = 655360;

            // x speeds between -30 and 30 (in units of 1024) are drawn again, so every ball drifts
            // sideways by at least 30 units per frame.
            do {
                ballPhysics[i][2] = (randomRange(1, 400) - 200) << 10;
            } while (ballPhysics[i][2] > -30720 && ballPhysics[i][2] < 30720);

            // The upward speed is 30 to 59 shifted left by 13, which is about 3.75 to 7.4 per
            // frame.
            ballPhysics[i][3] = (30 + randomRange(0, 30)) << 13;
            ballPhysics[i][4] = 1;
        }

    }

    private static void clearMarks() {
        if (cellMarked == null) {
            cellMarked = new boolean[27];
        }

        for (int i = 0; i < 27; ++i) {
            cellMarked[i] = false;
        }

    }

    /**
     * Builds a random order of 1 to 90 by drawing from a pool, resets the special values, then
     * pushes card numbers out of the opening queueStart positions.
     */
    private static void shuffleQueue() {
        int[] pool = new int[90];
        int pick = 0;

        for (int i = 0; i < 90; ++i) {
            pool[i] = i + 1;
        }

        // Special value order matches drawBalls: rows 30 to 34 hold 91 and row 35 holds 92, drawn
        // gold; rows 36 and 37 hold 93, drawn blue.
        for (int i = 0; i < 5; ++i) {
            specialBalls[i] = 91;
        }

        specialBalls[5] = 92;

        for (int i = 6; i < 8; ++i) {
            specialBalls[i] = 93;
        }

        try {
            int count = 0;

            // randomRange(1, 92) yields 0 to 90. A 0 or a value already taken is drawn again until
            // all 90 values are placed.
            while (count < 90) {
                if ((pick = randomRange(1, 92)) != 0 && pool[pick - 1] != 0) {
                    ballQueue[count] = pool[pick - 1];
                    ++count;
                    pool[pick - 1] = 0;
                }
            }

            // move card numbers out of the opening part of the queue
            int index = 0;

            while (index < queueStart) {
                boolean onCard = false;

                for (int i = 0; i < grid.length; ++i) {
                    if (ballQueue[index] == grid[i]) {
                        onCard = true;
                    }
                }

                if (!onCard) {
                    ++index;
                    continue;
                }

                // Swaps with a position from queueStart to 88. index does not advance, so the new
                // value at index is checked again.
                int other = queueStart + randomRange(queueStart, 89);
                int swap = ballQueue[index];
                ballQueue[index] = ballQueue[other];
                ballQueue[other] = swap;
            }
        } catch (Exception e) {
            System.out.println("Exception: createNumberSequence() t= " + pick);
        }

    }

    /**
     * Draws the card into a 118 by 40 image. Tiles are 12 pixels square on a 13-pixel pitch. With
     * rebuildingBoard false, only the marks are drawn over the existing image, which is how
     * resolveBall adds one mark.
     */
    private static void drawBoard() {
        if (rebuildingBoard) {
            // The image must exist before the first call without rebuildingBoard, so startRound
            // and restartLevel always rebuild first.
            boardImage = Image.createImage(118, 40);
        }

        Graphics g = boardImage.getGraphics();
        if (rebuildingBoard) {
            g.setColor(0);
            g.setClip(0, 0, 118, 40);
            g.fillRect(0, 0, 118, 40);
        }

        g.setColor(255);
        int y = 1;

        for (int row = 0; row < 3; ++row) {
            int x = 0;

            for (int col = 0; col < 9; ++col) {
                if (rebuildingBoard) {
                    g.setClip(0, 0, 128, 128);
                    g.setColor(tileColor);
                    g.fillRect(x, y, 12, 12);
                    if (grid[row * 9 + col] != -1) {
                        drawNumber(g, grid[row * 9 + col], x + 6, y + 3, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                if (cellMarked[row * 9 + col]) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(scribbleImage, x + 6, y + 6, Graphics.HCENTER | Graphics.VCENTER);
                }

                x += 13;
            }

            y += 13;
        }

    }

    /**
     * Decides where the next ball comes from. While ballsLeft is above the number of bouncing
     * balls still available, it takes a special ball from the air or the next queue ball. After
     * that, every ball is taken from the air and enters phase 256 to fall out of the field.
     */
    private static void chooseBall() {
        selectedBall = -1;
        if (ballsLeft > 38 - specialUsed) {
            int special = findBall(30, 38);
            // randomRange(1, 4) gives 0 to 2, so a special ball is taken one time in three, if
            // findBall finds one in rows 30 to 37.
            if (randomRange(1, 4) == 1 && special != -1) {
                currentBall = specialBalls[special - 30];
                ballPhysics[special][4] = 0;
                ++specialUsed;
                setPhase(2048);
                return;
            }

            currentBall = ballQueue[queueHead];
            if (isValueAvailable(currentBall)) {
                setPhase(2048);
                return;
            }

            // A queue ball withheld by isValueAvailable moves to a later queue position, and phase
            // 4096 tries again after a delay. It never dropped, so releaseBall's count of it as left
            // again is taken back first.
            --ballsLeft;
            releaseBall();
            setPhase(4096);
            return;
        }

        int ball;
        // Finds the suitable falling ball in any row. When none qualifies, the phase stays 128 and
        // the search is repeated on the next frame.
        if ((ball = findBall(0, 38)) != -1) {
            // The 30 hidden values are copied from the queue only once per round, on the first
            // draw from the air.
            if (!hiddenRevealed) {
                copyHiddenBalls();
                hiddenRevealed = true;
            }

            if (ball < 30) {
                currentBall = hiddenBalls[ball];
            } else {
                currentBall = specialBalls[ball - 30];
            }

            // updateBalls lets this ball pass through the floor in phase 256 so that it can leave
            // the field.
            selectedBall = ball;
            setPhase(256);
        }

    }

    /**
     * Picks the active ball that is falling (vy < 0) at or below height 50.0 and closest to x
     * 50.0, within maxDistance units. Its x must be within 10.0 of the centre unless
     * spawnWindow ms have passed since timerStart. Returns -1 when none fits.
     */
    private static int findBall(int from, int to) {
        int centre = 3276800;
        int bestDistance = maxDistance << 16;
        int best = -1;

        for (int i = from; i < to; ++i) {
            if (ballPhysics[i][4] == 1 && ballPhysics[i][1] <= centre && ballPhysics[i][3] < 0) {
                boolean timedOut = false;
                if (System.currentTimeMillis() - timerStart >= spawnWindow) {
                    timedOut = true;
                }

                if (ballPhysics[i][0] >= centre - 655360 && ballPhysics[i][0] <= centre + 655360 || timedOut) {
                    int distance;
                    if (ballPhysics[i][0] > centre) {
                        distance = ballPhysics[i][0] - centre;
                    } else {
                        distance = centre - ballPhysics[i][0];
                    }

                    if (distance < bestDistance && isSlotAvailable(i)) {
                        bestDistance = distance;
                        best = i;
                    }
                }
            }
        }

        return best;
    }

    /**
     * Returns false for a hidden ball whose value is on the card while two or fewer card numbers
     * remain and more than threshold balls are left. Special balls (rows 30 and above) are always
     * available.
     */
    private static boolean isSlotAvailable(int ball) {
        int threshold = 15;
        switch (BingoScreen.difficulty) {
            case 0:
                threshold = 15;
                break;
            case 1:
                threshold = 10;
                break;
            case 2:
                threshold = 5;
        }

        boolean available = true;
        if (ball < 30 && remaining <= 2 && ballsLeft > threshold) {
            for (int i = 0; i < grid.length; ++i) {
                if (hiddenBalls[ball] == grid[i]) {
                    available = false;
                }
            }
        }

        return available;
    }

    private static boolean isValueAvailable(int value) {
        int threshold = 15;
        switch (BingoScreen.difficulty) {
            case 0:
                threshold = 15;
                break;
            case 1:
                threshold = 10;
                break;
            case 2:
                threshold = 5;
        }

        boolean available = true;
        // While two or fewer card numbers remain and more than threshold balls are left, card
        // numbers are withheld. threshold is 15, 10 or 5 by BingoScreen.difficulty.
        if (remaining <= 2 && ballsLeft > threshold) {
            for (int i = 0; i < grid.length; ++i) {
                if (value == grid[i]) {
                    available = false;
                }
            }
        }

        return available;
    }

    /**
     * Hidden ball i carries queue value 60 + i, so rows 0 to 29 of ballPhysics match the last 30
     * queue positions.
     */
    private static void copyHiddenBalls() {
        for (int i = 0; i < 30; ++i) {
            hiddenBalls[i] = ballQueue[60 + i];
        }

    }

    /**
     * Draws the current ball's label. Special values take a region of specialBallImage, whose
     * layout entry has width, height, source x and source y at offsets 0, 6 and 12; plain numbers
     * are drawn as text.
     */
    private static void drawCurrentBall(Graphics g) {
        if (currentBall > 90) {
            int offset = 0;
            switch (currentBall) {
                case 91:
                    offset = 6;
                    break;
                case 92:
                    offset = 0;
                    break;
                case 93:
                    offset = 12;
            }

            // Centres the region on x 64, using the width stored in the layout byte.
            int x = 64 - (specialLayout[offset] >> 1);
            int y = 47 - (specialLayout[offset + 1] >> 1) - 1 + 7 + 3;
            g.setClip(x, y, specialLayout[offset], specialLayout[offset + 1]);
            g.drawImage(specialBallImage, x - specialLayout[offset + 2], y - specialLayout[offset + 3], Graphics.TOP | Graphics.LEFT);
        } else {
            drawNumber(g, currentBall, 63, 53, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Returns a value from 0 to max - min - 1. min only sets the width of the range, so
     * randomRange(1, 4) gives 0, 1 or 2.
     */
    private static int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min);
    }

    private static void drawTimer(Graphics g) {
        // Time left is the level limit + timeBonus - timePenalty, minus game time since
        // boardStartTime. addTimeBonus moves boardStartTime, so +15000 adds 15 s here.
        long timeLeft = timeLimits[BingoScreen.difficulty] + timeBonus - timePenalty
                - (frameTime - boardStartTime);
        // Only the colon at index 1 is drawn. Entries 1 and 2 are measured to get the character
        // widths.
        char[] headerChars = {'A', ':', '0'};
        // Called from paintState, so the time-out is found while drawing. Phase 8192 does not draw
        // the timer, so this branch runs only once.
        if (timeLeft < 0L) {
            playSound(0);
            vibrate(500);
            endType = 1;
            setPhase(8192);
        } else {
            int digitWidth = BingoScreen.measureText(2, headerChars, 2, 1);
            int hudX = (128 - 2) - hudLayout[12];
            g.setClip(hudX, 0, hudLayout[12], hudLayout[13]);
            g.drawImage(hudImage, hudX - hudLayout[14], 0 - hudLayout[15], Graphics.TOP | Graphics.LEFT);
            if (blinkCount >= 0 && blinkCount < 6 && resultType == 4) {
                if (blink == 0) {
                    g.setColor(255, 0, 0);
                } else {
                    g.setColor(200, 0, 0);
                }

                g.fillRect(hudX + 4, 4, 32, 8);
            } else if (blinkCount >= 0 && blinkCount < 6 && resultType == 1) {
                if (blink == 0) {
                    g.setColor(148, 200, 248);
                } else {
                    g.setColor(17, 107, 255);
                }

                g.fillRect(hudX + 4, 4, 32, 8);
            }

            hudX += 4;
            drawNumber(g, (int) timeLeft / 60000, hudX, 1, 2, 0, Graphics.TOP | Graphics.LEFT);
            hudX += digitWidth;
            BingoScreen.drawTextLine(g, hudX, 1, 2, headerChars, 1, 1, 0, Graphics.TOP | Graphics.LEFT);
            int colonWidth = BingoScreen.measureText(2, headerChars, 1, 1);
            hudX += colonWidth;
            // padding with 100000 keeps the leading zero of the seconds
            int millis;
            // Example: 65300 ms left gives 1 minute and millis 5300, drawn as "05" from "105300";
            // 25300 is drawn from its first two characters, "25".
            if ((millis = (int) timeLeft % 60000) < 10000) {
                BingoScreen.drawTextLine(g, hudX, 1, 2,
                        String.valueOf(millis + 100000).toCharArray(),
                        1, 2, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                BingoScreen.drawTextLine(g, hudX, 1, 2,
                        String.valueOf(millis).toCharArray(),
                        0, 2, 0, Graphics.TOP | Graphics.LEFT);
            }

            hudX += (digitWidth << 1) + 1;
            BingoScreen.drawTextLine(g, hudX, 1, 2, headerChars, 1, 1, 0, Graphics.TOP | Graphics.LEFT);
            hudX += colonWidth;
            int fraction;
            if ((fraction = (int) timeLeft % 6000000) < 100000) {
                fraction += 100000;
            }

            BingoScreen.drawTextLine(g, hudX, 1, 2,
                    String.valueOf(fraction).toCharArray(),
                    3, 2, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void drawNumber(Graphics g, int value, int x, int y, int font, int color, int anchor) {
        char[] digits = String.valueOf(value).toCharArray();
        BingoScreen.drawTextLine(g, x, y, font, digits, 0, digits.length, color, anchor);
    }

    /**
     * In phase 2 (card cleared), the 64 or 16 action opens state 13.
     */
    private static void handleLevelClearedKey() {
        if ((keyAction & 64) != 0 || (keyAction & 16) != 0) {
            setState(13);
            keyAction = 0;
        }

    }

    /**
     * Shown after game over. The 64 or 16 action either replays from level 1 with a new card or
     * returns to menu 1. Action 32 returns to the menu only when the score does not rank.
     */
    private static void handleGameOverKey() {
        int weightedScore = score;
        if (BingoScreen.difficulty == 1) {
            weightedScore = score * 2;
        } else if (BingoScreen.difficulty == 2) {
            weightedScore = score * 4;
        }

        // Scores are ranked as score x2 or x4, by BingoScreen.difficulty, against the last entry
        // of BingoScreen.scores. Below it, 64 or 16 replays the level unless in phase 32768.
        if (subState != 32768 && ((keyAction & 64) != 0 || (keyAction & 16) != 0) && weightedScore < BingoScreen.scores[BingoScreen.scores.length - 1]) {
            needsGridRebuild = true;
            restartLevel();
            setPhase(16384);
            keyAction = 0;
        } else if ((keyAction & 32) != 0 && weightedScore < BingoScreen.scores[BingoScreen.scores.length - 1] || (keyAction & 64) != 0 || (keyAction & 16) != 0) {
            nextScreen = 1;
            if (weightedScore >= BingoScreen.scores[BingoScreen.scores.length - 1]) {
                pendingStage = 9;
            } else {
                pendingStage = 10;
            }

            nextState = 4;
            setState(3);
        }

    }

    /**
     * The start prompt of phase 4 moves to the first intro text on the 64, 32 or 16 action.
     */
    private static void handleStartKey() {
        if ((keyAction & 64) != 0 || (keyAction & 32) != 0 || (keyAction & 16) != 0) {
            setPhase(16384);
            keyAction = 0;
        }

    }

    /**
     * mode 0 is an intro text, where 64 advances. mode 1 is drawing, where only the pause keys
     * act. mode 2 is waiting for an answer, where 1 or 64 rejects the ball and 2 or 32 accepts it.
     */
    private static void handleAction(int mode) {
        switch (keyAction) {
            // In any mode other than 2, action 1 falls through to default and is ignored.
            case 1:
                if (mode == 2) {
                    resolveBall(false);
                    // If the answer cleared the card, resolveBall has already set phase 8192, so
                    // phase 128 is not entered.
                    if (remaining != 0) {
                        setPhase(128);
                    }

                    blinkCount = 0;
                    keyAction = 0;
                    return;
                }
            default:
                break;
            case 2:
            case 32:
                if (mode == 2) {
                    resolveBall(true);
                    if (remaining != 0) {
                        setPhase(128);
                    }

                    blinkCount = 0;
                    keyAction = 0;
                }
                break;
            case 4:
            case 8:
            case 16:
                // Keypad 2, 8 and 5 also map to 4, 8 and 16 but do not pause.
                // Only other keys with those actions do.
                if (lastKey == KEY_NUM2 || lastKey == KEY_NUM8 || lastKey == KEY_NUM5) {
                    return;
                }

                setState(7);
                keyAction = 0;
                lastKey = 0;
                return;
            case 64:
                if (mode == 0) {
                    if (subState == 16384) {
                        setPhase(512);
                    } else if (subState == 512) {
                        setPhase(1024);
                    } else if (subState == 1024) {
                        // Skipping the last intro text starts the round directly and asks for the
                        // frame-time benchmark, which updateGameLogic runs on its next call.
                        restartLevel();
                        setPhase(128);
                        benchmarkPending = true;
                    }

                    keyAction = 0;
                    return;
                }

                if (mode == 2) {
                    resolveBall(false);
                    if (remaining != 0) {
                        setPhase(128);
                    }

                    blinkCount = 0;
                    keyAction = 0;
                }
                break;
            // Action 128 comes from key '0' and always pauses.
            case 128:
                setState(7);
                keyAction = 0;
        }

    }

    /**
     * Scores one answer. The reaction time runs from the moment the ball landed (animStart). The
     * result depends on the ball and on the choice: special balls 91 and 93 should be accepted and
     * 92 rejected, and plain numbers should be accepted only if they are on the card. Streak,
     * speed bonus, feedback colour, sound and the time adjustment follow from the result.
     */
    private static void resolveBall(boolean accepted) {
        boolean onCard = false;
        long reaction = System.currentTimeMillis() - animStart;
        totalTime = (int) (totalTime + reaction);
        if (reaction < bestTime) {
            bestTime = reaction;
        }

        int cell;
        // When the ball is not on the card, cell ends at 27. It is only used when a match was
        // found.
        for (cell = 0; cell < 27; ++cell) {
            if (grid[cell] == currentBall) {
                onCard = true;
                break;
            }
        }

        // Only accepted 91 balls raise consecutive. The 500 bonus comes only when it reaches
        // exactly 5, and it also turns the background to the alternate colour.
        if (currentBall == 91 && accepted) {
            score += 40;
            ++streak;
            ++consecutive;
            correctCount++;
            resultType = 0;
            feedback = 0;
            if (consecutive == 5) {
                score += 500;
                stats[9] += 500;
                addScoreText(500);
            }

            playSound(2);
        } else if (currentBall == 91 && !accepted) {
            score -= 20;
            streak = 0;
            ++wrongCount;
            addTimeBonus(-5000);
            resultType = 4;
            feedback = 1;
            playSound(3);
        } else if (currentBall == 92 && accepted) {
            // Accepting a 92 costs 40 points for each 91 in the current run. Example: a run of 3
            // costs 120 points and 10 s.
            score -= 40 * consecutive;
            consecutive = 0;
            streak = 0;
            ++wrongCount;
            addTimeBonus(-10000);
            resultType = 4;
            feedback = 1;
            playSound(3);
        } else if (currentBall == 92 && !accepted) {
            score += 50;
            ++streak;
            correctCount++;
            resultType = 2;
            feedback = 0;
            playSound(1);
        } else if (currentBall == 93 && accepted) {
            score += 40;
            ++streak;
            correctCount++;
            addTimeBonus(15000);
            resultType = 1;
            feedback = 0;
            playSound(2);
        } else if (currentBall == 93 && !accepted) {
            streak = 0;
            ++wrongCount;
            addTimeBonus(-10000);
            resultType = 4;
            feedback = -1;
            playSound(3);
        } else if (!onCard && !accepted) {
            ++streak;
            ++queueHead;
            correctCount++;
            resultType = 2;
            feedback = -1;
            playSound(1);
            ++misses;
        } else if (onCard && accepted) {
            cellMarked[cell] = true;
            drawBoard();
            score += 60;
            ++streak;
            correctCount++;
            checkRowComplete(currentBall);
            resultType = 0;
            feedback = 0;
            ++queueHead;
            --remaining;
            if (remaining == 0) {
                endType = 2;
                setPhase(8192);
            }

            playSound(2);
        } else if (onCard && !accepted) {
            // Rejecting a card number puts it back later in the queue, or back into the air, so it
            // comes again.
            releaseBall();
            addTimeBonus(-10000);
            score -= 10;
            streak = 0;
            ++wrongCount;
            resultType = 4;
            feedback = 1;
            playSound(3);
        } else if (!onCard && accepted) {
            addTimeBonus(-10000);
            streak = 0;
            ++queueHead;
            ++wrongCount;
            resultType = 4;
            feedback = -1;
            playSound(3);
        }

        // Every wrong answer sets streak to 0, so the bonus is positive only after a correct
        // answer. Example: a streak of 3 answered in 800 ms adds 9 and then 15.
        int streakBonus = streak * streak;
        score += streakBonus;
        if (streakBonus > 0) {
            if (reaction <= 500L) {
                score += 20;
                feedback = 0;
            } else if (reaction <= 1000L) {
                score += 15;
                feedback = 0;
            } else if (reaction <= 1500L) {
                score += 10;
                feedback = 0;
            } else if (reaction <= 2000L) {
                score += 5;
                feedback = 0;
            }

            if (streak > stats[6]) {
                stats[6] = streak;
                stats[7] = streakBonus;
            }
        } else {
            vibrate(500);
        }

        // Penalties never leave the score below 0.
        if (score < 0) {
            score = 0;
        }

        // Wraps the read position when all 90 queue entries have been used.
        if (queueHead >= 90) {
            queueHead = 0;
        }
    }

    /**
     * After a mark, checks the row that holds value. Empty cells count as done, so a row is
     * complete once its five numbers are marked. The 1st, 2nd and 3rd completed rows pay 150, 300
     * and 700.
     */
    private static void checkRowComplete(int value) {
        int cell;
        for (cell = 0; cell < 27 && grid[cell] != value; ++cell) {
        }

        int row = cell / 9;
        int done = 0;

        for (int col = 0; col < 9; ++col) {
            if (cellMarked[row * 9 + col] || grid[row * 9 + col] == -1) {
                ++done;
            }
        }

        // rowBonus and the scroll reset make drawRowBonus slide in the bonus text.
        if (done == 9) {
            if (completedRows == 0) {
                score += 150;
                stats[9] += 150;
                addScoreText(150);
            } else if (completedRows == 1) {
                score += 300;
                stats[9] += 300;
                addScoreText(300);
            } else {
                score += 700;
                stats[9] += 700;
                addScoreText(700);
            }

            ++completedRows;
            rowBonus = true;
            scrollState = 0;
            scrollX = 0;
        }

    }

    /**
     * Returns a random queue position from queueHead to 89.
     */
    private static int pickQueueIndex() {
        return randomRange(0, 90 - queueHead) + queueHead;
    }

    /**
     * Moving boardStartTime forward lengthens the time left by the same amount. The popup shows
     * whole seconds, e.g. -10000 as "-10s".
     */
    private static void addTimeBonus(int millis) {
        boardStartTime += millis;
        if (millis > 0) {
            timeText = new StringBuffer().append("+").append(millis / 1000).append("s").toString().toCharArray();
        } else {
            timeText = new StringBuffer().append("-").append(-millis / 1000).append("s").toString().toCharArray();
        }

        timeTimer = 39;
    }

    /**
     * Shows a signed points popup for 19 frames.
     */
    private static void addScoreText(int points) {
        if (points >= 0) {
            plusText = new StringBuffer().append("+").append(points).toString().toCharArray();
        } else {
            plusText = new StringBuffer().append("-").append(-points).toString().toCharArray();
        }

        plusTimer = 39;
    }

    /**
     * Moves the ball at queueHead to a random later position by shifting the balls between them
     * forward. In the air phase, it also relaunches the hidden ball with the current value from
     * below the centre.
     */
    private static void releaseBall() {
        try {
            int target = pickQueueIndex();
            int head = ballQueue[queueHead];
            if (queueHead + 1 < 90) {
                // Example: with queueHead 40 and target 45, positions 41 to 45 move to 40 to 44,
                // and the old head goes to position 45.
                System.arraycopy(ballQueue, queueHead + 1, ballQueue, queueHead, target - queueHead);
                ballQueue[target] = head;
            }

            // True only once balls are being taken from the air. The matching ball restarts at x
            // 50.0 and y -5.0 with an upward speed of 50 shifted left by 13.
            if (ballsLeft < 38 - specialUsed - 1) {
                boolean found = false;

                for (int i = 0; !found; ++i) {
                    if (hiddenBalls[i] == currentBall) {
                        ballPhysics[i][4] = 1;
                        ballPhysics[i][0] = 3276800;
                        ballPhysics[i][1] = -327680;
                        ballPhysics[i][2] = (randomRange(1, 400) - 200) << 10;
                        ballPhysics[i][3] = 409600;
                        found = true;
                    }
                }
            }

            // The ball counts as not drawn again. chooseBall lowers ballsLeft first for a queue
            // ball that never dropped.
            ++ballsLeft;
        } catch (Exception e) {
        }

    }

    /**
     * Draws a black box with a 2-pixel border around the given area.
     */
    private static void drawBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(254, 199, 84);
        g.fillRect(x - 2, y - 2, width + 4, height + 4);
        g.setGrayScale(0);
        g.fillRect(x, y, width, height);
    }

    private static void drawHeader(Graphics g) {
        int itemSize = BingoScreen.getItemSize(1);
        int y = 64 - (itemSize * 3 >> 1);
        g.setClip(0, 0, 128, 128);
        drawBox(g, 3, y - 2, 122, itemSize * 2 + 4);

        for (int line = 0; line < 2; ++line) {
            int length = BingoScreen.formatText(textBuffer, 0, 17, line + 1);
            BingoScreen.drawTextLine(g, 64, y, 1, textBuffer, 0, length, 0, Graphics.TOP | Graphics.HCENTER);
            y += itemSize;
        }

    }

    /**
     * Slides a text line in from the left, holds it at the centre for 1000 ms of game time, then
     * slides it out to the right. When it leaves, an intro phase advances or rowBonus is cleared.
     * scrollX is the right edge of the text.
     */
    private static void drawResultText(Graphics g, int textId, int variant, int y) {
        g.setClip(0, 0, 128, 128);
        int length = BingoScreen.formatText(textBuffer, 0, textId, variant);
        int width;
        // Text wider than the screen in font 1 is drawn in font 2 instead.
        if ((width = BingoScreen.measureText(1, textBuffer, 0, length)) > 128) {
            width = BingoScreen.measureText(2, textBuffer, 0, length);
            BingoScreen.drawTextAt(scrollX - width, y, 2, textBuffer, 0, length, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            BingoScreen.drawTextAt(scrollX - width, y, 1, textBuffer, 0, length, 1, Graphics.TOP | Graphics.LEFT);
        }

        // slide in, hold for a second, then slide out
        switch (scrollState) {
            case 0:
                scrollX += 8;
                if (scrollX - (width >> 1) >= 64) {
                    scrollX = 64 + (width >> 1);
                    flashTime = frameTime;
                    scrollState = 1;
                }
                break;
            case 1:
                if (frameTime - flashTime > 1000L) {
                    scrollState = 2;
                    return;
                }
                break;
            case 2:
                scrollX += 8;
                if (scrollX - width < 128) {
                    break;
                }

                if (subState == 16384) {
                    setPhase(512);
                } else if (subState == 512) {
                    setPhase(1024);
                } else if (subState == 1024) {
                    restartLevel();
                    setPhase(128);
                    benchmarkPending = true;
                } else if (rowBonus) {
                    rowBonus = false;
                }
        }

    }

    /**
     * Shows the bonus text for the first and second completed rows (variants 0 and 1). The third
     * row sets rowBonus but shows no text here.
     */
    private static void drawRowBonus(Graphics g, int y) {
        if (rowBonus && completedRows < 3) {
            drawResultText(g, 28, completedRows - 1, y);
        }

    }

    /**
     * Divides with rounding in 1/64 units, and returns 0 for a zero divisor. Example: 200 / 3 has
     * a non-zero fraction, so 4266 + 32 = 4298, and shifting right 6 gives 67. 700 / 10 is exact
     * and gives 70.
     */
    public static int divideRounded(int value, int divisor) {
        if (divisor == 0) {
            return 0;
        } else {
            int result;
            // Adds half a unit only when the three fraction bits are non-zero, so exact results
            // are not rounded.
            if (((value << 7) / divisor >> 4 & 7) != 0) {
                result = (value << 6) / divisor;
                result += 32;
            } else {
                result = (value << 6) / divisor;
            }

            return result >> 6;
        }
    }

    /**
     * Shows text 18 in a box when the weighted score reaches the last high-score entry, and text 2
     * otherwise.
     */
    private static void drawStatusBar(Graphics g) {
        int weightedScore = score;
        int itemSize = BingoScreen.getItemSize(1);
        g.setClip(0, 0, 128, 128);
        drawBox(g, 5, 64 - (itemSize >> 1) - 2, 118, itemSize + 4);
        if (BingoScreen.difficulty == 1) {
            weightedScore = score * 2;
        } else if (BingoScreen.difficulty == 2) {
            weightedScore = score * 4;
        }

        if (weightedScore >= BingoScreen.scores[BingoScreen.scores.length - 1]) {
            int length = BingoScreen.formatText(textBuffer, 0, 18, 0);
            BingoScreen.drawTextAt(64, 64 - (itemSize >> 1), 1, textBuffer, 0, length, 1, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        int length = BingoScreen.formatText(textBuffer, 0, 2, 0);
        BingoScreen.drawTextAt(64, 64 - (itemSize >> 1), 1, textBuffer, 0, length, 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clears the screen, fills the background with the alternate colour while consecutive is
     * exactly 5, then draws the panel and the card image inside it.
     */
    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setGrayScale(0);
        g.fillRect(0, 0, 128, 128);
        if (consecutive == 5) {
            g.setColor(10027008);
            g.fillRect(0, 0, 128, 128);
            drawPanel(g);
        } else {
            g.setColor(39168);
            g.fillRect(0, 0, 128, 128);
            drawPanel(g);
        }

        g.drawImage(boardImage, 6, 74, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The card image is drawn at 6, 74, inside the 118 by 40 black area drawn here.
     */
    private static void drawPanel(Graphics g) {
        g.setColor(14727284);
        g.drawImage(centreBar, 0, 37, Graphics.TOP | Graphics.LEFT);
        g.fillRect(3, 72, 122, 44);
        g.setColor(0);
        g.fillRect(5, 74, 118, 40);
    }

    /**
     * Blinks two coloured circles with a label on the left and a mirrored copy on the right. type
     * 0 to 4 picks the colour and the 6-byte buttonLayout entry: width, height, source x, source
     * y, destination x, destination y.
     */
    private static void drawResultBanner(Graphics g, int type, int duration) {
        int[] colors = {568336, 16006152, 16001544, 16289804, 13125828, 428557, 13375744, 13178112, 14511616, 11478954};
        // The timer runs only while a blink is active, and blinkCount goes up once every 2 frames.
        // Example: a duration of 6 lasts 12 frames.
        if (blinkCount != -1) {
            blinkTimer++;
        }

        // Alternate steps shift type to the second colour set (type + 5), then it is shifted back
        // to pick the label.
        if (blinkTimer == 2) {
            blinkTimer = 0;
            blinkCount++;
        }

        // odd blink steps use the alternate colour set
        if ((blinkCount & 1) != 0) {
            type += 5;
        }

        if (blinkCount >= 0 && blinkCount < duration) {
            g.setClip(0, 0, 128, 128);
            g.setColor(colors[type]);
            g.fillArc(5, 43, 25, 25, 0, 360);
            g.fillArc(98, 43, 25, 25, 0, 360);
            if (type > 4) {
                type -= 5;
            }

            int offset = type * 6;
            g.setClip((buttonLayout[offset + 4] & 255) + 0, (buttonLayout[offset + 5] & 255) - 8 + 7,
                    buttonLayout[offset] & 255, buttonLayout[offset + 1] & 255);
            g.drawImage(buttonText, (buttonLayout[offset + 4] & 255) - (buttonLayout[offset + 2] & 255) + 0,
                    (buttonLayout[offset + 5] & 255) - 8 + 7 - (buttonLayout[offset + 3] & 255), Graphics.TOP | Graphics.LEFT);
            // The right-hand label is placed at 128 minus the left x minus the width, mirroring it
            // around the centre.
            g.setClip(128 - (buttonLayout[offset + 4] & 255) - (buttonLayout[offset] & 255) - 0,
                    (buttonLayout[offset + 5] & 255) - 8 + 7,
                    buttonLayout[offset] & 255, buttonLayout[offset + 1] & 255);
            g.drawImage(buttonText,
                    128 - (buttonLayout[offset + 4] & 255) - (buttonLayout[offset + 2] & 255) - (buttonLayout[offset] & 255) - 0,
                    (buttonLayout[offset + 5] & 255) - 8 + 7 - (buttonLayout[offset + 3] & 255), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text textId on the bottom line, anchored at x.
     */
    private static void drawMessage(Graphics g, int textId, int x, int anchor) {
        g.setClip(0, 0, 128, 128);
        int length = BingoScreen.formatText(textBuffer, 0, textId, 0);
        BingoScreen.drawTextLine(g, x, 128, 2, textBuffer, 0, length, 0, anchor);
    }

    /**
     * Draws the score panel and the score. For 6 blink steps after an answer, the panel is
     * highlighted with the pair chosen by feedback.
     */
    private static void drawPlayerScore(Graphics g) {
        int[] colors = new int[]{43520, 65280, 11141120, 16711680};
        g.setClip(2, 0, hudLayout[12], hudLayout[13]);
        g.drawImage(hudImage, 2 - hudLayout[14], 0 - hudLayout[15], Graphics.TOP | Graphics.LEFT);
        if (blinkCount >= 0 && blinkCount < 6 && feedback != -1) {
            int colorIndex;
            if (feedback == 0) {
                colorIndex = 0;
            } else {
                colorIndex = 2;
            }

            if (blink == 0) {
                g.setColor(colors[colorIndex]);
            } else {
                g.setColor(colors[colorIndex + 1]);
            }

            g.fillRect(6, 4, 32, 8);
        }

        drawNumber(g, score, 7, 1, 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the counter panel with one icon for each step of consecutive, 6 pixels apart. Each
     * hudLayout region is width, height, source x and source y.
     */
    private static void drawQueue(Graphics g) {
        g.setClip(2, 0 + hudLayout[7], hudLayout[6], hudLayout[7]);
        g.drawImage(hudImage, 2 - hudLayout[8], 0 + hudLayout[7] - hudLayout[9], Graphics.TOP | Graphics.LEFT);
        int x = 7;
        int y = hudLayout[7] + 4;

        for (int i = 0; i < consecutive; ++i) {
            g.setClip(x, y, hudLayout[0], hudLayout[1]);
            g.drawImage(hudImage, x - (hudLayout[2] & 255), y - hudLayout[3], Graphics.TOP | Graphics.LEFT);
            x += 6;
        }

    }

    /**
     * Animates the current ball landing in the centre. The sprite is gold for 91 and 92, blue for
     * 93, and white for plain numbers. animFrame climbs by animSpeed each frame up to 7, showing
     * part of the bounce sprite, then the whole bounce sprite, then the ball.
     */
    private static void drawSpecialBall(Graphics g) {
        int imageIndex;
        if (currentBall != 91 && currentBall != 92) {
            if (currentBall == 93) {
                imageIndex = 1;
            } else {
                imageIndex = 2;
            }
        } else {
            imageIndex = 0;
        }

        Image bounce;
        // At frame 7 the full ball image is drawn, and drawCurrentBall draws the label over it.
        if (animFrame == 7) {
            g.setClip(0, 0, 128, 128);
            g.drawImage(ballImages[imageIndex], 53, 46, Graphics.TOP | Graphics.LEFT);
        } else {
            switch (imageIndex) {
                case 0:
                    bounce = goldBounce;
                    break;
                case 1:
                    bounce = blueBounce;
                    break;
                default:
                    bounce = whiteBounce;
            }

            // Example: with animSpeed 2, frames 5 to 6 draw the whole bounce sprite and frames 3
            // to 4 draw only its rows 5 to 9.
            if (animFrame >= 7 - animSpeed) {
                g.setClip(0, 0, 128, 128);
                g.drawImage(bounce, 59, 46, Graphics.TOP | Graphics.LEFT);
            } else if (animFrame >= 7 - (animSpeed << 1)) {
                g.setClip(59, 46, 10, 5);
                g.drawImage(bounce, 59, 41, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The landing time is recorded as animStart for reaction timing, and phase 64 then waits
        // for the answer.
        if (subState == 32) {
            animFrame += animSpeed;
            if (animFrame > 7) {
                animFrame = 7;
                animStart = System.currentTimeMillis();
                setPhase(64);
            }
        }

    }

    /**
     * Moves each popup up one row per frame while its timer is above 20. The points popup is on
     * the left and the time popup on the right.
     */
    private static void drawPopups(Graphics g) {
        if (plusTimer > 20) {
            BingoScreen.drawTextLine(g, 10, plusTimer, 2, plusText, 0, plusText.length, 0, Graphics.TOP | Graphics.LEFT);
            --plusTimer;
        }

        if (timeTimer > 20) {
            BingoScreen.drawTextLine(g, 118, timeTimer, 2, timeText, 0, timeText.length, 0, Graphics.TOP | Graphics.RIGHT);
            --timeTimer;
        }

    }

    /**
     * Moves every active ball one frame. It bounces off the x limits 5.0 and 95.0, falls by 0.625
     * per frame, and bounces off the floor at y 5.0 with at least 3.75 upward speed.
     */
    private static void updateBalls() {
        int rightEdge = 6225920;
        int floor = 655360;
        int minBounce = 245760;
        int sinceAction = (int) (frameTime - actionTime);
        boolean bounce = true;
        // Three seconds into phase 8192 the floor is removed, so all balls fall out and
        // updateGameLogic can end the round.
        if (subState == 8192 && sinceAction > 3000) {
            bounce = false;
        }

        for (int i = 0; i < 38; ++i) {
            int[] ball;
            if ((ball = ballPhysics[i])[4] == 1) {
                ball[0] += ball[2];
                if (ball[0] <= 327680) {
                    if (ball[2] < 0) {
                        ball[2] = -ball[2];
                    }
                } else if (ball[0] >= rightEdge && ball[2] > 0) {
                    ball[2] = -ball[2];
                }

                ball[3] -= 40960;
                ball[1] += ball[3];
                // The ball taken in phase 256 is not bounced, so it falls below -5.0 and phase 32
                // begins.
                if (bounce && (subState != 256 || i != selectedBall) && ball[1] <= 327680 && ball[3] < 0) {
                    ball[3] = -ball[3];
                    ball[1] = floor - ball[1];
                    if (ball[3] < minBounce) {
                        ball[3] = minBounce;
                    }
                }
            }
        }

    }

    /**
     * Draws the active balls in the top 38 rows, scaling 16.16 positions to pixels and flipping y
     * so that higher values are nearer the top.
     */
    private static void drawBalls(Graphics g) {
        int[] position = new int[]{0, 0};
        g.setClip(0, 0, 128, 38);

        for (int i = 0; i < 38; ++i) {
            if (ballPhysics[i][4] == 1) {
                int x = ballPhysics[i][0] >> 16;
                int y = ballPhysics[i][1] >> 16;
                position[0] = x * scaleX >> 16;
                position[1] = 39 - (y * scaleY >> 16);
                // Rows 0 to 29 are number balls (white), 30 to 35 hold 91 and 92 (gold), and 36
                // and 37 hold 93 (blue).
                if (i < 30) {
                    g.drawImage(whiteBounce, position[0] - 5, position[1] - 5 - 8 + 7, Graphics.TOP | Graphics.LEFT);
                } else if (i < 36) {
                    g.drawImage(goldBounce, position[0] - 5, position[1] - 5 - 8 + 7, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(blueBounce, position[0] - 5, position[1] - 5 - 8 + 7, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Runs the play phase in subState once per frame. It also finishes the frame-time benchmark
     * that started in phase 4 and ends when the intros are done.
     */
    private static void updateGameLogic() {
        if (startPending) {
            timeStart = System.currentTimeMillis();
            frameCount = 0;
            startPending = false;
        }

        ++frameCount;
        // pick ball timings from the measured frame rate
        if (benchmarkPending) {
            long elapsed = System.currentTimeMillis() - timeStart;
            benchmarkPending = false;
            long fastLimit = 42L;
            long mediumLimit = 60L;
            long slowLimit = 80L;
            // Example: 50 ms per frame falls between 42 and 60, giving a 2000 ms spawn window and
            // animation speed 2. Anything of 80 ms or more turns on lowPerformance and speed 8.
            avgFrameTime = elapsed / frameCount;
            lowPerformance = false;
            if (avgFrameTime < fastLimit) {
                spawnWindow = 5000;
                maxDistance = 100;
                animSpeed = 1;
            } else if (avgFrameTime < mediumLimit && avgFrameTime >= fastLimit) {
                spawnWindow = 2000;
                maxDistance = 100;
                animSpeed = 2;
            } else if (avgFrameTime < slowLimit && avgFrameTime >= mediumLimit) {
                spawnWindow = 300;
                maxDistance = 100;
                animSpeed = 3;
            } else {
                lowPerformance = true;
                spawnWindow = 10;
                maxDistance = 100;
                animSpeed = 8;
            }
        }

        switch (subState) {
            case 1:
            case 32768:
                handleGameOverKey();
                return;
            // Falls through to default after handling the key.
            case 2:
                handleLevelClearedKey();
            default:
                break;
            case 4:
                handleStartKey();
                return;
            case 32:
                handleAction(1);
                return;
            case 64:
                handleAction(2);
                return;
            case 128:
                chooseBall();
                handleAction(1);
                return;
            case 256:
                handleAction(1);
                // The taken ball has left the field once it is below -5.0. Its row is then retired
                // and its drop animation starts.
                if (ballPhysics[selectedBall][1] < -327680) {
                    ballPhysics[selectedBall][4] = 0;
                    setPhase(32);
                }

                return;
            case 512:
            case 1024:
            case 16384:
                handleAction(0);
                return;
            case 2048:
                handleAction(1);
                if (frameTime - actionTime > actionDelay) {
                    setPhase(32);
                }

                return;
            case 4096:
                handleAction(1);
                if (frameTime - actionTime > actionDelay) {
                    setPhase(128);
                }

                return;
            case 8192:
                // After 3 s, waits until every active ball is below -5.0 and the end text has
                // scrolled past the right edge, then enters phase 1 or 2.
                if (frameTime - actionTime > 3000L) {
                    int fallen = 0;
                    int active = 0;

                    for (int i = 0; i < 38; ++i) {
                        if (ballPhysics[i][4] == 1) {
                            ++active;
                            if (ballPhysics[i][1] < -327680) {
                                ++fallen;
                            }
                        }
                    }

                    int width;
                    if (endType == 1) {
                        width = BingoScreen.measureText(1, textBuffer, 0, BingoScreen.formatText(textBuffer, 0, 4, 0));
                    } else {
                        width = BingoScreen.measureText(1, textBuffer, 0, BingoScreen.formatText(textBuffer, 0, 17, 0));
                    }

                    // The width measured here is of the same text that paintState scrolls for this
                    // endType, so the test matches the drawn text.
                    if (fallen >= active && scrollX - width > 128) {
                        setPhase(endType);
                    }
                }
        }

    }

    /**
     * Paints the phase in subState. Ball physics, banner blinking, popups and the time-out check
     * all advance inside these paints, once per frame.
     */
    private static void paintState(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(65280);
        g.fillRect(0, 0, 128, 128);
        switch (subState) {
            // Game over screen. The weighted score decides whether one prompt is shown or two
            // (left and right).
            case 1: {
                int weightedScore = score;
                drawBackground(g);
                drawPlayerScore(g);
                drawStatusBar(g);
                if (BingoScreen.difficulty == 1) {
                    weightedScore = score * 2;
                } else if (BingoScreen.difficulty == 2) {
                    weightedScore = score * 4;
                }

                if (weightedScore >= BingoScreen.scores[BingoScreen.scores.length - 1]) {
                    drawMessage(g, 12, 0, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawMessage(g, 5, 0, Graphics.BOTTOM | Graphics.LEFT);
                    drawMessage(g, 6, 128, Graphics.BOTTOM | Graphics.RIGHT);
                }

                return;
            }
            case 2:
                drawBackground(g);
                drawHeader(g);
                drawMessage(g, 12, 0, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 4:
                drawBackground(g);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 3, 0, Graphics.BOTTOM | Graphics.LEFT);
                return;
            case 32:
                drawBackground(g);
                drawResultBanner(g, resultType, 6);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawMessage(g, 7, 128, Graphics.BOTTOM | Graphics.RIGHT);
                drawPopups(g);
                drawTimer(g);
                drawPlayerScore(g);
                drawQueue(g);
                drawSpecialBall(g);
                drawRowBonus(g, 32);
                return;
            case 64:
                drawBackground(g);
                drawResultBanner(g, resultType, 6);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawMessage(g, 7, 128, Graphics.BOTTOM | Graphics.RIGHT);
                drawPopups(g);
                drawTimer(g);
                drawPlayerScore(g);
                drawQueue(g);
                drawSpecialBall(g);
                drawCurrentBall(g);
                drawRowBonus(g, 32);
                return;
            case 128:
            case 256:
            case 2048:
            case 4096:
                drawBackground(g);
                drawResultBanner(g, resultType, 6);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 8, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawMessage(g, 7, 128, Graphics.BOTTOM | Graphics.RIGHT);
                drawPopups(g);
                drawTimer(g);
                drawPlayerScore(g);
                drawQueue(g);
                drawRowBonus(g, 32);
                return;
            case 512:
                drawBackground(g);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 13, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawResultText(g, 26, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                return;
            case 1024:
                drawBackground(g);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 13, 0, Graphics.BOTTOM | Graphics.LEFT);
                drawResultText(g, 27, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                return;
            // End of round: balls keep moving and falling out while the end text scrolls, and the
            // time-out banner blinks as long as the text lasts.
            case 8192:
                drawBackground(g);
                updateBalls();
                drawBalls(g);
                drawPopups(g);
                drawPlayerScore(g);
                if (endType == 32768) {
                    drawResultText(g, 29, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                    return;
                } else {
                    if (endType == 1) {
                        drawResultBanner(g, 3, 3000);
                        drawResultText(g, 4, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                    } else {
                        drawResultText(g, 17, 0, 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8);
                    }

                    return;
                }
            // Intro with the difficulty title scrolling. A level label and the level number follow
            // it, offset from the title centre by scrollX.
            case 16384: {
                char[] levelChars = new char[]{'A', '/'};
                int textY = 64 - (BingoScreen.getItemSize(1) >> 1) - 4 - 8;
                drawBackground(g);
                updateBalls();
                drawBalls(g);
                drawMessage(g, 13, 0, Graphics.BOTTOM | Graphics.LEFT);
                int centreX = scrollX;
                drawResultText(g, 23, BingoScreen.difficulty, textY);
                int charWidth = BingoScreen.measureText(1, levelChars, 0, 1);
                int titleLength = BingoScreen.formatText(textBuffer, 0, 23, BingoScreen.difficulty);
                int titleWidth = BingoScreen.measureText(1, textBuffer, 0, titleLength);
                int labelLength = BingoScreen.formatText(textBuffer, 0, 24, 0);
                // Places the label so that the label and a level number of level / 10 + 2
                // characters sit centred under the title.
                int labelX = centreX - (titleWidth >> 1) - (charWidth * (level / 10 + 2) + BingoScreen.measureText(1, textBuffer, 0, labelLength) >> 1);
                int labelY = textY + (BingoScreen.getItemSize(0) + 2);
                BingoScreen.drawTextAt(labelX, labelY, 1, textBuffer, 0, labelLength, 1, Graphics.VCENTER | Graphics.LEFT);
                drawNumber(g, level, labelX + charWidth * (2 + labelLength), labelY, 1, 1, Graphics.VCENTER | Graphics.LEFT);
                return;
            }
            case 32768:
                drawBackground(g);
                drawPlayerScore(g);
                drawStatusBar(g);
                drawMessage(g, 12, 0, Graphics.BOTTOM | Graphics.LEFT);
        }

    }
}
