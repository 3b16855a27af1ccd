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
        for (int i = 0; i < 20 && GameCanvas.currentScene != 6; i++) Emulator.press(-7);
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

    // Level 28's map (120.dat): 8 x 10 cells of 20 px, all cost 5 (the open field); points off
    // the map cost 1 (a wall) and have no cell.
    @Test public void a_tileCostAndSnap() {
        assertEquals(5, EffectScene.tileCostAt(130 * P, 100 * P, 20));
        assertEquals(1, EffectScene.tileCostAt(165 * P, 190 * P, 20));
        assertEquals(1, EffectScene.tileCostAt(100 * P, 205 * P, 20));
        assertEquals(9 * 8 + 6, EffectScene.tileIndexAt(139 * P, 199 * P, 20));
        assertEquals(-1, EffectScene.tileIndexAt(-5 * P, 190 * P, 20));
        // From a point off the map back toward it: the edge crossed is given back (128 the
        // right side, 0 the left, 192 the bottom) and the point snaps onto the map's last pixel.
        int[] xy = {161 * P, 190 * P};
        assertEquals(128, EffectScene.alignToTile(xy, 0, 1, 158 * P, 190 * P, 0, false, false));
        assertEquals(159 * P, xy[0]);
        xy = new int[] {-2 * P, 190 * P};
        assertEquals(0, EffectScene.alignToTile(xy, 0, 1, 1 * P, 190 * P, 0, false, false));
        xy = new int[] {100 * P, 201 * P};
        assertEquals(192, EffectScene.alignToTile(xy, 0, 1, 100 * P, 198 * P, 0, false, false));
        assertEquals(199 * P, xy[1]);
        // Inside the open field nothing is hit: -1, no move.
        xy = new int[] {141 * P, 190 * P};
        assertEquals(-1, EffectScene.alignToTile(xy, 0, 1, 139 * P, 190 * P, 0, false, false));
        assertEquals(141 * P, xy[0]);
        // So too across a cell's corner, where both the row and the column line are crossed.
        xy = new int[] {19 * P, 19 * P};
        assertEquals(-1, EffectScene.alignToTile(xy, 0, 1, 21 * P, 21 * P, 0, false, false));
        assertArrayEquals(new int[] {19 * P, 19 * P}, xy);
    }

    // Table 124: an effect type's group count stops at its limit; type 13 is never refused.
    @Test public void f_effectSlots() {
        byte[] t = EffectScene.actionTable;
        int type = 7, group = t[type * 17 + 1], limit = t[type * 17 + 2];
        EffectScene.resetSlotArrays();
        for (int i = 0; i < limit; i++)
            assertTrue(EffectScene.tryAllocSlot(0, 0, 0, 0, 0, 0, type, 1));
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

    // Through the game's loop: the hint banner closes on fire, the player walks right to the
    // door of level A (and no further than the map's edge); level A loads with its 4 enemies, the
    // round lost is retried; then the player goes under each live enemy and shoots until the
    // round is won, and leaves by the door.
    @Test public void d_play() throws Exception {
        for (int i = 0; i < 80 && EffectScene.gameState != 10; i++) Emulator.press(-5);
        assertEquals(0, EffectScene.flags & 0x10);
        final UnitSprite a = (UnitSprite) EffectScene.actors[0];
        GameCanvas.canvas.keyPressed(-4);
        Emulator.waitFor("level A", new Emulator.Condition() {
            public boolean met() {
                assertTrue(a.coords[0] < 160 * P);
                return EffectScene.levelIndex == 0 && EffectScene.gameState == 2;
            }
        }, 30000);
        GameCanvas.canvas.keyReleased(-4);
        assertEquals(4, EffectScene.saveData[29]);
        byte[] s = EffectScene.saveData;
        int counter = s[s[1] + 2];
        // The player's unit killed: the round is lost and, once its countdown runs out, retried.
        a.kill(false);
        assertEquals(0x800, EffectScene.flags & 0x1000800);
        // Its banner is menu 3, or menu 9 on a level won 8 rounds or more (the first paint
        // takes the flash).
        Emulator.paint(false);
        int[] lost = Emulator.paint(false);
        assertArrayEquals(lost, Emulator.paint(false));
        s[s[1] + 2] = 8;
        assertFalse(java.util.Arrays.equals(lost, Emulator.paint(true)));
        s[s[1] + 2] = (byte) counter;
        Emulator.waitFor("the retry", new Emulator.Condition() {
            public boolean met() { return EffectScene.gameState == 2 && (EffectScene.flags & 0x800) == 0; }
        }, 30000);
        assertEquals(4, EffectScene.saveData[29]);
        assertEquals(counter, s[s[1] + 2]);
        for (int i = 0; i < 400 && (EffectScene.flags & 0x1000800) == 0; i++) {
            int x = a.coords[0];
            for (int k = 5; k < 9; k++) {
                UnitSprite e = (UnitSprite) EffectScene.actors[k];
                if ((e.stateFlags & 0x208) == 8) x = e.coords[0];
            }
            int key = x < a.coords[0] - 3 * P ? -3 : x > a.coords[0] + 3 * P ? -4 : -5;
            Emulator.press(key);
        }
        assertEquals(0x1000000, EffectScene.flags & 0x1000800);
        assertEquals(counter + 1, s[s[1] + 2]);
        // With the enemies down the door to the world map (x 0-19) opens: the world map loads, its
        // list of the levels open to move between holds level A only.
        GameCanvas.canvas.keyPressed(-3);
        Emulator.waitFor("the world map", new Emulator.Condition() {
            public boolean met() { return EffectScene.levelIndex == 27 && EffectScene.gameState == 7; }
        }, 30000);
        GameCanvas.canvas.keyReleased(-3);
        assertArrayEquals(new short[] {0}, EffectScene.markerLevels);
    }

    // With the loop held: distances hold beyond 181 px; a unit on a cell costing below 5 stops
    // when that cell is taken; thirty enemies in the object data fill slots 5 to 33 (the last
    // one has no slot), and the one in slot 33 is tested for overlap with the player.
    @Test public void g_unitRules() throws Exception {
        GameCanvas.stateFlags |= 0x2000;
        Thread.sleep(300);
        UnitSprite a = (UnitSprite) EffectScene.actors[0], e = (UnitSprite) EffectScene.actors[33];
        assertEquals(200 * P, a.distanceBetween(0, 0, 160 * P, 120 * P));

        a.stateFlags &= ~0x100;
        a.tileCost = 2;
        a.sector = 9;
        EffectScene.occupancy[2] = 0;
        EffectScene.occupancy[9] = 1;
        a.moveAlongPath();
        assertEquals(0x100, a.stateFlags & 0x100);

        short[] objects = new short[30 * 5];
        for (int i = 0; i < 30; i++) objects[i * 5] = (short) 0x8000;
        GameCore.objectData = objects;
        GameCore.objectCount = 30;
        EffectScene.buildSpriteList(false);
        assertEquals(8, e.stateFlags & 8);
        for (int k = 1; k < 33; k++) ((UnitSprite) EffectScene.actors[k]).stateFlags &= ~8;
        e.stateFlags = 0x20008;
        e.coords[0] = a.coords[0];
        e.coords[1] = a.coords[1];
        a.stateFlags = (a.stateFlags | 0x20008) & ~0x800a00;
        EffectScene.resolveOverlaps();
        assertEquals(14, a.kind); // the player's unit is hit
    }

    // Presses a key (0: none) in the world map's travel mode and waits until the player stands on a marker.
    static void go(int key, int level, int x) throws Exception {
        if (key != 0) Emulator.press(key);
        Emulator.waitFor("marker " + level, new Emulator.Condition() {
            public boolean met() { return (EffectScene.flags & 0x18000000) == 0x8000000; }
        }, 20000);
        assertEquals(level, EffectScene.markerLevels[0]);
        assertEquals(x * P, ((UnitSprite) EffectScene.actors[0]).coords[0]);
    }

    // On the world map (levels B and C opened here besides A) the list opens by itself; Travel
    // (27) lets left and right move the player along the markers, back returns to the marker it
    // left, fire brings the list back, and Enter level (34, Yes) enters the marked level through
    // its zone with the box transition; the level loads.
    @Test public void d_worldMap() throws Exception {
        GameCore.markRange(EffectScene.saveData, 1, 0, 2, EffectScene.bossHealth);
        EffectScene.drawMarkers(null, true);
        assertArrayEquals(new short[] {0, 1, 2}, EffectScene.markerLevels);
        for (int k = 0; k < 2; k++) {
            Emulator.scene(28); Emulator.frames(10);
            InGameTest.choose(27);
            assertEquals(9, EffectScene.gameState);
            go(0, 0, 15);
            go(-3, 1, 45);
            if (k == 1) break;
            go(-4, 0, 15);
            go(-4, 2, 75);
            go(-6, 0, 15);
            assertEquals(7, EffectScene.gameState);
        }
        Emulator.press(-5);
        assertEquals(7, EffectScene.gameState);
        Emulator.scene(28); Emulator.frames(10);
        InGameTest.choose(34);
        Emulator.press(-7);
        Emulator.waitFor("the box", new Emulator.Condition() {
            public boolean met() { return (EffectScene.flags & 0x100) != 0; }
        }, 20000);
        assertEquals(1, EffectScene.saveData[1]);
        Emulator.waitFor("level B", new Emulator.Condition() {
            public boolean met() { return EffectScene.levelIndex == 1 && EffectScene.gameState == 1; }
        }, 30000);
    }
}
