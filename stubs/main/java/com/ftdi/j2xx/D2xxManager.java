/*
 * Stand-in for FTDI's D2XX driver (not served by any registry; it talks to a USB device): lists the
 * attached USB devices with FTDI's vendor id from Android's UsbManager and opens one by index.
 */
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class D2xxManager {
  public static final int FTDI_VENDOR_ID = 0x0403;
  public static final byte FT_DATA_BITS_8 = 8;
  public static final byte FT_STOP_BITS_1 = 0;
  public static final byte FT_PARITY_NONE = 0;

  private final UsbManager usbManager;
  private final List<UsbDevice> devices = new ArrayList<>();

  private D2xxManager(UsbManager usbManager) {
    this.usbManager = usbManager;
  }

  public static D2xxManager getInstance(Context context) throws D2xxException {
    UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    if (usbManager == null) {
      throw new D2xxException("No USB service");
    }
    return new D2xxManager(usbManager);
  }

  /** Lists the attached FTDI devices again and returns how many there are. */
  public int createDeviceInfoList(Context context) {
    devices.clear();
    for (UsbDevice device : usbManager.getDeviceList().values()) {
      if (device.getVendorId() == FTDI_VENDOR_ID) {
        devices.add(device);
      }
    }
    return devices.size();
  }

  /** The device at index of the last list, opened; closed when it is missing or can't be opened. */
  public FT_Device openByIndex(Context context, int index) {
    UsbDevice device = index < devices.size() ? devices.get(index) : null;
    return new FT_Device(device, device == null ? null : usbManager.openDevice(device));
  }

  public static class D2xxException extends Exception {
    public D2xxException(String message) {
      super(message);
    }
  }
}
