import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundPromptTest extends MidletTest {

	@Test
	public void promptSavesTheSoundChoiceAndLeadsThroughTheLogosToTheMainMenu() throws Exception {
		start();
		waitForStage(2, 1);
		assertEquals(0, BingoScreen.varValues[0]);
		press(RIGHT);
		assertEquals(1, BingoScreen.varValues[0]);
		press(RIGHT);
		assertEquals(0, BingoScreen.varValues[0]);
		press(LEFT);
		assertEquals(1, BingoScreen.varValues[0]);
		press(SELECT);
		waitFor(() -> GameCanvas.state == 2, 5000);
		long logosStart = System.currentTimeMillis();
		assertTrue(GameCanvas.isSoundEnabled());
		assertEquals(1, record()[1]);
		// The label over the progress bar is menu 2's text 0 in its font 2, whose line step is 7,
		// drawn as menu 2 is left.
		assertEquals(7, number(BingoScreen.class, "labelHeight"));

		waitFor(() -> GameCanvas.subState == 1, 4000);
		assertTrue(System.currentTimeMillis() - logosStart >= 2000);
		press(SELECT);
		assertEquals(1, GameCanvas.nextScreen);
		waitForStage(1, 1);
	}
}
