/*
 * Lets the user set the six input levels mixed into one output channel, chosen by the "ch_out"
 * extra, with sliders on a logarithmic dB scale. onCreate maps ch_out to a row of the shared
 * app._chIns table, restores each slider and label from that row, and only then clears sendcan.
 * After that, each slider change converts the position back to dB, stores it in the same row,
 * relabels it and sends a frame "AA" + ch_out + "12" + input code + four payload bytes + "BB"
 * through app.bt20Manager. actionStart opens the screen with both extras it reads.
 */
package com.ralbevik.RouteSoundChannel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralbevik.ble.R;
import com.ralbevik.blelib.TransUtils;
import com.ralbevik.demo.App;

public class RouteSoundChannelActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
    private SeekBar sb_ch1_in, sb_ch2_in, sb_ch3_in, sb_ch4_in, sb_ch5_in, sb_ch6_in;
    private TextView tv_ch1_in, tv_ch2_in, tv_ch3_in, tv_ch4_in, tv_ch5_in, tv_ch6_in;
    /**
     * Kept as the raw text because sendValue splices it into every frame; chout_int is the row of
     * app._chIns it selects.
     */
    private String ch_out;
    private int chout_int;

    /**
     * While this is 1, sendValue only logs. onCreate keeps it at 1 until the sliders are
     * restored, so the restore sends nothing.
     */
    private int sendcan = 1;//传送开关
    private App app;

    private static final String LOG_TAG = "MY_LOG_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routesoundchannel);
        app = App.getInstance();
        //界面相关
        Intent intent = this.getIntent();
        setTitle(intent.getStringExtra("ch_name"));
        ch_out = intent.getStringExtra("ch_out");
        // A switch on a String throws NullPointerException if the extra is missing. Text other
        // than "00" to "07" leaves chout_int at 0, so row 0 is edited while ch_out still goes out
        // unchanged in frames.
        switch (ch_out) {
            case "00":
                chout_int=0;break;
            case "01":
                chout_int=1;break;
            case "02":
                chout_int=2;break;
            case "03":
                chout_int=3;break;
            case "04":
                chout_int=4;break;
            case "05":
                chout_int=5;break;
            case "06":
                chout_int=6;break;
            case "07":
                chout_int=7;break;
            default:break;
        }

        tv_ch1_in = (TextView) findViewById(R.id.tv_ch1_in);
        tv_ch2_in = (TextView) findViewById(R.id.tv_ch2_in);
        tv_ch3_in = (TextView) findViewById(R.id.tv_ch3_in);
        tv_ch4_in = (TextView) findViewById(R.id.tv_ch4_in);
        tv_ch5_in = (TextView) findViewById(R.id.tv_ch5_in);
        tv_ch6_in = (TextView) findViewById(R.id.tv_ch6_in);

        sb_ch1_in = (SeekBar) findViewById(R.id.sb_ch1_in);
        // Listeners are set before the restore below, so each setProgress that moves a slider
        // calls onProgressChanged. That call writes the dB recomputed from the position back into
        // the row, and sends nothing while sendcan is 1.
        sb_ch1_in.setOnSeekBarChangeListener(this);
        sb_ch2_in = (SeekBar) findViewById(R.id.sb_ch2_in);
        sb_ch2_in.setOnSeekBarChangeListener(this);
        sb_ch3_in = (SeekBar) findViewById(R.id.sb_ch3_in);
        sb_ch3_in.setOnSeekBarChangeListener(this);
        sb_ch4_in = (SeekBar) findViewById(R.id.sb_ch4_in);
        sb_ch4_in.setOnSeekBarChangeListener(this);
        sb_ch5_in = (SeekBar) findViewById(R.id.sb_ch5_in);
        sb_ch5_in.setOnSeekBarChangeListener(this);
        sb_ch6_in = (SeekBar) findViewById(R.id.sb_ch6_in);
        sb_ch6_in.setOnSeekBarChangeListener(this);
//初始化--------------------------------------------------------------------

