import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest extends MidletTest {

	@Test
	public void difficultyIsSetKeptInTheRecordsAndReadBackOnTheNextStart() throws Exception {
		startAtMainMenu();
		press(DOWN);
		press(SELECT);
		waitForStage(1, 3);
		press(RIGHT);
		assertEquals(1, BingoScreen.difficulty);
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, BingoScreen.difficulty);
		press(RIGHT_SOFT);
		waitForStage(1, 1);

		// On hard the queue skips 10 opening balls, none of them on the card.
		startRound();
		assertEquals(10, number(GameCanvas.class, "queueStart"));
		press('0');
		waitFor(() -> GameCanvas.state == 7 && shown(), 2000);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 1);
		for(int i = 0; i < 6; i++)
			press(DOWN);
		press(SELECT);
		waitFor(() -> GameCanvas.thread == null, 5000);
		assertEquals(2, record()[172]);

		// The next start builds a BingoScreen, which reads the records back.
		BingoScreen.difficulty = 0;
		BingoScreen.scores[0] = 0;
		new BingoScreen();
		assertEquals(2, BingoScreen.difficulty);
		assertEquals(123456, BingoScreen.scores[0]);
	}
}
