/*
 * Shared setup for tests that drive the app over a Bluetooth link. Every BroadcastEvent the
 * manager posts is recorded by its action, and helpers make the device, broadcast intents to the
 * app and connect. Other helpers read written frames and feed replies through the shadow socket. A
 * test that reads or feeds must call connect first, since it returns the socket the manager uses.
 * Frames are nine bytes, starting AA and ending BB.
 */
package com.ralbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.ralbevik.bt20lib.BT20Manager;
import com.ralbevik.blelib.BroadcastEvent;
import com.ralbevik.blelib.TransUtils;
import com.ralbevik.demo.App;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Robolectric's Bluetooth shadows play the radio and the amplifier: the tests find the device,
 * read the frames the app writes and feed back the amplifier's replies.
 */
public abstract class LinkTestBase {
    /**
     * Synchronized because events are posted, and so recorded, from the manager's worker threads
     * as well as from the main thread.
     */
    protected final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    protected App app;

    @Before
    public void registerEvents() {
        app = (App) RuntimeEnvironment.getApplication();
        // Registered for each test and unregistered after it, so the instance from an earlier test
        // never keeps collecting actions.
        EventBus.getDefault().register(this);
    }

    @After
    public void unregisterEvents() {
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(BroadcastEvent event) {
        actions.add(event.getIntent().getAction());
    }

    protected BluetoothDevice device(String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Name and bond state are set on the shadow, so the manager's checks on them see the
        // values the test chose.
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /** The one socket that the shadows hand out for the device. */
    protected BluetoothSocket socket(BluetoothDevice device) throws Exception {
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    protected void broadcast(Intent intent, BluetoothDevice device) {
        app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling the main looper runs the receivers before this returns; work they hand to other
        // threads may still be pending, which is why waitFor and frame poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds the bonded amplifier, takes its data request and returns its end of the link. */
    protected ShadowBluetoothSocket connect() throws Exception {
        BluetoothDevice device = device("MtechT1", BluetoothDevice.BOND_BONDED);
        // Taken before the find broadcast, so the test holds the same socket that the manager then
        // connects and writes to.
        ShadowBluetoothSocket socket = shadowOf(socket(device));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
        // The first thing written after connecting is the request for all settings, in exactly
        // this frame.
        assertEquals("AA000B0000000000BB", frame(socket));
        waitFor(BT20Manager.ACTION_ISREQUESTDATA);
        return socket;
    }

    protected void waitFor(String action) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Polls every 20 ms for up to 30 s; the failure message lists the actions seen so far.
        while (!actions.contains(action) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(action + " in " + actions, actions.contains(action));
    }

    /** The next frame the app wrote, as hex; waits a little for one written by a worker thread. */
    protected static String frame(ShadowBluetoothSocket socket) throws Exception {
        InputStream in = socket.getOutputStreamSink();
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for a whole frame; if fewer than nine bytes came, the read returns fewer
        // and the assertion fails.
        while (in.available() < 9 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        byte[] bytes = new byte[9];
        assertEquals(9, in.read(bytes));
        return TransUtils.Bytes2Hex(bytes, 9);
    }

    protected static void assertNothingSent(ShadowBluetoothSocket socket) throws Exception {
        // Checks at once without waiting, so it shows only that nothing had been written by this
        // moment.
        assertEquals(0, socket.getOutputStreamSink().available());
    }

    protected static void feed(ShadowBluetoothSocket socket, String hex) throws Exception {
        // Bytes written here are what the manager's read on the socket's input returns.
        socket.getInputStreamFeeder().write(TransUtils.hexStringToBytes(hex));
    }
}
