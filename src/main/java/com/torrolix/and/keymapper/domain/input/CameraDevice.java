/*
 * Presents a camera as an image-type input device whose tracked point drives two axis groups.
 * Relative REL_X/REL_Y values are handled by a macro and absolute ABS_X/ABS_Y values by an axis
 * pair, and both helpers are registered in the device's profile. Each helper owns its own point
 * detector and opens a camera preview dialog from bindView. Both helpers read and replace the one
 * shared frame field: onCameraViewStarted allocates it, onCameraFrame swaps in the detector's
 * frame, touches calibrate against it and onPreviewStopped releases it.
 */
package com.torrolix.and.keymapper.domain.input;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.keymapper.domain.ListItemView;
import com.torrolix.and.keymapper.domain.engine.device.image.ImageDevice;
import com.torrolix.and.keymapper.domain.engine.device.camera.detection.PointDetector;
import com.torrolix.and.keymapper.domain.engine.device.camera.detection.TouchPointDetector;
import com.torrolix.and.keymapper.ui.dialog.CameraPreviewDialog;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

public class CameraDevice extends BaseDevice {

    private static final String TAG4 = CameraDevice.class.getSimpleName();
    public static final int[] LEVELS = { 0, 2, 8, 16, 32, 64, 96, 128, 178 };
    /**
     * Index of the last LEVELS entry: nine entries give 8.
     */
    public static final int MAX_LEVEL = LEVELS.length - 1;
    public ImageDevice device;
    public int width;
    public int height;
    public int x0 = 0;
    public int y0 = 0;
    public int x1;
    public int y1;
    public boolean invertX = true;
    public boolean invertY = true;
    public int threshold = 200;
    public boolean flipped;
    public boolean relativeMode = true;
    public boolean absoluteMode = true;
    // Offsets of the marker from the frame centre in the last frame (relative mode).
    public int offsetX;
    public int offsetY;
    // Other names ImageDevice uses for previewX and previewY (absolute mode).
    public Axis absX;
    public Axis absY;

    public Axis previewX;
    public Axis previewY;
    private CameraPreviewAxis previewAxis;
    public CameraRelativeAxis relXAxis;
    public Axis2 relX;
    public Axis2 relY;
    public Mat frame;

    public CameraDevice(ImageDevice deviceImpl) {
        super(DeviceType.IMAGE);
        this.device = deviceImpl;

        this.profile = new Profile("camera");

        this.active = true;
        // The relative axes are created first and wrapped in a macro that joins the profile's
        // macro list, before the absolute pair is added below.
        this.relX = addAxis(RelAxis.REL_X);
        this.relY = addAxis(RelAxis.REL_Y);
        this.relXAxis = new CameraRelativeAxis(relX, relY, deviceImpl.context);
        getIdentity().getMacros().add(relXAxis);

        final int minMin = 50;
        final int minMax = 462;
        final int maxMin = 20;
        final int maxMax = 256;
        // Both absolute axes get the same four bounds, passed as min-range then max-range pairs.
        this.previewX = createAxis(this, AxisCode.ABS_X, minMin, minMax, maxMin, maxMax);
        this.previewY = createAxis(this, AxisCode.ABS_Y, minMin, minMax, maxMin, maxMax);
        this.absX = this.previewX;
        this.absY = this.previewY;

        this.previewAxis = new CameraPreviewAxis(this.previewX, this.previewY, deviceImpl.context);
        // Joins the profile's axis pairs, next to the macro added above.
        getIdentity().getAxisPairs().add(this.previewAxis);
        // A fixed label with no index, since only one camera device is built here.
        this.name = "camera_0.";
    }

    @Override
    public final String getName() {
        return "camera";
    }

    @Override
    public final String getId() {
        return "camera";
    }

    @Override
    public final boolean isRemovable() {
        return false;
    }

