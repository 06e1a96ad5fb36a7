package host.box;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the test box's firmware: answers the frames of BLECommandBuilder. LEDs keep their
 * intensity; status is the intensities of LEDs 1 to 3; firmware is {deviceType, major, protocol,
 * minor, debug}; download records fill a 0xC000-0xFFFF image (0xFF where unwritten); an update is
 * accepted only when its CRC16 (CCITT, initial 0) matches that image. Replies "<A...>" accept,
 * "<E...>" refuse.
 */
public final class YehudaBox {
  public static final int IMAGE_START = 0xC000;
  public static final int IMAGE_END = 0xFFFF;

  private final int[] firmware;
  private final int[] leds = new int[4];
  private final byte[] image = new byte[IMAGE_END - IMAGE_START + 1];
  private final List<String> received = Collections.synchronizedList(new ArrayList<>());

  public YehudaBox(int[] firmware) {
    this.firmware = firmware;
    java.util.Arrays.fill(image, (byte) 0xFF);
  }

  /** Every frame received, in order. */
  public List<String> getReceived() {
    return received;
  }

  public synchronized String answer(String frame) {
    received.add(frame);
    if (frame.length() < 3 || frame.charAt(0) != '<' || !frame.endsWith(">")) {
      return "<E" + frame + ">";
    }
    String body = frame.substring(2, frame.length() - 1);
    try {
      switch (frame.charAt(1)) {
        case 'L': {
          String[] parts = body.split(",");
          leds[Integer.parseInt(parts[0].trim())] = Integer.parseInt(parts[1].trim());
          return "<A>";
        }
        case 'S':
          return "<A" + leds[1] + "," + leds[2] + "," + leds[3] + ">";
        case 'F':
          return "<A" + firmware[0] + "," + firmware[1] + "," + firmware[2] + "," + firmware[3] + "," + firmware[4] + ">";
        case 'D':
          download(body);
          return "<A>";
        case 'U':
          return Integer.parseInt(body, 16) == crc() ? "<A>" : "<E" + body + ">";
        default:
          return "<E" + body + ">";
      }
    } catch (RuntimeException e) {
      return "<E" + body + ">";
    }
  }

  /** hex: the 4-byte little-endian address, then the bytes to store there. */
  private void download(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    long address = (bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF) << 16 | (long) (bytes[3] & 0xFF) << 24;
    if (bytes.length < 5 || address < IMAGE_START || address + bytes.length - 4 > IMAGE_END + 1) {
      throw new IllegalArgumentException("record outside the image");
    }
    System.arraycopy(bytes, 4, image, (int) address - IMAGE_START, bytes.length - 4);
  }

  private int crc() {
    int crc = 0;
    for (byte b : image) {
      crc ^= (b & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++) {
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
      }
      crc &= 0xFFFF;
    }
    return crc;
  }
}
