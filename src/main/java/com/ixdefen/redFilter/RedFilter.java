package com.ixdefen.redFilter;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Lays the red glow of the dark picture over the light picture, once per intensity. Red values of
 * the dark picture below blackHPThreshold count as black. Each result is saved beside the light
 * picture.
 */
public class RedFilter {
    private final Context context;
    private final String lightPicture;
    private final String darkPicture;
    private final float[] redFilterIntensities;
    private final int blackHPThreshold;
    private final float contrastAdjust;
    private final float brightnessAdjust;

    public RedFilter(Context context, String lightPicture, String darkPicture, float[] redFilterIntensities, int blackHPThreshold, float contrastAdjust, float brightnessAdjust) {
        this.context = context;
        this.lightPicture = lightPicture;
        this.darkPicture = darkPicture;
        this.redFilterIntensities = redFilterIntensities;
        this.blackHPThreshold = blackHPThreshold;
        this.contrastAdjust = contrastAdjust;
        this.brightnessAdjust = brightnessAdjust;
    }

    /**
     * Returns the paths of the new pictures, one per intensity, in the same order.
     */
    public String[] execute() throws Exception {
        Mat light = Imgcodecs.imread(lightPicture);
        Mat dark = Imgcodecs.imread(darkPicture);
        if (light.empty() || dark.empty()) {
            throw new Exception("Could not read " + (light.empty() ? lightPicture : darkPicture));
        }
        if (!dark.size().equals(light.size())) {
            Imgproc.resize(dark, dark, light.size());
        }
        List<Mat> channels = new ArrayList<>();
        Core.split(dark, channels);
        Mat red = channels.get(2);
        // Keeps values above blackHPThreshold - 1, so anything below the threshold becomes 0.
        Imgproc.threshold(red, red, blackHPThreshold - 1, 0, Imgproc.THRESH_TOZERO);
        Mat zeros = Mat.zeros(light.size(), CvType.CV_8UC1);

        String[] paths = new String[redFilterIntensities.length];
        File folder = new File(lightPicture).getAbsoluteFile().getParentFile();
        for (int i = 0; i < redFilterIntensities.length; ++i) {
            Mat weightedRed = new Mat();
            red.convertTo(weightedRed, -1, redFilterIntensities[i] / 100.0, 0);
            List<Mat> planes = new ArrayList<>();
            planes.add(zeros);
            planes.add(zeros);
            planes.add(weightedRed);
            Mat overlay = new Mat();
            Core.merge(planes, overlay);
            Mat result = new Mat();
            Core.add(light, overlay, result);
            result.convertTo(result, -1, 1 + contrastAdjust / 100.0, brightnessAdjust);
            paths[i] = File.createTempFile("redFilter_", ".jpg", folder).getCanonicalPath();
            if (!Imgcodecs.imwrite(paths[i], result)) {
                throw new Exception("Could not write " + paths[i]);
            }
        }
        return paths;
    }
}
