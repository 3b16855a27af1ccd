import org.junit.*;
import static org.junit.Assert.*;

public class QuitTest {
    static void ended() throws Exception {
        Emulator.waitFor("the teardown", new Emulator.Condition() {
            public boolean met() { return (GameCanvas.stateFlags & 0x4000) != 0 && !inLoop(); }
        }, 20000);
        assertFalse(GameCanvas.running);
        assertNull(GameCanvas.canvas);
        assertNull(GameCanvas.pauseChars);
    }

    /** Whether a thread is still in GameCanvas.run: its notifyDestroyed, which shows the
     *  launcher, comes after 0x4000, and a start before it ends would be hidden by the launcher. */
    static boolean inLoop() {
        for (StackTraceElement[] st : Thread.getAllStackTraces().values())
            for (StackTraceElement e : st)
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) return true;
        return false;
    }

    /** The in-game quit (31, Yes) sets gameState 11: the loop ends, releases all, notifyDestroyed;
     *  started again, destroyApp returns only after that cleanup. */
    @Test public void inGameQuitAndDestroyApp() throws Exception {
        ShopTest.play();
        InGameTest.menu(31);
        GameCanvas.canvas.keyPressed(-7); Emulator.frames(3);
        assertEquals(11, EffectScene.gameState);
        ended();
        Emulator.start();
        Emulator.press(-7); Emulator.scene(6);
        GameCanvas.midlet.destroyApp(true);
        assertTrue((GameCanvas.stateFlags & 0x4000) != 0);
        assertNull(GameCanvas.canvas);
    }
}
