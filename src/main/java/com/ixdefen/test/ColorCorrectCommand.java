package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.Modules.ImageColorCorrection.ImageCorrectionModule;
import com.ixdefen.common.ICallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Dictionary;
import java.util.List;

import org.json.JSONObject;

/**
 * Colour-corrects every picture taken so far into a new file beside it, and stores the new path in
 * calibrationData under the same name, so later steps use the corrected picture. The result is the
 * list of new paths.
 */
public class ColorCorrectCommand extends TestCommand<String[]> {

  private Dictionary<String, Object> calibrationData;

  public ColorCorrectCommand(ReactContext context, String name, Dictionary<String, Object> calibrationData, JSONObject config) {
    super(context, name);
    this.calibrationData = calibrationData;
  }

  @Override
  protected void execute(ICallback<Exception> callback) {
    List<String> corrected = new ArrayList<>();
    try {
      for (String key : Collections.list(calibrationData.keys())) {
        Object value = calibrationData.get(key);
        if (!(value instanceof String) || !new File((String) value).isFile()) {
          continue;
        }
        String path = (String) value;
        int dot = path.lastIndexOf('.');
        String target = path.substring(0, dot) + "_corrected" + path.substring(dot);
        ImageCorrectionModule.correctImageStatic(path, target);
        calibrationData.put(key, target);
        corrected.add(target);
      }
    } catch (Exception e) {
      callback.callback(e);
      return;
    }
    setResult(corrected.toArray(new String[0]));
    callback.callback(null);
  }
}
