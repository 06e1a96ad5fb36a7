/*
 * Exposes one React Native method that parses a JSON configuration string, builds a RedFilter from
 * its fields, runs it and resolves the promise with the returned image paths as a JS array.
 * Configuration errors and execution errors reject with different codes, so the JS side can tell
 * which stage failed.
 */
package com.ixdefen.Modules.RedFilter;

import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.module.annotations.ReactModule;
import com.ixdefen.redFilter.RedFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = RedFilterModule.NAME)
public class RedFilterModule extends ReactContextBaseJavaModule {
    public static final String NAME = "RedFilter";
    private final Context context;

    public RedFilterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void runRedFilter(String config, Promise promise) {
        try {
            Log.w("RED_FILTER", config);
            // getString and getInt throw JSONException when a key is missing or has the wrong
            // type, so any bad field lands in the outer catch before RedFilter is built.
            JSONObject jsonConfig = new JSONObject(config);
            RedFilter redFilter = new RedFilter(context,
                    jsonConfig.getString("lightPicture"),
                    jsonConfig.getString("darkPicture"),
                    jsonArrayToFloatArray(jsonConfig.getJSONArray("redFilterIntensities")),
                    jsonConfig.getInt("blackHPThreshold"),
                    jsonConfig.getInt("contrastAdjust"),
                    jsonConfig.getInt("brightnessAdjust")
            );
            // This inner try keeps failures from execute apart from parse failures, so they reject
            // as "Execution Error" and not as a JSON error.
            try {
                String[] imagePaths = redFilter.execute();

                WritableArray result = Arguments.createArray();
                for (String imagePath : imagePaths) {
                    result.pushString(imagePath);
                }
                promise.resolve(result);
            } catch (Exception ex) {
                promise.reject("Execution Error", ex);
            }

        } catch (JSONException ex) {
            promise.reject("JSON Exception error", ex);
        }
    }

    /**
     * Converts each element through getDouble narrowed to float; if any element fails, the whole
     * result becomes an empty array rather than a partial one, e.g. [0.5, "x"] yields [] and not
     * [0.5].
     */
    private float[] jsonArrayToFloatArray(JSONArray jsonArray) {
        float[] values;
        try {
            values = new float[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                values[i] = (float) jsonArray.getDouble(i);
            }
        } catch (Exception exception) {
            values = new float[0];
        }
        return values;
    }
}
