/*
 * Tests one candidate touch-injection mapping by injecting taps near each screen corner and
 * counting where the resulting touch samples land. runTouchCheck sets up the injector and then
 * calls runSampling for the top-left, top-right, bottom-left and bottom-right corners in that
 * order, stopping after the first corner with no hits unless forceAllQuadrants is set. runSampling
 * injects four taps and waits. It then reads the samples the service collected, rotates each into
 * layout coordinates and tallies it into one of four quadrant bins, skipping points near the
 * borders and the centre. Results stay in the per-corner hit arrays and the log, which
 * CalibrationThread reads afterwards.
 */
package com.torrolix.and.keymapper.domain.calibration;

import android.content.Context;
import android.graphics.Point;

import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.domain.input.SettableDevice;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.List;

public class ScreenCalibration {
    static final String TAG = ScreenCalibration.class.getSimpleName();

    /**
     * Resets inversion, applies the swap flags, orientation and native size, then samples the
     * corners. The check passes only if every corner got hits and each bin's total over the four
     * corners is at least 5.
     */
    static boolean runTouchCheck(final ScreenCalibration calibration, final boolean isSwapXY, final boolean isSwapScale, final Point screenLogical, final Point screenNative, final int touchOffset, final int nativeOrientation, final Context ctx) throws InterruptedException {
        boolean ret = false;
        calibration.injector.setInvertX(false);
        calibration.injector.setInvertY(false);
        calibration.injector.setSwapXY(isSwapXY);
        calibration.injector.setSwapScreen(isSwapScale);
        calibration.injector.precalculate(nativeOrientation, screenNative, calibration.host.service);

        int q0, q1, q2, q3;
        // The corner inset is the short logical side divided by sizeDivisor: 1080/8 = 135, so a
        // 2340x1080 screen is tapped at (135,135), (2205,135), (135,945) and (2205,945).
        int sepx = Math.min(screenLogical.x, screenLogical.y) / calibration.sizeDivisor;
        int sepy = sepx;

        q0 = q1 = q2 = q3 = 0;

        calibration.topLeftHits = calibration.runSampling(sepx, sepy, touchOffset, screenLogical, nativeOrientation, ctx);
        if (hasHits(calibration.topLeftHits)) {
            ret = true;
            q0 += calibration.topLeftHits[0];
            q1 += calibration.topLeftHits[1];
            q2 += calibration.topLeftHits[2];
            q3 += calibration.topLeftHits[3];
        } else {
            calibration.log.append("\n[").append("" + "(" + screenNative.x + "," + screenNative.y + ")").append(",").append(isSwapXY).append(",").append(isSwapScale).append(", 1F, ").append(calibration.topLeftHits[0]).append(",").append(calibration.topLeftHits[1]).append(",").append(calibration.topLeftHits[2]).append(",").append(calibration.topLeftHits[3]).append("]");
        }

        // Later corners run only while every earlier corner had hits, unless forceAllQuadrants is
        // set. A skipped corner's array keeps its value from an earlier call.
        if (ret || calibration.forceAllQuadrants) {
            calibration.topRightHits = calibration.runSampling(screenLogical.x - sepx, sepy, touchOffset, screenLogical, nativeOrientation, ctx);
            if (hasHits(calibration.topRightHits)) {
                q0 += calibration.topRightHits[0];
                q1 += calibration.topRightHits[1];
                q2 += calibration.topRightHits[2];
                q3 += calibration.topRightHits[3];
            } else {
                calibration.log.append("\n[").append("" + "(" + screenNative.x + "," + screenNative.y + ")").append(",").append(isSwapXY).append(",").append(isSwapScale).append(", 2F, ").append(calibration.topRightHits[0]).append(",").append(calibration.topRightHits[1]).append(",").append(calibration.topRightHits[2]).append(",").append(calibration.topRightHits[3]).append("]");
                ret = false;
            }
        }

        if (ret || calibration.forceAllQuadrants) {
            calibration.bottomLeftHits = calibration.runSampling(sepx, screenLogical.y - sepy, touchOffset, screenLogical, nativeOrientation, ctx);
            if (hasHits(calibration.bottomLeftHits)) {
                q0 += calibration.bottomLeftHits[0];
                q1 += calibration.bottomLeftHits[1];
                q2 += calibration.bottomLeftHits[2];
                q3 += calibration.bottomLeftHits[3];
            } else {
                calibration.log.append("\n[").append("" + "(" + screenNative.x + "," + screenNative.y + ")").append(",").append(isSwapXY).append(",").append(isSwapScale).append(", 3F, ").append(calibration.bottomLeftHits[0]).append(",").append(calibration.bottomLeftHits[1]).append(",").append(calibration.bottomLeftHits[2]).append(",").append(calibration.bottomLeftHits[3]).append("]");
                ret = false;
            }
        }

        if (ret || calibration.forceAllQuadrants) {
            calibration.bottomRightHits = calibration.runSampling(screenLogical.x - sepx, screenLogical.y - sepy, touchOffset, screenLogical, nativeOrientation, ctx);
            if (hasHits(calibration.bottomRightHits)) {
                q0 += calibration.bottomRightHits[0];
                q1 += calibration.bottomRightHits[1];
                q2 += calibration.bottomRightHits[2];
                q3 += calibration.bottomRightHits[3];
            } else {
                calibration.log.append("\n[").append("" + "(" + screenNative.x + "," + screenNative.y + ")").append(",").append(isSwapXY).append(",").append(isSwapScale).append(", 4F, ").append(calibration.bottomRightHits[0]).append(",").append(calibration.bottomRightHits[1]).append(",").append(calibration.bottomRightHits[2]).append(",").append(calibration.bottomRightHits[3]).append("]");
                ret = false;
            }
        }

        // The OK line is logged before the minimum test, so an entry marked OK can still belong to
        // a failed check.
        if (ret) {
            calibration.log.append("\n[").append("" + "(" + screenNative.x + "," + screenNative.y + ")").append(",").append(isSwapXY).append(",").append(isSwapScale).append(", OK, ").append(q0).append(",").append(q1).append(",").append(q2).append(",").append(q3).append("]");

            // With a correct mapping each corner feeds a different bin: top-left bin 0,
            // bottom-left bin 1, top-right bin 2, bottom-right bin 3. That is why every total must
            // reach 5.
            if ((q0 < 5) || (q1 < 5) || (q2 < 5) || (q3 < 5)) {
                ret = false;
            }
        }

        return ret;
    }

