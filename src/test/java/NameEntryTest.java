/*
 * Drives the name entry (scene 9) in one running MIDlet: letters are picked on a ring with left
 * and right, entered, removed and stored in the save data, and the bonus code scene (11) is
 * checked. saveData[41] holds the slot the next letter goes to, iconData the five shown
 * characters, and bit 1 of keyState[3] marks an empty name.
 */
import static org.junit.Assert.*;
import org.junit.*;

public class NameEntryTest {
    static byte[] sd() { return EffectScene.saveData; }

    static void at(int scene) throws Exception {
        Emulator.scene(scene);
        Emulator.frames(3);
    }

    static void open(int scene) throws Exception {
        at(6);
        for (int i = 0; i < 9 && EffectScene.choiceList[EffectScene.keyState[20]] >> 8 != scene; i++)
            Emulator.press(-2);
        Emulator.press(-7);
        at(scene);
    }

    static void ringTo(int c, int key) throws Exception {
        // Stops after 27 presses, so a character that is never reached fails the assert instead of
        // looping on.
        for (int i = 0; i < 27 && EffectScene.currentChar != c; i++) Emulator.press(key);
        assertEquals(c, EffectScene.currentChar);
    }

    static String name(byte[] b, int from) { return new String(b, from, 5); }

    @BeforeClass public static void start() throws Exception {
        Emulator.start();
        at(19);
        // Confirms the first shown answer to the sound question so that the game goes on to the
        // menu.
        Emulator.press(-7);
    }

    @Test public void typeBackAndStoreAName() throws Exception {
        open(9);
        while (sd()[41] > 0) Emulator.press(-6);
        assertEquals("     ", name(EffectScene.iconData, 0));
        assertTrue((EffectScene.keyState[3] & 2) != 0);
        assertEquals(9, GameCanvas.currentScene);

        ringTo('A', -4);
        // The picked letter is drawn dark on the white inside its red frame.
        int[] px = Emulator.paint();
        int[] box = Emulator.bounds(px, 0xff0000, 0, 30, GameCore.width);
        // The area inside the frame, one pixel in from its bounds on each side, must hold at least
        // six pixels that are not white.
        assertTrue(Emulator.count(px, 0xffffff, box) < (box[2] - box[0] - 1) * (box[3] - box[1] - 1) - 5);
        Emulator.press(-7);
        Emulator.press(-4);
        Emulator.press(8);
        Emulator.press(-4);
        Emulator.press(-7);
        assertEquals("ABC  ", name(EffectScene.iconData, 0));
        // 42 is the MIDP star key, which removes the last letter.
        Emulator.press(42);
        assertEquals(2, sd()[41]);
        assertEquals("AB   ", name(EffectScene.iconData, 0));
        Emulator.press(-3);
        Emulator.press(-7);
        ringTo(91, -3); // left from A wraps to the blank
        Emulator.press(-7);
        assertEquals(9, GameCanvas.currentScene);
        Emulator.press(-7);
        at(10);
        Emulator.press(-7);
        Emulator.waitFor("scene 11 or 6", new Emulator.Condition() {
            public boolean met() { return GameCanvas.currentScene == 11 || GameCanvas.currentScene == 6; }
        }, 5000);
        // Bytes 36-40 hold the letters, with -1 in each unused slot, then 5 and 1 follow in bytes
        // 41 and 42.
        assertArrayEquals(new byte[] {65, 66, 66, -1, -1, 5, 1},
                java.util.Arrays.copyOfRange(sd(), 36, 43));

        if (GameCanvas.currentScene == 11) Emulator.press(-6);
        open(9);
        assertEquals("ABB  ", name(EffectScene.iconData, 0));
        assertEquals(3, sd()[41]);
        // Reopening puts the cursor after the last letter and shows that letter on the ring.
        assertEquals('B', EffectScene.currentChar);
        for (int i = 0; i < 3; i++) Emulator.press(-6);
        assertEquals(9, GameCanvas.currentScene);
        Emulator.press(-6); // back on an empty name leaves without touching the stored name
        at(6);
        assertEquals("AB", new String(sd(), 36, 2));
        assertEquals(0, sd()[41]);
        // With no name stored at all the cursor starts at slot 0 and the name counts as empty.
        java.util.Arrays.fill(sd(), 36, 41, (byte) -1);
        open(9);
        assertEquals(0, sd()[41]);
        assertTrue((EffectScene.keyState[3] & 2) != 0);
        Emulator.press(-6);

        // The bonus code follows the chosen letter (right) and slot (down).
        open(11);
        byte[] code = (byte[]) EffectScene.bonusSlots.clone();
        Emulator.press(-4);
        // menuFlags[1] holds the chosen letter and menuFlags[0] the slot, and each change gives
        // bonusSlots a new code.
        assertEquals('B', EffectScene.menuFlags[1]);
        assertFalse(java.util.Arrays.equals(code, EffectScene.bonusSlots));
        code = (byte[]) EffectScene.bonusSlots.clone();
        Emulator.press(-2);
        assertEquals(1, EffectScene.menuFlags[0]);
        assertFalse(java.util.Arrays.equals(code, EffectScene.bonusSlots));
    }
}
