/*
 * Checks that the About screen of the built JAR shows the version digits 1, 0, 0. The emulator
 * runs the JAD on its own thread, the test polls the emulator's private context map for the
 * MIDlet, and it loads GameCanvas and BingoScreen through that MIDlet's class loader. It then
 * walks the sound prompt, the logos and the main menu with keys sent by reflection. Each wait and
 * check reads the fields of those loaded classes by name.
 */
import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Started from the built JAD, so the MIDlet's classes come from the JAR, through the emulator's
 * class loader, and are reached by reflection.
 */
public class AboutTest extends MidletTest {
	/**
	 * All three are null until the test sets them: midlet in its first wait, then game and screen
	 * from the MIDlet's loader.
	 */
	private static MIDlet midlet;
	private static Class<?> game;
	private static Class<?> screen;

	/** The SkillBingo MIDlet among those the emulator keeps, or null before it starts. */
	private static MIDlet startedMidlet() throws Exception {
		// The map is private and static, so it is read with a null target; its keys are copied
		// first, and a change during the copy returns null so the caller's wait polls again.
		Field contexts = MIDletBridge.class.getDeclaredField("midletContexts");
		contexts.setAccessible(true);
		try {
			for(Object started : new ArrayList<Object>(((Map<?, ?>)contexts.get(null)).keySet()))
				if(started.getClass().getName().equals("SkillBingo"))
					return (MIDlet)started;
		} catch(ConcurrentModificationException e) {
		}
		return null;
	}

	private static void waitForJarStage(int menu, int stage) throws Exception {
		// Does the same wait as MidletTest.waitForStage, reading each field by name from the JAR's
		// classes.
		waitFor(() -> number(game, "state") == 4 && number(screen, "menuNumber") == menu && number(screen, "stage") == stage
				&& number(screen, "selectedActionPos") > 0, 20000);
	}

	/** The Display that the MIDlet itself holds. */
	private static Display screen(MIDlet midlet) throws Exception {
		return (Display)field(midlet.getClass(), "screen");
	}

	private static void key(int keyCode) throws Exception {
		Object canvas = screen(midlet).getCurrent();
		// Unlike press, the wait for keyAction fails the test if the game has not taken the key
		// within a second.
		waitFor(() -> sleeping((Thread)field(game, "thread")), 1000);
		game.getMethod("keyPressed", int.class).invoke(canvas, keyCode);
		waitFor(() -> number(game, "keyAction") == 0, 1000);
		Thread.sleep(40);
		game.getMethod("keyReleased", int.class).invoke(canvas, keyCode);
		Thread.sleep(40);
	}

	@Test
	public void aboutShowsTheMidletVersionDigits() throws Exception {
		// An in-memory record store gives every run fresh records.
		new Thread(() -> Headless.main(new String[] {"--rms", "memory", "target/skillbingo.jad"})).start();
		waitFor(() -> (midlet = startedMidlet()) != null, 20000);
		waitFor(() -> screen(midlet) != null && screen(midlet).getCurrent() != null, 20000);
		game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
		screen = midlet.getClass().getClassLoader().loadClass("BingoScreen");
		waitForJarStage(2, 1);
		key(SELECT);
		waitFor(() -> number(game, "state") == 2, 5000);
		key(SELECT);
		waitForJarStage(1, 1);
		// Five downs move the selection from New game to About, the sixth main menu item.
		for(int i = 0; i < 5; i++)
			key(DOWN);
		key(SELECT);
		waitForJarStage(1, 4);
		int[] values = (int[])field(screen, "varValues");
		// These are the variables that the About text shows as "Version {v200}.{v201}.{v202}".
		assertArrayEquals(new int[] {1, 0, 0}, new int[] {values[200], values[201], values[202]});
	}
}
