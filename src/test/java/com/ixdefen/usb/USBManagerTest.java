package com.ixdefen.usb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.*;
import com.ftdi.j2xx.FT_Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class USBManagerTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  private void attach(int vendorId) {
    ClassParameter<Boolean> f = ClassParameter.from(boolean.class, false);
    UsbDevice d = ReflectionHelpers.callConstructor(UsbDevice.class,
        ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, vendorId),
        ClassParameter.from(int.class, 0x6001), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
        ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "m"), ClassParameter.from(String.class, "p"),
        ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
        ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Default()), f, f, f, f, f);
    shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
  }

  @Test
  public void connectToDeviceOpensFtdiDeviceAt9600_8N1() {
    attach(0x0403);
    FT_Device dev = USBManager.connectToDevice(ctx);
    assertTrue(dev.isOpen());
    assertTrue(dev.toString(), dev.toString().contains(
        "/dev/bus/usb/001/002 open=true baud=9600 data=8 stop=0 parity=0 bitMode=0 flow=0 xon=11 xoff=13"));
  }

  @Test
  public void nonFtdiDeviceGivesNull() {
    attach(0x1234);
    assertNull(USBManager.connectToDevice(ctx));
  }
}
