package com.ixdefen.test;

/**
 * Builds the US-ASCII frames written to the box.
 */
public class BLECommandBuilder {

  /**
   * Sets one LED to an intensity; intensity 0 turns it off.
   */
  public static String startLed(int led, int intensity) {
    return "<L" + led + "," + intensity + ">";
  }

  public static String getStatus() {
    return "<S>";
  }

  public static String getFirmware() {
    return "<F>";
  }

  /**
   * data is the little-endian address followed by the record's payload, both in hex.
   */
  public static String getDownload(String data) {
    return "<D" + data + ">";
  }

  /**
   * crc is the CRC16 of the whole image in hex; the box starts the new firmware only when it matches.
   */
  public static String getUpdateFirmwareCommand(String crc) {
    return "<U" + crc + ">";
  }
}
