import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionsTest extends MidletTest {

	private static int value(String name) throws Exception {
		return ((Integer)field(BingoScreen.class, name)).intValue();
	}

	@Test
	public void downAndUpPageTheWrappedText() throws Exception {
		startAtMainMenu();
		for(int i = 0; i < 4; i++)
			press(DOWN);
		press(SELECT);
		waitForStage(1, 0);
		waitFor(() -> value("lineCount") > 0, 2000);
		int page = value("linesPerPage");
		assertTrue(value("lineCount") > page);
		press(DOWN);
		assertEquals(page, value("scrollOffset"));
		press(UP);
		assertEquals(0, value("scrollOffset"));
		press(RIGHT_SOFT);
		waitForStage(1, 1);
	}
}
