/*
 * After start the game thread runs, and its first new state is 3 with nextScreen 2. All four
 * sounds are loaded, and the sound prompt, menu 2 stage 1, appears on the shown canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletTest {

	@Test
	public void showsGameCanvasWhichLoadsTheSoundPrompt() throws Exception {
		start();
		assertNotNull(GameCanvas.thread);
		waitFor(() -> GameCanvas.state != 0, 10000);
		assertEquals(3, GameCanvas.state);
		assertEquals(2, GameCanvas.nextScreen);
		Object[] sounds = (Object[])field(GameCanvas.class, "sounds");
		for(int i = 0; i < 4; i++)
			assertNotNull(sounds[i]);
		waitForStage(2, 1);
		assertTrue(canvas.isShown());
	}
}
