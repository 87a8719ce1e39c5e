/*
 * Plays until three cases have been seen. A ball on the card is accepted, which marks its cell and
 * adds at least 61 points. An off-card ball is rejected, which counts as correct and keeps the
 * time. An off-card ball is accepted, which costs 10 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest extends MidletTest {

	@Test
	public void cardNumbersAreAcceptedAndOthersRejected() throws Exception {
		startAtMainMenu();
		startRound();
		assertEquals(1, GameCanvas.level);
		boolean accepted = false, rejected = false, wrong = false;
		while(!accepted || !rejected || !wrong) {
			int ball = ball();
			int cell = cell(ball);
			int score = GameCanvas.score;
			long correct = number(GameCanvas.class, "correctCount");
			long boardStartTime = number(GameCanvas.class, "boardStartTime");
			if(cell >= 0 && !accepted) {
				press(RIGHT);
				assertTrue(((boolean[])field(GameCanvas.class, "cellMarked"))[cell]);
				assertTrue(GameCanvas.score >= score + 61);
				accepted = true;
			} else if(cell < 0 && ball <= 90 && !rejected) {
				press(LEFT);
				assertEquals(correct + 1, number(GameCanvas.class, "correctCount"));
				assertEquals(boardStartTime, number(GameCanvas.class, "boardStartTime"));
				rejected = true;
			} else if(cell < 0 && ball <= 90 && !wrong) {
				press(RIGHT);
				assertEquals(correct, number(GameCanvas.class, "correctCount"));
				// Moving the start 10000 ms earlier takes 10 seconds off the time left.
				assertEquals(boardStartTime - 10000, number(GameCanvas.class, "boardStartTime"));
				wrong = true;
			} else
				answer(true);
			waitFor(() -> GameCanvas.subState == 64, 20000);
		}
	}
}
