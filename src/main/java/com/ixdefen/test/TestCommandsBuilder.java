/*
 * Turns a JSON array of test steps into an ordered list of native TestCommand objects, one per
 * recognised step, in array order. Each entry's "command" picks the subclass and its optional
 * "config" object supplies the parameters; BLE steps get bleManager, camera steps get camera, and
 * image steps get calibrationData.
 */
package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.YehudaTestCamera;
import com.ixdefen.bluetooth.YehudaBLEManager;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestCommandsBuilder {

  /**
   * The method goes on all the json of the test commands  and creates the native commands
   *
   * @param context
   * @param bleManager
   * @param deviceAddress
   * @param commands
   * @return
   */
  static public List<TestCommand> createCommandsList(ReactContext context, YehudaBLEManager bleManager, String deviceAddress, JSONArray commands, YehudaTestCamera camera, Dictionary<String, Object> calibrationData) throws JSONException {


    List<TestCommand> result = new ArrayList<>();

    for (int i = 0; i < commands.length(); ++i) {
      JSONObject current = commands.getJSONObject(i);

      String title = current.getString("name").trim();
      // Lower-casing with Locale.ROOT and trimming make the match independent of the device locale
      // and of the JSON's casing, so "TakePicture " and "takepicture" hit the same case.
      String command = current.getString("command").toLowerCase(Locale.ROOT).trim();
      // A missing key and an explicit JSON null both yield null here, so every case below that
      // reads config without checking it requires the step to carry one.
      JSONObject config = (current.has("config") && current.isNull("config") == false) ? current.getJSONObject("config") : null;

      // There is no default branch, so an unrecognised command is skipped and the returned list
      // can be shorter than the input array.
      switch (command) {
        case "delay": {

          int delay = config.getInt("time");

          // The "time" value is in milliseconds, since WaitCommand hands it straight to a
          // CountDownTimer.
          TestCommand waitCommand = new WaitCommand(context, title).setDelay(delay).setCamera(camera);

          result.add(waitCommand);
          break;
        }

        case "startled": {


          int led = config.getInt("led");
          int intensity = config.getInt("intensity");
          SendLightsCommand command1 = new SendLightsCommand(context, bleManager, title, BLECommandBuilder.startLed(led, intensity));

          result.add(command1);

          break;


        }

        case "stopleds": {
          // Reuses the startLed builder with LED 1 and intensity 0; no config is read.
          SendLightsCommand command1 = new SendLightsCommand(context, bleManager, title, BLECommandBuilder.startLed(1, 0));
          result.add(command1);

          break;
        }
        case "getstatus": {
          SendGetStatusCommand command1 = new SendGetStatusCommand(context, bleManager, title);
          result.add(command1);
          break;
        }
        case "getfirmware": {
          SendGetFirmwareCommand command1 = new SendGetFirmwareCommand(context, bleManager, title);
          result.add(command1);

          break;
        }
        case "takepicture": {


          // Exposure defaults to 0 and is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
          int exposure = (config != null && config.has("exposure")) ? config.getInt("exposure") : 0;

          if (exposure < 0) {
            exposure = 0;
          }
          if (exposure > 100) {
            exposure = 100;
          }


          TakePictureCommand takePictureCommand = new TakePictureCommand(context, title, exposure, camera);
          result.add(takePictureCommand);

          break;
        }

        case "takeglowingpicture": {

          // The step's own name is ignored: every glowing-picture step is named "glowPicture". The
          // whole config, possibly null, is handed over so the command can read exposure and delay
          // itself.
          TakeGlowPictureCommand takePictureCommand = new TakeGlowPictureCommand(context, "glowPicture", camera, bleManager,  config);
          result.add(takePictureCommand);

          break;
        }

        case "redfilter": {

          String calibratedPicture = config.getString("lightPicture");
          String darkPicture = config.getString("darkPicture");


          float[] redFilterIntensities;

          // Any failure while reading the array, such as a missing key or a non-numeric element,
          // leaves an empty array instead of aborting the build.
          try {

            var redFilterArray = config.getJSONArray("redFilterIntensities");

            redFilterIntensities = new float[redFilterArray.length()];
            for (int j = 0; j < redFilterArray.length(); ++j) {
              redFilterIntensities[j] = (float)redFilterArray.getDouble(j);
            }

          } catch (Exception e) {

            redFilterIntensities = new float[0];

          }

          // An empty or unreadable array falls back to the single integer "redFilterIntensity".
          // For example, a missing array with the value 3 gives {3.0f}, while [0.4, 0.7] is used
          // as {0.4f, 0.7f}.
          if (redFilterIntensities.length == 0) {


            redFilterIntensities = new float[] { config.getInt("redFilterIntensity") };
          }


          int blackHPThreshold = config.getInt("blackHPThreshold");
          float contrastAdjust = (float) config.getDouble("contrastAdjust");
          float brightnessAdjust = (float) config.getDouble("brightnessAdjust");


          RedFilterCommand redFilterCommand = new RedFilterCommand(context, title, calibrationData);
          redFilterCommand.setConfig(calibratedPicture, darkPicture, redFilterIntensities, blackHPThreshold, contrastAdjust, brightnessAdjust);


          result.add(redFilterCommand);

          break;
        }

        case "colorcorrectimages":{

          ColorCorrectCommand colorCorrectCommand= new ColorCorrectCommand(context, title,  calibrationData, config);
          result.add(colorCorrectCommand);
          break;

        }

        case "updatefirmware": {


          String firmwareContent = config.getString("firmwareContent");

          UpdateFirmwareCommand updateFirmwareCommand = new UpdateFirmwareCommand(context, bleManager, title, firmwareContent);
          result.add(updateFirmwareCommand);
          break;

        }
      }
    }


    return result;
  }
}
