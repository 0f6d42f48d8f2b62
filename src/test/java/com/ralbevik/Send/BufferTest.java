/*
 * Checks the nine-byte frames that the Buffer builders produce.
 */
package com.ralbevik.Send;

import static org.junit.Assert.assertEquals;

import com.ralbevik.blelib.TransUtils;

import org.junit.Test;

public class BufferTest {

    private static String hex(byte[] frame) {
        return TransUtils.Bytes2Hex(frame, frame.length);
    }

    @Test
    public void buildersFrameTheirCommand() {
        // Arguments are value, channel and index. Here that gives AA, channel 02, command 01,
        // index 03, then -6 as FAFFFFFF little-endian, then BB; 1000 below becomes E8030000.
        assertEquals("AA020103FAFFFFFFBB", hex(Buffer.buffer_eq_gain_output(-6, 2, 3)));
        assertEquals("AA01070001000000BB", hex(Buffer.buffer_eq_bass_output(1, 1, 0)));
        assertEquals("AA00020AE8030000BB", hex(Buffer.buffer_eq_f0_output(1000, 0, 10)));
        assertEquals("AA04031E2C010000BB", hex(Buffer.buffer_eq_q_output(300, 4, 30)));
        assertEquals("AA001800C4FFFFFFBB", hex(Buffer.buffer_noise(-60)));
        assertEquals("AA050D0200000000BB", hex(Buffer.buffer_eq_datacover(5, 2)));
        assertEquals("AA07110100000000BB", hex(Buffer.buffer_crossover_datacover(7, 1)));
        assertEquals("AA000C0203040000BB", hex(Buffer.buffer_favorite_save(2, 3, 4)));
    }
}
