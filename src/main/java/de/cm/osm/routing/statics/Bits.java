/*
 * Reads and writes 32-bit ints, 16-bit shorts and floats in big-endian order, most significant
 * byte first, at a given offset of an array. Floats pass through their int bit pattern, so they
 * round-trip exactly.
 */
package de.cm.osm.routing.statics;

/**
 * Big-endian numbers in byte arrays, as the native files store them.
 */
public class Bits {

    private Bits() {
    }

    public static int getInt(byte[] b, int off) {
        // Masking each byte with 0xFF stops sign extension. For example, bytes 00 00 01 FF give
        // 256 + 255 = 511.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16)
                | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    public static void putInt(byte[] b, int off, int value) {
        // Each shift followed by the byte cast keeps only that byte's 8 bits, so 511 is written as
        // 00 00 01 FF.
        b[off] = (byte) (value >>> 24);
        b[off + 1] = (byte) (value >>> 16);
        b[off + 2] = (byte) (value >>> 8);
        b[off + 3] = (byte) value;
    }

    public static short getShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    public static void putShort(byte[] b, int off, short value) {
        b[off] = (byte) (value >>> 8);
        b[off + 1] = (byte) value;
    }

    public static float getFloat(byte[] b, int off) {
        return Float.intBitsToFloat(getInt(b, off));
    }

    public static void putFloat(byte[] b, int off, float value) {
        putInt(b, off, Float.floatToIntBits(value));
    }
}
