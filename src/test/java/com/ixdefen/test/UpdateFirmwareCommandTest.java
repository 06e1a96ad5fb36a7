/*
 * Checks UpdateFirmwareCommand in three ways: its Intel HEX parse errors and the line they name,
 * its CRC against a bitwise reference, and its retry limit when the box refuses the update
 * command. The retry test runs over the simulated peripheral and records every message and
 * progress event.
 */
package com.ixdefen.test;

import static org.junit.Assert.*;

import com.facebook.react.bridge.ReactContext;
import host.JsHost;
import java.util.*;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareCommandTest {
  /** One Intel HEX record with its checksum. */
  static String rec(int addr, int type, String data) {
    // The checksum is the two's complement of the low byte of count + address bytes + type + data.
    // For rec(0xC000, 0, "0102"), the low bytes sum to 2 + 0xC0 + 0 + 0 + 1 + 2 = 0xC5, so the
    // checksum is 0x3B.
    int n = data.length() / 2, sum = n + (addr >> 8) + addr + type;
    for (int i = 0; i < n; i++) sum += Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
    return String.format(":%02X%04X%02X%s%02X\n", n, addr & 0xFFFF, type, data, -sum & 0xFF);
  }

  /**
   * Relies on execute passing the parse error to the callback before it returns; otherwise err[0]
   * stays null.
   */
  static String parseError(String fw) {
    Exception[] err = new Exception[1];
    new UpdateFirmwareCommand(new ReactContext(RuntimeEnvironment.getApplication()), null, "u", fw).execute(e -> err[0] = e);
    return err[0].getMessage();
  }

  @Test
  public void parseErrorsNameTheLine() {
    String ok = rec(0xC000, 0, "0102");
    // rec(0xC002, 0, "03") sums to 0xC6 in its low byte, so it ends in 3A; changing that to 3B
    // breaks only the checksum of the second line.
    assertEquals("Invalid checksum at row 2", parseError(ok + rec(0xC002, 0, "03").replace("3A\n", "3B\n")));
    assertEquals("Illegal record type at line 2", parseError(ok + rec(0, 6, "")));
    // A 96-byte record passes and a 97-byte one fails, which places the limit between them.
    assertEquals("Max data record length exceeded at line 2",
        parseError(rec(0xC000, 0, "AB".repeat(96)) + rec(0xC060, 0, "AB".repeat(97))));
    // The type 2 record sets a segment base of 0x0400 * 16 = 0x4000. The data record at 0xC000
    // then lands at 0x10000, past the end of memory.
    assertEquals("Memory overflow at line 3", parseError(ok + rec(0, 2, "0400") + rec(0xC000, 0, "00")));
  }

  @Test
  public void crcIsXmodem() {
    UpdateFirmwareCommand c = new UpdateFirmwareCommand(null, null, "u", "");
    // The offset 2 and length 9 skip "xx", so only "123456789" is checked; 0x31C3 is the published
    // CRC-16/XMODEM check value for it.
    assertEquals(0x31C3, c.byteArrayCRC("xx123456789".getBytes(), 2, 9, 0));
    byte[] ff = new byte[16384];
    Arrays.fill(ff, (byte) 0xFF);
    // A bit-by-bit CRC with polynomial 0x1021 and initial 0 serves as the reference for a full 16
    // KB block of 0xFF.
    int crc = 0;
    for (byte b : ff) {
      crc ^= (b & 0xFF) << 8;
      for (int i = 0; i < 8; i++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
    }
    assertEquals(crc, c.byteArrayCRC(ff, 0, ff.length, 0));
  }

  @Test
  public void refusedUpdateRejectsAfterThreeTries() throws Exception {
    JsHost host = JsHost.boot();
    List<String> updates = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Every message starting with "<U" is logged and refused with "<E>" (add always returns true);
    // all other messages go to the box as usual.
    host.peripheral.setResponder(m -> m.startsWith("<U") && updates.add(m) ? "<E>" : host.box.answer(m));
    String fw = ":10C00000000102030405060708090A0B0C0D0E0FB8\n:00000001FF";
    String steps = new JSONArray().put(new JSONObject().put("name", "fw").put("command", "updateFirmware")
        .put("config", new JSONObject().put("firmwareContent", fw))).toString();
    // The whole run is rejected after the third refused update command.
    assertEquals("reject EUNSPECIFIED: Tried for 3 times to send write command.",
        host.call("YehudaTestModule", "runYehudaTest", 0, "AA:BB:CC:DD:EE:01", steps));
    // The data is sent only once: the single data frame reaches the box, and only the update
    // command is repeated.
    assertEquals(List.of("<D00C00000000102030405060708090A0B0C0D0E0F>"), host.box.getReceived());
    assertEquals(3, updates.size());
    // All three attempts carry the same update command.
    assertEquals(1, new HashSet<>(updates).size());
    String p = "event FIRMWARE_PROGRESS_UPDATE {\"progress\":";
    // Progress stops at 90, and no other event is emitted.
    assertEquals(List.of(p + "5}", p + "10}", p + "90}"), host.events);
  }
}
