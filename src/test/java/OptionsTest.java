/*
 * Opens Options, the third item, and turns sound and vibration on with right. Back saves them to
 * record bytes 1 and 173.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends MidletTest {

	@Test
	public void soundAndVibrationAreSavedOnLeaving() throws Exception {
		startAtMainMenu();
		press(DOWN);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 2);
		assertEquals(0, BingoScreen.varValues[0]);
		press(RIGHT);
		assertEquals(1, BingoScreen.soundSetting);
		assertTrue(GameCanvas.isSoundEnabled());
		press(DOWN);
		press(RIGHT);
		assertEquals(1, BingoScreen.vibrationSetting);
		press(RIGHT_SOFT);
		waitForStage(1, 1);
		byte[] record = record();
		assertEquals(1, record[1]);
		assertEquals(1, record[173]);
	}
}
