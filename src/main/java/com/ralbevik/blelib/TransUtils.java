/*
 * Converts between byte arrays and upper-case hex strings; for even-length hex the two methods
 * undo each other, e.g. -6 and "FA".
 */
package com.ralbevik.blelib;

/**
 * Turns bytes into upper-case hex text and back, two digits a byte.
 */
public class TransUtils {

    /**
     * The first len bytes of data as hex, e.g. {0xAA, 0x01} gives "AA01".
     */
    public static String Bytes2Hex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF lifts a negative byte into 0-255 first, so -6 prints as FA and not
            // FFFFFFFA; a len above data.length throws.
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * "AA01" gives {0xAA, 0x01}.
     */
    public static byte[] hexStringToBytes(String hex) {
        // An odd-length string loses its last digit here, and a non-hex pair makes parseInt throw.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // The cast keeps the low eight bits, so "FA" (250) becomes -6.
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
