import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int P = 256;

    // A new game from the main menu (node 1, item 1: scene 3, Start -> 27) loads level 28.
    @BeforeClass public static void boot() throws Exception {
        Emulator.start();
        for (int i = 0; i < 20 && GameCanvas.deviceLevel != 6; i++) Emulator.press(-7);
        Emulator.scene(6);
        Emulator.press(-2);
        Emulator.press(-7);
        Emulator.scene(3);
        Emulator.press(-7);
        Emulator.scene(27);
        Emulator.waitFor("level 28", new Emulator.Condition() {
            public boolean met() { return EffectScene.gameState == 1 && EffectScene.levelIndex == 28; }
        }, 20000);
    }

    // Level 28's map (120.dat): 20-pixel cells, 12 wide; walls (cost 5) above row 14, the
    // corridor row 14 (cost 1), row 15 cost 2; points off the map cost 1 and have no cell.
    @Test public void a_tileCostAndSnap() {
        assertEquals(5, EffectScene.tileCostAt(130 * P, 100 * P, 20));
        assertEquals(1, EffectScene.tileCostAt(130 * P, 290 * P, 20));
        assertEquals(2, EffectScene.tileCostAt(130 * P, 305 * P, 20));
        assertEquals(1, EffectScene.tileCostAt(-5 * P, 290 * P, 20));
        assertEquals(14 * 12 + 6, EffectScene.tileIndexAt(139 * P, 299 * P, 20));
        assertEquals(-1, EffectScene.tileIndexAt(250 * P, 290 * P, 20));
        // From a point just inside cell 7 back to cell 6: the left edge is crossed (128); right
        // and top likewise (moveBy turns this into the unit's heading).
        int[] xy = {141 * P, 290 * P};
        assertEquals(128, EffectScene.alignToTile(xy, 0, 1, 139 * P, 290 * P, 0, false, false));
        assertEquals(290 * P, xy[1]);
        xy = new int[] {138 * P, 290 * P};
        assertEquals(0, EffectScene.alignToTile(xy, 0, 1, 141 * P, 290 * P, 0, false, false));
        xy = new int[] {130 * P, 301 * P};
        assertEquals(192, EffectScene.alignToTile(xy, 0, 1, 130 * P, 298 * P, 0, false, false));
        // A target in the same cell as a wall costs nothing to test: -1, no move.
        xy = new int[] {130 * P, 100 * P};
        assertEquals(-1, EffectScene.alignToTile(xy, 0, 1, 131 * P, 101 * P, 0, false, false));
        assertEquals(130 * P, xy[0]);
    }

    // Table 124: an effect type's group count stops at its limit; type 13 is never refused.
    @Test public void f_effectSlots() {
        byte[] t = EffectScene.actionTable;
        int type = 7, group = t[type * 17 + 1], limit = t[type * 17 + 2];
        EffectScene.resetSlotArrays();
        for (int i = 0; i < limit; i++)
            assertTrue(EffectScene.allocSlot(0, 0, 0, 0, 0, 0, type, 1));
        assertFalse(EffectScene.tryAllocSlot(0, 0, 0, 0, 0, 0, type, 1));
        assertEquals(limit, EffectScene.slotCounts[group]);
        int g13 = t[13 * 17 + 1];
        EffectScene.slotCounts[g13] = 100;
        assertTrue(EffectScene.tryAllocSlot(0, 0, 0, 0, 0, 0, 13, 1));
        EffectScene.resetSlotArrays();
        assertEquals(0, EffectScene.slotCounts[group]);
    }

    // A round won raises the level's counter (to 99) and sets the countdown 10 - counter (at
    // least 3); a round lost lowers it (not below 0), sets 5 and blocks a won round until reload.
    @Test public void e_roundCounters() {
        byte[] s = EffectScene.saveData;
        int flags = EffectScene.flags, c = s[s[1] + 2];
        s[s[1] + 2] = 4;
        EffectScene.prepareNextRound();
        assertEquals(5, s[s[1] + 2]);
        assertEquals(5, s[35]);
        assertTrue((EffectScene.flags & 0x1000000) != 0);
        s[s[1] + 2] = 98;
        EffectScene.prepareNextRound();
        EffectScene.prepareNextRound();
        assertEquals(99, s[s[1] + 2]);
        assertEquals(3, s[35]);
        s[s[1] + 2] = 0;
        EffectScene.retryLevel();
        assertEquals(0, s[s[1] + 2]);
        assertEquals(5, s[35]);
        EffectScene.prepareNextRound();
        assertEquals(0, s[s[1] + 2]);
        s[s[1] + 2] = (byte) c;
        s[35] = 0;
        EffectScene.flags = flags;
    }

    // Through the game's loop: the hint banner closes on fire, the player walks right along the
    // corridor past its first cell to the door of level A, which loads with its enemies.
    @Test public void d_play() throws Exception {
        for (int i = 0; i < 80 && EffectScene.gameState != 10; i++) Emulator.press(-5);
        assertEquals(0, EffectScene.flags & 0x10);
        final UnitSprite a = (UnitSprite) EffectScene.actors[0];
        assertEquals(10, EffectScene.gameState);
        GameCanvas.canvas.keyPressed(-4);
        Emulator.waitFor("the door", new Emulator.Condition() {
            public boolean met() { return a.coords[0] >= 205 * P; }
        }, 20000);
        GameCanvas.canvas.keyReleased(-4);
        assertEquals(290 * P, a.coords[1]);
        // Standing in the door spends fatigue, then level A (0) loads and its 4 enemies spawn.
        Emulator.waitFor("level A", new Emulator.Condition() {
            public boolean met() { return EffectScene.levelIndex == 0 && EffectScene.gameState == 2; }
        }, 30000);
        assertEquals(4, EffectScene.saveData[29]);
    }
}
