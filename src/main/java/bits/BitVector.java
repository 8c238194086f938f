package bits;

import java.util.Arrays;

/**
 * A simple, fast array of bits, represented compactly by an array of ints internally.
 */
public final class BitVector implements Cloneable {

    private int size;
    private int[] words;

    public BitVector() {
        size = 0;
        words = new int[1];
    }

    //每个int保存32位
    BitVector(int[] words, int size) {
        this.words = words;
        this.size = size;
    }

    /**
     * @return The number of bits in the vector.
     */
    public int getSize() {
        return size;
    }

    public int getByteCount() {
        // Rounds up to whole bytes, e.g. 9 bits need 2 bytes.
        return (size + 7) / 8;
    }

    private void ensureCapacity(int size) {
        // Capacity in bits is words.length * 32; growing sizes to (size + 31) / 32 words, e.g. 33
        // bits take 2 words.
        if (size > words.length << 5) {//数组扩容
            int[] newWords = allocateWords(size);
            System.arraycopy(words, 0, newWords, 0, words.length);
            words = newWords;
        }
    }

    /**
     * Appends one bit to the vector.
     * 参数为true时，在对应的位置上置1
     */
    public void appendBit(boolean bit) {
        ensureCapacity(size + 1);
        if (bit) {
            // size & 0x1f equals size % 32 for a non-negative size, giving the bit's position
            // inside its word.
            words[size / 32] |= 1 << (size & 0x1f);
        }
        size++;
    }

    /**
     * Appends the bits in the argument to this vector.
     *
     * @param other another {@link BitVector}
     */
    public void appendAll(BitVector other) {
        int num = other.size;
        // Grows once up front so the appendBit calls below never have to copy the array again.
        ensureCapacity(size + num);
        for (int i = 0; i < num; i++) {
            appendBit(other.getBit(i));
        }
    }

    /**
     * Appends the lowest-order {@code numBits} bits, in the range [0,32] from
     * {@code value} in MSB to LSB order.
     */
    public void appendBits(int value, int numBits) {
        // An int holds only 32 bits, so a larger count would shift past the value.
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Num bits must be between 0 and 32");
        }
        ensureCapacity(size + numBits);
        for (int numBitsLeft = numBits; numBitsLeft > 0; numBitsLeft--) {
            // Highest requested bit goes first, e.g. value 5 with numBits 3 appends 1, 0, 1.
            appendBit(((value >> (numBitsLeft - 1)) & 0x01) == 1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BitVector)) {
            return false;
        }
        BitVector other = (BitVector) o;
        // Compares the whole word arrays, so two vectors of equal size but different capacity are
        // not equal even when their bits match.
        return size == other.size && Arrays.equals(words, other.words);
    }

    @Override
    public BitVector clone() {
        // Copies the word array so the clone and the original can change independently.
        return new BitVector(words.clone(), size);
    }

    public boolean getBit(int i) {
        // Does not check i against size; a bit past size but inside capacity reads as false.
        return (words[i / 32] & 1 << (i & 0x1f)) != 0;
    }

    @Override
    public int hashCode() {
        return size * 31 + Arrays.hashCode(words);
    }

    private static int[] allocateWords(int size) {
        // Rounds up so a partial last word still gets storage.
        return new int[(size + 31) / 32];
    }

    /**
     * Writes the bits to the byte array.
     *
     * @param bitOffset  first bit to start writing
     * @param array      array to write into. Within each byte the bits are written
     *                   most-significant bit first, in the sequence they occur in the
     *                   input.
     * @param offset     position in array to start writing
     * @param numBytes   how many bytes to write
     */
    public void writeBytes(int bitOffset, byte[] array, int offset, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            int theByte = 0;
            for (int j = 0; j < 8; j++) {
                // Reads past the end of the array once bitOffset + 8 * numBytes exceeds the
                // capacity.
                if (getBit(bitOffset)) {
                    theByte |= 1 << (7 - j);
                }
                bitOffset++;
            }
            array[offset + i] = (byte) theByte;
        }
    }

    /**
     * XOR bits of v into this.
     *
     * @param v The other vector
     */
    public void xorWith(BitVector v) {
        if (size != v.size) {
            throw new IllegalArgumentException("Sizes don't match");
        }
        // Walks this vector's words and relies on v having at least as many, which equal sizes do
        // not guarantee when capacities differ.
        for (int i = 0; i < words.length; i++) {
            // The last int could be incomplete (i.e. not have 32 bits in it) but there is no problem
            // since 0 XOR 0 = 0.
            words[i] ^= v.words[i];
        }
    }

    @Override
    public String toString() {
        // One character per bit plus a space before every group of 8.
        StringBuilder result = new StringBuilder(size + size / 8 + 1);
        for (int i = 0; i < size; i++) {
            if ((i & 0x07) == 0) {
                result.append(' ');
            }
            result.append(getBit(i) ? 'X' : '.');
        }
        return result.toString();
    }
}
