/*
 * Tests the manager's link life cycle against the shadows. It covers find and connect, the data
 * request, and loading the reply stream into the App arrays. It also covers frame errors, split
 * frames, connect failure, link loss, pairing, adapter broadcasts and binding. Each test checks
 * the BroadcastEvent actions recorded by LinkTestBase, mostly through waitFor since the manager
 * works on its own threads. Replies carry the value as two little-endian bytes read as signed,
 * e.g. FAFF is -6 and E803 is 1000.
 */
package com.ralbevik.bt20lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.ralbevik.LinkTestBase;
import com.ralbevik.ble.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BT20ManagerTest extends LinkTestBase {

    /** 502 frames: the given ones, then filler frames of an unused command, then the last one. */
    private static String load(String last, String... frames) {
        // With k given frames, 501 - k fillers follow, so the stream is always 502 frames with
        // last at the end; k must stay under 502.
        StringBuilder sb = new StringBuilder();
        for (String f : frames) {
            sb.append(f);
        }
        for (int i = frames.length; i < 501; i++) {
            sb.append("AA00150000000000BB");
        }
        return sb.append(last).toString();
    }

    @Test
    public void connectsToBondedAmplifierAndLoadsAllSettings() throws Exception {
        ShadowBluetoothSocket socket = connect();
        // Before any reply arrives, exactly these two actions have been posted, in this order.
        assertEquals(Arrays.asList(BT20Manager.ACTION_ISCONNECT, BT20Manager.ACTION_ISREQUESTDATA), actions);

        // As the assertions below show, the combine values 1 and 2 become the front/rear flags
        // {true, false} and {false, true}.
        feed(socket, load("AA000E0301020000BB", // combine states: config 3, EQ 1, crossover 2
                "AA010800FAFF0000BB",   // gain ch1 -6 dB
                "AA02060064000000BB",   // delay ch2 100 cm
                "AA001800C4FF0000BB",   // noise gate -60 dB
                "AA031202ECFF0000BB",   // routing out 3 in 2 -20
                "AA04210102000000BB",   // route name ch4: sound 1, freq 2
                "AA000103FEFF0000BB",   // EQ gain ch0 band 3 -2
                "AA000A0001000000BB",   // phase ch0 180°
                "AA060402E8030000BB")); // filter ch6: slope index 2 (12), 1000 Hz
        waitFor(BT20Manager.ACTION_LOAD_SUCCESS);

        assertEquals(-6, app._settings[0][1], 0);
        assertEquals(100, app._tdls[2]);
        assertEquals(-60, app._noise);
        assertEquals(-20, app._chIns[3][2]);
        assertEquals("High Pass 80Hz", app._routeSettingNames[4]);
        assertEquals(-2, app._boosts[0][3]);
        assertEquals(1, app._settings[1][0], 0);
        // The slope index 2 is stored as 12, followed by the frequency.
        assertArrayEquals(new int[]{12, 1000, 0, 0}, app._filters[6]);
        assertEquals(3, app._config);
        assertArrayEquals(new boolean[]{true, false}, app.combineState_EQ_front_rear);
        assertArrayEquals(new boolean[]{false, true}, app.allData.combineState_Crossover_front_rear);
    }

    @Test
    public void badFrameIsACommunicationError() throws Exception {
        // Nine bytes without the AA and BB markers.
        feed(connect(), "000000000000000000");
        waitFor(BT20Manager.ACTION_COMM_WRONG);
    }

    @Test
    public void amplifierSwitchedOffInAFrameThatArrivesInTwoParts() throws Exception {
        ShadowBluetoothSocket socket = connect();
        // Four bytes, then after a pause the other five: the reader must join them into one frame
        // rather than report an error for the first part.
        feed(socket, "AA002200");
        Thread.sleep(200);
        feed(socket, "00000000BB");
        waitFor(BT20Manager.ACTION_AMP_CLOSE);
        assertFalse(actions.contains(BT20Manager.ACTION_COMM_WRONG));
    }

    @Test
    public void loadNotEndingInCombineStateFails() throws Exception {
        feed(connect(), load("AA010800FAFF0000BB"));
        waitFor(BT20Manager.ACTION_LOAD_FAIL);
        assertFalse(actions.contains(BT20Manager.ACTION_LOAD_SUCCESS));
        // The gain that came in the failed load is not kept.
        assertEquals(0, app._settings[0][1], 0);
    }

    @Test
    public void aSecondFindWhileConnectingKeepsTheOneLink() throws Exception {
        BluetoothDevice device = device("MtechT1", BluetoothDevice.BOND_BONDED);
        ShadowBluetoothSocket socket = shadowOf(socket(device));
        // Holding connect open keeps the first attempt pending while the second find arrives.
        socket.blockConnect();
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
        socket.unblockConnect();
        waitFor(BT20Manager.ACTION_ISREQUESTDATA);
        // An extra second in which a duplicate connect or request would show up.
        Thread.sleep(1000);
        assertEquals(Arrays.asList(BT20Manager.ACTION_ISCONNECT, BT20Manager.ACTION_ISREQUESTDATA), actions);
        assertEquals("AA000B0000000000BB", frame(socket));
        // Only one request frame was written.
        assertNothingSent(socket);
    }

    @Test
    public void failedConnectIsPosted() throws Exception {
        BluetoothDevice device = device("MDA", BluetoothDevice.BOND_BONDED);
        // The shadow's connect fails only on a closed socket.
        socket(device).close();
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
        waitFor(BT20Manager.ACTION_ISCONNECTFAIL);
        assertFalse(actions.contains(BT20Manager.ACTION_ISCONNECT));
    }

    @Test
    public void brokenLinkIsADisconnectAndLaterWritesAreDropped() throws Exception {
        final ShadowBluetoothSocket socket = connect();
        // The amplifier's end sends a frame and goes away: the next read fails.
        Thread amplifier = new Thread(() -> {
            try {
                feed(socket, "AA010800FAFF0000BB");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The feed runs on a thread that has ended by the time the test goes on; join waits for
        // that end.
        amplifier.start();
        amplifier.join();
        waitFor(BT20Manager.ACTION_ISDISCONNECT);
        // The manager clears isconnect when the link is lost.
        assertFalse(app.bt20Manager.isconnect);
        // Both write overloads return without writing once the link is down.
        app.bt20Manager.writeByteMessage("AA00080000000000BB");
        app.bt20Manager.writeByteMessage(new byte[9]);
        assertNothingSent(socket);
    }

    @Test
    public void pairsTheUnbondedAmplifierWithPin1234() throws Exception {
        BluetoothDevice device = device("MtechT1", BluetoothDevice.BOND_NONE);
        // Lets the shadow's createBond succeed, so the find is expected to bond the device.
        shadowOf(device).setCreatedBond(true);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());

        // The pairing request is sent as an ordered broadcast; the manager is expected to confirm
        // it, set the PIN 1234 and post only ISPAIRING.
        app.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(BT20Manager.ACTION_ISPAIRING), actions);
        assertTrue(shadowOf(device).getPairingConfirmation());
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
    }

    @Test
    public void otherDevicesAreNeitherBondedNorPaired() {
        BluetoothDevice device = device("Headset", BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND), device);
        // A device with another name is ignored both on find and on a pairing request: no bond, no
        // confirmation and no event.
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST), device);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        assertNull(shadowOf(device).getPairingConfirmation());
        assertTrue(actions.isEmpty());
    }

    @Test
    public void adapterEvents() {
        // initBT has already started discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Discovery ending without a link is reported as no device found.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), null);
        assertEquals(Arrays.asList(BT20Manager.ACTION_NO_DEVICE), actions);

        app.bt20Manager.isconnect = true;
        // While connected, the end of discovery posts nothing; the ACL disconnect clears isconnect
        // and posts ISDISCONNECT, and the adapter turning off posts it again.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED), null);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED), null);
        assertFalse(app.bt20Manager.isconnect);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF), null);
        assertEquals(Arrays.asList(BT20Manager.ACTION_NO_DEVICE, BT20Manager.ACTION_ISDISCONNECT,
                BT20Manager.ACTION_ISDISCONNECT), actions);
    }

    @Test
    public void withoutBluetoothOnlyATellsSo() {
        // With Bluetooth unsupported, a fresh onCreate shows the not_support toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        app.onCreate();
        assertEquals(app.getString(R.string.not_support), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bindingHandsBackTheSameManager() {
        // onBind returns a LocalBinder whose getService gives back the manager itself.
        BT20Manager.LocalBinder binder = (BT20Manager.LocalBinder) app.bt20Manager.onBind(new Intent());
        assertSame(app.bt20Manager, binder.getService());
    }
}
