/*
 * Opens High scores, the fourth item, and checks each of the ten rows. Each row is three entries
 * of text 255 at 3 * row: the name, the score and the level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest extends MidletTest {

	@Test
	public void tableShowsTenRowsOfNameScoreAndLevel() throws Exception {
		startAtMainMenu();
		for(int i = 0; i < 3; i++)
			press(DOWN);
		press(SELECT);
		waitForStage(1, 10);
		byte[][] names = (byte[][])field(BingoScreen.class, "initialNames");
		for(int row = 0; row < 10; row++) {
			assertEquals(new String(names[row], "ISO-8859-1"), entry(3 * row));
			assertEquals(String.valueOf(BingoScreen.scores[row]), entry(3 * row + 1));
			assertEquals(String.valueOf(BingoScreen.scoreLevels[row]), entry(3 * row + 2));
		}
		// With fresh records the top score is 123456.
		assertEquals("123456", entry(1));
		press(RIGHT_SOFT);
		waitForStage(1, 1);
	}
}
