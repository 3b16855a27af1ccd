import org.junit.*;
import static org.junit.Assert.*;

public class SaveTest {
    static byte[] sd() { return EffectScene.saveData; }

    /** Ends the MIDlet through destroyApp and starts it again on the same record store file. */
    static void restart() throws Exception {
        GameCanvas.midlet.destroyApp(true);
        Emulator.start("file");
    }

    /** A slot written through writeSlot is read back by the next start's loadState/readSlot;
     *  a wrong checksum or header makes the next start fall back to the defaults. */
    @Test public void savedSlotOutlivesARestartAndCorruptionFallsBack() throws Exception {
        System.setProperty("user.home", new java.io.File("target/home").getAbsolutePath());
        Emulator.start("file");
        GameCore.writeInt(sd(), 31, 1234);
        sd()[43] = 10;
        EffectScene.writeSlot();
        byte[] good = (byte[]) EffectScene.doorSlots.clone();
        restart();
        assertEquals(1234, GameCore.readInt(sd(), 31));
        assertEquals(10, sd()[43]);
        for (int at = 626 + 31; at >= 0; at -= 626 + 31) {
            byte[] bad = (byte[]) good.clone();
            bad[at] ^= 1;
            FixedMath.saveRecord(bad);
            restart();
            assertEquals(500, GameCore.readInt(sd(), 31));
            assertEquals(8, sd()[43]);
        }
    }
}
