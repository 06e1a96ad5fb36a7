package com.ixdefen.camera;

/**
 * Reports the full path of a captured picture, or the error text.
 */
public interface IImageCaptureCallback {
    void success(String path);

    void error(String message);
}
