package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.bluetooth.YehudaBLEManager;

/**
 * Asks the box for its firmware. The result is {deviceType, major, protocol, minor, debug}.
 */
public class SendGetFirmwareCommand extends SendGetStatusCommand {

  public SendGetFirmwareCommand(ReactContext context, YehudaBLEManager bleManager, String name) {
    super(context, bleManager, name, BLECommandBuilder.getFirmware());
  }
}
