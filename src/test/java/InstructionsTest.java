/*
 * Opens Instructions, the fifth item, and checks that the wrapped text is longer than a page. Down
 * moves scrollOffset by one whole page, and up moves it back to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest extends MidletTest {

	@Test
	public void downAndUpPageTheWrappedText() throws Exception {
		startAtMainMenu();
		for(int i = 0; i < 4; i++)
			press(DOWN);
		press(SELECT);
		waitForStage(1, 0);
		waitFor(() -> number(BingoScreen.class, "lineCount") > 0, 2000);
		long page = number(BingoScreen.class, "linesPerPage");
		assertTrue(number(BingoScreen.class, "lineCount") > page);
		press(DOWN);
		assertEquals(page, number(BingoScreen.class, "scrollOffset"));
		press(UP);
		assertEquals(0, number(BingoScreen.class, "scrollOffset"));
		press(RIGHT_SOFT);
		waitForStage(1, 1);
	}
}
