/*
 * Runs one MIDlet for the whole class, stopped on the sound question (scene 19), and checks the
 * engine through it: the layout table and text loaded from data files, the shown choice moved by
 * keys, text drawn into an image and frames advancing. The tests share that running state, so the
 * key test steps down then up again to leave the question as it found it.
 */
import static org.junit.Assert.*;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The engine as the running MIDlet uses it: loaders, keys, text drawing and the loop. */
public class EngineTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.scene(19);
        Emulator.frames(5);
    }

    @Test
    public void startsAtTheSoundQuestionAndRuns() throws Exception {
        int f = GameCanvas.frameCount;
        Emulator.frames(5);
        assertEquals(19, GameCanvas.currentScene);
        assertTrue(GameCanvas.frameCount > f);
    }

    @Test
    public void loadsTableAndText() {
        // 129.dat, scene 19's row: next scene 2, no back, soft keys 1, title 1, centred 11.
        byte[] t = GameCore.loadBytes(129);
        // Each scene's row in the table is 22 bytes long, so scene 19's row starts at byte 418,
        // and the game's own layoutTable holds the same bytes.
        assertArrayEquals(new byte[] {2, -1, 1, 1, 11}, java.util.Arrays.copyOfRange(t, 19 * 22, 19 * 22 + 5));
        assertArrayEquals(t, EffectScene.layoutTable);
        // Scene 19 shows text 194, loaded by the game through loadText: entry 1 is its title.
        int e = GameCore.textIndexes[1];
        // A text index packs the entry's start in textChars in its low 16 bits and its length in
        // its high 16 bits.
        assertEquals("Sound on?", new String(GameCore.textChars, e & 0xffff, e >>> 16));
    }

    @Test
    public void keyPressMovesTheShownChoice() throws Exception {
        int first = shown();
        Emulator.press(-2);
        assertEquals(-2, GameCore.lastKey);
        int second = shown();
        assertTrue(second != first);
        Emulator.press(-1);
        assertEquals(first, shown());
        assertEquals(19, GameCanvas.currentScene);
    }

    private static int shown() {
        return EffectScene.choiceList[EffectScene.keyState[20]];
    }

    @Test
    public void drawTextSetsPixels() {
        int w = GameCore.width, h = GameCore.height;
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        assertEquals(1, GameCore.drawText(g, 1, 2, 2, 0, 0, 0, 0));
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        int set = 0;
        for (int p : px)
            set += (p & 0xffffff) != 0 ? 1 : 0;
        assertTrue(set > 10);
    }
}
