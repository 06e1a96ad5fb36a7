/*
 * Opens the first FTDI device the D2XX driver lists and sets it up as a 9600-baud, 8N1 serial port
 * with no flow control; it returns null if the driver, the device list or the open fails, so
 * callers must check the result.
 */
package com.ixdefen.usb;

import android.content.Context;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

public class USBManager {
    private static final String TAG = "DTHelpers";

    public static FT_Device connectToDevice(final Context ctx)
    {
        D2xxManager ftD2xx = null;
        try {
            ftD2xx = D2xxManager.getInstance(ctx);
        } catch (D2xxManager.D2xxException e) {
            e.printStackTrace();
            return null;
        }
        int devicesNum = ftD2xx.createDeviceInfoList(ctx);
        Log.d(TAG, "connectToDevice: devicesNum = " + devicesNum);
        // If no device is attached, openByIndex is never called.
        if (devicesNum == 0) {
            return null;
        }
        // If several devices are attached, only the one at index 0 is used.
        FT_Device ftDev = ftD2xx.openByIndex(ctx, 0);
        if (ftDev == null || ftDev.isOpen() == false){
            return null;
        }

        // Mode 0 resets the bit mode so the chip acts as a plain UART.
        ftDev.setBitMode((byte)0, (byte)0);

        ftDev.setBaudRate(9600);
        ftDev.setDataCharacteristics(
                D2xxManager.FT_DATA_BITS_8,
                D2xxManager.FT_STOP_BITS_1,
                D2xxManager.FT_PARITY_NONE);
        // No flow control; XON = 0x0b, XOFF = 0x0d
        ftDev.setFlowControl(
                (short)0,
                (byte)0x0b,
                (byte)0x0d);
        ftDev.purge((byte)2);
        ftDev.restartInTask();
        return ftDev;
    }
}
