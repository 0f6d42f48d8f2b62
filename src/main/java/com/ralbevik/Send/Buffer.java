/*
 * Builds fixed nine-byte command frames: 0xAA, output channel, command code, input channel, four
 * payload bytes, then 0xBB. This is the same layout the activities assemble as hex text. Each
 * public builder packs one int little-endian with putInt and hands it, with its command code, to
 * buffer_finished. buffer_favorite_save instead passes two raw bytes to buffer_finished_savefav.
 */
package com.ralbevik.Send;

public class Buffer {

    private static final byte begin = (byte) 0xaa;
    private static final byte end = (byte) 0xbb;

    //通道名称
    private static final int EQ_GAIN = 0x01;
    private static final int EQ_F0 = 0x02;
    private static final int EQ_Q = 0x03;
    private static final int EQ_BASS = 0x07;
    private static final int SAVE_TO_AMP = 0x0c;
    private static final int DATACOVER_EQ = 0x0d;
    private static final int DATACOVER_Crossover = 0x11;
    private static final int NOISE = 0x18;

    /**
     * data must be at most four bytes. A shorter array leaves the remaining payload bytes at zero,
     * since new arrays start zeroed.
     */
    private static byte[] buffer_finished(byte ch_out, byte name, byte ch_in, byte[] data) {
        int len = 9;
        byte[] result = new byte[len];
        result[0] = begin;
        result[1] = ch_out;
        result[2] = name;
        result[3] = ch_in;
        result[8] = end;
        System.arraycopy(data, 0, result, 4, data.length);

        return result;
    }

    /**
     * Same layout for a two-byte payload, giving AA 00 0C id out in 00 00 BB.
     */
    private static byte[] buffer_finished_savefav(byte ch_out, byte name, byte ch_in, byte[] data) {
        int len = 9;
        byte[] result = new byte[len];
        result[0] = begin;
        result[1] = ch_out;
        result[2] = name;
        result[3] = ch_in;
        result[6] = 0x00;
        result[7] = 0x00;
        result[8] = end;
        System.arraycopy(data, 0, result, 4, data.length);

        return result;
    }

    /**
     * The int-to-byte casts keep only the low 8 bits of each channel number, so 256 is sent as 0.
     */
    public static byte[] buffer_eq_gain_output(int dB, int ch_out, int ch_in) {
        byte[] result = new byte[4];
        putInt(result, dB, 0);
        return buffer_finished((byte) ch_out, (byte) EQ_GAIN, (byte) ch_in, result);
    }

    public static byte[] buffer_eq_bass_output(int status, int ch_out, int ch_in) {
        byte[] result = new byte[4];
        putInt(result, status, 0);
        return buffer_finished((byte) ch_out, (byte) EQ_BASS, (byte) ch_in, result);
    }

    public static byte[] buffer_eq_f0_output(int fo, int ch_out, int ch_in) {
        byte[] result = new byte[4];
        putInt(result, fo, 0);
        return buffer_finished((byte) ch_out, (byte) EQ_F0, (byte) ch_in, result);
    }

    public static byte[] buffer_eq_q_output(int q, int ch_out, int ch_in) {
        byte[] result = new byte[4];
        putInt(result, q, 0);
        return buffer_finished((byte) ch_out, (byte) EQ_Q, (byte) ch_in, result);
    }

    /**
     * Noise frames use channel bytes 0 on both sides.
     */
    public static byte[] buffer_noise(int dB) {
        byte[] result = new byte[4];
        putInt(result, dB, 0);
        return buffer_finished((byte) 0x00, (byte) NOISE, (byte) 0x00, result);
    }

    /**
     * Both data-cover frames carry a payload of zero; they differ only in command code and
     * channels.
     */
    public static byte[] buffer_eq_datacover(int ch_out, int ch_in) {
        byte[] result = new byte[4];
        putInt(result, 0, 0);
        return buffer_finished((byte) ch_out, (byte) DATACOVER_EQ, (byte) ch_in, result);
    }

    public static byte[] buffer_crossover_datacover(int ch_out, int ch_in) {
        byte[] result = new byte[4];
        putInt(result, 0, 0);
        return buffer_finished((byte) ch_out, (byte) DATACOVER_Crossover, (byte) ch_in, result);
    }

    public static byte[] buffer_favorite_save(int ch_inId, int ch_out, int ch_in) {
        byte[] result = new byte[2];
        result[0] = (byte) ch_out;
        result[1] = (byte) ch_in;
        return buffer_finished_savefav((byte) 0x00, (byte) SAVE_TO_AMP, (byte) ch_inId, result);
    }


    // Writes value little-endian into result starting at byteLocation.
    private static void putInt(byte[] result, int value, int byteLocation) {
        // Needs four bytes from byteLocation on. For example, 1000 (0x3E8) becomes E8 03 00 00,
        // and -1 becomes FF FF FF FF.
        result[0 + byteLocation] = (byte) (0xff & (value >>> (0 * 8)));
        result[1 + byteLocation] = (byte) (0xff & (value >>> (1 * 8)));
        result[2 + byteLocation] = (byte) (0xff & (value >>> (2 * 8)));
        result[3 + byteLocation] = (byte) (0xff & (value >>> (3 * 8)));
    }


}
