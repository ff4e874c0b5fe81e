// Stand-in for the camera: OpenCV's Android camera view (org.opencv.android), which the served
// OpenCV package does not hold. Only the members the program calls. The camera itself is the
// host: a run or a test hands it captured RGBA frames through deliverFrame, and every connected
// view passes them on to its listener, as the real view does with preview frames.
package org.opencv.android;

import android.content.Context;
import android.view.SurfaceView;

import org.opencv.core.Mat;
import org.opencv.core.Size;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    public interface CvCameraViewFrame {
        Mat rgba();
    }

    public interface ListItemAccessor {
        int getWidth(Object obj);

        int getHeight(Object obj);
    }

    /** Views whose camera is open; each captured frame goes to all of them. */
    private static final List<CameraBridgeViewBase> connected = new CopyOnWriteArrayList<>();

    protected int mCameraIndex;
    protected int mMaxWidth;
    protected int mMaxHeight;
    protected int mFrameWidth;
    protected int mFrameHeight;
    private CvCameraViewListener2 mListener;

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
        mCameraIndex = cameraId;
    }

    public void setCameraIndex(int cameraIndex) {
        mCameraIndex = cameraIndex;
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        mListener = listener;
    }

    /** Opens the camera for frames of at most the given size. */
    public boolean connectCamera(int width, int height) {
        mMaxWidth = width;
        mMaxHeight = height;
        mFrameWidth = 0;
        mFrameHeight = 0;
        if (!connected.contains(this)) {
            connected.add(this);
        }
        return true;
    }

    /** Closes the camera; a listener that saw frames is told the view stopped. */
    public void disconnectCamera() {
        if (connected.remove(this) && mFrameWidth > 0 && mListener != null) {
            mListener.onCameraViewStopped();
        }
        mFrameWidth = 0;
        mFrameHeight = 0;
    }

    public void enableView() {
        connectCamera(mMaxWidth > 0 ? mMaxWidth : Integer.MAX_VALUE, mMaxHeight > 0 ? mMaxHeight : Integer.MAX_VALUE);
    }

    public void disableView() {
        disconnectCamera();
    }

    /** The largest supported size that fits the given surface; (0, 0) when none fits. */
    protected Size calculateCameraFrameSize(List<?> supportedSizes, ListItemAccessor accessor, int surfaceWidth, int surfaceHeight) {
        int width = 0;
        int height = 0;
        for (Object size : supportedSizes) {
            int w = accessor.getWidth(size);
            int h = accessor.getHeight(size);
            if (w <= surfaceWidth && h <= surfaceHeight && w >= width && h >= height) {
                width = w;
                height = h;
            }
        }
        return new Size(width, height);
    }

    /**
     * The camera captured a frame: each connected view whose size fits starts its listener on the
     * first frame and hands it every frame.
     */
    public static void deliverFrame(final Mat rgba) {
        for (CameraBridgeViewBase view : connected) {
            view.onFrame(rgba);
        }
    }

    private void onFrame(final Mat rgba) {
        if (mListener == null) {
            return;
        }
        if (mFrameWidth == 0) {
            Size size = calculateCameraFrameSize(Collections.singletonList(new Size(rgba.cols(), rgba.rows())), new ListItemAccessor() {
                @Override
                public int getWidth(Object obj) {
                    return (int) ((Size) obj).width;
                }

                @Override
                public int getHeight(Object obj) {
                    return (int) ((Size) obj).height;
                }
            }, mMaxWidth, mMaxHeight);
            if (size.width == 0 || size.height == 0) {
                return;
            }
            mFrameWidth = (int) size.width;
            mFrameHeight = (int) size.height;
            mListener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        }
        mListener.onCameraFrame(new CvCameraViewFrame() {
            @Override
            public Mat rgba() {
                return rgba;
            }
        });
    }
}
