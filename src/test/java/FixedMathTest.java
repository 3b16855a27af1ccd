/*
 * Checks fixed-point rules against hand-worked values: a full turn is 256 angle steps, 65536
 * stands for 1.0, the bit buffer packs values most significant bit first, and tilde runs in text
 * take numbers in place.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Rules the game rests on: the 256-step circle, the save bit buffer, the text's ~ numbers. */
public class FixedMathTest {
    @Test
    public void angleOfAgreesWithCosSin() {
        assertEquals(65536, FixedMath.sin(64));
        assertEquals(-65536, FixedMath.cos(128));
        assertEquals(64, FixedMath.angleOf(0, 5));
        assertEquals(128, FixedMath.angleOf(-5, 0));
        assertEquals(192, FixedMath.angleOf(0, -5));
        for (int a = 0; a < 256; a++)
            assertEquals(a, FixedMath.angleOf(FixedMath.cosScaled(1 << 16, a), FixedMath.sinScaled(1 << 16, a)));
        assertEquals(256, FixedMath.cosScaled(256, 0));
    }

    @Test
    public void bitsMsbFirstAcrossBytes() {
        byte[] b = {-1, -1, -1};
        FixedMath.setBuffer(b);
        FixedMath.writeBits(5, 3);
        FixedMath.writeBits(0x1fe, 9);
        FixedMath.writeBits(2, 4);
        // The bits 101, 111111110 and 0010 give 1011 1111 1110 0010, that is 0xBF 0xE2, and the
        // third byte keeps its 0xFF.
        assertArrayEquals(new byte[] {(byte) 0xbf, (byte) 0xe2, -1}, b);
        FixedMath.setBuffer(b);
        assertEquals(5, FixedMath.readBits(3));
        assertEquals(0x1fe, FixedMath.readBits(9));
        // After the 12 bits already read, 8 more take 0010 from the second byte and 1111 from the
        // third, giving 0x2F.
        assertEquals(0x2f, FixedMath.readBits(8));
    }

    @Test
    public void numbersGoIntoTildeRuns() {
        char[] t = "x~~ y~~~z~".toCharArray();
        GameCore.setText(t, new int[] {10 << 16});
        GameCore.formatNumber(0, 1, 42, null, 0, 0, false);
        GameCore.formatNumber(0, 0, 7, null, 0, 0, false);
        GameCore.formatNumber(0, 0, 65, null, 0, 0, true);
        // Runs are counted among those still unfilled, so once 42 and 7 are in, run 0 is the one
        // after z; true writes 65 as the character A, and a shorter number is padded with spaces.
        assertEquals("x7  y42 zA", new String(t));
        char[] d = new char[3];
        assertEquals(3, GameCore.formatNumber(d, 12345, 0, 1, 3, false, -1, 0));
        assertEquals("345", new String(d));
        assertEquals(3, GameCore.formatNumber(d, 5, 0, 3, 6, false, -1, 0));
        // Too many digits keeps the last ones (12345 gives 345) and too few are zero-padded.
        assertEquals("005", new String(d));
    }
}
