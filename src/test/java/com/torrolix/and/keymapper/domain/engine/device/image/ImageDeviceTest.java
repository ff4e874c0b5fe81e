package com.torrolix.and.keymapper.domain.engine.device.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.RuntimeEnvironment;

import com.torrolix.and.keymapper.domain.engine.device.EngineEvents;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.CameraDevice;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ImageDeviceTest {

    @Test
    public void markerAtAKnownPlaceMovesTheAbsoluteAxes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        AppSettings.getPreferences().edit().putBoolean("setup_image_device_enable", true).commit();
        // The marker colour as calibration stores it: pure red in full-range HSV.
        AppSettings.setDouble("camera1_v0", 0);
        AppSettings.setDouble("camera1_v1", 255);
        AppSettings.setDouble("camera1_v2", 255);

        EngineEvents events = new EngineEvents();
        ImageDevice image = new ImageDevice(context);
        image.engine = events;
        image.refreshDevices();
        assertEquals("change +1 -0", events.next());

        CameraDevice camera = (CameraDevice) events.added.get(0);
        image.devices = Collections.singleton(camera);
        image.resume();

        // A 320x240 frame with a red square at x 200..239, y 40..79 on blue.
        Mat frame = new Mat(240, 320, CvType.CV_8UC4, new Scalar(0, 0, 255, 255));
        Imgproc.rectangle(frame, new Point(200, 40), new Point(239, 79), new Scalar(255, 0, 0, 255), -1);
        CameraBridgeViewBase.deliverFrame(frame);

        // The detector works on a quarter-size image (80x60) where the square's centre is (55, 15);
        // a landscape frame swaps it to (15, 55). Relative mode moves by the largest step towards
        // the centre, absolute mode scales it to 0..512 with Y inverted.
        assertEquals("rel " + camera.relY.code + " -178", events.next());
        assertEquals("rel " + camera.relX.code + " -178", events.next());
        assertEquals("syn", events.next());
        assertEquals("abs " + AxisCode.ABS_Y.code + " 160", events.next());
        assertEquals("abs " + AxisCode.ABS_X.code + " 128", events.next());
        assertEquals("syn", events.next());

        // A marker of a slightly darker red, now at x 40..79, is still seen.
        frame.setTo(new Scalar(0, 0, 255, 255));
        Imgproc.rectangle(frame, new Point(40, 40), new Point(79, 79), new Scalar(235, 10, 10, 255), -1);
        CameraBridgeViewBase.deliverFrame(frame);
        assertEquals("rel " + camera.relY.code + " 178", events.next());
        assertEquals("rel " + camera.relX.code + " 0", events.next());
        assertEquals("syn", events.next());
        assertEquals("abs " + AxisCode.ABS_Y.code + " 416", events.next());
        image.reset();
    }
}
