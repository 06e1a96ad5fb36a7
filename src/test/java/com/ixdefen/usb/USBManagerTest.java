/*
 * Checks USBManager.connectToDevice against a device that JsHost plugs in with permission granted.
 * A device with the FTDI vendor id is opened at 9600 baud, 8 data bits, and the settings the
 * device reports. Any other vendor id yields null.
 */
package com.ixdefen.usb;

import static org.junit.Assert.*;

import android.content.Context;
import com.ftdi.j2xx.FT_Device;
import host.JsHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBManagerTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test
  public void connectToDeviceOpensFtdiDeviceAt9600_8N1() {
    JsHost.attachUsbDevice(0x0403);
    FT_Device dev = USBManager.connectToDevice(ctx);
    assertTrue(dev.isOpen());
    // The device's toString lists its path and serial settings, so one substring check covers baud
    // rate, framing, bit mode, flow control and the xon and xoff characters.
    assertTrue(dev.toString(), dev.toString().contains(
        "/dev/bus/usb/001/002 open=true baud=9600 data=8 stop=0 parity=0 bitMode=0 flow=0 xon=11 xoff=13"));
  }

  @Test
  public void nonFtdiDeviceGivesNull() {
    JsHost.attachUsbDevice(0x1234);
    assertNull(USBManager.connectToDevice(ctx));
  }
}
