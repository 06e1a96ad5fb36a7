package com.ixdefen.test;

import com.facebook.react.bridge.ReactContext;
import com.ixdefen.common.ICallback;
import com.ixdefen.redFilter.RedFilter;

import java.util.Dictionary;

/**
 * Runs the red filter on two pictures taken by earlier steps. lightPicture and darkPicture are the
 * names of those steps; their results in calibrationData are the picture paths. The result is the
 * path of one filtered picture per intensity.
 */
public class RedFilterCommand extends TestCommand<String[]> {

  private Dictionary<String, Object> calibrationData;
  private String lightPicture;
  private String darkPicture;
  private float[] redFilterIntensities;
  private int blackHPThreshold;
  private float contrastAdjust;
  private float brightnessAdjust;

  public RedFilterCommand(ReactContext context, String name, Dictionary<String, Object> calibrationData) {
    super(context, name);
    this.calibrationData = calibrationData;
  }

  public RedFilterCommand setConfig(String lightPicture, String darkPicture, float[] redFilterIntensities, int blackHPThreshold, float contrastAdjust, float brightnessAdjust) {
    this.lightPicture = lightPicture;
    this.darkPicture = darkPicture;
    this.redFilterIntensities = redFilterIntensities;
    this.blackHPThreshold = blackHPThreshold;
    this.contrastAdjust = contrastAdjust;
    this.brightnessAdjust = brightnessAdjust;
    return this;
  }

  @Override
  protected void execute(ICallback<Exception> callback) {
    try {
      Object light = calibrationData.get(lightPicture);
      Object dark = calibrationData.get(darkPicture);
      if (!(light instanceof String) || !(dark instanceof String)) {
        throw new Exception("No picture results named " + lightPicture + " and " + darkPicture);
      }
      RedFilter redFilter = new RedFilter(getContext(), (String) light, (String) dark, redFilterIntensities, blackHPThreshold, contrastAdjust, brightnessAdjust);
      setResult(redFilter.execute());
    } catch (Exception e) {
      callback.callback(e);
      return;
    }
    callback.callback(null);
  }
}
