/*
 * Scores at least 500 with right answers, then answers wrongly until the round ends, and enters
 * the name "ca-" by multi-tap on the 2 key. Checks the name in the table row holding that score
 * and in the saved record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest extends MidletTest {

	@Test
	public void qualifyingScoreIsNamedAndKeptInTheTable() throws Exception {
		startAtMainMenu();
		startRound();
		while(GameCanvas.score < 500)
			assertEquals(64, answer(true));
		// 8192 is the phase that answer returns at the end of the round.
		while(answer(false) != 8192)
			;
		waitFor(() -> GameCanvas.subState == 1, 20000);
		int score = GameCanvas.score;
		press(SELECT);
		waitForStage(1, 9);
		waitFor(() -> BingoScreen.nameReady, 2000);
		press('2');
		press('2');
		// The pause lets the pending multi-tap letter be taken before the next press.
		Thread.sleep(1200);
		assertEquals("b_", entry(0).trim().replace("\0", ""));
		press('2');
		press(LEFT);
		press('2');
		assertEquals('a', MultiTapInput.buffer[0]);
		press('2');
		press('2');
		Thread.sleep(1200);
		assertEquals('c', MultiTapInput.buffer[0]);
		press('2');
		press('*');
		assertEquals("ca-", entry(0).trim().replace("\0", ""));
		press(DOWN);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 10);
		int row = 0;
		while(BingoScreen.scores[row] != score)
			row++;
		assertTrue(row < 10);
		assertEquals("ca-", entry(3 * row).trim());
		press(RIGHT_SOFT);
		waitForStage(1, 1);
		byte[] record = record();
		assertEquals('c', record[2 + 40 + row * 12 + 3]);
	}
}
