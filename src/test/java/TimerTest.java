import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimerTest extends MidletTest {

	/**
	 * Wrong answers cost time, 5 s for a rejected gold 91 and 10 s for the others, until the
	 * round time runs out; the round then ends in game over.
	 */
	private static void runOutOfTime() throws Exception {
		int phase;
		do {
			int ball = ball();
			long boardStartTime = number(GameCanvas.class, "boardStartTime");
			phase = answer(false);
			assertEquals(boardStartTime - (ball == 91 ? 5000 : 10000), number(GameCanvas.class, "boardStartTime"));
		} while(phase != 8192);
		assertEquals(1, number(GameCanvas.class, "endType"));
		waitFor(() -> GameCanvas.subState == 1, 20000);
	}

	@Test
	public void timeOutEndsTheRoundAndALowScoreReplaysOrShowsTheTable() throws Exception {
		startAtMainMenu();
		startRound();
		runOutOfTime();
		assertEquals(0, GameCanvas.score);
		press(SELECT);
		skipIntro();
		assertEquals(1, GameCanvas.level);
		runOutOfTime();
		press(RIGHT_SOFT);
		waitForStage(1, 10);
		assertEquals(123456, BingoScreen.scores[0]);
		assertEquals(50, BingoScreen.scores[9]);
	}
}
