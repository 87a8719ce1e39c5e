import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LevelClearTest extends MidletTest {

	@Test
	public void clearedLevelShowsStatisticsAndTheNextLevelCanBeContinued() throws Exception {
		startAtMainMenu();
		startRound();
		// Right answers to the specials: a gold 91 adds to the run, a blue 93 adds 15 s, and five
		// gold balls in a row add 500.
		int phase;
		do {
			int ball = ball();
			long boardStartTime = number(GameCanvas.class, "boardStartTime");
			int run = GameCanvas.consecutive;
			int bonus = GameCanvas.stats[9];
			phase = answer(true);
			assertEquals(boardStartTime + (ball == 93 ? 15000 : 0), number(GameCanvas.class, "boardStartTime"));
			assertEquals(ball == 91 ? run + 1 : run, GameCanvas.consecutive);
			if(ball == 91)
				assertEquals(bonus + (run == 4 ? 500 : 0), GameCanvas.stats[9]);
		} while(phase != 8192);
		assertEquals(2, number(GameCanvas.class, "endType"));
		waitFor(() -> GameCanvas.subState == 2, 20000);
		int score = GameCanvas.score;
		int balls = GameCanvas.stats[0];
		assertEquals(2, GameCanvas.level);
		assertEquals(100, GameCanvas.stats[1]);

		press(SELECT);
		waitFor(() -> GameCanvas.state == 13 && BingoScreen.stage == 1 && shown(), 2000);
		assertEquals(balls, BingoScreen.varValues[0]);
		assertEquals(100, BingoScreen.varValues[1]);
		press(SELECT);
		waitFor(() -> BingoScreen.stage == 2 && shown(), 2000);
		assertEquals(score, BingoScreen.varValues[10]);
		assertTrue(BingoScreen.varValues[0] >= 0 && BingoScreen.varValues[0] <= 12);
		press(SELECT);
		skipIntro();
		assertEquals(2, GameCanvas.level);
		assertEquals(score, GameCanvas.score);

		// Quitting to the main menu asks to continue: yes resumes the saved level and score.
		press('0');
		waitFor(() -> GameCanvas.state == 7 && shown(), 2000);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 11);
		press(SELECT);
		waitFor(() -> GameCanvas.state == 6 && GameCanvas.subState == 4, 20000);
		assertEquals(2, GameCanvas.level);
		assertEquals(score, GameCanvas.score);

		// No clears the saved game and shows the main menu.
		press(SELECT);
		waitFor(() -> GameCanvas.subState == 16384, 2000);
		press('0');
		waitFor(() -> GameCanvas.state == 7 && shown(), 2000);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 11);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 1);
		assertFalse(BingoScreen.continuing);
	}
}