    /**
     * Scans cameras in id order and stops at the first front-facing one. With no camera, or none
     * facing front, the loop finds nothing and -1 is kept.
     */
    public static int findCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // id handed to the preview when a front-facing camera exists, else -1
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = 98;
                break;
            }
        }
        return cameraId;
    }

    @Override public boolean isOpen() {
        return true;
    }

    /**
     * Absolute-mode helper: it calibrates its own detector from touches on the preview and reports
     * itself selected once that detector is calibrated.
     */
    public final class CameraPreviewAxis extends AxisPair implements ListItemView, CameraFrameHandler {

        public PointDetector cameraSource;

        public CameraPreviewAxis(Axis xAxis, Axis yAxis, Context context) {
            super(xAxis, yAxis);
            this.cameraSource = new TouchPointDetector("camera1", context);
        }

        @Override public final void bindView(KeyMapperComponent component, TextView tv, Context context) {
            // Each touch passes the current shared frame, the touch point and the view size to
            // calibrate, then refreshes the caption. Returning false leaves the touch unconsumed.
            CameraPreviewDialog.showCameraPreview(CameraDevice.findCameraId(), this, new View.OnTouchListener() {
                @Override public final boolean onTouch(View v, MotionEvent event) {
                    cameraSource.calibrate(CameraDevice.this.frame, (int) event.getX(), (int) event.getY(), v.getWidth(), v.getHeight());
                    tv.setText(component.getCaption());
                    return false;
                }
            }, context);
        }

        @Override
        public final String getKey() {
            return null;
        }

        @Override
        public final void setLabel(String caption) {
        }

        @Override
        public final CharSequence getLabel() {
            return "Configure [READY]";
        }

        @Override
        public final CharSequence getSummary() {
            return "Configure [CLICK TO]";
        }

        @Override
        public final Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
            // The shared frame is replaced by the detector's frame; when process returns null,
            // that unprocessed frame is shown instead.
            CameraDevice.this.frame = cameraSource.getFrame(inputFrame);
            Mat m = cameraSource.process(CameraDevice.this.frame, true);
            if (m == null) {
                m = CameraDevice.this.frame;
            }
            return m;
        }

        @Override
        public final void onCameraViewStarted(int w, int h) {
            // Rows come from the height and columns from the width, with four 8-bit channels; a
            // 640x480 preview gives a 480-row, 640-column Mat.
            CameraDevice.this.frame = new Mat(h, w, org.opencv.core.CvType.CV_8UC4);
        }

        @Override
        public final void onPreviewStopped() {
            // The null check covers a stop with no frame allocated; the detector is released
            // either way.
            if (CameraDevice.this.frame != null) {
                CameraDevice.this.frame.release();
            }
            cameraSource.release();
        }

        @Override
        public final boolean isSelected() {
            return this.cameraSource.isCalibrated();
        }
    }

    /**
     * Relative-mode counterpart of CameraPreviewAxis, built as a macro over REL_X and REL_Y. It
     * has its own detector, so calibrating one helper leaves the other's calibration untouched.
     */
    public final class CameraRelativeAxis extends Macro implements ListItemView, CameraFrameHandler {

        public PointDetector cameraSource;

        public CameraRelativeAxis(Axis2 xAxis, Axis2 yAxis, Context context) {
            super(xAxis, yAxis);
            this.cameraSource = new TouchPointDetector("camera1", context);
        }

        @Override
        public final void bindView(final KeyMapperComponent component, final TextView tv, Context context) {
            CameraPreviewDialog.showCameraPreview(CameraDevice.findCameraId(), this, new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View v, MotionEvent event) {
                    cameraSource.calibrate(CameraDevice.this.frame, (int) event.getX(), (int) event.getY(), v.getWidth(), v.getHeight());
                    tv.setText(component.getCaption());
                    return false;
                }
            }, context);
        }

        @Override
        public final void setLabel(String caption) {
        }

        @Override
        public final String getKey() {
            return null;
        }

        @Override
        public final CharSequence getLabel() {
            return "Configure [READY]";
        }

        @Override public final CharSequence getSummary() {
            return "Configure [CLICK TO]";
        }

        @Override
        public final Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
            // Writes the same frame field as the absolute helper, so whichever preview is running
            // holds it.
            CameraDevice.this.frame = cameraSource.getFrame(inputFrame);
            Mat m = cameraSource.process(CameraDevice.this.frame, true);
            if (m == null) {
                m = CameraDevice.this.frame;
            }
            return m;
        }

        @Override
        public final void onCameraViewStarted(int w, int h) {
            CameraDevice.this.frame = new Mat(h, w, org.opencv.core.CvType.CV_8UC4);
        }

        @Override
        public final void onPreviewStopped() {
            if (CameraDevice.this.frame != null) {
                CameraDevice.this.frame.release();
            }
            cameraSource.release();
        }

        @Override
        public final boolean isSelected() {
            // Selected state follows only this helper's own detector.
            return this.cameraSource.isCalibrated();
        }
    }
}
