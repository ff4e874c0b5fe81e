/*
 * Turns a camera feed into pointer input. refreshDevices loads OpenCV when the setting is enabled
 * and reports a single CameraDevice to the engine; resume opens an OpenCV camera view for it;
 * onCameraFrame runs the point detector on each frame. The detected touch point becomes relative
 * motion, absolute axis values, or both, depending on the camera's mode flags, and each batch of
 * events ends with a sync report. The camera device is created once and reused across refreshes,
 * and the OpenCV load state lives in static fields shared by all instances.
 */
package com.torrolix.and.keymapper.domain.engine.device.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.ViewGroup;

import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.engine.device.camera.detection.PointDetector;
import com.torrolix.and.keymapper.domain.input.CameraDevice;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.SynCode;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.JavaCameraView;
import org.opencv.android.StaticHelper;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class ImageDevice implements EngineManager, CameraBridgeViewBase.CvCameraViewListener2 {
  static final String TAG = ImageDevice.class.getSimpleName();


  /**
   * While true, refreshDevices only shows a toast; every completed refresh clears it.
   */
  public boolean scanning;
  public EngineListener engine;
  /**
   * resume does nothing while this set is null or empty.
   */
  public Set<CameraDevice> devices;
  public Context context;

  public ImageDevice(Context context) {
    this.context = context;
  }

  /**
   * Shared by every instance: openCvLoaded stops reloading after a success, and openCvFailed keeps
   * the camera device from being added after a failed load.
   */
  private static boolean openCvFailed;
  private static boolean openCvLoaded;
  private JavaCameraView cameraView;
  /**
   * Created on the first qualifying refresh and kept afterwards; onCameraFrame and
   * onCameraViewStarted do nothing while it is null.
   */
  private CameraDevice cameraDevice;

  public static void clear() {

  }

  @Override
  public final Mat onCameraFrame(CameraBridgeViewBase.CvCameraViewFrame inputFrame) {
    Mat result = null;
    if (cameraDevice != null) {
      CameraDevice camera = cameraDevice;
      // The detector comes from the relX axis's camera source; it converts the incoming frame and
      // then processes it.
      PointDetector pointDetector = camera.relXAxis.cameraSource;
      camera.frame = pointDetector.getFrame(inputFrame);
      pointDetector.process(camera.frame, false);
      int rows = pointDetector.getRows();
      int cols = pointDetector.getCols();

      if (camera.relativeMode) {
        int horizontalPrevOffset = camera.offsetY;
        int verticalPrevOffset = camera.offsetX;
        boolean resetCenter = false;
        // When nothing is detected (zero rows or columns), both offsets are recentred to 0 and the
        // frame counts as a reset.
        if (cols == 0 || rows == 0) {
          camera.offsetY = 0;
          camera.offsetX = 0;
          resetCenter = true;
        } else {
          Point touch = pointDetector.getTouchPoint();

          if (touch.y < 0) {
            resetCenter = true;
          } else {
            // Offsets are measured from the image centre: touch.y 300 with 480 cols gives -(300 -
            // 240) = -60. A negative coordinate means no point on that axis, so the old offset is
            // kept.
            camera.offsetY = -(touch.y - cols / 2);
          }
          if (touch.x < 0)
            resetCenter = true;
          else
            camera.offsetX = touch.x - rows / 2;
        }

        // A reset sets flipped, so the first frame after a point is found again only clears the
        // flag and emits nothing. Without this, the jump away from the reset offsets would be sent
        // as one large move.
        if (resetCenter) {
          camera.flipped = true;
        } else {
          if (camera.flipped) {
            camera.flipped = false;
          } else {
            // Trace with threshold 2: offsetY going from 10 to 13 gives vertical 3, which is
            // stored in width. Following frames without movement drop width to 1 and then 0, so
            // the motion eases out instead of stopping at once.
            int vertical = camera.offsetY - horizontalPrevOffset;
            if (vertical == 0) {
              // No movement: let the last speed fade out towards zero
              if (camera.width > 0) {
                camera.width = Math.max(0, camera.width - camera.threshold);
              } else if (camera.width < 0) {
                camera.width = Math.min(0, camera.width + camera.threshold);
              }
              vertical = camera.width;
            } else {
              camera.width = vertical;
            }

            if (vertical >= 0) {
              // The step is clamped to MAX_LEVEL before indexing LEVELS and the sign is restored
              // for negative steps, so a large jump cannot index past the table.
              camera.relY.value = CameraDevice.LEVELS[Math.min(vertical, CameraDevice.MAX_LEVEL)];
            } else if (vertical < 0) {
              camera.relY.value = -CameraDevice.LEVELS[Math.min(-vertical, CameraDevice.MAX_LEVEL)];
            }

            // Same scheme as above, using offsetX and keeping the fading speed in height.
            int horizontal = camera.offsetX - verticalPrevOffset;
            if (horizontal == 0) {
              if (camera.height > 0) {
                camera.height = Math.max(0, camera.height - camera.threshold);
              } else if (camera.height < 0) {
                camera.height = Math.min(0, camera.height + camera.threshold);
              }
              horizontal = camera.height;
            } else {
              camera.height = horizontal;
            }

            if (horizontal >= 0) {
              camera.relX.value = CameraDevice.LEVELS[Math.min(horizontal, CameraDevice.MAX_LEVEL)];
            } else if (horizontal < 0) {
              camera.relX.value = -CameraDevice.LEVELS[Math.min(-horizontal, CameraDevice.MAX_LEVEL)];
            }

            // Both relative values and one sync are written together whenever either value is
            // non-zero.
            if (camera.relY.value != 0 || camera.relX.value != 0) {
              camera.device.engine.writeRelative(camera.relY.code, camera.relY.value, camera);
              camera.device.engine.writeRelative(camera.relX.code, camera.relX.value, camera);
              camera.device.engine.writeSync(SynCode.SYN_REPORT.code, camera);
            }
          }
        }
      }

      // Maps the point onto 0..512, with 256 as the centre when nothing is seen, and inverts Y.
      // With 480 cols and point.y 120: 512 - 120*512/480 = 384. With 640 rows and point.x 320:
      // 320*512/640 = 256. Multiplying before dividing keeps integer precision.
      if (camera.absoluteMode) {
        int curY = camera.absY.value;
        int curX = camera.absX.value;
        if (cols == 0 || rows == 0) {
          camera.absY.value = 256;
          camera.absX.value = 256;
        } else {
          Point point = pointDetector.getTouchPoint();

          if (point.y < 0) {
            camera.absY.value = 256;
          } else {
            camera.absY.value = 512 - point.y * 512 / cols;
          }
          if (point.x < 0) {
            camera.absX.value = 256;
          } else {
            camera.absX.value = point.x * 512 / rows;
          }
        }
        // Both axes and a sync are written only when either value changed since the previous
        // frame.
        if (curY != camera.absY.value || curX != camera.absX.value) {
          camera.device.engine.writeAxis(camera.absY.code, camera.absY.value, camera);
          camera.device.engine.writeAxis(camera.absX.code, camera.absX.value, camera);
          camera.device.engine.writeSync(SynCode.SYN_REPORT.code, camera);
        }
      }
      result = camera.frame;
    }
    return result;
  }

  @Override
  public final void onCameraViewStarted(int width, int height) {

    if (cameraDevice != null) {
      CameraDevice camera = cameraDevice;
      new StringBuilder("if ").append(width).append(",").append(height).append(")");
      // Stores the reported preview size in x1 and y1 and allocates a 4-channel, 8-bit frame
      // buffer.
      camera.x1 = width;
      camera.y1 = height;
      camera.frame = new Mat(width, height, CvType.CV_8UC4);
    }
  }

  @Override
  public final void onCameraViewStopped() {
    // Forwards the stop to the detector through the relX axis.
    cameraDevice.relXAxis.onPreviewStopped();
  }

  public final void resume() {
    // The view is built only once, and only after a camera device exists; later calls reconnect
    // the same view.
    if (devices != null && devices.size() > 0) {
      if (cameraView == null && cameraDevice != null) {
        cameraView = new JavaCameraView(context, CameraDevice.findCameraId()) {

          @Override
          protected Size calculateCameraFrameSize(List<?> supportedSizes, CameraBridgeViewBase.ListItemAccessor accessor, int surfaceWidth, int surfaceHeight) {
            // Keeps the largest size that fits the surface, accepting a size only when both sides
            // are at least the best so far. With a 512x512 surface and sizes 640x480, 320x240 and
            // 176x144, the result is 320x240; if no size fits, the result is 0x0.
            int calculatedWidth = 0;
            int calculatedHeight = 0;
            int maxAllowedWidth = surfaceWidth;
            int maxAllowedHeight = surfaceHeight;
            for (Object size : supportedSizes) {
              final int width = accessor.getWidth(size);
              final int height = accessor.getHeight(size);

              if (width <= maxAllowedWidth && height <= maxAllowedHeight && width >= calculatedWidth && height >= calculatedHeight) {
                calculatedWidth = width;
                calculatedHeight = height;
              }
            }
            return new Size(calculatedWidth, calculatedHeight);
          }
        };

        // Both the layout and the connect request use 512x512.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(1024 / 2, 1024 / 2);
        cameraView.setLayoutParams(params);
        cameraView.setCvCameraViewListener(this);

      }
      if (cameraView != null) {
        cameraView.connectCamera(1024 / 2, 1024 / 2);
      }
    }
  }

  public final void reset() {
    // Only disconnects; the view is kept so that resume can reconnect it.
    if (cameraView != null) {
      cameraView.disconnectCamera();
    }
  }

  public static Set<CameraDevice> newDeviceSet() {
    // Returns a new empty set on each call.
    return new HashSet<>();
  }

  public final synchronized void refreshDevices() {
    if (scanning) {
      Toasts.showToastMessage("TKM Image  discovery running. Be patient.");
    } else {
      // The setting is read on every refresh, so changing it takes effect at the next refresh.
      boolean enabled = AppSettings.getBoolean2("setup_image_device_enable", false);
      // Load errors are swallowed. A failure is recorded only through the check below, and keeps
      // the camera device from being added.
      if (enabled && !openCvLoaded) {
        // Cleared before each attempt so a retry can succeed. A failed load leaves openCvLoaded
        // false, so the next refresh with the setting on tries again.
        openCvFailed = false;
        try {
          System.loadLibrary("opencv_java");
        } catch (Throwable t) {
        }
        if (!StaticHelper.initOpenCV(false)) {
          openCvFailed = true;
        }
        openCvLoaded = !openCvFailed;
      }

      List<InputSource2> toAdd = new ArrayList<>();
      List<InputSource2> toRemove = new ArrayList<>();

      // The camera is added only when the setting is on, OpenCV has not failed and the system
      // reports a camera feature; an existing instance is reused.
      if (enabled && !openCvFailed && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
        if (cameraDevice == null) {
          cameraDevice = new CameraDevice(this);
        }
        toAdd.add(cameraDevice);

      } else {
        // Otherwise the device is removed only if one was created, so neither list ever holds
        // null.
        if (cameraDevice != null)
          toRemove.add(cameraDevice);
      }

      new StringBuilder("dd  re ").append(toRemove);
      new StringBuilder("dd  ad ").append(toAdd);
      // Both lists go to the engine in one call; after that, scanning is cleared and this manager
      // is removed from the engine, in that order.
      engine.onChangeSet(toAdd, toRemove, this);
      scanning = false;
      engine.removeManager(this);
    }
  }


}
