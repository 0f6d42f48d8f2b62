/*
 * Edits five channel delays, in centimetres, with sliders whose values live in the shared
 * app._tdls array. onCreate restores each slider with its labels: centimetres, and microseconds as
 * floor(cm / 0.0346). It then clears sendcan. Dragging updates the array and labels on every move,
 * but a frame "AA" + channel + "0600" + four little-endian bytes + "BB" is sent only when the
 * finger is released. The reset button needs two taps within one second; the second tap zeroes all
 * five sliders and sends zero for each from a worker thread. Tapping tv_toPress switches to
 * TimedelayCarActivity.
 */
package com.ralbevik.Timedelay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralbevik.ble.R;
import com.ralbevik.blelib.TransUtils;
import com.ralbevik.demo.App;
import com.ralbevik.demo.ToastUtils;

public class TimedelayActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private App app;
    private Button btnReset;
    private SeekBar sb_ch1, sb_ch2, sb_ch3, sb_ch4, sb_ch5;
    private TextView tv_ch1cm, tv_ch2cm, tv_ch3cm, tv_ch4cm, tv_ch5cm, tv_toPress;
    private TextView tv_ch1us, tv_ch2us, tv_ch3us, tv_ch4us, tv_ch5us;
    private String ch_tdl;

    /**
     * While this is 1, sendValue only logs; it is set to 0 at the end of onCreate.
     */
    private int sendcan = 1;//传送开关
    /**
     * Holds the last progress from any slider; onStopTrackingTouch sends the released slider's own
     * progress.
     */
    private int iProgress;

    private static final String LOG_TAG = "MY_LOG_TAG";
    private TextView[] textViews;
    private TextView[] textViews2;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //去除标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_timedelay);

        app = App.getInstance();

        btnReset = findViewById(R.id.btn_reset);
        btnReset.setOnClickListener(onClickListener);

        sb_ch1 = (SeekBar) findViewById(R.id.sb_ch1);
        sb_ch1.setOnSeekBarChangeListener(this);
        sb_ch2 = (SeekBar) findViewById(R.id.sb_ch2);
        sb_ch2.setOnSeekBarChangeListener(this);
        sb_ch3 = (SeekBar) findViewById(R.id.sb_ch3);
        sb_ch3.setOnSeekBarChangeListener(this);
        sb_ch4 = (SeekBar) findViewById(R.id.sb_ch4);
        sb_ch4.setOnSeekBarChangeListener(this);
        sb_ch5 = (SeekBar) findViewById(R.id.sb_ch5);
        sb_ch5.setOnSeekBarChangeListener(this);

        tv_toPress= findViewById(R.id.tv_toPress);
        // finish() takes this screen off the back stack once the car screen has started.
        tv_toPress.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
                 Intent intent = new Intent(context, TimedelayCarActivity.class);
                 startActivity(intent);
                 finish();
             }
         });

        tv_ch1cm = (TextView) findViewById(R.id.tv_ch1cm);
        tv_ch1us = (TextView) findViewById(R.id.tv_ch1us);
        tv_ch2cm = (TextView) findViewById(R.id.tv_ch2cm);
        tv_ch2us = (TextView) findViewById(R.id.tv_ch2us);
        tv_ch3cm = (TextView) findViewById(R.id.tv_ch3cm);
        tv_ch3us = (TextView) findViewById(R.id.tv_ch3us);
        tv_ch4cm = (TextView) findViewById(R.id.tv_ch4cm);
        tv_ch4us = (TextView) findViewById(R.id.tv_ch4us);
        tv_ch5cm = (TextView) findViewById(R.id.tv_ch5cm);
        tv_ch5us = (TextView) findViewById(R.id.tv_ch5us);

        textViews2 = new TextView[]{tv_ch1cm, tv_ch1us, tv_ch2cm, tv_ch2us, tv_ch3cm, tv_ch3us, tv_ch4cm, tv_ch4us, tv_ch5cm, tv_ch5us};
        for (int i = 0; i < textViews2.length; i++) {
            textViews2[i].setTextColor(Color.WHITE);
        }
