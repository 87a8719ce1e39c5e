/*
 * Moves the main menu selection down and up, then picks Exit, the seventh item. The test waits for
 * the game thread to end in state 9 and checks that record byte 1 holds the sound choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MainMenuTest extends MidletTest {

	@Test
	public void upAndDownMoveTheSelectionAndExitSavesAndEnds() throws Exception {
		startAtMainMenu();
		assertEquals(0, number(BingoScreen.class, "selectedItem"));
		press(DOWN);
		press(DOWN);
		assertEquals(2, number(BingoScreen.class, "selectedItem"));
		press(UP);
		assertEquals(1, number(BingoScreen.class, "selectedItem"));
		for(int i = 0; i < 5; i++)
			press(DOWN);
		assertEquals(6, number(BingoScreen.class, "selectedItem"));
		press(SELECT);
		waitFor(() -> GameCanvas.thread == null, 5000);
		assertEquals(9, GameCanvas.state);
		// The prompt was answered with select, so the sound setting stays Off, which is 0.
		assertEquals(0, record()[1]);
	}
}
