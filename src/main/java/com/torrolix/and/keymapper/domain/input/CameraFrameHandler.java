package com.torrolix.and.keymapper.domain.input;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

public interface CameraFrameHandler {
    void onSizeChanged(int width, int height);

    void release();

    Mat processFrame(CameraBridgeViewBase.CvCameraViewFrame frame);
}