    DeviceDiscoveryManager host;
    int sizeDivisor = 8;
    /**
     * Short side divided by 11.5 gives the border band runSampling ignores; divided by gapRatio,
     * it gives the half-width of the ignored centre band.
     */
    float borderRatio = 11.5f;
    float gapRatio = 4f;
    int[] topLeftHits;
    int[] topRightHits;
    int[] bottomLeftHits;
    int[] bottomRightHits;
    StringBuilder log = new StringBuilder();
    boolean forceAllQuadrants = false;
    SettableDevice injector;
    /**
     * Initialised true and never changed by this class, so runSampling applies the orientation
     * rejection on every call.
     */
    private boolean strictOrientation = true;

    public ScreenCalibration(SettableDevice injector, DeviceDiscoveryManager host) {
        this.injector = injector;
        this.host = host;
    }

    /**
     * Taps (x,y), (x+4,y), (x+8,y) and (x+12,y) and returns per-bin counts. The service's
     * components are cleared both before and after sampling.
     */
    final int[] runSampling(int x, int y, int touchOffset, Point screenLogical, int orientation, Context ctx) throws InterruptedException {
        host.service.clearComponents();

        int touchPoints = 4;

        int borderOffset = (int) (Math.min(screenLogical.x, screenLogical.y) / borderRatio);
        int middleOffset = (int) (Math.min(screenLogical.x, screenLogical.y) / gapRatio);

        for (int i = 0; i < touchPoints; i++) {
            // Non-raw injectors send the touch and then report finish, release and finish with 200
            // ms gaps; raw injectors read a value and apply it with 400 ms gaps. Each tap takes
            // 800 ms either way, so with the final 500 ms one sampling lasts 3.7 s.
            if (!injector.isRawTouch()) {
                injector.sendTouch(x + (i * 4), y, touchOffset);
                Thread.sleep(200);
                InputDeviceNativeDelegate.inputReportTouchProtocolTypeAFinish(injector.getCount());
                Thread.sleep(200);
                InputDeviceNativeDelegate.inputReportTouchProtocolTypeARelease(injector.getCount());
                Thread.sleep(200);
                InputDeviceNativeDelegate.inputReportTouchProtocolTypeAFinish(injector.getCount());
                Thread.sleep(200);
            } else {
                int value = injector.readTouch(x + (i * 4), y, touchOffset);
                Thread.sleep(400);
                injector.applyTouch(value);
                Thread.sleep(400);
            }
        }

        Thread.sleep(500);

        int[] touchResults = new int[4];

        List<TouchSample> sampleList = host.service.calibrationListeners;

        int midX = screenLogical.x / 2;
        int midY = screenLogical.y / 2;

        int rotation = UiUtil.computeOrientation(ctx);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (TouchSample ts : sampleList) {
            float rawX = ts.rawX;
            float rawY = ts.rawY;

            // Raw coordinates are screen-absolute, so each one is rotated into the container
            // layout's frame using the current rotation before binning.
            Point uxy = UiUtil.rotatePoint(new Point((int) rawX, (int) rawY), rotation, host.service.containerLayout, host.service);

            maxX = Math.max(maxX, uxy.x);
            maxY = Math.max(maxY, uxy.y);

            minX = Math.min(minX, uxy.x);
            minY = Math.min(minY, uxy.y);

            // For 2340x1080: borderOffset is 93 and middleOffset is 270. So x counts as left in
            // 94..899 and right in 1441..2246, and y counts as upper in 94..269 and lower in
            // 811..986.
            boolean xinc0 = (uxy.x > borderOffset) && (uxy.x < (midX - middleOffset));
            boolean xinc1 = (uxy.x > (midX + middleOffset)) && (uxy.x < (screenLogical.x - borderOffset));

            boolean yinc0 = (uxy.y > borderOffset) && (uxy.y < (midY - middleOffset));
            boolean yinc1 = (uxy.y > (midY + middleOffset)) && (uxy.y < (screenLogical.y - borderOffset));
            Object[] log = {rawX, rawY, uxy};

            // Touches near the borders or the middle are not counted
            if (xinc0) {
                if (yinc0) {
                    touchResults[0] += 1;
                } else if (yinc1) {
                    touchResults[1] += 1;
                }
            } else if (xinc1) {
                if (yinc0) {
                    touchResults[2] += 1;
                } else if (yinc1) {
                    touchResults[3] += 1;
                }
            }

        }

        // With no samples the bounds keep their start values and the subtraction wraps: MIN_VALUE
        // - MAX_VALUE is 1. Both ranges are then 1, there is no flip, and all bins stay zero.
        int rangeX = maxX - minX;
        int rangeY = maxY - minY;

        // The taps step along x only, so a correct orientation spreads the samples wider in x than
        // in y.
        boolean flipOrientation = rangeX < rangeY;

        if (strictOrientation && flipOrientation) {
            new StringBuilder().append("touch result bad orientation (").append(x).append(",").append(y).append(")(").append(screenLogical).append(")").append(orientation).append("(").append(rangeX).append(",").append(rangeY).append(") tot:").append(sampleList.size()).append(", q0: ").append(touchResults[0]).append(", q1: ").append(touchResults[1]).append(", q2: ").append(touchResults[2]).append(", q3: ").append(touchResults[3]);
            // For ordinary ranges the -10000 marker keeps the sum negative, so hasHits rejects
            // this corner, while slots 1 and 2 carry the ranges into the failure log.
            touchResults[0] = -10000;
            touchResults[1] = rangeX;
            touchResults[2] = rangeY;
            touchResults[3] = 0;
        } else {
            new StringBuilder().append("touch result (").append(x).append(",").append(y).append(")(").append(screenLogical).append(")").append(orientation).append("(").append(rangeX).append(",").append(rangeY).append(") tot:").append(sampleList.size()).append(", q0: ").append(touchResults[0]).append(", q1: ").append(touchResults[1]).append(", q2: ").append(touchResults[2]).append(", q3: ").append(touchResults[3]);
        }

        host.service.clearComponents();

        return touchResults;
    }

    /**
     * False for null, for a length other than four, or for a bin sum of zero or less.
     */
    static boolean hasHits(int[] hits) {
        return (hits != null) && (hits.length == 4) && (((hits[0] + hits[1] + hits[2] + hits[3]) > 0));
    }

}
