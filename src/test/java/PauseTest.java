import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest extends MidletTest {

	@Test
	public void pauseFreezesTheRoundTimeAndResumesOrQuits() throws Exception {
		startAtMainMenu();
		startRound();
		press('2');
		assertEquals(6, GameCanvas.state);
		press('0');
		waitFor(() -> GameCanvas.state == 7 && shown(), 2000);
		assertEquals(3, BingoScreen.menuNumber);
		assertEquals(0, BingoScreen.stage);
		long paused = number(GameCanvas.class, "frameTime");
		Thread.sleep(1000);
		press(SELECT);
		waitFor(() -> GameCanvas.state == 6, 2000);
		Thread.sleep(100);
		long elapsed = number(GameCanvas.class, "frameTime") - paused;
		// Round time runs on from where it stopped: the second in the pause is not counted.
		assertTrue(elapsed < 900);

		// Another screen hiding the canvas, as a call would, pauses the round too.
		SkillBingo.screen.setCurrent(new Form("Call"));
		waitFor(() -> GameCanvas.state == 7, 2000);
		SkillBingo.screen.setCurrent(canvas);
		waitFor(() -> canvas.isShown() && shown(), 2000);
		press(SELECT);
		waitFor(() -> GameCanvas.state == 6, 2000);

		press(UP);
		waitFor(() -> GameCanvas.state == 7 && shown(), 2000);
		press(DOWN);
		press(SELECT);
		waitForStage(1, 1);
	}
}
