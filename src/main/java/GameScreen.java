/*
 * A double-buffered game canvas that waits for its off-screen Graphics, turns two soft-key
 * commands into key presses, and redraws through a drawFrame hook that subclasses override;
 * repaintFrame draws into the shared buffer and then flushes it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// ========================================================
//  Base game surface — GameCanvas subclass.
// ========================================================
public class GameScreen extends GameCanvas implements CommandListener {

    /**
     * Read elsewhere as a 1-based index (tempoLevel - 1) into RhythmEngine.tempoScale, so it must
     * stay between 1 and 12.
     */
    public static int tempoLevel = 3;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Static, so every instance draws into the same buffer.
     */
    private static Graphics graphics;
    public static boolean paused = false;
    private static Command leftCommand;
    private static Command rightCommand;

    static {
        // Both commands have empty labels and are told apart only by identity in commandAction.
        leftCommand = new Command("", Command.OK, 1);
        rightCommand = new Command("", Command.SCREEN, 2);
    }

    public GameScreen() {
        super(false);
        // Polls every 50 ms until getGraphics returns a buffer; an interrupt is ignored and the
        // loop keeps waiting.
        while (true) {
            graphics = getGraphics();
            if (graphics != null) {
                break;
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {}
        }
    }

    public final void addCommands() {
        addCommand(leftCommand);
        addCommand(rightCommand);
        setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable dsp) {
        // While paused, the two commands swap the soft-key code they send: leftCommand sends
        // leftSoftKey normally but rightSoftKey when paused.
        if (cmd == leftCommand) {
            if (!paused) {
                keyPressed(GameScreen2.leftSoftKey);
            } else {
                keyPressed(GameScreen2.rightSoftKey);
            }
        } else if (cmd == rightCommand) {
            if (paused) {
                keyPressed(GameScreen2.leftSoftKey);
            } else {
                keyPressed(GameScreen2.rightSoftKey);
            }
        }
    }

    /**
     * Does nothing here; subclasses draw their frame.
     */
    public void drawFrame(Graphics gc) {
    }

    public final void repaintFrame() {
        // Retries getGraphics and skips the frame if it is still null, so drawFrame never receives
        // null.
        if (graphics == null) {
            graphics = getGraphics();
            if (graphics == null) {
                return;
            }
        }
        drawFrame(graphics);
        flushGraphics();
    }
}
