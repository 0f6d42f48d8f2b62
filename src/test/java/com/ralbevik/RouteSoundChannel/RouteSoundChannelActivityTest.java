/*
 * Opens the routing screen for output 3 from the output screen. The test checks that the input
 * sliders show row 3 of _chIns, and that a moved slider stores, labels and sends its level for
 * that output and input.
 */
package com.ralbevik.RouteSoundChannel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralbevik.LinkTestBase;
import com.ralbevik.OutputSetting.OutputSettingActivity;
import com.ralbevik.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class RouteSoundChannelActivityTest extends LinkTestBase {

    @Test
    public void levelSlidersRestoreStoreLabelAndSendOnTheLink() throws Exception {
        ShadowBluetoothSocket link = connect();
        app._chIns[3][1] = -6;
        app._chIns[3][4] = -96;
        OutputSettingActivity caller = Robolectric.setupActivity(OutputSettingActivity.class);
        // The "03" string picks both the _chIns row and the output byte of the frames sent; the
        // title comes from the second argument.
        RouteSoundChannelActivity.actionStart(caller, "03", "Rear Right");
        Intent started = shadowOf(caller).getNextStartedActivity();
        RouteSoundChannelActivity screen = Robolectric.buildActivity(RouteSoundChannelActivity.class, started).setup().get();

        assertEquals("Rear Right", screen.getTitle().toString());
        assertEquals("-6dB", ((TextView) screen.findViewById(R.id.tv_ch2_in)).getText().toString());
        assertEquals("OFF", ((TextView) screen.findViewById(R.id.tv_ch5_in)).getText().toString());
        // -6 dB shows as position 71; position 95, used below, is 0 dB.
        assertEquals(71, ((SeekBar) screen.findViewById(R.id.sb_ch2_in)).getProgress());
        assertNothingSent(link);

        ((SeekBar) screen.findViewById(R.id.sb_ch2_in)).setProgress(95);
        assertEquals(0, app._chIns[3][1]);
        assertEquals("0dB", ((TextView) screen.findViewById(R.id.tv_ch2_in)).getText().toString());
        // Output 03, command 12, input index 01 for the second slider, value 0.
        assertEquals("AA03120100000000BB", frame(link));

        ((SeekBar) screen.findViewById(R.id.sb_ch6_in)).setProgress(0);
        assertEquals(-96, app._chIns[3][5]);
        assertEquals("OFF", ((TextView) screen.findViewById(R.id.tv_ch6_in)).getText().toString());
        assertEquals("AA031205A0FFFFFFBB", frame(link));
    }
}
