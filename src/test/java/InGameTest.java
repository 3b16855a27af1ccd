import org.junit.*;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
    @BeforeClass public static void setUp() throws Exception { ShopTest.play(); }

    static int item() { return (byte) (EffectScene.choiceList[EffectScene.keyState[20]] >> 8); }

    /** Turns the shown list (Down) to an item and confirms it. */
    static void choose(int it) throws Exception {
        for (int i = 0; i < 10 && item() != it; i++) Emulator.press(-2);
        assertEquals(it, item());
        Emulator.press(-7); Emulator.frames(10);
    }

    /** Opens the in-game menu (28) with the right soft key and chooses an entry. */
    static void menu(int it) throws Exception {
        ShopTest.closeBox();
        Emulator.press(-7); Emulator.scene(28); Emulator.frames(10);
        choose(it);
    }

    /** Hidden in play: frames and music stop, the slot is kept; shown: the pause state and
     *  text; a key resumes and asks for the slot's music again. */
    @Test public void a_pauseAndResume() throws Exception {
        int slot = EffectScene.focusSlot, f = GameCanvas.frameCount;
        GameCanvas.canvas.hideNotify();
        Thread.sleep(400);
        assertEquals(f, GameCanvas.frameCount);
        assertEquals(-1, EffectScene.requestedTrack);
        assertEquals(slot, EffectScene.focusSlot);
        GameCanvas.canvas.showNotify();
        Emulator.frames(10);
        assertTrue((GameCanvas.stateFlags & 0x20) != 0);
        assertTrue(new String(GameCanvas.pauseChars).startsWith("Paused"));
        Emulator.press(-5);
        assertEquals(0, GameCanvas.stateFlags & 0x20);
        assertEquals(slot, EffectScene.requestedTrack);
    }

    /** Sound (30) No pauses the music and clears bit 32, Yes brings both back; the unit choice
     *  (26) refuses a locked unit and sets saveData[43], which the reloaded level (33) spawns;
     *  32 leaves for the main menu (6). */
    @Test public void b_menuEntries() throws Exception {
        int slot = EffectScene.focusSlot;
        menu(30); choose(0); Emulator.frames(10);
        assertEquals(0, EffectScene.buttonFlags & 32);
        assertTrue(FixedMath.paused);
        menu(30); choose(34); Emulator.frames(10);
        assertEquals(32, EffectScene.buttonFlags & 32);
        assertFalse(FixedMath.paused);
        assertEquals(slot, EffectScene.requestedTrack);
        byte[] s = EffectScene.saveData;
        s[57] = 1; s[58] = 0;
        ShopTest.enter(26);
        assertTrue(EffectScene.imageIds[6] != -1); // the unit pack it draws is loaded
        Emulator.press(-2); Emulator.press(-2);
        assertEquals(10, item());
        Emulator.press(-7);
        assertEquals(2, EffectScene.dialogState);
        Emulator.press(-7); Emulator.press(-1);
        assertEquals(9, item());
        Emulator.press(-7); Emulator.press(-7);
        assertEquals(9, s[43]);
        Emulator.scene(27);
        menu(33);
        Emulator.press(-7);
        Emulator.waitFor("the level again", new Emulator.Condition() {
            public boolean met() { return EffectScene.gameState == 1; }
        }, 20000);
        assertEquals(9, ((UnitSprite) EffectScene.actors[0]).kind);
        menu(32); Emulator.press(-7);
        Emulator.scene(6);
    }

    /** The main menu's quit (13, Yes: next scene -1) ends the loop and releases everything. */
    @Test public void c_mainMenuQuit() throws Exception {
        Emulator.frames(20);
        choose(13);
        Emulator.scene(13); Emulator.frames(10);
        GameCanvas.canvas.keyPressed(-7);
        QuitTest.ended();
    }
}
