/*
 * Reaches createBond, setPairingConfirmation and setPin by reflection: each looks the public
 * method up on btClass, invokes it on btDevice and unboxes its Boolean result, and lookup or
 * invocation errors go to the caller.
 */
package com.ralbevik.bt20lib;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Calls the device's pairing methods by name through the given class.
 */
public class ClsUtils {

    public static boolean createBond(Class btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public static boolean setPairingConfirmation(Class btClass, BluetoothDevice btDevice, boolean isConfirm) throws Exception {
        Method setPairingConfirmationMethod = btClass.getMethod("setPairingConfirmation", boolean.class);
        return (Boolean) setPairingConfirmationMethod.invoke(btDevice, isConfirm);
    }

    public static boolean setPin(Class btClass, BluetoothDevice btDevice, String str) throws Exception {
        Method setPinMethod = btClass.getMethod("setPin", byte[].class);
        // The PIN becomes bytes in the platform's default charset, and the array is wrapped so it
        // reaches setPin as its one argument.
        return (Boolean) setPinMethod.invoke(btDevice, new Object[]{str.getBytes()});
    }
}
