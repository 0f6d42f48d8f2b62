/*
 * Exercises the button delay view. Add and subtract buttons step a channel's cm value by one per
 * listener call, either from one tap or repeatedly while held, and keep it within 0-420. The view
 * shows cm and microseconds. When a press ends, one frame goes out carrying the value shown.
 */
package com.ralbevik.Timedelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralbevik.LinkTestBase;
import com.ralbevik.ble.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimedelayCarActivityTest extends LinkTestBase {
    private ShadowBluetoothSocket link;
    private TimedelayCarActivity screen;

    @Before
    public void open() throws Exception {
        link = connect();
        // Front right, index 1, opens at the 420 cm limit.
        app._tdls[1] = 420;
        screen = Robolectric.setupActivity(TimedelayCarActivity.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Presses the button, holds it for the given time, releases it and lets the last call land. */
    private void press(int id, long heldMillis) {
        View button = screen.findViewById(id);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Looper time only moves when advanced here, so holding means letting heldMillis of repeat
        // posts run; the 100 ms after release lets the post already queued fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(heldMillis));
        button.dispatchTouchEvent(MotionEvent.obtain(0, heldMillis, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void tapAndHoldChangeTheDelayAndSendWhatIsShown() throws Exception {
        assertEquals("420cm", text(R.id.tv_frcm));
        press(R.id.btn_fl_tdl_add, 0);
        // A tap is one call: 0 goes to 1 cm, and 1 × 28.9 rounded down shows 28 µs.
        assertEquals(1, app._tdls[0]);
        assertEquals("1cm", text(R.id.tv_flcm));
        assertEquals("28us", text(R.id.tv_flus));
        assertEquals("AA00060001000000BB", frame(link));

        press(R.id.btn_fl_tdl_add, 350);
        assertEquals("5cm", text(R.id.tv_flcm));
        // The next frame after the hold carries 5, so a press writes one frame with its end value,
        // not one per step; the 350 ms hold gave four steps.
        assertEquals("AA00060005000000BB", frame(link));

        press(R.id.btn_fl_tdl_subtract, 0);
        assertEquals("4cm", text(R.id.tv_flcm));
        assertEquals("AA00060004000000BB", frame(link));
    }

    @Test
    public void delayStaysWithin0And420() throws Exception {
        press(R.id.btn_fr_tdl_add, 0);
        assertEquals(420, app._tdls[1]);
        assertEquals("420cm", text(R.id.tv_frcm));
        // At 420, an add keeps 420 and still sends it.
        assertEquals("AA010600A4010000BB", frame(link));

        press(R.id.btn_subw_tdl_subtract, 0);
        assertEquals(0, app._tdls[4]);
        assertEquals("0cm", text(R.id.tv_subwcm));
        // At 0, a subtract keeps 0 and still sends it.
        assertEquals("AA04060000000000BB", frame(link));
    }

    @Test
    public void resetZeroesAllFiveOnlyWhenOneIsSet() throws Exception {
        screen.findViewById(R.id.btn_reset_car).performClick();
        for (int i = 0; i < 5; i++) {
            assertEquals("AA0" + i + "060000000000BB", frame(link));
        }
        assertEquals(0, app._tdls[1]);
        assertEquals("0cm", text(R.id.tv_frcm));

        // With every delay already 0, a second reset writes nothing.
        screen.findViewById(R.id.btn_reset_car).performClick();
        assertNothingSent(link);
    }

    @Test
    public void toMainAndBackClose() {
        screen.findViewById(R.id.tv_toMain).performClick();
        assertTrue(screen.isFinishing());
        TimedelayCarActivity other = Robolectric.setupActivity(TimedelayCarActivity.class);
        assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(other.isFinishing());
    }
}
