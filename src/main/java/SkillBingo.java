import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows GameCanvas and runs its thread. screen holds the Display while the MIDlet is
 * active, and the game loop plays only while it is set.
 */
public final class SkillBingo extends MIDlet {
	public static Display screen;
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null)
			canvas = new GameCanvas(this);
		screen = Display.getDisplay(this);
		screen.setCurrent(canvas);
		canvas.startThread();
	}

	protected void pauseApp() {
		screen = null;
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopThread();
	}

	public void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
}
