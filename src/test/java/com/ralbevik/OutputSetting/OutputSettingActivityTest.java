/*
 * Drives the output settings screen on a connected link. The screen must show stored gain, phase
 * and mute values without sending anything. Each control change must update the App arrays, the
 * label and its colour, and write one frame. A sent frame holds AA, the channel, a command byte,
 * an index byte, the value as four little-endian bytes, then BB.
 */
package com.ralbevik.OutputSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralbevik.LinkTestBase;
import com.ralbevik.ble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class OutputSettingActivityTest extends LinkTestBase {
    private ShadowBluetoothSocket link;
    private OutputSettingActivity screen;

    @Before
    public void openWithStoredValues() throws Exception {
        // Connecting first means every frame the screen writes lands on this link.
        link = connect();
        // Set before the screen is created because it reads the stored values when it opens: -96
        // is the OFF level for channel 2, and 1 unmutes channel 4.
        app._settings[0][1] = -96;
        app._settings[2][3] = 1;
        screen = Robolectric.setupActivity(OutputSettingActivity.class);
    }

    private TextView text(int id) {
        return screen.findViewById(id);
    }

    @Test
    public void openingRestoresAndSendsNothing() throws Exception {
        assertEquals("0dB", text(R.id.tv_ch1_setting).getText().toString());
        assertEquals("OFF", text(R.id.tv_ch2_setting).getText().toString());
        // OFF corresponds to slider position 0.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.sb_ch2_setting)).getProgress());
        assertEquals("Mute", text(R.id.btn_ch1_m).getText().toString());
        // Unmuted buttons show the channel's name, and muted ones show Mute.
        assertEquals("RR", text(R.id.btn_ch4_m).getText().toString());
        assertEquals("0°", text(R.id.btn_ch1_p).getText().toString());
        assertNothingSent(link);
    }

    @Test
    public void gainSliderStoresLabelsAndSends() throws Exception {
        ((SeekBar) screen.findViewById(R.id.sb_ch1_setting)).setProgress(101);
        assertEquals(6, app._settings[0][0], 0.01);
        assertEquals("6dB", text(R.id.tv_ch1_setting).getText().toString());
        assertEquals(Color.WHITE, text(R.id.tv_ch1_setting).getCurrentTextColor());
        // Channel 0, command 08, value 6.
        assertEquals("AA00080006000000BB", frame(link));

        ((SeekBar) screen.findViewById(R.id.sb_ch5_setting)).setProgress(0);
        assertEquals("OFF", text(R.id.tv_ch5_setting).getText().toString());
        assertEquals(screen.getColor(R.color.red), text(R.id.tv_ch5_setting).getCurrentTextColor());
        // OFF goes out as -96, which is A0FFFFFF in four little-endian bytes, and it is labelled
        // in red.
        assertEquals("AA040800A0FFFFFFBB", frame(link));
    }

    @Test
    public void phaseToggles() throws Exception {
        Button phase = screen.findViewById(R.id.btn_ch3_p);
        phase.performClick();
        assertEquals("180°", phase.getText().toString());
        assertEquals(1, app._settings[1][2], 0);
        // The third button is channel index 2, and 1 means 180°.
        assertEquals("AA020A0001000000BB", frame(link));
        phase.performClick();
        assertEquals("0°", phase.getText().toString());
        assertEquals("AA020A0000000000BB", frame(link));
    }

    @Test
    public void muteToggles() throws Exception {
        Button mute = screen.findViewById(R.id.btn_ch5_m);
        mute.performClick();
        assertEquals("SubW", mute.getText().toString());
        assertEquals(Color.WHITE, mute.getCurrentTextColor());
        assertEquals(1, app._settings[2][4], 0);
        // 1 is the unmuted state; mute uses command 09.
        assertEquals("AA04090001000000BB", frame(link));
        mute.performClick();
        assertEquals("Mute", mute.getText().toString());
        assertEquals(screen.getColor(R.color.red), mute.getCurrentTextColor());
        assertEquals(0, app._settings[2][4], 0);
        assertEquals("AA04090000000000BB", frame(link));
    }

    @Test
    public void noiseGateSendsOnRelease() throws Exception {
        SeekBar noise = screen.findViewById(R.id.sb_noise);
        noise.setProgress(36);
        assertEquals(-60, app._noise);
        assertEquals("-60dB", text(R.id.tv_noise).getText().toString());
        // Moving the slider only stores and labels. The frame waits for the release, and
        // setProgress does not trigger a release, so the test calls the listener's
        // onStopTrackingTouch itself.
        assertNothingSent(link);
        shadowOf(noise).getOnSeekBarChangeListener().onStopTrackingTouch(noise);
        // -60 is C4FFFFFF, sent on channel 0 with command 18.
        assertEquals("AA001800C4FFFFFFBB", frame(link));

        noise.setProgress(0);
        assertEquals("OFF", text(R.id.tv_noise).getText().toString());
    }

    @Test
    public void backCloses() {
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
    }
}
