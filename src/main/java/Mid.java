/*
 * Starts the game as a MIDlet by building the Game canvas and making it current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
	public static Mid ins;
	private GameCanvas canvas;

	protected void startApp() {
		ins = this;
		// The null check stops a resume after a pause from building a second canvas.
		if (canvas == null) {
			canvas = new Game();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
