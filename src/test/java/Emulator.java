import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, with the JAD's properties, and
 * drives it through GameCanvas's own key handling.
 */
public class Emulator {
    public static void start() throws Exception {
        start("memory");
    }

    /** rms: "memory", or "file" for a record store that outlives a restart of the host. */
    public static void start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "MainApp",
                "--propertiesjad", "target/game.jad"});
        // frameCount goes on from an earlier start in this JVM: wait for frames of this one.
        final int from = GameCanvas.frameCount;
        waitFor("the loop", new Condition() {
            public boolean met() { return GameCanvas.running && GameCanvas.frameCount > from + 2; }
        }, 10000);
    }

    public interface Condition {
        boolean met();
    }

    public static void waitFor(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.met()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (scene "
                        + GameCanvas.currentScene + ")");
            Thread.sleep(5);
        }
    }

    public static void frames(int n) throws Exception {
        final int until = GameCanvas.frameCount + n;
        waitFor(n + " frames", new Condition() {
            public boolean met() { return GameCanvas.frameCount >= until; }
        }, 5000 + n * 200L);
    }

    public static void scene(final int level) throws Exception {
        waitFor("scene " + level, new Condition() {
            public boolean met() { return GameCanvas.currentScene == level; }
        }, 20000);
    }

    /**
     * Paints the scene as GameCanvas.paint does after a full repaint request, into an image,
     * with the loop held between frames; returns its pixels (RGB). release false keeps the loop
     * held, so that a next paint shows the same frame.
     */
    public static int[] paint() throws Exception {
        return paint(true);
    }

    public static int[] paint(boolean release) throws Exception {
        GameCanvas.stateFlags |= 0x2000;
        Thread.sleep(300);
        int w = GameCore.width, h = GameCore.height;
        Image img = Image.createImage(w, h);
        GameCanvas.stateFlags |= 0x40;
        if (GameCanvas.currentScene < 27) EffectScene.renderLevel(img.getGraphics());
        else EffectScene.paintScene(img.getGraphics());
        GameCanvas.stateFlags &= release ? ~0x2040 : ~0x40;
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) px[i] &= 0xffffff;
        return px;
    }

    /** The bounds {left, top, right, bottom} of the pixels of a colour in columns left..right,
     *  rows top and below. */
    public static int[] bounds(int[] px, int color, int left, int top, int right) {
        int w = GameCore.width;
        int[] b = {w, px.length, -1, -1};
        for (int i = top * w; i < px.length; i++)
            if (px[i] == color && i % w >= left && i % w <= right) {
                b[0] = Math.min(b[0], i % w); b[1] = Math.min(b[1], i / w);
                b[2] = Math.max(b[2], i % w); b[3] = Math.max(b[3], i / w);
            }
        return b;
    }

    /** How many pixels of a colour lie within bounds b. */
    public static int count(int[] px, int color, int[] b) {
        int n = 0;
        for (int y = b[1]; y <= b[3]; y++)
            for (int x = b[0]; x <= b[2]; x++)
                n += px[y * GameCore.width + x] == color ? 1 : 0;
        return n;
    }

    /** Presses and releases a key, a few frames apart, as a player does. */
    public static void press(int keyCode) throws Exception {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(3);
        GameCanvas.canvas.keyReleased(keyCode);
        frames(2);
    }
}
