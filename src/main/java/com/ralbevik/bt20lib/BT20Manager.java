/*
 * Runs a Bluetooth Classic serial link to an external DSP unit and copies the settings it reports
 * into the shared App object. initBT must be called first: it sets the SPP UUID and adapter,
 * registers mReceiver and starts discovery, and a found device whose name matches BTName or
 * BTName2 is bonded first if needed and then connected through ConnectTask. ConnectTask opens an
 * RFCOMM socket, keeps its streams in fields, and through sendReturnCommand writes a request frame
 * and starts ReadThread. ReadThread collects 502 nine-byte frames, then passes each one through
 * analysisData and analysisChannelData by way of the shared ret field. Every status change goes
 * out through broadcastUpdate on EventBus, not as an Android broadcast.
 */
package com.ralbevik.bt20lib;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralbevik.ble.R;
import com.ralbevik.blelib.BroadcastEvent;
import com.ralbevik.blelib.TransUtils;
import com.ralbevik.demo.App;
import com.ralbevik.demo.ToastUtils;

import de.greenrobot.event.EventBus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class BT20Manager extends Service {
    private Context context = null;
    private App app;

    /**
     * The instance is built with new rather than by the system, so attaching the given context as
     * base context is what lets getResources() work in the 0x21 case of analysisChannelData.
     * App.getInstance() supplies the arrays that decoding writes into.
     */
    public BT20Manager(Context context) {
        this.context = context;
        attachBaseContext(context);
        app = App.getInstance();
    }

    /**
     * Binder returned to clients that bind; its getService hands back this same instance so
     * callers can call initBT and the write methods directly.
     */
    private final IBinder kBinder = new LocalBinder();//service的通信
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return kBinder;
    }
    public class LocalBinder extends Binder {
        public BT20Manager getService() {
            return BT20Manager.this;
        }
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Standard Serial Port Profile UUID; initBT parses it into uuid, which ConnectTask uses to
     * open the RFCOMM socket.
     */
    private final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    public static final String ACTION_ISCONNECT = "ACTION_ISCONNECT";  //已连接
    public static final String ACTION_ISDISCONNECT = "ACTION_ISDISCONNECT";  //已断开连接
    public static final String ACTION_ISREQUESTDATA = "ACTION_ISREQUESTDATA";  //请求数据传输中
    public static final String ACTION_LOAD_SUCCESS = "ACTION_LOAD_SUCCESS";  //读取数据传输成功
    public static final String ACTION_LOAD_FAIL = "ACTION_LOAD_FAIL";  //读取数据传输失败
    public static final String ACTION_COMM_WRONG = "ACTION_COMM_WRONG";  //通讯错误,请重启APP,或重新开机
    public static final String ACTION_AMP_CLOSE = "ACTION_AMP_CLOSE";  //DSP已关闭,自动断开连接
    public static final String ACTION_ISCONNECTFAIL = "ACTION_ISCONNECTFAIL";  //连接失败
    public static final String ACTION_NO_DEVICE = "ACTION_NO_DEVICE";  //没有目标设备
    public static final String ACTION_ISPAIRING = "ACTION_ISPAIRING";  //正在配对
    /**
     * Set to true by ConnectTask after a successful connect() and back to false on ACL disconnect
     * or a read error. ConnectTask and the discovery-finished branch both read it.
     */
    public boolean isconnect = false;//是否连接成功的Flag
    public boolean isDisconnect = false;//是否意外断开连接的Flag

    private static final String LOG_TAG = "MY_LOG_TAG";

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * pairedDevices and newDevices are filled by mReceiver during discovery, each entry holding a
     * device name, a newline, then its address.
     */
    private ArrayList<String> pairedDevices;  //已经匹配的地址
    private ArrayList<String> newDevices;  //未配对的地址蓝牙地址
    private ArrayList<String> shownDevices;  //显示到listview供用户查看对应关系

private static final int REQUEST_ENABLE_BT = 2;
    private UUID uuid;
    /**
     * socket and both streams are set by ConnectTask on the background thread. ReadThread closes
     * them after an IOException, and it also nulls the two streams so that the next createConnect
     * or sendReturnCommand opens a new link.
     */
    private BluetoothSocket socket;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;
    /**
     * Default target address; mReceiver overwrites it with the address of the matching device it
     * finds, and ConnectTask and broadcastUpdate both read it.
     */
    private static String address = "DC:0D:30:08:0D:9F";//外置蓝牙
    private static final String BTName = "MtechT1";//外置蓝牙的名字
    private static final String BTName2 = "MDA";//外置蓝牙的名字

    /**
     * Holds the 18-character hex form of the frame being handled. ReadThread writes it, and
     * analysisData and analysisChannelData read it, so it must hold a complete frame before either
     * is called.
     */
    public String ret = "";
    /**
     * Kept as a field, so a filter frame whose parameter index is outside 0 to 4 reuses the slope
     * left by the previous 0x04 or 0x05 frame.
     */
    int slope = 0;
    private String strSound, strFreq;

    /**
     * Must run before any connect or read, because uuid and mBluetoothAdapter are set only here.
     * On a device without a Bluetooth adapter it shows a toast and registers nothing, so no
     * discovery or connection follows.
     */
    public void initBT() {
        uuid = UUID.fromString(SPP_UUID);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        newDevices = new ArrayList<>();
        pairedDevices = new ArrayList<>();
        shownDevices = new ArrayList<>();

        if (mBluetoothAdapter == null) {
            ToastUtils.showToast(context, R.string.not_support);//设备不支持蓝牙
        } else {
            registerBroadcastReceiver();//绑定广播接收器
        }
    }

    /**
     * 如果当前没有mmOutputStream,就执行socket连接
     */
    void createConnect() {
                // Only starts a connection when no output stream exists; ConnectTask itself also
                // returns early if isconnect is already true.
                if (mmOutputStream == null) {
                    new ConnectTask().execute(address);
                        Log.d(LOG_TAG, "mmOutputStream 为空,创建连接");
                }
    }

    /**
     * Called from ConnectTask once the streams exist. It then writes the data request and starts
     * the reader. If the stream is still null, it starts a connection instead, and that connection
     * calls back into this method when it succeeds.
     */
    void sendReturnCommand() {
                if (mmOutputStream == null) {//如果输出流为空
                    new ConnectTask().execute(address);
                    Log.d(LOG_TAG, "mmOutputStream 为空,创建连接");
                }else{//如果输出流不为空
                    try {
                        Log.d(LOG_TAG, "mmOutputStream 不为空，发送请求成功广播");
                        Log.d(LOG_TAG, String.valueOf(socket.isConnected()));
                        // Nine-byte request frame with AA head, command 0B in chars 4-5 and BB
                        // tail. The device answers with the 502-frame dump that ReadThread
                        // collects.
                        writeByteMessage("AA000B0000000000BB");//发送请求数据信息
                        broadcastUpdate(ACTION_ISREQUESTDATA);//广播已经发送请求信息

                        // The 100 ms pause comes between writing the request and starting the
                        // reader thread.
                        Thread.sleep(100);
                        new ReadThread().start();//开启读取数据线程

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            }
    }

    /**
     * 开启读取数据流线程
     */
    public void createReadThread() {
        // Reads from mmInputStream, so it needs an earlier successful ConnectTask.
        new ReadThread().start();
    }


    /**
     * socket写数据
     * @param data hex字符串
     */
    public void writeByteMessage(String data) {
        Log.d(LOG_TAG, String.valueOf(data.getBytes()));
        try {
            if (mmOutputStream == null) {//如果输出流为空
                Log.d(LOG_TAG, "输出流为空");
            } else {
                // TransUtils turns the hex text into raw bytes, two characters per byte, so
                // "AA000B0000000000BB" becomes nine bytes. A write failure is swallowed and only
                // the log shows what happened.
                byte[] bytes = TransUtils.hexStringToBytes(data);
                mmOutputStream.write(bytes);
                Log.d(LOG_TAG, "成功发送数据");
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * socket写数据
     * @param data 要发送的字节
     */
    public void writeByteMessage(byte[] data) {
        // Logs only the first nine bytes as hex, which is the protocol frame size. The array is
        // written as given.
        Log.v(LOG_TAG, "你要发送的数据为:" + TransUtils.Bytes2Hex(data, 9));
        try {
            if (mmOutputStream == null) {//如果输出流为空
                Log.d(LOG_TAG, "输出流为空");
            } else {
                mmOutputStream.write(data);
                Log.d(LOG_TAG, "成功发送数据");
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * socket读取数据线程
     */
    class ReadThread extends Thread {
        @Override
        public void run() {
            Log.d(LOG_TAG, "ReadThread::");
            super.run();
            // frameCount is used only in the log line, to number each frame read.
            int frameCount = 0;
            // Only the first nine bytes of this buffer are ever filled and converted.
            byte[] reads = new byte[1024];
            // Accumulates valid frames as hex text, 18 characters each, so the limit 9036 equals
            // 502 frames.
            StringBuffer strings = new StringBuffer();

            try {
                while (true) {
                    frameCount = frameCount + 1;
                    // Each frame is 9 bytes, so reading waits until all 9 have come, however the
                    // stream splits them. ret is rebuilt from those 9 bytes as 18 hex characters: AA
                    // head in chars 0-1, channel in char 3, command in chars 4-5, parameter index
                    // in chars 6-7, value in chars 8-11, BB tail in chars 16-17.
                    new DataInputStream(mmInputStream).readFully(reads, 0, 9);//一组一组的接受数据

                    ret = TransUtils.Bytes2Hex(reads, 9);
                    Log.d(LOG_TAG, "读到数据::" + ret + "," + frameCount);
                    try {
                        // The 20 ms pause comes after each frame. If it is interrupted, continue
                        // skips the checks below, so that frame is neither validated nor stored.
                        Thread.sleep(20);//休眠毫秒数
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        continue;
                    }

                    // A frame is rejected only when both the AA head and the BB tail are wrong.
                    // Rejection clears the buffer, posts ACTION_COMM_WRONG and ends the thread
                    // without decoding anything.
                    if (!ret.substring(0, 2).equals("AA") && !ret.substring(ret.length() - 2, ret.length()).equals("BB")) {
                        Log.d(LOG_TAG, "指令不正确的错误数据::");
                        strings.delete(0, strings.length());
                        broadcastUpdate(ACTION_COMM_WRONG);//广播通讯错误
                        break;
                    } else if (ret.equals("AA00220000000000BB")) {
                        Log.d(LOG_TAG, "主机关闭" + strings);
                        strings.delete(0, strings.length());
                        broadcastUpdate(ACTION_AMP_CLOSE);
                        break;
                    } else if (ret.substring(0, 2).equals("AA") && ret.substring(ret.length() - 2, ret.length()).equals("BB") && strings.length() < 9036) {//未满足长度9036
                        strings.append(ret);
                        Log.d(LOG_TAG, "正確數據，正在接拼");
                    }
                    // Checked after each append, so it fires on the frame that brings the total to
                    // exactly 502. That last frame must carry command 0E in chars 4-5, otherwise
                    // the whole set is dropped with ACTION_LOAD_FAIL.
                    if (strings.length() == 9036) {
                        if (ret.substring(4, 6).equals("0E")) {//判断为最后一条数据的尾
                            Log.d(LOG_TAG, "接收完毕");
                            // Splits the buffer back into 502 frames in arrival order and decodes
                            // each. For example, i = 1 takes chars 18 to 35. The 0E frame comes
                            // last, so its ACTION_LOAD_SUCCESS is posted after every earlier value
                            // has been stored.
                            for (int i = 0; i < strings.length() / 18; i++) {
                                ret = strings.substring(i * 18, i * 18 + 18);
                                analysisData();//调用解析函数
                                Log.d(LOG_TAG, "截取:" + i + "-" + ret);
                            }
                            strings.delete(0, strings.length());
                            break;
                        } else {
                            Log.d(LOG_TAG, "不适用本程式的错误数据::");
                            strings.delete(0, strings.length());//清空
                            broadcastUpdate(ACTION_LOAD_FAIL);//广播读取数据失败
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "断开连接，发送断开连接广播", e);
                broadcastUpdate(ACTION_ISDISCONNECT);//广播DSP断开
                strings.delete(0, strings.length());//清空
                isconnect =false;
                try {
                    mmOutputStream.close();
                    mmOutputStream = null;
                    Log.d(LOG_TAG, "mmOutputStream 关闭");
                    mmInputStream.close();
                    mmInputStream = null;
                    Log.d(LOG_TAG, "mmInputStream 关闭");
                    socket.close();
                    Log.d(LOG_TAG, "Socket 关闭");
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
        }
    }

    /**
     * 读取到的数据解析函数
     * 根据ret第4位字符判断通道
     */
    public void analysisData() {
        // Char 3 is the low hex digit of the channel byte. Only 0 to 7 select a channel, so with
        // "AA0A01..." the frame is ignored, and with "AA0301..." channel 3 is used.
        switch (ret.substring(3, 4)) {
            case "0":
                analysisChannelData(0);
                break;
            case "1":
                analysisChannelData(1);
                break;
            case "2":
                analysisChannelData(2);
                break;
            case "3":
                analysisChannelData(3);
                break;
            case "4":
                analysisChannelData(4);
                break;
            case "5":
                analysisChannelData(5);
                break;
            case "6":
                analysisChannelData(6);
                break;
            case "7":
                analysisChannelData(7);
                break;
        }
    }

    /**
     * 根据命令字节解析数据并存入App
     *
     * @param index 通道
     */
    private void analysisChannelData(int index) {
        // Chars 6-7 read as hex give the parameter index, so "0C" gives 12.
        int paramIndex = Integer.valueOf(ret.substring(6, 8), 16);//参数索引
        // This is the same 16-bit little-endian value as unsignedValue, but signed. Example: chars
        // 8-11 "FFFF" give -1 here and 65535 in unsignedValue. "3412" gives 0x1234 = 4660 in both.
        short signedValue = Integer.valueOf((ret.substring(10, 12)) + ret.substring(8, 10), 16).shortValue();//16位数值,低字节在前
        // Chars 10-11 come first because the device sends the low byte first. For example, "E803"
        // becomes "03E8", which is 1000.
        int unsignedValue = Integer.valueOf((ret.substring(10, 12)) + ret.substring(8, 10), 16);//16位数值,低字节在前

        switch (Integer.valueOf(ret.substring(4, 6), 16)) {
            case 0x01:  //EQ
                Log.d(LOG_TAG, "EQ");
                // inRange keeps a device-supplied parameter index from writing outside the
                // channel's array; an out-of-range frame is skipped silently.
                if (inRange(paramIndex, app._boosts[index].length)) {
                    app._boosts[index][paramIndex] = signedValue;
                }
                break;
            case 0x02:
                if (inRange(paramIndex, app._f0s[index].length)) {
                    app._f0s[index][paramIndex] = unsignedValue;
                }
                break;
            case 0x03:
                if (inRange(paramIndex, app._qs[index].length)) {
                    // The device sends Q scaled by 1000, so an unsigned value of 1500 is stored as
                    // 1.5.
                    app._qs[index][paramIndex] = unsignedValue / 1000D;
                }
                break;
            case 0x04:
                // Maps the parameter index 0 to 4 to a slope of 0, 6, 12, 18 or 24. For example,
                // index 2 stores 12 in slot 0, with the unsigned value in slot 1.
                switch (paramIndex) {
                    case 0:
                        slope = 0;
                        break;
                    case 1:
                        slope = 6;
                        break;
                    case 2:
                        slope = 12;
                        break;
                    case 3:
                        slope = 18;
                        break;
                    case 4:
                        slope = 24;
                        break;
                }
                app._filters[index][0] = slope;
                app._filters[index][1] = unsignedValue;
                break;
            case 0x05:
                // Uses the same index-to-slope mapping as 0x04, but writes into slots 2 and 3 of
                // the channel row, with the value in slot 2 and the slope in slot 3.
                app._filters[index][2] = unsignedValue;
                switch (paramIndex) {
                    case 0:
                        slope = 0;
                        break;
                    case 1:
                        slope = 6;
                        break;
                    case 2:
                        slope = 12;
                        break;
                    case 3:
                        slope = 18;
                        break;
                    case 4:
                        slope = 24;
                        break;
                }
                app._filters[index][3] = slope;
                break;
            case 0x06:
                app._tdls[index] = unsignedValue;
                break;
            case 0x07:
                app._basses[index] = signedValue;
                break;
            // The row of _settings depends on the command: 0x08 fills row 0, 0x0A fills row 1 and
            // 0x09 fills row 2, with the channel as the column.
            case 0x08:  // 输入增益
                app._settings[0][index] = signedValue;
                break;
            case 0x09:  // max音量
                app._settings[2][index] = signedValue;
                break;
            case 0x0A:  // 音量
                app._settings[1][index] = signedValue;
                break;
            case 0x0E:  // 聯動數據
                // Chars 8-9 and 10-11 each become a byte. Hex above 7F wraps negative, for example
                // "81" gives -127, which matches no case in updateCombineState and leaves its
                // flags unchanged.
                app._config = paramIndex;
                app.combineState_EQ = (byte) Integer.parseInt(ret.substring(8, 10), 16);
                app.allData.combineState_Crossover = (byte) Integer.parseInt(ret.substring(10, 12), 16);
                updateCombineState();
                broadcastUpdate(ACTION_LOAD_SUCCESS);//广播读取数据完成
                Log.d(LOG_TAG, "数据传输结束");
                break;
            case 0x12:
                Log.d(LOG_TAG, "//模拟路由電平12H:" + signedValue);
                if (inRange(paramIndex, app._chIns[index].length)) {
                    app._chIns[index][paramIndex] = signedValue;
                }
                break;
            case 0x15:
                break;
            case 0x18:  // <Noise>噪音数据 18h
                app._noise = signedValue;
                Log.d(LOG_TAG, "//降噪閘18H:" + signedValue);
                break;
            case 0x21:
                String[] sounds = getResources().getStringArray(R.array.sound);
                String[] freqs = getResources().getStringArray(R.array.freq);
                Log.d(LOG_TAG, "//路由配+置名21H");
                // Rejects the frame when the sound index is outside the sound array, or when a
                // non-zero sound index comes with a frequency index outside the frequency array.
                // With sound index 0 the frequency value is not checked, and the stored name is
                // just sounds[0].
                if (!inRange(paramIndex, sounds.length) || (paramIndex != 0 && !inRange(signedValue, freqs.length))) {
                    break;
                }
                app._soundAndFreqs[index][0] = paramIndex;
                app._soundAndFreqs[index][1] = signedValue;
                strSound = sounds[paramIndex];
                strFreq = paramIndex == 0 ? "" : freqs[signedValue];
                app._routeSettingNames[index] = strSound + strFreq;
                break;
        }
    }

    /**
     * True only for 0 up to length minus one. For example, inRange(5, 5) is false.
     */
    private static boolean inRange(int i, int length) {
        return i >= 0 && i < length;
    }

    /**
     * Turns each combine code into two flags for elements 0 and 1 of the matching array. Codes 0
     * and 4 clear both, 1 sets only element 0, 2 sets only element 1, and 3 sets both. Any other
     * code leaves the arrays as they were.
     */
    public void updateCombineState() {
        switch (app.combineState_EQ) {
            case 0x00:
            case 0x04:
                app.combineState_EQ_front_rear[0] = false;
                app.combineState_EQ_front_rear[1] = false;
                break;
            case 0x01:
                app.combineState_EQ_front_rear[0] = true;
                app.combineState_EQ_front_rear[1] = false;
                break;
            case 0x02:
                app.combineState_EQ_front_rear[0] = false;
                app.combineState_EQ_front_rear[1] = true;
                break;
            case 0x03:
                app.combineState_EQ_front_rear[0] = true;
                app.combineState_EQ_front_rear[1] = true;
                break;
        }
        switch (app.allData.combineState_Crossover) {
            case 0x00:
            case 0x04:
                app.allData.combineState_Crossover_front_rear[0] = false;
                app.allData.combineState_Crossover_front_rear[1] = false;
                break;
            case 0x01:
                app.allData.combineState_Crossover_front_rear[0] = true;
                app.allData.combineState_Crossover_front_rear[1] = false;
                break;
            case 0x02:
                app.allData.combineState_Crossover_front_rear[0] = false;
                app.allData.combineState_Crossover_front_rear[1] = true;
                break;
            case 0x03:
                app.allData.combineState_Crossover_front_rear[0] = true;
                app.allData.combineState_Crossover_front_rear[1] = true;
                break;
        }
    }

    /**
     * 发送蓝牙连接状态，DSP状态等的广播
     * @param action 如ACTION_ISCONNECT等
     */
    private void broadcastUpdate(String action) {
        // The action string is wrapped in an Intent and posted on the default EventBus along with
        // the context, the current target address and the SPP UUID. Subscribers receive it from
        // there, not through Context broadcasts.
        final Intent intent = new Intent(action);
        Log.d(LOG_TAG,"发送数据到广播action:"+action);
        Log.d(LOG_TAG,"发送数据到广播intent:"+intent);
        EventBus.getDefault().post(new BroadcastEvent(context, intent, address, SPP_UUID));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void registerBroadcastReceiver() {
        // Registers on the context given to the constructor, covering discovery results, pairing
        // requests, ACL disconnects and adapter state changes. startDiscovery then produces
        // ACTION_FOUND events and, at the end of the scan, ACTION_DISCOVERY_FINISHED.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mReceiver, filter);
        mBluetoothAdapter.startDiscovery();
    }

    /**
     * 广播接收器接收处理
     */
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Initial PIN passed to ClsUtils.setPin when a pairing request comes from the target
        // device.
        String pin = "1234"; //要连接的蓝牙设备的初始pin值
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "action[onReceive]:" + action);
            // 获取蓝牙设备
            BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {//发现一个设备
                Log.e(LOG_TAG, "ACTION_FOUND:" +action);
                // An unbonded device with a target name triggers only bond creation, not a
                // connection. A bonded one with a target name goes to createConnect. In both cases
                // address is updated first so ConnectTask uses it.
                if (btDev.getBondState() != BluetoothDevice.BOND_BONDED) {//不是已经配对的设备
                    newDevices.add(btDev.getName() + '\n' + btDev.getAddress());
                    String msg = "未配对设备name:" + btDev.getName() + " address" + btDev.getAddress();
                    Log.i(LOG_TAG, msg);
                    if (btDev != null) {//如果这个设备存在
                        try {
                            if (btDev.getName().equals(BTName) || btDev.getName().equals(BTName2)){//如果这个设备是目标蓝牙设备
                                address = btDev.getAddress();//更新设备地址
                                Log.d(LOG_TAG, "找到目标设备,更新地址：" + address);
                                ClsUtils.createBond(btDev.getClass(), btDev);//进行配对
                            }else{
                                Log.e(LOG_TAG, "发现其他设备，不配对");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(LOG_TAG, String.valueOf(e));
                        }
                    }
                } else if (btDev.getBondState() == BluetoothDevice.BOND_BONDED) {
                    if (btDev != null) {//如果这个设备存在
                        try {
                            pairedDevices.add(btDev.getName() + '\n' + btDev.getAddress());
                            String msg = "已经配对过的设备name:" + btDev.getName() + " address" + btDev.getAddress();
                            Log.i(LOG_TAG, msg);
                            if (btDev.getName().equals(BTName) || btDev.getName().equals(BTName2)) {//如果这个设备是目标蓝牙设备
                                address = btDev.getAddress();//更新设备地址
                                Log.d(LOG_TAG, "找到目标设备,更新地址：" + address);
                                createConnect();//进行socket连接
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(LOG_TAG, String.valueOf(e));
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.i(LOG_TAG, "ACTION_ACL_DISCONNECTED！已經斷開");
                isconnect = false;
                broadcastUpdate(ACTION_ISDISCONNECT);//广播已经断开
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Log.i(LOG_TAG, "ACTION_STATE_CHANGED");
                // Only an adapter turned off posts ACTION_ISDISCONNECT; STATE_DISCONNECTED is only
                // logged.
                if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                    Log.i(LOG_TAG, "STATE_OFF！");
                    broadcastUpdate(ACTION_ISDISCONNECT);//广播DSP断开
                } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_DISCONNECTED) {
                    Log.i(LOG_TAG, "STATE_DISCONNECTED！");
                }
            }else if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
                Log.i(LOG_TAG, "ACTION_CONNECTION_STATE_CHANGED");
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(LOG_TAG, "search finish!");
                // When a scan ends and isconnect is still false, ACTION_NO_DEVICE is posted.
                if (!isconnect) {//如果设备没有连接
                    broadcastUpdate(ACTION_NO_DEVICE);//广播没连接任何设备
                }
            } else if (action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {//配对请求
                Log.e(LOG_TAG, action);
                // Unlike the found branches, which need an exact name match, this branch accepts
                // any name containing BTName or BTName2.
                if (btDev.getName().contains(BTName)||btDev.getName().contains(BTName2)) {//如果匹配目标蓝牙设备
                    Log.e(LOG_TAG, "OKOKOK，发送正在配对广播");
                    broadcastUpdate(ACTION_ISPAIRING);//广播正在配对中
                    try {
                        ClsUtils.setPairingConfirmation(btDev.getClass(),btDev, true);
                        Log.i(LOG_TAG,"isOrderedBroadcast:"+isOrderedBroadcast()+",isInitialStickyBroadcast:"+isInitialStickyBroadcast());
                        // Aborting the ordered pairing broadcast keeps later receivers from
                        // handling it, and the PIN is then supplied through ClsUtils.
                        abortBroadcast();//终止广播
                        ClsUtils.setPin(btDev.getClass(), btDev, pin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(LOG_TAG, "这个设备不是目标蓝牙设备");
                }
            }
        }
    };

    /**
     * socket连接线程
     * 输入为MAC地址
     * 返回运行结果描述
     */
    class ConnectTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // A task queued behind one that has already connected leaves that link as it is.
            if (isconnect) {
                return "蓝牙已连接";
            }
            // params[0] is the address field passed in by createConnect or sendReturnCommand.
            BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(params[0]);

            // Discovery is stopped before connect(); the cancelled scan also sends
            // ACTION_DISCOVERY_FINISHED to mReceiver.
            mBluetoothAdapter.cancelDiscovery();//建立socket连接之前先取消设备查找
            try {
                Log.d(LOG_TAG, "尝试创建连接");
                socket = mBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                Log.d(LOG_TAG, "正在创建连接");
                // A failed connect() throws and goes straight to the catch, so at most one connect
                // is attempted.
                for (int i = 0; i < 5; i++) {//5次循环
                    Log.d(LOG_TAG, "循环连接" + (i+1));
                    if (!isconnect) {
                        socket.connect();
                        Log.d(LOG_TAG, "连接成功，发送连接成功广播");
                        broadcastUpdate(ACTION_ISCONNECT);//广播已经配对连接广播
                        isconnect = true;
                        break;
                    }
                }
                Log.d(LOG_TAG, "ON RESUME: BT connection established, data transfer link open.");
            } catch (IOException e) {
                try {
                    // On a failed connect the socket is closed and ACTION_ISCONNECTFAIL posted.
                    // The streams stay null, so a later createConnect starts a new attempt.
                    socket.close();
                    Log.d(LOG_TAG, "Socket 创建失败，发送创建连接失败广播");
                    broadcastUpdate(ACTION_ISCONNECTFAIL);//广播连接失败的广播
                    return "Socket 创建失败";
                } catch (IOException e2) {
                    Log.d(LOG_TAG, "ON RESUME: Unable to close socket during connection failure", e2);
                    return "Socket 关闭失败";
                }
            }


            try {
                mmOutputStream = socket.getOutputStream();
                Log.d(LOG_TAG, "mmOutputStream 创建成功");
                mmInputStream = socket.getInputStream();
                Log.d(LOG_TAG, "mmInputStream 创建成功");

                // With the streams now set, sendReturnCommand takes its write branch: it sends the
                // request and starts ReadThread, all from this background thread.
                Thread.sleep(100);
                sendReturnCommand();
            } catch (IOException e) {
                Log.d(LOG_TAG, "ON RESUME: Output stream creation failed.", e);
                return "Socket 流创建失败";
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return "蓝牙连接正常,Socket 创建成功";
        }

        @Override
        protected void onPostExecute(String obj) {
            super.onPostExecute(obj);
        }
    }

}
