package com.ixdefen.test;

import android.os.CountDownTimer;

import com.facebook.common.util.Hex;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.command.Command;
import com.ixdefen.command.CommandFactory;
import com.ixdefen.common.ICallback;
import com.ixdefen.common.ISuccessFailCallback;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This command updates the firmware of the device using BLE
 */


public class UpdateFirmwareCommand extends TestCommand<float[]> {

  /**
   * Record type codes of the hex records parsed in processFirmware.
   */
  private static class RECORD_TYPE {
    public static final int DATA = 0;
    public static final int END = 1;
    public static final int EXT_SEGMENT_ADDRESS = 2;
    public static final int START_SEGMENT_ADDRESS = 3;
    public static final int EXT_LINEAR_ADDRESS = 4;
    public static final int START_LINEAR_ADDRESS = 5;
  }

  private final String FIRMWARE_PROGRESS_UPDATE = "FIRMWARE_PROGRESS_UPDATE";
  private Queue<String> commands = new LinkedList<>();
  private String firmwareContent;
  private int totalCommands = 0;

  private String dataCrc = null;
  private YehudaBLEManager bleManager;

  public UpdateFirmwareCommand(ReactContext context, YehudaBLEManager bleManager, String name, String firmwareContent) {
    super(context, name);
    this.firmwareContent = firmwareContent;
    this.bleManager = bleManager;
  }


  /**
   * The firmware image spans 0xC000..0xFFFF, and the CRC covers all 0x4000 = 16384 bytes of it.
   * Portion is the largest payload, in bytes, one record may carry.
   */
  int BeginFWaddress = 0xC000;
  int EndFWaddress = 0xFFFF;
  int Portion = 96;

  /**
   * Big-endian split, e.g. 0xC010 gives {0x00, 0x00, 0xC0, 0x10}.
   */
  byte[] IntToByteArray(int value) {

    byte[] result = new byte[4];

    result[0] = (byte) ((value & 0xFF000000) >> 24);
    result[1] = (byte) ((value & 0x00FF0000) >> 16);
    result[2] = (byte) ((value & 0x0000FF00) >> 8);
    result[3] = (byte) (value & 0x000000FF);

    return result;
  }


  /**
   * Sends the firmware update progress as an event.
   * @param value
   */
  private void sendProgress(int value) {

    var params = new WritableNativeMap();
    params.putInt("progress", value);

    this.sendEvent(FIRMWARE_PROGRESS_UPDATE, params);
  }


  /**
   * Adds to the string zeros from the left until it reaches the given length
   * @param str
   * @param length
   * @return
   */
  private String padLeftZeros(String str, int length)
  {
    // e.g. ("1a2", 4) gives "01a2". Strings already at or over the length are returned unchanged.
    if (str.length() >= length)
    {
      return str;
    }

    StringBuilder padded = new StringBuilder();

    while (padded.length() < length - str.length()) {
      padded.append('0');
    }

    padded.append(str);

    return padded.toString();
  }


