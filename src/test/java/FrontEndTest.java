/*
 * Walks the front end in one running MIDlet: it answers the sound question, steps through the
 * opening scenes to the main menu (scene 6), opens scenes from it and returns with the left soft
 * key (-6). The methods run in name order and share that state, so the first must answer the sound
 * question before the others can open scenes.
 */
import static org.junit.Assert.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    static int[] k() { return EffectScene.keyState; }

    /**
     * A choice's high byte names the scene it leads to, which open compares with the scene it
     * seeks.
     */
    static int shown() { return EffectScene.choiceList[k()[20]] & 0xffff; }

    /** Steps the main menu down until the shown entry names the scene, chooses it, waits for it. */
    static void at(int scene) throws Exception {
        Emulator.scene(scene);
        Emulator.frames(3);
    }

    static void open(int scene) throws Exception {
        at(6);
        // After nine downs with no match, whatever entry is shown gets chosen and the wait for the
        // scene fails.
        for (int i = 0; i < 9 && shown() >> 8 != scene; i++) Emulator.press(-2);
        Emulator.press(-7);
        at(scene);
    }

    @BeforeClass public static void start() throws Exception { Emulator.start(); }

    @Test public void firstScenesToMenuAndItsChoices() throws Exception {
        at(19);
        // Yes (0x22) shows first; down steps to No, whose choice clears sound and music bits.
        assertEquals(0x2202, shown());
        Emulator.press(-2);
        assertEquals(0x0003, shown());
        Emulator.press(-7);
        assertEquals(0, EffectScene.buttonFlags & 0x22);
        Emulator.scene(2);
        Emulator.scene(5);
        at(6);
        short[] menu = (short[]) EffectScene.choiceList.clone();
        int at = k()[20];
        Emulator.press(-2);
        // The list itself turns under a fixed shown slot and wraps at both ends.
        assertEquals(menu[(at + 1) % menu.length], EffectScene.choiceList[at]);
        Emulator.press(-1);
        Emulator.press(-1);
        assertEquals(menu[(at + menu.length - 1) % menu.length], EffectScene.choiceList[at]);
        open(12);
        Emulator.press(-6);
        open(21);
        Emulator.press(-6);
        Emulator.scene(6);
    }

    /** After the opening's background, a scene's fill covers the screen and its title's text
     *  shows in its red box. */
    @Test public void titleShowsInItsBox() throws Exception {
        open(3);
        int[] px = Emulator.paint();
        // Pixel (1, 1) carries the fill colour held in keyState[8].
        assertEquals(k()[8], px[GameCore.width + 1]);
        assertTrue(Emulator.count(px, 0xffffff, Emulator.bounds(px, 0xff0000, 0, 0, GameCore.width)) > 10);
        Emulator.press(-6);
        Emulator.scene(6);
    }

    @Test public void helpScrollsWithinItsRange() throws Exception {
        open(21);
        int[] k = k();
        int lines = GameCore.drawText(null, k[13], 0, 0, 11, 0xff000000 | k[17], 0, k[4]);
        int rows = (GameCore.screenHeight - k[31] - k[32] - 2 * (6 + 2 * k[45])) / GameCore.fontHeight(k[4]);
        assertTrue(lines > rows);
        // For example, a 208 px screen with 20 in keyState[31] and keyState[32], keyState[45] at 1
        // and 13 px lines leaves 152 px, which is 11 rows.
        assertEquals(rows, k[11] >> 16 & 0xff);
        assertEquals(lines - rows, k[14]);
        Emulator.press(-1);
        assertEquals(0, k[16]);
        // One down beyond the limit checks that the scroll position in keyState[16] stays at it.
        for (int i = 0; i <= lines - rows; i++) Emulator.press(-2);
        assertEquals(lines - rows, k[16]);
        Emulator.press(-1);
        assertEquals(lines - rows - 1, k[16]);
        Emulator.press(-6);
        Emulator.scene(6);
    }
}