//初始化--------------------------------------------------------------------
        sb_ch1.setProgress(app._tdls[0]);
        tv_ch1cm.setText(app._tdls[0] + "cm");
        // For example, 100 cm gives 100 / 0.0346 = 2890.17, shown as 2890us. The listener fires
        // for these setProgress calls, but it only stores and relabels; setProgress never calls
        // onStopTrackingTouch, so nothing is sent.
        tv_ch1us.setText((int) Math.floor(app._tdls[0] / 0.0346) + "us");
        sb_ch2.setProgress(app._tdls[1]);
        tv_ch2cm.setText(app._tdls[1] + "cm");
        tv_ch2us.setText((int) Math.floor(app._tdls[1] / 0.0346) + "us");
        sb_ch3.setProgress(app._tdls[2]);
        tv_ch3cm.setText(app._tdls[2] + "cm");
        tv_ch3us.setText((int) Math.floor(app._tdls[2] / 0.0346) + "us");
        sb_ch4.setProgress(app._tdls[3]);
        tv_ch4cm.setText(app._tdls[3] + "cm");
        tv_ch4us.setText((int) Math.floor(app._tdls[3] / 0.0346) + "us");
        sb_ch5.setProgress(app._tdls[4]);
        tv_ch5cm.setText(app._tdls[4] + "cm");
        tv_ch5us.setText((int) Math.floor(app._tdls[4] / 0.0346) + "us");

        sendcan = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for touches and for setProgress calls, including those from the reset thread. It
        // keeps app._tdls and both labels in step but never sends.
        iProgress = progress;
        switch (seekBar.getId()) {
            case R.id.sb_ch1:
                app._tdls[0] = iProgress;
                tv_ch1cm.setText(sb_ch1.getProgress() + "cm");
                tv_ch1us.setText((int) Math.floor(sb_ch1.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch2:
                app._tdls[1] = iProgress;
                tv_ch2cm.setText(sb_ch2.getProgress() + "cm");
                tv_ch2us.setText((int) Math.floor(sb_ch2.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch3:
                app._tdls[2] = iProgress;
                tv_ch3cm.setText(sb_ch3.getProgress() + "cm");
                tv_ch3us.setText((int) Math.floor(sb_ch3.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch4:
                app._tdls[3] = iProgress;
                tv_ch4cm.setText(sb_ch4.getProgress() + "cm");
                tv_ch4us.setText((int) Math.floor(sb_ch4.getProgress() / 0.0346) + "us");
                break;
            case R.id.sb_ch5:
                app._tdls[4] = iProgress;
                tv_ch5cm.setText(sb_ch5.getProgress() + "cm");
                tv_ch5us.setText((int) Math.floor(sb_ch5.getProgress() / 0.0346) + "us");
                break;
            default:
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Codes 00 to 04 follow the order of the five sliders, matching the "0" + i codes used by
        // the reset.
        switch (seekBar.getId()) {
            case R.id.sb_ch1:
                sendValue("00", seekBar.getProgress());
                break;
            case R.id.sb_ch2:
                sendValue("01", seekBar.getProgress());
                break;
            case R.id.sb_ch3:
                sendValue("02", seekBar.getProgress());
                break;
            case R.id.sb_ch4:
                sendValue("03", seekBar.getProgress());
                break;
            case R.id.sb_ch5:
                sendValue("04", seekBar.getProgress());
                break;
            default:
                break;
        }
    }

    /**
     * For example, channel "01" at 100 cm gives payload 64 00 00 00 after the fixed 06 00.
     */
    private void sendValue(String channel, int progress) {
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");
            byte[] result = new byte[4];
            result[0] = (byte) (progress & 0xFF);
            result[1] = (byte) ((progress >> 8) & 0xFF);
            result[2] = (byte) ((progress >> 16) & 0xFF);
            result[3] = (byte) ((progress >> 24) & 0xFF);
            String data = "AA" + channel + "0600" + TransUtils.Bytes2Hex(result, 4) + "BB";
            sendData(TransUtils.hexStringToBytes(data));
        }
    }


    private void sendData(byte[] message) {
        app.bt20Manager.writeByteMessage(message);
    }

    /**
     * Counts clicks for the two-tap reset. The first tap arms it and a worker thread clears it
     * after one second, unless a later tap has armed it again; a second tap within that second
     * performs the reset.
     */
    private volatile int clickCount = 0;
    private volatile Thread armThread;

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount++;
            // The first tap arms a one-second window; a second tap inside it takes the reset
            // branch below.
            if (clickCount == 1) {
                armThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            toastRunOnUi("Click again to reset");
                            sleep(1000);
                            // Each re-arm replaces armThread, so an older thread waking late
                            // leaves a newer window alone. For example: a tap at 0 s, a reset tap
                            // at 0.5 s, then a fresh tap at 0.8 s. The first thread wakes at 1 s,
                            // sees a different armThread, and keeps the count of 1.
                            if (armThread == this) {
                                clickCount = 0;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                };
                armThread.start();

            } else if (clickCount == 2) {
                // Leaves 10 ms between the five zero frames.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            SeekBar[] s = {sb_ch1, sb_ch2, sb_ch3, sb_ch4, sb_ch5};
                            for (int i = 0; i < s.length; i++) {
                                s[i].setProgress(0);
                                sendValue("0" + i, 0);
                                sleep(10);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }.start();
                // The count and the Finish toast are reset at once, before the worker has sent its
                // frames.
                clickCount = 0;
                toastRunOnUi("Finish");
            }
        }
    };

    /**
     * Shows a toast on the UI thread.
     *
     * @param str text to show
     */
    private void toastRunOnUi(final String str) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ToastUtils.showToast(getApplicationContext(), str);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back ends the screen and consumes the key; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(LOG_TAG, "终结此页面");
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
