import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MainMenuTest extends MidletTest {

	private static int selected() throws Exception {
		return ((Integer)field(BingoScreen.class, "progress")).intValue();
	}

	@Test
	public void upAndDownMoveTheSelectionAndExitSavesAndEnds() throws Exception {
		startAtMainMenu();
		assertEquals(0, selected());
		press(DOWN);
		press(DOWN);
		assertEquals(2, selected());
		press(UP);
		assertEquals(1, selected());
		for(int i = 0; i < 5; i++)
			press(DOWN);
		assertEquals(6, selected());
		press(SELECT);
		waitFor(() -> GameCanvas.thread == null, 5000);
		assertEquals(9, GameCanvas.state);
		assertEquals(0, record()[1]);
	}
}
