import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest extends MidletTest {

	private static int correctCount() throws Exception {
		return ((Integer)field(GameCanvas.class, "correctCount")).intValue();
	}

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
			int correct = correctCount();
			long bonusTime = bonusTime();
			if(cell >= 0 && !accepted) {
				press(RIGHT);
				assertTrue(((boolean[])field(GameCanvas.class, "revealedCells"))[cell]);
				assertTrue(GameCanvas.score >= score + 61);
				accepted = true;
			} else if(cell < 0 && ball <= 90 && !rejected) {
				press(LEFT);
				assertEquals(correct + 1, correctCount());
				assertEquals(bonusTime, bonusTime());
				rejected = true;
			} else if(cell < 0 && ball <= 90 && !wrong) {
				press(RIGHT);
				assertEquals(correct, correctCount());
				assertEquals(bonusTime - 10000, bonusTime());
				wrong = true;
			} else
				answer(true);
			waitFor(() -> GameCanvas.logoStep == 64, 20000);
		}
	}
}
