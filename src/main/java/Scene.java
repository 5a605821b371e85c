import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ========================================================
//  Scene — the highway's view transforms and the sprites.
//  Sprite set N is the image /i/N.png: its frames side by side.
// ========================================================
public final class Scene {

    public int brightness = 100;
    private int scroll = 0;
    private Image[] images = new Image[25];
    /**
     * Frames per sprite set, indexed by set. drawSprite and drawSegment divide by this, so only
     * sets with a nonzero count may be drawn.
     */
    private static final int[] frameCounts = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            5, 35, 0, 2, 10, 4, 4, 4, 0, 0, 0, 4, 3 };
    // sin of 0, 10 .. 90 degrees
    private static final int[] sines = {
            0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024 };

    // ----------------------------------------------------------
    private static int[][] identity() {
        // Starts from zeros, so every entry off the diagonal is 0 and the diagonal holds
        // Interpolator.ONE.
        int[][] m = new int[4][4];
        for (int i = 0; i < 4; i++) {
            m[i][i] = Interpolator.ONE;
        }
        return m;
    }

    // ----------------------------------------------------------
    private static int sin(int degrees) {
        // Wraps any angle into 0..359 and truncates to tens: -30 gives 330 and index 33, and 45
        // gives index 4, that is 40 degrees. The sines table is scaled so that sin 90 is 1024.
        int a = ((degrees % 360) + 360) % 360 / 10;
        if (a > 18) {
            // Uses sin(x) = -sin(x - 180): index 21 (210 degrees) gives -sin(30) = -512.
            return -sin(a * 10 - 180);
        }
        // Indexes 10 to 18 mirror about 90 degrees: 130 degrees reads sines[5], 784.
        return a > 9 ? sines[18 - a] : sines[a];
    }

    // ----------------------------------------------------------
    /** a rotation of a degrees that turns axis u towards axis v */
    private static int[][] rotation(int a, int u, int v) {
        int[][] m = identity();
        // sin(a + 90) serves as the cosine.
        m[u][u] = sin(a + 90);
        m[v][v] = sin(a + 90);
        m[u][v] = sin(a);
        m[v][u] = -sin(a);
        return m;
    }

    // ----------------------------------------------------------
    /** moves by x, y, z hundredths */
    public int[][] translation(int x, int y, int z) {
        int[][] m = identity();
        // Hundredths of a unit: x = 250 moves 2.5 * Interpolator.ONE. The translation sits in row
        // 3, so points are rows multiplied on the left.
        m[3][0] = x * Interpolator.ONE / 100;
        m[3][1] = y * Interpolator.ONE / 100;
        m[3][2] = z * Interpolator.ONE / 100;
        return m;
    }

    /** turns about the view axis */
    public int[][] roll(int a) {
        return rotation(a, 0, 1);
    }

    /** tilts the highway */
    public int[][] tilt(int a) {
        return rotation(a, 1, 2);
    }

    /** turns about the upright axis */
    public int[][] turn(int a) {
        return rotation(a, 2, 0);
    }

    /** perspective: the eye at distance d looks along -z; x, y, z scaled by a, b, c percent */
    public int[][] perspective(int d, int a, int b, int c) {
        // Built from zeros, not from identity: m[3][3] stays 0 and m[2][3] carries -z into the
        // fourth coordinate.
        int[][] m = new int[4][4];
        m[0][0] = d * a * Interpolator.ONE / 100;
        // Negated because screen y grows downward.
        m[1][1] = -d * b * Interpolator.ONE / 100;
        m[2][2] = c * Interpolator.ONE / 100;
        m[2][3] = -Interpolator.ONE;
        return m;
    }

    /** scales x, y, z by a, b, c percent */
    public int[][] scaling(int a, int b, int c) {
        int[][] m = identity();
        m[0][0] = a * Interpolator.ONE / 100;
        m[1][1] = b * Interpolator.ONE / 100;
        m[2][2] = c * Interpolator.ONE / 100;
        return m;
    }

    // ----------------------------------------------------------
    /** the sky with bands that scroll fast (scrollMode 0) or slow */
    public void drawBackground(Graphics g, int scrollMode, int pageOffset, int level) {
        int w = GameScreen.screenWidth;
        int h = GameScreen.screenHeight;
        g.setClip(0, 0, w, h);
        // Multiplies before dividing, so a brightness below 100 still shows. Level 2 at brightness
        // 100 gives 0x300020.
        g.setColor(0x100020 + 0x100000 * level * brightness / 100);
        g.fillRect(0, 0, w, h);
        // Kept modulo the band spacing of 24, so the bands move on without a jump when it wraps.
        scroll = (scroll + (scrollMode == 0 ? 6 : 1)) % 24;
        g.setColor(0x302050);
        // Starts one spacing above the top, so the first band slides in and no gap opens.
        for (int y = scroll - 24 - pageOffset; y < h; y += 24) {
            g.fillRect(0, y, w, 4);
        }
    }

    // ----------------------------------------------------------
    private Image image(int set) {
        if (images[set] == null) {
            try {
                // Loaded on first use and then cached per set.
                images[set] = Image.createImage("/i/" + set + ".png");
            } catch (Exception e) {
                // The fallback is one pixel per frame, so frame width stays 1 and the failed load
                // is not retried.
                images[set] = Image.createImage(frameCounts[set], 1);
            }
        }
        return images[set];
    }

    // ----------------------------------------------------------
    /** draws a frame of a set at x, y; returns the next frame, 0 after the last */
    public int drawSprite(Graphics g, int set, int frame, int x, int y) {
        drawSegment(g, set, frame, x, y, y, y + image(set).getHeight());
        // Wraps to 0 after the last frame.
        return (frame + 1) % frameCounts[set];
    }

    // ----------------------------------------------------------
    /** draws a frame of a set at x, y, shown only between y1 and y2 */
    public void drawSegment(Graphics g, int set, int frame, int x, int y, int y1, int y2) {
        Image img = image(set);
        // Frames lie side by side, so each one is the image width divided by the frame count.
        int w = img.getWidth() / frameCounts[set];
        g.setClip(x, y1, w, y2 - y1);
        // Shifts the strip left by whole frames so the clip shows just this one: frame 2 of
        // 20-pixel frames is drawn at x - 40.
        g.drawImage(img, x - frame * w, y, Graphics.TOP | Graphics.LEFT);
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
