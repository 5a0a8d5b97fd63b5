package com.brameto.common.socket.common.utils;

/**
 * Big-endian reads and writes of numbers inside frame buffers. Positions are byte offsets; a
 * field running past the end of the array throws ArrayIndexOutOfBoundsException.
 */
public final class FrameUtil {

    private FrameUtil() {
    }

    /**
     * Two bytes at pos as an unsigned value, 0..65535.
     */
    public static int getUnsignedShortBigEndian(int pos, byte[] bytes) {
        // Masking stops sign extension: FF FF gives 65535, not -1.
        return ((bytes[pos] & 0xFF) << 8) | (bytes[pos + 1] & 0xFF);
    }

    /**
     * Eight bytes at pos as a signed long.
     */
    public static long getLongBigEndian(int pos, byte[] bytes) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Most significant byte first: 00 00 00 00 00 00 01 02 gives 258. An FF first byte
            // gives a negative result.
            value = (value << 8) | (bytes[pos + i] & 0xFF);
        }
        return value;
    }

    /**
     * Writes the low 16 bits of value at pos.
     */
    public static void setShortBigEndian(int pos, int value, byte[] buf) {
        // Higher bits are dropped: 0x12345 writes 23 45.
        buf[pos] = (byte) (value >>> 8);
        buf[pos + 1] = (byte) value;
    }

    /**
     * Writes four bytes, most significant first: 258 writes 00 00 01 02.
     */
    public static void setIntBigEndian(int pos, int value, byte[] buf) {
        for (int i = 0; i < 4; i++) {
            buf[pos + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    /**
     * Eight bytes, most significant first; a negative value writes its two's complement.
     */
    public static void setLongBigEndian(int pos, long value, byte[] buf) {
        for (int i = 0; i < 8; i++) {
            buf[pos + i] = (byte) (value >>> (56 - 8 * i));
        }
    }
}
