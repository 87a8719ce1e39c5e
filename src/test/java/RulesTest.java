/*
 * divideRounded rounds to the nearest whole number, halves up, so 700 / 9 = 77.8 gives 78. A zero
 * divisor gives 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {

	@Test
	public void divideRoundedRoundsHalvesUpAndTakesZeroForNoAnswers() {
		assertEquals(78, GameCanvas.divideRounded(700, 9));
		assertEquals(1, GameCanvas.divideRounded(1, 2));
		assertEquals(33, GameCanvas.divideRounded(100, 3));
		assertEquals(0, GameCanvas.divideRounded(5, 0));
	}
}
