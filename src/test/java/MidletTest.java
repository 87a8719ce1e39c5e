import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts SkillBingo in MicroEmulator, in-process and headless, and plays it through
 * GameCanvas.keyPressed as a player presses the keys.
 */
public abstract class MidletTest {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	protected static GameCanvas canvas;

	public interface Condition {
		boolean holds() throws Exception;
	}

	protected static void start() throws Exception {
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "SkillBingo"})).start();
		waitFor(() -> SkillBingo.screen != null && SkillBingo.screen.getCurrent() instanceof GameCanvas, 20000);
		canvas = (GameCanvas)SkillBingo.screen.getCurrent();
	}

	/** Starts the MIDlet, answers the sound prompt with select and skips the logos. */
	protected static void startAtMainMenu() throws Exception {
		start();
		waitForStage(2, 1);
		press(SELECT);
		waitFor(() -> GameCanvas.state == 2, 5000);
		press(SELECT);
		waitForStage(1, 1);
	}

	protected static void waitForStage(int menu, int stage) throws Exception {
		waitFor(() -> GameCanvas.state == 4 && BingoScreen.menuNumber == menu && BingoScreen.stage == stage && shown(), 20000);
	}

	/** Whether the menu stage has been painted once, which makes its selected item take keys. */
	protected static boolean shown() throws Exception {
		return number(BingoScreen.class, "selectedActionPos") > 0;
	}

	/**
	 * Presses while the game loop sleeps between frames, since a key that lands while a frame
	 * reads and clears keyAction is lost, and holds it until the game has taken it, a second at
	 * most, as a player would.
	 */
	protected static void press(int keyCode) throws Exception {
		waitFor(() -> sleeping(GameCanvas.thread), 1000);
		canvas.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 1000;
		while(GameCanvas.keyAction != 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		Thread.sleep(40);
		canvas.keyReleased(keyCode);
		Thread.sleep(40);
	}

	protected static boolean sleeping(Thread loop) {
		return loop == null || loop.getState() == Thread.State.TIMED_WAITING;
	}

	protected static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while(!condition.holds()) {
			if(System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(5);
		}
	}

	/** A static field of the game, private ones too. */
	protected static Object field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** From the main menu: New game, the start prompt, then the intro texts. */
	protected static void startRound() throws Exception {
		press(SELECT);
		waitFor(() -> GameCanvas.state == 6 && GameCanvas.subState == 4, 20000);
		press(SELECT);
		skipIntro();
	}

	/** Skips the level intro texts with the left soft key and waits for the first ball. */
	protected static void skipIntro() throws Exception {
		waitFor(() -> GameCanvas.subState == 16384, 5000);
		press(LEFT_SOFT);
		waitFor(() -> GameCanvas.subState == 512, 5000);
		press(LEFT_SOFT);
		waitFor(() -> GameCanvas.subState == 1024, 5000);
		press(LEFT_SOFT);
		waitFor(() -> GameCanvas.subState == 64, 20000);
	}

	protected static int ball() throws Exception {
		return (int)number(GameCanvas.class, "currentBall");
	}

	/** The card cell that holds the number, or -1. */
	protected static int cell(int number) throws Exception {
		int[] grid = (int[])field(GameCanvas.class, "grid");
		for(int i = 0; i < grid.length; i++)
			if(grid[i] == number)
				return i;
		return -1;
	}

	/**
	 * Answers the ball on show, rightly or wrongly, then waits for the next ball or the end of
	 * the round, and returns the phase.
	 */
	protected static int answer(boolean rightly) throws Exception {
		int ball = ball();
		boolean accept = cell(ball) >= 0 || ball == 91 || ball == 93;
		press(accept == rightly ? RIGHT : LEFT);
		waitFor(() -> GameCanvas.subState == 64 || GameCanvas.subState == 8192, 20000);
		return GameCanvas.subState;
	}

	/** An entry of text 255, which the high score table and the name entry build. */
	protected static String entry(int entry) {
		char[] text = new char[32];
		return new String(text, 0, BingoScreen.formatText(text, 0, 255, entry));
	}

	/** A number in a static field of the game. */
	protected static long number(Class<?> type, String name) throws Exception {
		return ((Number)field(type, name)).longValue();
	}

	/** The one record that BingoScreen.saveRecords writes. */
	protected static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("SkillBallBingo", false);
		byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		return data;
	}
}
