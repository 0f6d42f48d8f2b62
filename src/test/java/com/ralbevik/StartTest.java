/*
 * Starts the app with no link and checks two things: App.getInstance is the running application
 * and has a manager, and the output and delay screens open showing values stored beforehand.
 */
package com.ralbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.ralbevik.OutputSetting.OutputSettingActivity;
import com.ralbevik.Timedelay.TimedelayActivity;
import com.ralbevik.ble.R;
import com.ralbevik.demo.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsAndLauncherScreensShowStoredValues() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.bt20Manager);
        // Set before the screens are created because they read the stored values when they open:
        // -96 shows as OFF, and 100 cm of delay as 2890 µs.
        app._settings[0][2] = -96;
        app._tdls[1] = 100;
        OutputSettingActivity out = Robolectric.setupActivity(OutputSettingActivity.class);
        assertEquals("0dB", ((TextView) out.findViewById(R.id.tv_ch1_setting)).getText().toString());
        assertEquals("OFF", ((TextView) out.findViewById(R.id.tv_ch3_setting)).getText().toString());
        TimedelayActivity delay = Robolectric.setupActivity(TimedelayActivity.class);
        assertEquals("100cm", ((TextView) delay.findViewById(R.id.tv_ch2cm)).getText().toString());
        assertEquals("2890us", ((TextView) delay.findViewById(R.id.tv_ch2us)).getText().toString());
    }
}
