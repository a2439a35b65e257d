/*
 * Tests set membership against a bit array sized from an expected entry count and false positive
 * rate, using MurmurHash2 double hashing.
 */
package com.evsanor.pressreader.android.core.hotzone.bloom;

public final class BloomFilter {
    protected final int byteCount;
    protected final int hashCount;
    protected final int bitCount;
    protected final int expectedCount;
    protected final double falsePositiveRate;
    double bitsPerElement;
    byte[] bits;

    public BloomFilter(byte[] serialized, int entryCount, double falsePositiveRate) {
        // Rates must lie strictly between 1e-9 and 1.
        if (entryCount <= 0 || 1 <= falsePositiveRate || falsePositiveRate <= 10e-10) {
            throw new RuntimeException("Invalid params for bloom filter");
        }

        expectedCount = entryCount;
        this.falsePositiveRate = falsePositiveRate;
        // ln(2)^2
        bitsPerElement = -(Math.log(falsePositiveRate) / 0.480453013918201);

        bitCount = (int)(entryCount * bitsPerElement);

        // Rounds up: 9585 bits need 1199 bytes.
        byteCount = bitCount / 8 + (bitCount % 8 != 0 ? 1 : 0);

        if (serialized != null) {
            if (byteCount != serialized.length) {
                throw new RuntimeException(
                        String.format("Expected %d bytes, got %d", byteCount, serialized.length));
            }
            bits = serialized;
        } else {
            bits = new byte[byteCount];
        }

        // ln(2)
        hashCount = (int)Math.ceil(bitsPerElement * 0.693147180559945);
    }

    public boolean mightContain(byte[] data) {
        // double hashing: the second hash is seeded with the first
        long hash1 = MurmurHash.hash(data, data.length, -1756908916) & 0xffffffffL;
        long hash2 = MurmurHash.hash(data, data.length, (int) hash1) & 0xffffffffL;
        int matches = 0;
        for (int k = 0; k < hashCount; k++) {
            // Each position is the unsigned 32-bit hash1 + k*hash2, taken modulo bitCount.
            long bit = ((int) (hash1 + k * hash2) & 0xffffffffL) % bitCount;
            // Bits are addressed least significant first within each byte.
            if ((bits[(int) (bit >> 3)] & (byte) (1 << (int) (bit % 8L))) != 0) {
                matches++;
            }
        }
        // True only if every probed bit is set.
        return matches == hashCount;
    }
}
