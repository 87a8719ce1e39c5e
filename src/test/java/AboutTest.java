import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Started from the built JAD, so the MIDlet's classes come from the JAR, through its class loader. */
public class AboutTest {
	private Class<?> game;
	private Class<?> screen;
	private Object canvas;

	private int get(Class<?> type, String name) throws Exception {
		return type.getField(name).getInt(null);
	}

	private void waitForStage(int menu, int stage) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while(get(game, "state") != 4 || get(screen, "menuNumber") != menu || get(screen, "stage") != stage) {
			if(System.currentTimeMillis() > end)
				fail("timed out waiting for menu " + menu + " stage " + stage);
			Thread.sleep(5);
		}
	}

	private void press(int keyCode) throws Exception {
		game.getMethod("keyPressed", int.class).invoke(canvas, keyCode);
		Thread.sleep(120);
		game.getMethod("keyReleased", int.class).invoke(canvas, keyCode);
		Thread.sleep(80);
	}

	@Test
	public void aboutShowsTheMidletVersionDigits() throws Exception {
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "target/skillbingo.jad"})).start();
		while(MIDletBridge.getCurrentMIDlet() == null || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null)
			Thread.sleep(10);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
		screen = midlet.getClass().getClassLoader().loadClass("BingoScreen");
		canvas = Display.getDisplay(midlet).getCurrent();
		waitForStage(2, 1);
		press(MidletTest.SELECT);
		while(get(game, "state") != 2)
			Thread.sleep(5);
		press(MidletTest.SELECT);
		waitForStage(1, 1);
		for(int i = 0; i < 5; i++)
			press(MidletTest.DOWN);
		press(MidletTest.SELECT);
		waitForStage(1, 4);
		int[] values = (int[])screen.getField("varValues").get(null);
		assertArrayEquals(new int[] {1, 0, 0}, new int[] {values[200], values[201], values[202]});
	}
}