//通道参数界面设置
        sb_ch1_in.setProgress((int) (Math.pow(Math.E, (app._chIns[chout_int][0] + 96) / 21.0) - 1));
        // The restore is the inverse of onProgressChanged: progress = e^((dB + 96) / 21) - 1,
        // truncated. -96 dB gives 0, and 0 dB gives e^4.571 - 1 ≈ 95.7, so 95.
        sb_ch2_in.setProgress((int) (Math.pow(Math.E, (app._chIns[chout_int][1] + 96) / 21.0) - 1));
        sb_ch3_in.setProgress((int) (Math.pow(Math.E, (app._chIns[chout_int][2] + 96) / 21.0) - 1));
        sb_ch4_in.setProgress((int) (Math.pow(Math.E, (app._chIns[chout_int][3] + 96) / 21.0) - 1));
        sb_ch5_in.setProgress((int) (Math.pow(Math.E, (app._chIns[chout_int][4] + 96) / 21.0) - 1));
        sb_ch6_in.setProgress((int) (Math.pow(Math.E, (app._chIns[chout_int][5] + 96) / 21.0) - 1));
        // Labels are set again here because setProgress to an unchanged position, such as 0 for
        // -96 dB, fires no callback and so sets no label.
        checkProgress(tv_ch1_in, app._chIns[chout_int][0]);
        checkProgress(tv_ch2_in, app._chIns[chout_int][1]);
        checkProgress(tv_ch3_in, app._chIns[chout_int][2]);
        checkProgress(tv_ch4_in, app._chIns[chout_int][3]);
        checkProgress(tv_ch5_in, app._chIns[chout_int][4]);
        checkProgress(tv_ch6_in, app._chIns[chout_int][5]);
        sendcan = 0;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // dB = ln(progress + 1) * 21 - 96, and the int cast truncates toward zero. Progress 0
        // gives -96, and progress 95 gives ln 96 * 21 - 96 ≈ -0.15, so 0 dB. A frame goes out on
        // every change while dragging.
        int iLog = (int) (Math.log(progress + 1) * 21 - 96);
        switch (seekBar.getId()) {
            case R.id.sb_ch1_in:
                app._chIns[chout_int][0] = iLog;
                checkProgress(tv_ch1_in, iLog);
                //sendToBLE
                sendValue("00", iLog);
                break;
            case R.id.sb_ch2_in:
                app._chIns[chout_int][1] = iLog;
                checkProgress(tv_ch2_in, iLog);
                sendValue("01", iLog);
                break;
            case R.id.sb_ch3_in:
                app._chIns[chout_int][2] = iLog;
                checkProgress(tv_ch3_in, iLog);
                sendValue("02", iLog);
                break;
            case R.id.sb_ch4_in:
                app._chIns[chout_int][3] = iLog;
                checkProgress(tv_ch4_in, iLog);
                sendValue("03", iLog);
                break;
            case R.id.sb_ch5_in:
                app._chIns[chout_int][4] = iLog;
                checkProgress(tv_ch5_in, iLog);
                sendValue("04", iLog);
                break;
            case R.id.sb_ch6_in:
                app._chIns[chout_int][5] = iLog;
                checkProgress(tv_ch6_in, iLog);
                sendValue("05", iLog);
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

    }

    /**
     * Only exactly -96 is shown as a red OFF; every other value is shown as a number followed by
     * dB, in white.
     */
    private void checkProgress(TextView tv_name, int progress) {
        if (progress == -96) {
            tv_name.setText("OFF");
            tv_name.setTextColor(tv_name.getResources().getColor(R.color.red));
        } else {
            tv_name.setText(String.valueOf(progress) + "dB");
            tv_name.setTextColor(tv_name.getResources().getColor(R.color.white));
        }
    }

    private void checkProgressLoad(TextView tv_name, int progress) {
        if (progress == 0) {
            tv_name.setText("OFF");
            tv_name.setTextColor(tv_name.getResources().getColor(R.color.red));
        }
    }


    /**
     * Payload is the dB value as four little-endian two's complement bytes, so -20 becomes EC FF
     * FF FF.
     */
    private void sendValue(String ch_in, int progress) {
        if (sendcan == 1) {
            Log.v(LOG_TAG, "sendcan==1");
        } else {
            Log.v(LOG_TAG, "sendcan==0");
            byte[] result = new byte[4];
            result[0] = (byte) (progress & 0xFF);
            result[1] = (byte) ((progress >> 8) & 0xFF);
            result[2] = (byte) ((progress >> 16) & 0xFF);
            result[3] = (byte) ((progress >> 24) & 0xFF);
            // ch_out and ch_in are spliced in as text, so each must be exactly two hex digits to
            // keep the byte positions.
            String data = "AA" + ch_out + "12" + ch_in + TransUtils.Bytes2Hex(result, 4) + "BB";
            sendData(TransUtils.hexStringToBytes(data));
        }
    }


    private void sendData(byte[] message) {
        app.bt20Manager.writeByteMessage(message);
    }


    /**
     * Callers pass ch_out as "00" to "07"; ch_name becomes the window title.
     */
    public static void actionStart(Context context, String ch_out, String ch_name) {
        Intent intent = new Intent(context, RouteSoundChannelActivity.class);
        intent.putExtra("ch_out", ch_out);
        intent.putExtra("ch_name", ch_name);
        context.startActivity(intent);
    }


}