  /**
   * This method parses the firmware content and update this.commands member
   * with all the commands that need to be send to the device.
   */
  private void processFirmware() throws Exception {


    sendProgress(5);


    // Every record starts with ':', so the first piece, before it, is empty and skipped below.
    String[] lines = firmwareContent.split(":");

    // Unwritten bytes stay 0xFF, so gaps in the image count as 0xFF in the CRC.
    byte[] mem = new byte[EndFWaddress + 1];

    for (int i = 0; i < mem.length; ++i)
    {
      mem[i] = (byte) 0xFF;
    }


    // Offsets set by extended segment and extended linear records. Both stay in effect for all
    // later data records until replaced.
    int address16 = 0;
    int address32 = 0;



    // process each one of the lines
    for (int ii = 0; ii < lines.length; ++ii) {

      // copy the line and remove trailing /r/n
      String currLine = lines[ii].trim();

      // if this is an empty line ignore
      if (currLine.isEmpty()) {
        continue;
      }

      byte [] data = Hex.decodeHex(currLine);


      // All bytes of a record, checksum included, must sum to zero modulo 256; the byte addition
      // wraps.
      byte chkSum = 0;
      for (int chkCount = 0; chkCount < data.length; chkCount++) {
        chkSum += data[chkCount];
      }


      if (chkSum != 0) {
        throw new Exception("Invalid checksum at row " + ii);
      }
      else
      {
        int dataLen = Integer.parseInt(currLine.substring(0,2),16);
        int offset16 = Integer.parseInt(currLine.substring(2,6),16);
        int type = Integer.parseInt(currLine.substring(6,8),16);
        // Payload only: drops the 8 header hex digits and the 2-digit checksum.
        String inframedata = currLine.substring(8, currLine.length()-2);

        byte[] binarydata = Hex.decodeHex(inframedata);

        if (binarydata.length > Portion)
        {
          throw new Exception("Max data record length exceeded at line " + ii);
        }

        //Process record according to its type

        switch (type)
        {
          default:
            throw new Exception("Illegal record type at line " + ii);

          case RECORD_TYPE.START_LINEAR_ADDRESS:
          {
            break;
          }


          case RECORD_TYPE.END:
          {
            if (dataLen != 0)
            {
              throw new Exception("Illegal length for end of file at line " + ii);
            }
            break;
          }

          case RECORD_TYPE.START_SEGMENT_ADDRESS:
          {
            break;
          }

          case RECORD_TYPE.EXT_SEGMENT_ADDRESS:
          {
            if (dataLen != 2)
            {
              throw new Exception("Illegal length of Extended Address record at line " + ii);
            }
            // data[4] and data[5] are the first two payload bytes, after the length, two offset
            // bytes and type. E.g. payload 01 00 gives 0x100 * 0x10 = 0x1000.
            address16 = (int)(0x10L *((data[4] & 0xFF) * 0x100l + (data[5] & 0xFF)));
            break;
          }


          case RECORD_TYPE.EXT_LINEAR_ADDRESS:
          {
            // E.g. payload 00 01 gives 0x10000.
            address32 = (int)((0x10000l* ((data[4] & 0xFF) * 0x100L + (data[5] & 0xFF))));
            break;
          }

          case RECORD_TYPE.DATA:
          {
            // A record carries 5 bytes besides its payload (length, 2 offset, type, checksum), so
            // 16 payload bytes decode to 21. Empty data records are rejected.
            if ((data[0] == 0) || (data[0] != data.length - 5))
            {
              throw new Exception("Invalid length of data record at line " + ii);
            }
            int fullAddress = offset16 + address16 + address32;

            // A payload that runs past 0xFFFF makes arraycopy throw, and execute reports that
            // through the callback like other parse errors.
            if (fullAddress > EndFWaddress)
            {
              throw new Exception("Memory overflow at line " + ii);
            }

            System.arraycopy(binarydata, 0, mem, fullAddress, binarydata.length);


            var addressBE = IntToByteArray(fullAddress);

            // The address is sent least significant byte first, e.g. 0xC010 becomes bytes 10 C0 00
            // 00, followed by the payload hex.
            var addressLE = Hex.encodeHex(new byte[] { addressBE[3], addressBE[2], addressBE[1], addressBE[0]}, false);


            this.commands.add(BLECommandBuilder.getDownload(addressLE + inframedata));


            break;
          }
        }
      }
    }

    //calculate CRC
    dataCrc = padLeftZeros(Integer.toHexString(byteArrayCRC(mem, BeginFWaddress, EndFWaddress - BeginFWaddress + 1, 0)), 4);


    sendProgress(10);
  }


