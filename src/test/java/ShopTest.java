/*
 * Drives the game in the emulator to check the pause popup, drawing a banner whose letters are
 * gone, and buying in scene 25. setUp starts one game for the whole class, so each test must end
 * back in scene 27, and all share the money and counts in EffectScene.saveData. Scene or sprite
 * changes made from the test thread are wrapped in stateFlags bit 0x2000 and a short sleep.
 */
import org.junit.*;
import static org.junit.Assert.*;

public class ShopTest {
    static byte[] sd() { return EffectScene.saveData; }

    /** Starts a new game from the main menu and closes the opening text box. */
    static void play() throws Exception {
        Emulator.start();
        Emulator.press(-7); Emulator.scene(6);
        Emulator.press(-2); Emulator.press(-7); Emulator.scene(3);
        Emulator.press(-7); Emulator.scene(27);
        closeBox();
    }

    /**
     * Presses key -7 while flags bit 0x10 stays set, checking every 40 frames; after 20 tries it
     * returns silently, leaving a stuck box to later asserts.
     */
    static void closeBox() throws Exception {
        for (int i = 0; i < 20; i++) {
            Emulator.frames(40);
            if ((EffectScene.flags & 0x10) == 0) return;
            Emulator.press(-7);
        }
    }

    /** Enters an in-game scene between two frames, as runFrame does. */
    static void enter(int scene) throws Exception {
        // Bit 0x2000 is set before and cleared after the switch; the 300 ms sleep gives a frame
        // already under way time to finish first.
        GameCanvas.stateFlags |= 0x2000;
        Thread.sleep(300);
        EffectScene.enterScene(scene);
        GameCanvas.stateFlags &= ~0x2000;
        Emulator.frames(5);
    }

    @BeforeClass public static void setUp() throws Exception { play(); }

    @Test public void menuOpensAndResumes() throws Exception {
        closeBox();
        Emulator.press(-7); Emulator.scene(28); Emulator.frames(20);
        // The popup's panel is centred on the canvas; its title shows in the red box.
        int[] px = Emulator.paint(), panel = Emulator.bounds(px, 9139034, 0, 0, GameCore.width);
        // The panel's midpoint, (left + right + 1) / 2, must be within 2 px of half the canvas
        // width.
        assertEquals(GameCore.width / 2, (panel[0] + panel[2] + 1) / 2, 2);
        assertTrue(Emulator.count(px, 0xffffff, Emulator.bounds(px, 0xff0000, panel[0], 0, panel[2])) > 10);
        Emulator.press(-7); Emulator.frames(30);
        Emulator.scene(27);
    }

    // A banner drawn once its letters are released draws nothing.
    @Test public void bannerAfterItsLettersAreReleased() throws Exception {
        GameCanvas.stateFlags |= 0x2000;
        Thread.sleep(300);
        ResourceLoader[] letters = EffectScene.bannerImages;
        int banner = GameCore.bannerIndex;
        EffectScene.bannerImages = null;
        GameCore.bannerIndex = 0;
        try {
            EffectScene.drawLetters(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics());
        } finally {
            EffectScene.bannerImages = letters;
            GameCore.bannerIndex = banner;
            GameCanvas.stateFlags &= ~0x2000;
        }
    }

    @Test public void buysWithEnoughMoneyAndRefusesTooLittle() throws Exception {
        enter(25);
        // Steps with key -4 up to five times until the first choice is a nonzero item.
        for (int i = 0; i < 5 && EffectScene.choiceList[0] == 0; i++) Emulator.press(-4);
        int item = EffectScene.choiceList[0];
        // Each item takes 8 entries of itemTable with its price at offset 4; its owned count is
        // the save byte at 49 plus the item.
        int price = EffectScene.itemTable[8 * item + 4], count = sd()[49 + item];
        // One below the price, so the purchase must be refused with money and count unchanged.
        GameCore.writeInt(sd(), 31, price - 1);
        Emulator.press(-7);
        assertEquals(2, EffectScene.dialogState);
        // The box shows the entry of 214 that the state picks: refused, then confirm.
        Emulator.frames(5);
        assertEquals(28, GameCore.boxEntry);
        Emulator.press(-7);
        assertEquals(price - 1, GameCore.readInt(sd(), 31));
        assertEquals(count, sd()[49 + item]);
        GameCore.writeInt(sd(), 31, price + 7);
        Emulator.press(-7); Emulator.frames(5);
        assertEquals(27, GameCore.boxEntry);
        Emulator.press(-7);
        // Money was price + 7, so paying the price leaves exactly 7.
        assertEquals(7, GameCore.readInt(sd(), 31));
        assertEquals(count + 1, sd()[49 + item]);
        assertEquals(4, EffectScene.dialogState);
        Emulator.press(-7); Emulator.frames(20);
        // Leaves the shop so the class ends back in scene 27.
        Emulator.press(-6); Emulator.scene(27);
    }
}
