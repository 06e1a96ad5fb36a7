/*
 * Wraps a BluetoothDevice; getAddress returns null rather than throwing when no device is held.
 */
package com.ixdefen.bluetooth;

import android.bluetooth.BluetoothDevice;

public class Peripheral {
    private BluetoothDevice device;

    public Peripheral(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        if (device == null)
            return null;
        return device.getAddress();
    }
}
