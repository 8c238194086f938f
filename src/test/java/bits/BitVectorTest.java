/*
 * Checks how BitVector packs bits into bytes and that xorWith checks sizes.
 */
package bits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BitVectorTest {

    @Test
    public void appendsAcrossWordsAndWritesMsbFirst() {
        BitVector v = new BitVector();
        v.appendBits(5, 3);
        v.appendBit(true);
        v.appendBits(0x12345678, 32);
        byte[] out = new byte[v.getByteCount()];
        v.writeBytes(0, out, 0, out.length);
        // Bits 101, 1 and 0x12345678 make 36 bits, 1011 0001 … 0111 1000, so 5 bytes come out,
        // highest bit first, with the last byte padded with zeros.
        assertArrayEquals(new byte[] {(byte) 0xB1, 0x23, 0x45, 0x67, (byte) 0x80}, out);
    }

    @Test
    public void xorWithRejectsDifferentSize() {
        BitVector a = new BitVector();
        a.appendBits(1, 2);
        BitVector b = new BitVector();
        b.appendBits(1, 3);
        // Vectors of 2 and 3 bits cannot be combined.
        assertThrows(IllegalArgumentException.class, () -> a.xorWith(b));
    }
}
