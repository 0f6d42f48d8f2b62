/*
 * Lets the user set gain, phase and mute for five audio output channels, and sends each change as
 * a hex-framed byte packet through app.bt20Manager. The values live in App's shared _settings
 * table: row 0 holds gain in dB, row 1 holds phase flags and row 2 holds mute flags, with columns
 * 0 to 4 for the channels. onCreate rebuilds the controls from that table while sendcan is 1, so
 * the rebuild neither rewrites the table nor sends. After that, seek bar moves and button clicks
 * update the table, the labels and the device together. A NoiseReductionActivity view is embedded
 * for the noise threshold.
 */
package com.ralbevik.OutputSetting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralbevik.NoiseReduction.NoiseReductionActivity;
import com.ralbevik.ble.R;
import com.ralbevik.blelib.TransUtils;
import com.ralbevik.demo.App;
import com.ralbevik.demo.ToastUtils;

/**
 * 音頻輸出設定
 * 控制左前左後...等等喇叭的增益與Mute等控制
 */
public class OutputSettingActivity extends Activity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private final static String LOG_TAG = "MY_LOG_TAG";

    /**
     * Both this array and the button arrays are in channel order, so index i matches column i of
     * _settings.
     */
    private TextView[] textViews;
    private Button[] buttons_p, buttons_m;
    private SeekBar sb_ch1,sb_ch2, sb_ch3,sb_ch4,sb_ch5;
    private TextView tv_ch1, tv_ch2, tv_ch3, tv_ch4, tv_ch5;
    private Button btn_ch1_m, btn_ch1_p, btn_ch2_m, btn_ch2_p, btn_ch3_m, btn_ch3_p,
            btn_ch4_m, btn_ch4_p, btn_ch5_m, btn_ch5_p;
    /**
     * A two-digit channel code, "00" to "04". onClick sets it before calling checkPhase or
     * checkMute, and those pass it on to sendValue.
     */
    private String ch_setting;
    /**
     * Starts at 1 so the restore in onCreate stays silent. While it is 1, sendValue drops every
     * write, and onProgressChanged leaves both the table and the labels untouched.
     */
    private int sendcan = 1;

    /**
     * Holds the command code for the next sendValue. Gain, mute and phase share this field,
     * so each caller sets it first.
     */
    private String order;

    Spinner city, province;
    String tCity, tProvince;
    private String lastBtnname;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_outputsetting);

        // app must be set before the embedded view is built, because that view reads App state
        // when it is constructed.
        app = App.getInstance();
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_noise_gate);
        noiseReductionActivity = new NoiseReductionActivity(this);
        layout.addView(noiseReductionActivity);

        sb_ch1 = (SeekBar) findViewById(R.id.sb_ch1_setting);
        sb_ch1.setOnSeekBarChangeListener(this);

        sb_ch2 = (SeekBar) findViewById(R.id.sb_ch2_setting);
        sb_ch2.setOnSeekBarChangeListener(this);

        sb_ch3 = (SeekBar) findViewById(R.id.sb_ch3_setting);
        sb_ch3.setOnSeekBarChangeListener(this);

        sb_ch4 = (SeekBar) findViewById(R.id.sb_ch4_setting);
        sb_ch4.setOnSeekBarChangeListener(this);

        sb_ch5 = (SeekBar) findViewById(R.id.sb_ch5_setting);
        sb_ch5.setOnSeekBarChangeListener(this);

        tv_ch1 = (TextView) findViewById(R.id.tv_ch1_setting);
        tv_ch2 = (TextView) findViewById(R.id.tv_ch2_setting);
        tv_ch3 = (TextView) findViewById(R.id.tv_ch3_setting);
        tv_ch4 = (TextView) findViewById(R.id.tv_ch4_setting);
        tv_ch5 = (TextView) findViewById(R.id.tv_ch5_setting);

        btn_ch1_p = (Button) findViewById(R.id.btn_ch1_p);
        btn_ch1_p.setOnClickListener(this);

        btn_ch2_p = (Button) findViewById(R.id.btn_ch2_p);
        btn_ch2_p.setOnClickListener(this);

        btn_ch3_p = (Button) findViewById(R.id.btn_ch3_p);
        btn_ch3_p.setOnClickListener(this);

        btn_ch4_p = (Button) findViewById(R.id.btn_ch4_p);
        btn_ch4_p.setOnClickListener(this);

        btn_ch5_p = (Button) findViewById(R.id.btn_ch5_p);
        btn_ch5_p.setOnClickListener(this);

        btn_ch1_m = (Button) findViewById(R.id.btn_ch1_m);
        btn_ch1_m.setOnClickListener(this);

        btn_ch2_m = (Button) findViewById(R.id.btn_ch2_m);
        btn_ch2_m.setOnClickListener(this);

        btn_ch3_m = (Button) findViewById(R.id.btn_ch3_m);
        btn_ch3_m.setOnClickListener(this);

        btn_ch4_m = (Button) findViewById(R.id.btn_ch4_m);
        btn_ch4_m.setOnClickListener(this);

        btn_ch5_m = (Button) findViewById(R.id.btn_ch5_m);
        btn_ch5_m.setOnClickListener(this);

        textViews = new TextView[]{tv_ch1, tv_ch2, tv_ch3, tv_ch4, tv_ch5};
        for(int i = 0; i < textViews.length; i++){
            textViews[i].setTextColor(Color.WHITE);
        }

        // The labels are set here from the stored dB values, because onProgressChanged will not
        // update them while sendcan is 1.
        checkProgress(tv_ch1, app._settings[0][0]);
        checkProgress(tv_ch2, app._settings[0][1]);
        checkProgress(tv_ch3, app._settings[0][2]);
        checkProgress(tv_ch4, app._settings[0][3]);
        checkProgress(tv_ch5, app._settings[0][4]);

        Log.d(LOG_TAG, "提取的數據前:"+ app._settings[0][0]);
        // Converts the stored dB back to a position, the inverse of onProgressChanged's formula,
        // rounded. For example, -96 dB gives exp(0) - 1 = 0, and 0 dB gives 76.7, so 77.
        sb_ch1.setProgress((int)Math.round(Math.exp((app._settings[0][0]+96)/102*4.624969959259033)-1));
        Log.d(LOG_TAG, "提取的數據後:"+ app._settings[0][0]);

        sb_ch2.setProgress((int)Math.round(Math.exp((app._settings[0][1]+96)/102*4.624969959259033)-1));
        sb_ch3.setProgress((int)Math.round(Math.exp((app._settings[0][2]+96)/102*4.624969959259033)-1));
        sb_ch4.setProgress((int)Math.round(Math.exp((app._settings[0][3]+96)/102*4.624969959259033)-1));
        sb_ch5.setProgress((int)Math.round(Math.exp((app._settings[0][4]+96)/102*4.624969959259033)-1));

        buttons_p = new Button[]{btn_ch1_p, btn_ch2_p, btn_ch3_p, btn_ch4_p, btn_ch5_p};
        buttons_m = new Button[]{btn_ch1_m, btn_ch2_m, btn_ch3_m, btn_ch4_m, btn_ch5_m};
        // Rows 1 and 2 must have at most five entries, one per button, or the indexing throws. A
        // phase flag of 0 shows "0°" and any other value shows "180°".
        for(int i = 0; i < app._settings[1].length; i++){
            if(app._settings[1][i] == 0) {
                buttons_p[i].setText("0°");
            }
            else {
                buttons_p[i].setText("180°");
            }
            buttons_p[i].setTextColor(Color.WHITE);
            buttons_p[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal, null));
        }
        for(int i = 0; i < app._settings[2].length; i++){
            // A mute flag of 0 means muted and shows a red "Mute". Otherwise the button keeps its
            // layout text, in white.
            if(app._settings[2][i] == 0) {
                buttons_m[i].setText("Mute");
                buttons_m[i].setTextColor(buttons_m[i].getResources().getColor(R.color.red));
            }
            else {
                buttons_m[i].setTextColor(buttons_m[i].getResources().getColor(R.color.white));
            }
            buttons_m[i].setBackground(getResources().getDrawable(R.drawable.btn_bg_normal, null));
        }

        // This must stay the last step. Setting it earlier would let the setProgress calls above
        // rewrite _settings and send packets.
        sendcan = 0;
    }

    /**
     * The OFF test truncates while the label rounds. So -96.4 gives OFF, but -95.6 truncates to
     * -95 and is shown as "-96dB".
     */
    private void checkProgress(TextView view, double progress){
        if((int)progress == -96) {
            view.setText("OFF");
            view.setTextColor(view.getResources().getColor(R.color.red));
        } else {
            // The label rounds, while sendValue receives the truncated int. So -80.7 shows
            // -81dB but sends -80.
            view.setText(String.format("%.0f", progress) + "dB");
            view.setTextColor(view.getResources().getColor(R.color.white));
        }
    }

    /**
     * Shows a red "OFF" only for -96 and leaves the view unchanged for any other value.
     */
    private void checkProgressLoad(TextView view, int progress){
        if(progress == -96) {
            view.setText("OFF");
            view.setTextColor(view.getResources().getColor(R.color.red));
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        order = "08";   //增益命令
        double db;

        // The scale is logarithmic, so low positions cover most of the dB range. Position 0 gives
        // ln 1 = 0, which is -96 dB. Position 9 gives ln 10 ≈ 2.303, and 2.303 / 4.625 × 102 − 96
        // ≈ -45.2 dB. Position 77 gives about 0.09 dB.
        db = (Math.log(progress + 1) / 4.624969959259033) * 102 - 96;  //進度轉換為 dB

        // Each case pairs a seek bar id with table column i and channel code "0i". These three
        // must stay in step.
        switch (seekBar.getId()){
            case R.id.sb_ch1_setting:
                if(sendcan == 0){
                    app._settings[0][0] = db;
                }
                Log.d(LOG_TAG, "保存的數據:"+ app._settings[0][0]);


                if(sendcan == 0) {
                    checkProgress(tv_ch1, db);
                }

                // This is called even while sendcan is 1. sendValue drops the write in that
                // case.
                sendValue("00",(int)db);
                break;
            case R.id.sb_ch2_setting:
                if(sendcan == 0){
                    app._settings[0][1] = db;
                }

                if(sendcan == 0) {
                    checkProgress(tv_ch2, db);
                }

                sendValue("01",(int)db);
                break;
            case R.id.sb_ch3_setting:
                if(sendcan == 0){
                    app._settings[0][2] = db;
                }

                if(sendcan == 0) {
                    checkProgress(tv_ch3, db);
                }

                sendValue("02",(int)db);
                break;
            case R.id.sb_ch4_setting:
                if(sendcan == 0){
                    app._settings[0][3] = db;
                }

                if(sendcan == 0) {
                    checkProgress(tv_ch4, db);
                }

                sendValue("03",(int)db);
                break;
            case R.id.sb_ch5_setting:
                if(sendcan == 0){
                    app._settings[0][4] = db;
                }

                if(sendcan == 0) {
                    checkProgress(tv_ch5, db);
                }

                sendValue("04",(int)db);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 發送指令
     */
    private void sendValue(String channel , int db) {
        // This gate makes sendcan the only switch between restoring the screen and sending to the
        // device.
        if (sendcan == 1){
            //什麼都不做
            Log.v(LOG_TAG, "sendcan==1");
        }
        else {
            Log.v(LOG_TAG, "sendcan==0");
            // Packs db as a 32-bit two's-complement value, least significant byte first. -80 is
            // 0xFFFFFFB0, giving B0, FF, FF, FF, and 1 gives 01, 00, 00, 00.
            byte[] sdb = new byte[4];
            sdb[0] = (byte) (db & 0xff);
            sdb[1] = (byte) ((db >> 8) & 0xff);
            sdb[2] = (byte) ((db >> 16) & 0xff);
            sdb[3] = (byte) ((db >> 24) & 0xff);
            // The frame holds, in order: "AA", the channel code, the command code, "00", the four
            // value bytes and "BB". Muting channel "02" (order "09", value 0) therefore carries AA
            // 02 09 00, then 00 00 00 00, then BB.
            String msgs = "AA" + channel + order + "00" + TransUtils.Bytes2Hex(sdb,4)+ "BB";

            // The hex text is turned back into raw bytes, because writeByteMessage takes a byte
            // array.
            byte [] buffer = TransUtils.hexStringToBytes(msgs);
            sendData(buffer);
        }
    }

    private void sendData(byte[] buffer){
        app.bt20Manager.writeByteMessage(buffer);
    }

    @Override
    public void onClick(View v) {
        // Each case sets ch_setting before its call, because checkPhase and checkMute read that
        // field for the channel rather than taking it as a parameter.
        switch (v.getId()) {
            case R.id.btn_ch1_p:
                ch_setting = "00";
                checkPhase(0, btn_ch1_p);
                break;
            case R.id.btn_ch1_m:
                ch_setting = "00";
                checkMute(0, btn_ch1_m, "FL");
                break;
            case R.id.btn_ch2_p:
                ch_setting = "01";
                checkPhase(1, btn_ch2_p);
                break;
            case R.id.btn_ch2_m:
                ch_setting = "01";
                checkMute(1, btn_ch2_m, "FR");
                break;
            case R.id.btn_ch3_p:
                ch_setting = "02";
                checkPhase(2, btn_ch3_p);
                break;
            case R.id.btn_ch3_m:
                ch_setting = "02";
                checkMute(2, btn_ch3_m, "RL");
                break;
            case R.id.btn_ch4_p:
                ch_setting = "03";
                checkPhase(3, btn_ch4_p);
                break;
            case R.id.btn_ch4_m:
                ch_setting = "03";
                checkMute(3, btn_ch4_m, "RR");
                break;
            case R.id.btn_ch5_p:
                ch_setting = "04";
                checkPhase(4, btn_ch5_p);
                break;
            case R.id.btn_ch5_m:
                ch_setting = "04";
                checkMute(4, btn_ch5_m, "SubW");
                break;
        }
    }

    /**
     * Flips the phase flag for column i, relabels the button and sends the new flag: 1 means 180°
     * and 0 means 0°. The table is updated even when sendcan would drop the write.
     */
    private void checkPhase(int i, Button button){
        order = "0A";  //相位命令
        if(app._settings[1][i] == 0) {
            button.setText("180°");
            app._settings[1][i] = 1;
            sendValue(ch_setting,1);
        }
        else{
            button.setText("0°");
            app._settings[1][i] = 0;
            sendValue(ch_setting,0);
        }
    }

    /**
     * Flips the mute flag for column i. Flag 1 means sound on and shows the channel name, such as
     * "FL", in white. Flag 0 means muted and shows a red "Mute". The new flag is then sent as the
     * value.
     */
    private void checkMute(int i, Button button, String text){
        order = "09";  //靜音命令
        if(app._settings[2][i] == 0) {
            button.setText(text);
            button.setTextColor(button.getResources().getColor(R.color.white));
            app._settings[2][i] = 1;
            sendValue(ch_setting,1);
        }
        else{
            button.setText("Mute");
            button.setTextColor(button.getResources().getColor(R.color.red));
            app._settings[2][i] = 0;
            sendValue(ch_setting,0);
        }
    }

    /**
     * Holds this activity itself, assigned when the instance is created.
     */
    private Context context = this;
    private NoiseReductionActivity noiseReductionActivity;

    private App app;

    public void toNoise(View v) {
        context.startActivity(new Intent(context, NoiseReductionActivity.class));
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page and consumes the key by returning true. Every other key goes to
        // the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Log.d(LOG_TAG, "终结此页面");
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示Toast
     */
    private void toastRunOnUi(final String msg){
        // Posts the toast to the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToast(OutputSettingActivity.this.getApplicationContext(), msg);
            }
        });
    }
}
