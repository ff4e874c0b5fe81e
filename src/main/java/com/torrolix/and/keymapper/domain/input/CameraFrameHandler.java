/*
 * Receives the lifecycle of an OpenCV camera view: a start with the frame size, each frame as it
 * arrives (returning a Mat), and a stop.
 */
package com.torrolix.and.keymapper.domain.input;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

public interface CameraFrameHandler {
    void onCameraViewStarted(int width, int height);

    void onPreviewStopped();

    Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame frame);
}
