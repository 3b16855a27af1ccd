import org.junit.*;
import static org.junit.Assert.*;

public class SaveTest {
    static byte[] sd() { return EffectScene.saveData; }

    @BeforeClass public static void setUp() throws Exception {
        Emulator.start();
        GameCanvas.stateFlags |= 0x2000; // frames stop, as when hidden
        Thread.sleep(300);
    }

    /** A slot written to the record store is read back by the next start's loadState/readSlot;
     *  a wrong checksum or header falls back to the defaults. */
    @Test public void savedSlotIsReadBackAndCorruptionFallsBack() throws Exception {
        GameCore.writeInt(sd(), 31, 1234);
        sd()[43] = 10;
        EffectScene.writeSlot();
        assertTrue(EffectScene.loadState());
        EffectScene.readSlot();
        assertEquals(1234, GameCore.readInt(sd(), 31));
        assertEquals(10, sd()[43]);
        byte[] good = (byte[]) EffectScene.doorSlots.clone();
        for (int at = 626 + 31; at >= 0; at -= 626 + 31) {
            byte[] bad = (byte[]) good.clone();
            bad[at] ^= 1;
            FixedMath.saveRecord(bad);
            assertFalse(EffectScene.loadState());
            assertEquals(500, GameCore.readInt(sd(), 31));
            assertEquals(8, sd()[43]);
        }
    }
}
