/*
 * Marks one button of a group as selected by turning its text red. Picking a different button
 * turns the previous one black, so one instance should serve each group of buttons.
 */
package com.ralbevik.MyButton;

import android.widget.Button;

import com.ralbevik.ble.R;

public class MyButtonStyle {
    /**
     * The button whose text is red. It is null until the first call and never null afterwards.
     */
    private Button selectedBtn;

    public void btnTextColor(Button btn) {
        if (selectedBtn == null) {
            // 尚未有選中的按鈕
            btn.setTextColor(btn.getResources().getColor(R.color.red));
            selectedBtn = btn;
        } else if (btn != selectedBtn) {
            selectedBtn.setTextColor(selectedBtn.getResources().getColor(R.color.black));
            btn.setTextColor(selectedBtn.getResources().getColor(R.color.red));
            selectedBtn = btn;
        }else{
            selectedBtn.setTextColor(selectedBtn.getResources().getColor(R.color.red));
        }
    }
}
