/*
 * Contract for camera point detectors: getFrame pulls a Mat from a camera frame, process analyses
 * it, calibrate fixes the target and getTouchPoint reports the result.
 */
package com.torrolix.and.keymapper.domain.engine.device.camera.detection;

import android.graphics.Point;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

public interface PointDetector {
    Mat getFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame);

    Mat process(Mat frame, boolean debug);

    void calibrate(Mat input, int xCrop, int yCrop, int widthCrop, int heightCrop);

    void release();

    boolean isCalibrated();

    Point getTouchPoint();

    int getRows();

    int getCols();
}
