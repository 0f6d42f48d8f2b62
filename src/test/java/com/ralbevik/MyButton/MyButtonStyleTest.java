/*
 * Checks that MyButtonStyle colours only the button it was given last: the chosen button turns red
 * and the one before it goes back to black.
 */
package com.ralbevik.MyButton;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.Button;

import com.ralbevik.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyButtonStyleTest {

    @Test
    public void onlyTheLastButtonIsRed() {
        Application app = RuntimeEnvironment.getApplication();
        Button first = new Button(app);
        Button second = new Button(app);
        MyButtonStyle style = new MyButtonStyle();
        style.btnTextColor(first);
        assertEquals(app.getColor(R.color.red), first.getCurrentTextColor());
        style.btnTextColor(second);
        // Styling the second button must reset the first, so the style has to remember the
        // previously styled button.
        assertEquals(app.getColor(R.color.black), first.getCurrentTextColor());
        assertEquals(app.getColor(R.color.red), second.getCurrentTextColor());
    }
}
