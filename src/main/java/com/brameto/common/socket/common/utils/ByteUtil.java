package com.brameto.common.socket.common.utils;

/**
 * Byte array helpers for logging.
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Hex bytes separated by spaces, e.g. {1, 2, -18} gives "01 02 EE"; null gives "".
     */
    public static String byteArrayToString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Three characters per byte: two hex digits and a space; the last byte needs no space.
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            // The mask turns -18 into 238, which prints as EE.
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
