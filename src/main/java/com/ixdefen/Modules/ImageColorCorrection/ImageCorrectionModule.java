package com.ixdefen.Modules.ImageColorCorrection;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

@ReactModule(name = ImageCorrectionModule.NAME)
public class ImageCorrectionModule extends ReactContextBaseJavaModule {


    public static final String NAME = "ImageCorrection";
    private  final Context context;
    public String OpenCvLoaded;
    public ImageCorrectionModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // OpenCV native code must be loaded before any Mat is built. The result is kept as text
        // for checkOpenCv.
        if (OpenCVLoader.initDebug()) {
            OpenCvLoaded = "Open Cv Loaded";
        } else {
            OpenCvLoaded = "Open Cv NOT Loaded";
        }
        context = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void correctImage(String location, String targetLocation, Promise promise){
        try {
            Mat inputImage = Imgcodecs.imread(location);
            Mat outImage = ImageCorrectionModule.correctImage(inputImage);

            // imwrite picks the encoder from the file extension of targetLocation.
            if (!Imgcodecs.imwrite(targetLocation, outImage)) {
                throw new Exception("Could not write " + targetLocation);
            }
            promise.resolve("OK");
        }
        catch (Exception ex){
            Log.e("IMAGE_CORRECTION", String.valueOf(ex.getMessage()));
            promise.reject("Error", ex);
        }
    }

    /**
     * Same pipeline as the bridge method, but exceptions reach the caller instead of a promise.
     */
    public static void correctImageStatic(String from, String targetLocation){
        Mat inputImage = Imgcodecs.imread(from);
        Mat outImage = ImageCorrectionModule.correctImage(inputImage);

        Imgcodecs.imwrite(targetLocation, outImage);
    }

    @ReactMethod
    public void checkOpenCv(Promise promise){
        promise.resolve(OpenCvLoaded);
    }


    private static Mat correctImage( Mat src) {
        // A pControl of 1.0 applies the calibration matrix in full.
        return correctImage(src, 1.0);
    }
    /**
     * pControl blends identity (0.0) with the full calibration (1.0): M = p*C + (1-p)*I. For
     * example, p = 0.5 makes the top-left entry 0.5*0.693 + 0.5 = 0.8465.
     */
    private static Mat correctImage( Mat src, double pControl)  {
        // Converts src in place, so the caller's Mat changes too. Doubles keep negative and
        // above-255 values until the final scaling.
        src.convertTo(src, CvType.CV_64FC3);
// Color calibration matrix in homogeneous coordinates.
        double[][] calibr = {
                {0.693, 0.051, -0.050, -3.629},
                {0.192, 0.551, -0.043, -2.184},
                {0.185, 0.198, 0.475, -3.571},
                {0.000, 0.000, 0.000, 1.000}
        };
        Mat transformationMatrix = new Mat(4,4, CvType.CV_64FC1);
        for (int row =0; row<4; row++){
            for (int col=0; col<4; col++){
                transformationMatrix.put(row, col, new double[]{calibr[row][col]});
            }
        }

// Create a 4x4 identity matrix.
        Mat identMat = Mat.eye(4,4, CvType.CV_64FC1);

// Create transformation matrix using linear interpolation.
        Core.addWeighted(transformationMatrix, pControl,identMat, (1.0 - pControl),0.0, transformationMatrix);

// Flatten the image into a single-channel matrix with one color per row.
        Mat flatImg = src.reshape(1,new int[]{src.rows()*src.cols(),3});
// Transpose so that each color vector becomes a column.
        flatImg = flatImg.t();
// Create padding of ones that turns 3D color vectors into 4D homogeneous ones.
        Mat flatPadding = Mat.ones(1, flatImg.cols(), CvType.CV_64FC1);
        Mat flatImgHom = new Mat();
        List<Mat> matrixList = new ArrayList<>();
        matrixList.add(flatImg);
        matrixList.add(flatPadding);
        // The result is 4xN: three channel rows plus a row of ones, so the matrix's fourth column
        // adds a constant offset.
        Core.vconcat(matrixList, flatImgHom);
// Transform and reduce back to three dimensions.
        Mat calibratedImageD4 = new Mat();
        Core.gemm(transformationMatrix,flatImgHom,1.0, new Mat( ), 0.0, calibratedImageD4);
        // Drops the last row. Because the matrix's last row is 0 0 0 1, that row is all ones.
        Mat calibratedImageD3 = new Mat(calibratedImageD4, new Rect(0, 0, calibratedImageD4.cols(), calibratedImageD4.rows()-1));
// Transpose color vectors back to rows and reshape matrix back to rectangular
        calibratedImageD3 = calibratedImageD3.t();
        int[] sizes = {src.rows(), src.cols()};
        // One channel lets minMaxLoc, which needs a single channel, cover every value.
        calibratedImageD3 = calibratedImageD3.reshape(1);
// Scale all values so that the largest one becomes 255.
        Core.MinMaxLocResult minMaxVals = Core.minMaxLoc(calibratedImageD3);
        // If the largest value is 510, every value is scaled by 0.5. With no value above 0 the
        // image stays black.
        if (minMaxVals.maxVal > 0) {
            Core.multiply(calibratedImageD3,new Scalar(255/minMaxVals.maxVal), calibratedImageD3);
        }
        Mat calibratedImageEigthBit = calibratedImageD3.reshape(3,sizes);
        // Values are rounded and clamped to 0..255, so negatives become 0.
        calibratedImageEigthBit.convertTo(calibratedImageEigthBit, CvType.CV_8UC3);
        return calibratedImageEigthBit;
    }

}
