/*
 * Exercises the slider delay screen on a connected link. Sliders store cm per channel in _tdls and
 * show both cm and microseconds, and frames go out only when a slider is released. The reset
 * button needs two taps within a second and then zeroes channels 0-4. A text view switches to the
 * car view.
 */
package com.ralbevik.Timedelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimedelayActivityTest extends LinkTestBase {
    private ShadowBluetoothSocket link;
    private TimedelayActivity screen;

    @Before
    public void open() throws Exception {
        link = connect();
        // Set before setup so the fourth channel opens at 420 cm.
        app._tdls[3] = 420;
        screen = Robolectric.setupActivity(TimedelayActivity.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the worker threads' toast shows. */
    private void waitForToast(String toast) throws InterruptedException {
        // Idling on each pass lets toasts posted to the main looper from other threads appear;
        // gives up after 5 s.
        long end = System.currentTimeMillis() + 5000;
        while (!toast.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sliderStoresShowsCmAndMicrosecondsAndSendsOnRelease() throws Exception {
        assertEquals("420cm", text(R.id.tv_ch4cm));
        // The expected texts fit microseconds = cm × 28.9 rounded down: 420 gives 12138, and 100
        // gives 2890.
        assertEquals("12138us", text(R.id.tv_ch4us));
        SeekBar slider = screen.findViewById(R.id.sb_ch3);
        slider.setProgress(100);
        assertEquals(100, app._tdls[2]);
        assertEquals("100cm", text(R.id.tv_ch3cm));
        assertEquals("2890us", text(R.id.tv_ch3us));
        assertNothingSent(link);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // Index 2 for the third slider, command 06, value 100 = 0x64.
        assertEquals("AA02060064000000BB", frame(link));

        SeekBar untouched = screen.findViewById(R.id.sb_ch4);
        shadowOf(untouched).getOnSeekBarChangeListener().onStopTrackingTouch(untouched);
        // Releasing an untouched slider still sends its value: 420 = 0x1A4, on channel index 3.
        assertEquals("AA030600A4010000BB", frame(link));
    }

    @Test
    public void twoTapsWithinASecondResetAllFive() throws Exception {
        screen.findViewById(R.id.btn_reset).performClick();
        waitForToast("Click again to reset");
        // Waiting longer than a second makes the next tap count as a first tap again.
        Thread.sleep(1200);
        screen.findViewById(R.id.btn_reset).performClick();
        // Clearing the toast record makes the second wait see a new toast rather than the old one.
        ShadowToast.reset();
        waitForToast("Click again to reset");
        assertNothingSent(link);

        // A tap within a second of the previous one resets, writing one zero frame for each of
        // channels 0-4 in order.
        screen.findViewById(R.id.btn_reset).performClick();
        assertEquals("Finish", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 5; i++) {
            assertEquals("AA0" + i + "060000000000BB", frame(link));
        }
        // The slider and labels are checked only after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.sb_ch4)).getProgress());
        assertEquals(0, app._tdls[3]);
        assertEquals("0cm", text(R.id.tv_ch4cm));
    }

    @Test
    public void switchesToTheCarView() {
        screen.findViewById(R.id.tv_toPress).performClick();
        assertEquals(TimedelayCarActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backCloses() {
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(screen.isFinishing());
    }
}
