/*
 * A base canvas that turns its two soft commands into keyPressed calls with GameScreen2's soft-key
 * codes, and leaves drawing to an overridable drawScene.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends Canvas implements CommandListener {
	public static int MARGIN = 3;
	public static int SCREEN_WIDTH = 176;
	public static int SCREEN_HEIGHT = 208;
	public static boolean swapKeys = false;

	private static Command okCommand = new Command("", Command.OK, 1);
	private static Command screenCommand = new Command("", Command.SCREEN, 2);

	public final void setupCommands() {
		addCommand(okCommand);
		addCommand(screenCommand);
		setCommandListener(this);
	}

	/**
	 * The OK command sends the left soft key unless swapKeys is set, in which case it falls
	 * through to the right key; the screen command does the reverse, and any other command is
	 * ignored.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == okCommand) {
			if (!swapKeys) {
				keyPressed(GameScreen2.leftSoftKey);
				return;
			}
		}
		else if (c == screenCommand) {
			if (swapKeys) {
				keyPressed(GameScreen2.leftSoftKey);
				return;
			}
		}
		else return;
		keyPressed(GameScreen2.rightSoftKey);
	}

	public void paint(Graphics g) {
		drawScene(g);
	}

	public void drawScene(Graphics g) {
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so the scene is drawn before refresh
	 * returns.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
	}
}