  private void sendUpdateFirmwareCommand(ICallback<Exception> operationCallback){

    String cmdData = BLECommandBuilder.getUpdateFirmwareCommand(dataCrc);

    Command startUpdateCommand = CommandFactory.CreateCommand(this.bleManager, cmdData, "<A");

    startUpdateCommand.setOnDone(new ISuccessFailCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean result) {

        // Waits 5000 ms after the device accepts the update before asking for the firmware
        // version; the 500 ms ticks do nothing.
        new CountDownTimer(5000, 500) {
          @Override
          public void onFinish() {

            SendGetFirmwareCommand sendGetFirmwareCommand = new SendGetFirmwareCommand(getContext(), bleManager, getName());
            // Called through execute, not start, so there is no start/end logging and its error
            // field stays unset. The version array becomes this command's result.
            sendGetFirmwareCommand.execute((Exception err)->{

              if(err == null) {
                float[] versionNumber = sendGetFirmwareCommand.getResult();
                sendProgress(100);
                setResult(versionNumber);

              }

              operationCallback.callback(err);
            });

          }

          @Override
          public void onTick(long millisUntilFinished) {

          }
        }.start();
      }

      @Override
      public void onFail(String message) {
        operationCallback.callback(new Exception(message));
      }
    });
    startUpdateCommand.execute();




  }
  /**
   * Executes the commands which are passed to the command by BLE recursively
   * @param operationCallback, the callback which is called once all the commands were executed successfully
   *                           or if there was an error.
   */
  private void updateFirmware(ICallback<Exception> operationCallback) {

    // An empty queue means every download record was acknowledged, so the final update command
    // carrying the CRC is sent. This also covers a file with no data records.
    if (this.commands.size() == 0)
    {
      sendUpdateFirmwareCommand(operationCallback);
      return;
    }


    // Each record is sent only after the previous one succeeded, in file order. A failure ends the
    // chain and leaves the rest queued.
    String cmd = this.commands.remove();

    Command command = CommandFactory.CreateCommand(this.bleManager, cmd, "<A");

    command.setOnDone(new ISuccessFailCallback<Boolean>() {
      @Override
      public void onSuccess(Boolean result) {

        // After Success of this command, we execute the next command
        // This keeps executing the rest of the commands once the current command is done.
        updateFirmware(operationCallback);
      }

      @Override
      public void onFail(
              String message) {

        operationCallback.callback(new Exception(message));
      }


    });

    command.execute();


    //send progress between 10 to 90 per cent
    sendProgress(Math.round(10f + 80f*(1f-(float)this.commands.size()/this.totalCommands)));
  }


  /**
   * Executes the commands which are passed to the command by BLE
   * This function first executes all the commands and once all the commands are successfully
   * executed the callback is called.
   */
  @Override
  protected void execute(ICallback<Exception> operationCallback) {




    try
    {
      //processes the firmware and updates the this.commands member
      this.processFirmware();
      // Must be set before updateFirmware, which divides by it for progress.
      this.totalCommands = this.commands.size();
    }
    catch (Exception e)
    {
      // report error if processing firmware to commands went wrong.
      operationCallback.callback(e);
      return;
    }


    // execute all the commands
    updateFirmware(operationCallback);
  }

  /**
   * This function calculates the CRC16 of a byte buffer
   * @param Src - buffer
   * @param offset - start
   * @param len - length
   * @param sum - initial CRC value (usually 0)
   * @return Resulted CRC sum based on CCITT standard
   */
  int byteArrayCRC(byte[] Src,int offset, int len,int sum)
  {
    for (int m = 0; m < len; m++ )
    {
      sum = byteCRC(Src[offset+m], sum);
    }

    return sum;
  }

  /**
   * This function calculates CRC for one byte on top of the CRC sum
   * @param itIn - byte to calculate
   * @param sum - current sum
   * @return new current sum
   */
  public int byteCRC(byte itIn, int sum)
  {
    // Masking with 0xFF treats the signed byte as 0..255, and the result is kept to 16 bits.
    int tmp = (((itIn & 0xFF) ^ (sum >> 8)) & 0xFF);
    tmp ^= (tmp >> 4) & 0xFF;

    int result = (((sum & 0xFF)  ^ ((tmp << 4) & 0xFF) ^  ((tmp >> 3) & 0xFF)) << 8) + (tmp ^ ((tmp << 5) & 0xFF));

    return  result & 0xFFFF;
  }

}
