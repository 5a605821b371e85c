/*
 * Links the MIDlet lifecycle to one GameScreen2: startApp shows and starts it, pauseApp hides it,
 * and destroyApp destroys it before telling the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gameMIDlet extends MIDlet {
	public static gameMIDlet instance;

	private GameScreen2 screen;

	public gameMIDlet() {
		instance = this;
		screen = new GameScreen2(this);
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(screen);
		screen.showNotify();
		screen.start();
	}

	public void pauseApp() {
		try {
			screen.hideNotify();
		}
		catch (Exception e) {
		}
	}

	public void destroyApp(boolean unconditional) {
		if (screen != null) {
			try {
				screen.destroy();
				screen = null;
			}
			catch (Exception e) {
			}
		}
		try {
			// This runs even if destroying the screen threw.
			notifyDestroyed();
		}
		catch (Exception e) {
		}
	}
}
