import static org.junit.Assert.*;
import javax.microedition.media.PlayerListener;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
    @BeforeClass public static void start() throws Exception { Emulator.start(); }

    static String entry(int i) {
        int e = GameCore.textIndexes[i];
        return new String(GameCore.textChars, e & 0xffff, e >>> 16).trim();
    }

    /** Polls scene s frame by frame; returns the distinct values of keyState[18] it showed. */
    static String pages(int s) throws Exception {
        String seen = "";
        int last = -9;
        while (GameCanvas.currentScene == s) {
            int[] k = EffectScene.keyState;
            if (k != null && k[18] != last && (k[2] & 1) != 0) seen += " " + (last = k[18]);
            Thread.sleep(5);
        }
        return seen;
    }

    // Sound yes, intro, then scene 5 plays sequences 0 and 1 of table 123 and hands over to 6.
    @Test public void a_openingSequence() throws Exception {
        Emulator.scene(19);
        Emulator.frames(3);
        Emulator.press(-7);
        Emulator.scene(5);
        int top = 0, shakes = 0, events = 0, logo = 0;
        while (GameCanvas.currentScene == 5) {
            Entity[] m = EffectScene.sequenceSprites;
            if (m != null && EffectScene.sequenceIndex == 0) {
                top = EffectScene.spriteY[0] >> 8;
                shakes |= GameCore.shakeX;
                for (int i = 1; i < 4; i++) events |= m[i] != null && m[i].event ? 1 << i : 0;
            } else if (m != null) logo = EffectScene.sequenceTick;
            Thread.yield();
        }
        // The ship rose 2 px a frame for 40 frames from 160; each star's event fired once
        // (flash, shake, vibrate); the logo ended the scene when its animation was done.
        assertEquals(160 - 40 * 2, top);
        assertEquals(14, events);
        assertEquals(2, shakes);
        assertTrue(logo > 1 && logo < 60);
        Emulator.scene(6);
        Emulator.frames(3);
        // Soft key icons: scene 6 offers confirm only, the right corner's icon.
        assertEquals(0x600000, EffectScene.keyState[2] & 0x600000);
        assertEquals(0, EffectScene.rightIcon);
        assertEquals(-1, EffectScene.leftIcon);
    }

    // About: three pages split at '$' every 128 frames, the JAD's properties on the last,
    // then bit 4 takes the scene back to 6 by itself.
    @Test public void b_aboutPages() throws Exception {
        while ((EffectScene.choiceList[EffectScene.keyState[20]] >> 8) != 12) Emulator.press(-2);
        Emulator.press(-7);
        Emulator.scene(12);
        Emulator.frames(2);
        assertEquals("Name: Game", entry(7));
        assertEquals("Version: 1.0.0", entry(8));
        assertEquals("Vendor: Game", entry(9));
        assertEquals(" 0 3 7 11", pages(12));
        assertEquals(6, GameCanvas.currentScene);
    }

    // Ending as level 25's door to zone 92 leads to it: startEffect(3), then scene 22 with its
    // one-off track, which hands back to the looping slot when it ends.
    @Test public void c_endingAndMusic() throws Exception {
        Emulator.press(-2);
        while ((EffectScene.choiceList[EffectScene.keyState[20]] >> 8) != 3) Emulator.press(-2);
        Emulator.press(-7);
        Emulator.scene(3);
        Emulator.press(-7);
        Emulator.waitFor("play", new Emulator.Condition() {
            public boolean met() { return EffectScene.gameState == 1; }
        }, 20000);
        // Fire closes the level's hint texts.
        for (int i = 0; i < 80 && EffectScene.gameState != 10; i++) Emulator.press(-5);
        int slot = EffectScene.focusSlot;
        assertTrue(FixedMath.looping);
        EffectScene.saveData[48] = 0;
        GameCore.writeShort(EffectScene.saveData, 45, (short) 104);
        EffectScene.startEffect(3);
        Emulator.scene(22);
        Emulator.frames(3);
        assertEquals(10, EffectScene.focusId);
        assertEquals(slot, EffectScene.focusSlot);
        assertFalse(FixedMath.looping);
        assertTrue(entry(5).startsWith("Completed: 50"));
        GameCanvas.canvas.playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
        Emulator.frames(3);
        assertEquals(slot, EffectScene.requestedTrack);
        assertEquals(-1, EffectScene.focusId);
        assertTrue(FixedMath.looping);
        assertEquals(0, EffectScene.musicFlags & 3);
        // The ending's sequence plays behind the pages; the last page holds the percentage.
        assertTrue(EffectScene.sequenceTick > 0);
        assertEquals(" 0 3 5 10", pages(22));
        assertEquals(6, GameCanvas.currentScene);
    }
}
