/*
 * A LinearLayout that inflates the noise-threshold layout into itself and binds a SeekBar and a
 * label to App's shared _noise value. Dragging the bar updates _noise and the label at once. The
 * value is sent through app.bt20Manager only when the user releases the bar.
 */
package com.ralbevik.NoiseReduction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralbevik.Send.Buffer;
import com.ralbevik.ble.R;
import com.ralbevik.demo.App;

/**
 * 噪音閥值控制
 */
@SuppressLint("SetTextI18n")
public class NoiseReductionActivity extends LinearLayout {

    private TextView tv_noise;
    private App app;

    public NoiseReductionActivity(Context context){
        super(context);

        LayoutInflater.from(context).inflate(R.layout.activity_noisereduction, this, true);
        mOnCreate();
    }

    protected void mOnCreate() {
        app = App.getInstance();
        tv_noise = (TextView) findViewById(R.id.tv_noise);
        SeekBar sb_noise = (SeekBar) findViewById(R.id.sb_noise);
        // The bar position is _noise offset by 96, so position 0 is -96 dB and position 90 is -6
        // dB. The listener is attached on the next line, so this initial setProgress fires no
        // callback and sends nothing, and updateTXT below sets the first label.
        sb_noise.setProgress(app._noise + 96);
        sb_noise.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                app._noise = i - 96;
                updateTXT();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends only on release, so one drag produces one write carrying the final value.
                app.bt20Manager.writeByteMessage(Buffer.buffer_noise(app._noise));
            }
        });
        updateTXT();
    }

    private void updateTXT(){
        // -96 dB, bar position 0, is shown as a red "OFF". Any other value is shown as white dB
        // text.
        if(app._noise == -96) {
            tv_noise.setText("OFF");
            tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.red));
        }
        else {
            tv_noise.setText(app._noise + "dB");
            tv_noise.setTextColor(tv_noise.getResources().getColor(R.color.white));
        }
    }
}
