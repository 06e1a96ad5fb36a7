/*
 * Stand-in for FTDI's D2XX device (see D2xxManager): an opened USB device that keeps the line
 * settings it is given.
 */
package com.ftdi.j2xx;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Each setter only stores its values and returns whether a connection was opened; unlike FTDI's
 * driver, neither the setters nor purge send anything to the USB device.
 */
public class FT_Device {
  private final UsbDevice device;
  private final UsbDeviceConnection connection;
  private byte bitMode;
  private int baudRate;
  private byte dataBits;
  private byte stopBits;
  private byte parity;
  private short flowControl;
  private byte xon;
  private byte xoff;

  FT_Device(UsbDevice device, UsbDeviceConnection connection) {
    this.device = device;
    this.connection = connection;
  }

  public boolean isOpen() {
    return connection != null;
  }

  public boolean setBitMode(byte mask, byte bitMode) {
    this.bitMode = bitMode;
    return isOpen();
  }

  public boolean setBaudRate(int baudRate) {
    this.baudRate = baudRate;
    return isOpen();
  }

  public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
    return isOpen();
  }

  public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
    this.flowControl = flowControl;
    this.xon = xon;
    this.xoff = xoff;
    return isOpen();
  }

  public boolean purge(byte flags) {
    return isOpen();
  }

  public void restartInTask() {}

  @Override
  public String toString() {
    return "FT_Device " + (device == null ? "none" : device.getDeviceName()) + " open=" + isOpen() + " baud=" + baudRate
        + " data=" + dataBits + " stop=" + stopBits + " parity=" + parity + " bitMode=" + bitMode
        + " flow=" + flowControl + " xon=" + xon + " xoff=" + xoff;
  }
}
