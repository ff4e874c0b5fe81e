// Stand-in for the camera: OpenCV's Android camera view backed by android.hardware.Camera.
// Frames come from CameraBridgeViewBase.deliverFrame (see there).
package org.opencv.android;

import android.content.Context;

public class JavaCameraView extends CameraBridgeViewBase {

    public JavaCameraView(Context context, int cameraId) {
        super(context, cameraId);
    }
}
