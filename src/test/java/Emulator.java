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
                        + GameCanvas.deviceLevel + ")");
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
            public boolean met() { return GameCanvas.deviceLevel == level; }
        }, 20000);
    }

    /** Presses and releases a key, a few frames apart, as a player does. */
    public static void press(int keyCode) throws Exception {
        GameCanvas.canvas.keyPressed(keyCode);
        frames(3);
        GameCanvas.canvas.keyReleased(keyCode);
        frames(2);
    }
}
