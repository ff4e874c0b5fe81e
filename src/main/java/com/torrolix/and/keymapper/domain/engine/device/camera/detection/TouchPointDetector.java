/*
 * Tracks one coloured object in camera frames and reports its centre as a touch point. Calibration
 * takes the average HSV colour of a small patch around a touched position. It stores the three
 * channel values in AppSettings under keys built from storageKey and turns them into inRange
 * bounds through updateBounds. The constructor reloads those values, so calibration outlives the
 * instance. Each process call shrinks the frame twice with pyrDown, thresholds it in HSV, and
 * takes the centre of the largest contour's bounding box as touchPoint. The Mat fields are reused
 * buffers kept until release, and a static flag lets only one instance process at a time.
 */
package com.torrolix.and.keymapper.domain.engine.device.camera.detection;

import android.content.Context;
import android.graphics.Point;

import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.util.DebugConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class TouchPointDetector implements PointDetector {
    private static final Scalar markerColor = new Scalar(255.0, 255.0, 0.0);
    private static final Scalar goodColor = new Scalar(128.0, 255.0, 255.0);
    private static final Scalar weakColor = new Scalar(64.0, 128.0, 128.0);
    private static final String logTag = TouchPointDetector.class.getSimpleName();
    /**
     * Static, so all instances share it: while one instance is inside process, calls on any other
     * return the input untouched instead of waiting.
     */
    private static volatile AtomicBoolean processing = new AtomicBoolean(false);
    /**
     * Used only by the debug overlay: contours at or below this fraction of the largest area are
     * not drawn, e.g. with a largest area of 400, anything up to 40 is skipped.
     */
    private static double minContrastRatio = 0.1;
    private Scalar lowerBound = new Scalar(0.0);
    private Scalar upperBound = new Scalar(0.0);
    /**
     * Per-channel half-widths around the calibrated HSV colour; updateBounds clamps the hue range
     * but not the other two.
     */
    private Scalar tolerance = new Scalar(25.0, 50.0, 50.0, 0.0);
    private List<MatOfPoint> selectedContours = new ArrayList<MatOfPoint>();
    private List<Rect> boundingRects = new ArrayList<Rect>();
    /**
     * Working buffers reused across process calls and freed in release; contourMat holds the
     * dilated mask at reduced resolution, so its size defines the coordinate space of touchPoint.
     */
    Mat frame = new Mat();
    Mat thresholded = new Mat();
    Mat masked = new Mat();
    Mat contourMat = new Mat();
    Mat hierarchy = new Mat();
    private boolean calibrated = false;
    /**
     * Centre of the detected object in contourMat coordinates, swapped for landscape input, or
     * (-1, -1) when no contour qualified; it is changed in place and returned by reference.
     */
    public Point touchPoint = new Point();
    /**
     * Minimum area, in reduced-resolution pixels, for a contour to be taken as the touch target.
     */
    private double minContourArea = 30;
    List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
    private Context context;
    private String storageKey;
    private Mat overlay;
    private Scalar meanLevel;
    private Scalar histogram;

    public TouchPointDetector(String storageKey, Context context) {
        this.context = context;
        this.storageKey = storageKey;

        overlay = new Mat();

        // Placeholder values until calibrate samples a real patch; only calibrate writes these two
        // fields afterwards.
        this.meanLevel = new Scalar(255.0);
        this.histogram = new Scalar(255.0);

        AppSettings.getPreferences();

        double v0 = AppSettings.getDouble(this.storageKey + "_v0");
        double v1 = AppSettings.getDouble(this.storageKey + "_v1");
        double v2 = AppSettings.getDouble(this.storageKey + "_v2");

        Scalar th = new Scalar(v0, v1, v2);
        // Three stored zeros count as no saved calibration, so process stays inactive until
        // calibrate runs.
        calibrated = (v0 != 0) || (v1 != 0) || (v2 != 0);

        // Bounds are set even when uncalibrated, but process ignores them until calibrated is
        // true.
        updateBounds(th);
    }

    @Override
    public final Mat getFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
        return inputFrame.rgba();
    }

    @Override
    public final boolean isCalibrated() {
        return calibrated;
    }

    @Override
    public final Point getTouchPoint() {
        return touchPoint;
    }

    @Override
    public final void calibrate(Mat input, int x, int y, int width, int height) {
        // Here rows holds the frame width and cols its height, whatever the names say; the bounds
        // check below compares ox with the width and oy with the height.
        int rows = input.cols();
        int cols = input.rows();
        // Offset of the frame inside the view, used to map the touch into frame coordinates
        int dx = (width - rows) / 2;
        int dy = (height - cols) / 2;

        // Example: a view width of 1080 and a frame width of 960 give dx = 60, so a touch at x =
        // 100 maps to frame column 40.
        int ox = x - dx;
        int oy = y - dy;

        if (ox >= 0 && oy >= 0 && ox <= rows && oy <= cols) {
            // Small area around the touched position, clipped to the frame
            Rect r = new Rect();
            // The patch runs from 4 pixels before to 4 after the touch, so it is normally 8x8;
            // e.g. ox = 100, oy = 50 gives Rect(96, 46, 8, 8), while ox = 2 gives x = 0 and width
            // 6.
            r.x = (ox > 4) ? ox - 4 : 0;
            r.y = (oy > 4) ? oy - 4 : 0;
            r.width = (ox + 4 < rows) ? (ox + 4) - r.x : rows - r.x;
            r.height = (oy + 4 < cols) ? (oy + 4) - r.y : cols - r.y;

            Mat m = input.submat(r);
            Mat gray = new Mat();
            // HSV_FULL puts hue on 0-255 for 8-bit images, which matches the 255 clamp in
            // updateBounds.
            Imgproc.cvtColor(m, gray, Imgproc.COLOR_RGB2HSV_FULL);

            // Average the channel values over the area
            this.histogram = Core.sumElems(gray);
            // sumElems returns per-channel totals, and dividing by the patch's pixel count (64 for
            // a full patch) gives the mean of each channel.
            double factor = r.width * r.height;
            for (int i = 0; i < this.histogram.val.length; i++) {
                this.histogram.val[i] = this.histogram.val[i] / factor;
            }

            Scalar filteredHistogramLevels = this.histogram;
            // The mean HSV is packed into a 1x1 8-bit image so that cvtColor can turn it back into
            // RGB for meanLevel.
            Mat mat = new Mat(1, 1, CvType.CV_8UC3, filteredHistogramLevels);

            Mat histogram = new Mat();
            Imgproc.cvtColor(mat, histogram, Imgproc.COLOR_HSV2RGB_FULL);

            this.meanLevel = new Scalar(histogram.get(0, 0));

            double v0 = filteredHistogramLevels.val[0];
            double v1 = filteredHistogramLevels.val[1];
            double v2 = filteredHistogramLevels.val[2];
            AppSettings.getPreferences();
            // Saved under the same keys the constructor reads, so a later instance with this
            // storageKey starts out calibrated.
            AppSettings.setDouble(this.storageKey + "_v0", v0);
            AppSettings.setDouble(this.storageKey + "_v1", v1);
            AppSettings.setDouble(this.storageKey + "_v2", v2);

            updateBounds(this.histogram);
            calibrated = true;

            // The submat m shares its data with input, so releasing it does not free the caller's
            // frame.
            m.release();
            gray.release();
            mat.release();
            histogram.release();
        } else {
            String txt = "oT1 (" + ox + ", " + oy + ")(" + cols + "," + rows + ")";
        }
    }

    @Override
    public final Mat process(Mat input, boolean visualDebug) {
        Scalar color;
        // Runs only when calibrated and when the static flag was free; otherwise the frame is
        // returned unprocessed.
        if (calibrated && processing.compareAndSet(false, true)) {

            // Each pyrDown halves both dimensions, so a 640x480 input becomes 160x120, which makes
            // thresholding and contour search cheaper.
            Imgproc.pyrDown(input, frame);
            Imgproc.pyrDown(frame, frame);

            Imgproc.cvtColor(frame, thresholded, Imgproc.COLOR_RGB2HSV_FULL);

            // Pixels inside the calibrated HSV bounds become 255 in the mask, and dilation closes
            // small gaps so the object yields fewer and larger contours.
            Core.inRange(thresholded, lowerBound, upperBound, masked);
            Imgproc.dilate(masked, contourMat, new Mat());
            double maxArea = 0;

            contours.clear();
            // RETR_EXTERNAL keeps only outer contours, so holes inside the object are not counted
            // as separate objects.
            Imgproc.findContours(contourMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

            // Biggest contour above the minimum area
            MatOfPoint maxContour = null;
            for (int i = 0; i < contours.size(); i++) {
                MatOfPoint tmpContour = contours.get(i);
                double area = Imgproc.contourArea((Mat) tmpContour);

                // The comparisons are strict: a contour of exactly 30 is ignored, and when two
                // areas are equal the first one found wins.
                if ((area > minContourArea) && (area > maxArea)) {
                    maxArea = area;
                    maxContour = tmpContour;
                }
            }

            if (maxContour != null) {
                Rect r = Imgproc.boundingRect(maxContour);
                int width = (int) (r.br().x - r.tl().x);
                int height = (int) (r.br().y - r.tl().y);
                // Centre of the bounding box at reduced resolution; e.g. a box at (40, 20) of size
                // 10x6 gives (45, 23).
                int centerX = (int) (r.tl().x + width / 2);
                int centerY = (int) (r.tl().y + height / 2);
                // Coordinates are swapped when the input is not in portrait layout
                if (input.rows() > input.cols()) {
                    touchPoint.set(centerX, centerY);
                } else {
                    touchPoint.set(centerY, centerX);
                }
            } else {
                // Marks that no object was found; the debug code checks x >= 0 before drawing the
                // marker.
                touchPoint.set(-1, -1);
            }

            if (visualDebug) {
                selectedContours.clear();
                boundingRects.clear();

                // Copy the input frame into overlay and draw debug info on it
                input.copyTo(overlay);

                if (touchPoint.x >= 0) {
                    Point touchPointOverlay;
                    // Integer ratio of full size to reduced size, normally 4 (e.g. 480 rows over
                    // 120); the swap below undoes the one applied to touchPoint, giving image
                    // coordinates.
                    int scaleX = (overlay.rows() / contourMat.rows());
                    int scaleY = (overlay.cols() / contourMat.cols());
                    touchPointOverlay = new Point(touchPoint.x * scaleX, touchPoint.y * scaleY);
                    org.opencv.core.Point t = (input.rows() > input.cols()) ? new org.opencv.core.Point(touchPointOverlay.x, touchPointOverlay.y) : new org.opencv.core.Point(touchPointOverlay.y, touchPointOverlay.x);
                    Imgproc.drawMarker(overlay, t, markerColor);

                }

                for (int i = 0; i < contours.size(); i++) {
                    MatOfPoint tmpContour = contours.get(i);
                    double area = Imgproc.contourArea((Mat) tmpContour);
                    // At least 10% of biggest object
                    if (area > minContrastRatio * maxArea) {
                        // The two pyrDown steps quarter the image, so both point coordinates are
                        // scaled by 4 to fit the overlay.
                        Core.multiply(tmpContour, new Scalar(4, 4), tmpContour);
                        // Contours are scaled in place, so after a debug frame the list holds
                        // full-resolution points until findContours refills it on the next call.
                        selectedContours.add(tmpContour);
                        Rect r = Imgproc.boundingRect(tmpContour);
                        boundingRects.add(r);
                        // Contours that pass the ratio check but not minContourArea are drawn in
                        // the weaker colour.
                        color = (area > minContourArea) ? goodColor : weakColor;
                        Imgproc.rectangle(overlay, r.tl(), r.br(), color);
                        if (DebugConfig.enabled) {
                            org.opencv.core.Point t = new org.opencv.core.Point();
                            t.x = r.tl().x + 5;
                            t.y = r.tl().y + 20;
                            Imgproc.putText(overlay, i + ", " + area, t, Imgproc.FONT_HERSHEY_SIMPLEX, 1.0, color);
                        }
                    }
                    // The hint is drawn inside the contour loop, so it appears only when at least
                    // one contour was found.
                    org.opencv.core.Point t = new org.opencv.core.Point();
                    t.x = 5;
                    t.y = 20;
                    Imgproc.putText(overlay, "Show object with good contrast and touch it!", t, Imgproc.FONT_HERSHEY_SIMPLEX, 1.0, goodColor);
                }
            }

            // The flag is cleared before returning so the next frame can run; the overlay returned
            // below is the same Mat each time and is overwritten by the next debug frame.
            processing.set(false);

            // Update screen
            if (visualDebug) {
                input = this.overlay;
            }
        }
        return input;
    }

    @Override
    public final int getRows() {
        // Size of the reduced mask, which is the coordinate space of touchPoint; it is zero before
        // the first processed frame.
        return contourMat.rows();
    }

    @Override
    public final int getCols() {
        return contourMat.cols();
    }

    @Override
    public final void release() {
        // Frees the native memory held by the overlay and the working buffers.
        if (overlay != null) {
            overlay.release();
        }

        if (frame != null) {
            frame.release();
        }
        if (thresholded != null) {
            thresholded.release();
        }
        if (masked != null) {
            masked.release();
        }
        if (contourMat != null) {
            contourMat.release();
        }
        if (hierarchy != null) {
            hierarchy.release();
        }

    }

    // Color range around the calibrated color used for thresholding
    private void updateBounds(Scalar histogramMinMax) {
        // Hue is clamped to 0-255; e.g. hue 10 gives 0..35 and hue 240 gives 215..255. Saturation
        // and value are not clamped, so a saturation of 30 gives a lower bound of -20.
        double min0 = (histogramMinMax.val[0] >= tolerance.val[0]) ? histogramMinMax.val[0] - tolerance.val[0] : 0;
        double max0 = (histogramMinMax.val[0] + tolerance.val[0] <= 255) ? histogramMinMax.val[0] + tolerance.val[0] : 255;
        this.lowerBound.val[0] = min0;
        this.upperBound.val[0] = max0;
        this.lowerBound.val[1] = histogramMinMax.val[1] - tolerance.val[1];
        this.upperBound.val[1] = histogramMinMax.val[1] + tolerance.val[1];
        this.lowerBound.val[2] = histogramMinMax.val[2] - tolerance.val[2];
        this.upperBound.val[2] = histogramMinMax.val[2] + tolerance.val[2];

        // The fourth bound accepts the full 0-255 range.
        this.lowerBound.val[3] = 0;
        this.upperBound.val[3] = 255;
    }
}
