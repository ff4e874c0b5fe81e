/*
 * Draws a full-screen, non-touchable overlay that shows input-mapping regions and two pointer
 * markers, and pins the screen orientation through a second, zero-size window. updateOverlay
 * stores the device size, recomputes scale and rotation through updateScreenMetrics, loads
 * colours, adds the overlay window on the main thread and starts a 5-second idle timer. The
 * pointer and mode setters store new state, set needsRedraw and post an invalidate.
 * OverlayView.onDraw then reads that shared state and maps each point through mapToScreen. The
 * static instance lets static colour setters reach the live controller; release clears it and
 * removes both windows.
 */
package com.torrolix.and.keymapper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torrolix.and.keymapper.domain.engine.region.NamedRegion;
import com.torrolix.and.keymapper.domain.input.SettableDevice;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One live controller is reachable through instance; its state is written by callers and by the
 * idle timer thread, and read on the UI thread in onDraw.
 */
public class OverlayController {
    static final public String TAG = OverlayController.class.getSimpleName();
    /**
     * Set at the end of the constructor and cleared by release; the static colour setters do
     * nothing while it is null.
     */
    static         OverlayController instance;
    public static String              orientationUnspecified = "UNSPECIFIED";

    // values match the constants provided by ActivityInfo
    public static final  Integer[] screenOrientations = new Integer[] {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_USER,
    };
    /**
     * Created once by the first updateOverlay that finds it null, and cancelled and cleared by
     * removeOverlay.
     */
    public        Timer            idleTimer;
    /**
     * A zero-size window whose layout params carry the requested screenOrientation; it is added by
     * setScreenOrientation and removed by removeOrientationView.
     */
    View         orientationView;
    /**
     * Read and written only inside runnables posted to the main looper, so adds and removes of the
     * orientation window stay in posting order.
     */
    private boolean      orientationViewAdded;
    WindowManager.LayoutParams layoutParams;
    /**
     * Set by a temporary orientation request so that the next non-temporary request is dropped
     * once instead of applied.
     */
    private boolean ignoreNextRelease;
    public OverlayView   overlayView;
    public boolean       overlayAdded;
    WindowManager        windowManager;
    public boolean       conflict;
    /**
     * Index 0 to 3 of the circle in a selected region that is drawn with pressedPaint; the idle
     * timer sets it to -1, which matches none of them.
     */
    public int           activePointer;
    private boolean secondaryRectMode;
    private int secondaryY;
    private int secondaryX;
    /**
     * Shorter and longer side of the mapped device; updateOverlay sets both to -1 when no device
     * is given, which makes the scale 1.
     */
    public int minDimension;
    public int            maxDimension;
    // internal state
    public double         scaleX         = 1.0;
    /**
     * Ratios from device coordinates to screen pixels along the longer side (scaleX) and the
     * shorter side (scaleY); onDraw multiplies the pointer coordinates by them before mapToScreen.
     */
    public double         scaleY         = 1.0;
    Point        screenSize;
    /**
     * A Surface.ROTATION_* value that, with orientationMode, selects the case in mapToScreen.
     */
    int          rotation;
    int          orientationMode;
    /**
     * Stamped when the mappings are drawn; the idle timer resets activePointer once more than 5000
     * ms have passed since then.
     */
    private     long lastActivityTime;
    /**
     * When true, the next onDraw draws the regions and sets it back to false.
     */
    public      boolean showMappings;
    /**
     * True after a draw that showed the regions and false after one that did not; the idle timer
     * acts only while it is true.
     */
    public      boolean mappingsDrawn;
    private boolean primaryActive;
    private int primaryY;
    private int primaryX;
    /**
     * Pointer markers are drawn only on a draw where this is true, and onDraw clears it there.
     */
    private     boolean needsRedraw;

    /**
     * Builds the overlay view and the invisible orientation view. instance is set last, so the
     * static setters only ever see an instance whose views exist.
     */
    public OverlayController(final Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        orientationMode = UiUtil.getOrientation(context, true);
        screenSize = UiUtil.getScreenSize(false, context);
        rotation = UiUtil.getRotation2(context);
        overlayView = new OverlayView(context);
        orientationView = new View(context);

        // These params belong to the orientation window. With 0 by 0 size and the not-focusable
        // and not-touchable flags, the window takes no space and gets no input.
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = 0;
        layoutParams.height = 0;
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        layoutParams.format = PixelFormat.TRANSPARENT;

        instance = this;
    }

    /**
     * Removes both windows and clears instance, so the static setters skip this controller.
     */
    public final void release() {
        // instance is cleared before the removals are posted, so a static setter called meanwhile
        // does not touch views that are about to go.
        instance = null;
        removeOverlay();
        removeOrientationView();
    }

    public static OverlayController getInstance() { return instance; }

    /**
     * Besides recolouring areaPaint, sets needsRedraw so the next draw also paints the pointer
     * markers.
     */
    public static void setPrimaryColor(final int color) {
        if (((instance != null))) {
            instance.overlayView.areaPaint.setColor(color);
            instance.needsRedraw = true;
            instance.overlayView.postInvalidate();
        }
    }

    public static void setSecondaryColor(final int color) {
        if (((instance != null))) {
            instance.overlayView.areaPaint.setColor(color);
            instance.overlayView.postInvalidate();
        }
    }

    /**
     * Turns a point in the mapped device's coordinate space into screen pixels for the current
     * orientation and rotation, writing into result so that onDraw can reuse one Point. Example:
     * portrait mode, ROTATION_0, screenSize 1080 by 2340 and input (100, 200) give (1080 - 200,
     * 100) = (880, 100).
     */
    public final void mapToScreen(final int x, final int y, final Point result) {

        if (orientationMode == Configuration.ORIENTATION_PORTRAIT) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    result.set(screenSize.x - y, x);
                    break;

                case Surface.ROTATION_180:
                    result.set(y, screenSize.y - x);
                    break;

                case Surface.ROTATION_270:
                    result.set(screenSize.x - x, screenSize.y - y);
                    break;

                default:
                    // Portrait at any other rotation, ROTATION_90 included, passes the point
                    // through unchanged.
                    result.set(x, y);
            }
        } else {

            switch (rotation) {
                case Surface.ROTATION_90:
                    // Example: landscape, ROTATION_90, screenSize.y 1080 and input (100, 200) give
                    // (200, 980).
                    result.set(y, screenSize.y - x);
                    break;
                case Surface.ROTATION_180:
                    result.set(screenSize.x - x, screenSize.y - y);
                    break;

                case Surface.ROTATION_270:
                    result.set(screenSize.x - y, x);
                    break;

                default:
                    // Landscape at ROTATION_0, or any other value, leaves the point unchanged.
                    result.set(x, y);
            }
        }

    }

    /**
     * Runs on the main thread, so it is in order with the adds posted by setScreenOrientation.
     */
    public final void removeOrientationView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (orientationView != null && orientationViewAdded) {
                    // The orientation request is set back to UNSPECIFIED before the window goes
                    // away.
                    layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    windowManager.updateViewLayout(orientationView, layoutParams);
                    // An IllegalArgumentException from removeView, thrown by the window manager
                    // for a view it does not hold, is ignored so that the flag below is still
                    // cleared.
                    try {
                        windowManager.removeView(orientationView);
                    } catch (IllegalArgumentException e) {
                    }
                    orientationViewAdded = false;
                }
            }
        });
    }

    /**
     * The timer is cancelled at once on the calling thread, while the window removal is posted to
     * the main thread.
     */
    public final void removeOverlay() {
        if ((idleTimer != null)) {
            try {
                idleTimer.purge();
                idleTimer.cancel();
                idleTimer = null;
            } catch (final NullPointerException e) {}
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // A later updateOverlay can add the window again only after this clears
                // overlayAdded.
                if (overlayView != null && overlayAdded) {
                    try {
                        windowManager.removeView(overlayView);
                    } catch (IllegalArgumentException e) {
                    }
                    overlayAdded = false;
                }
            }
        });
    }

    /**
     * Reads maxDimension and minDimension, so updateOverlay sets them before calling it.
     */
    public final void updateScreenMetrics() {
        // Clears the utility cache first so that the size and rotation read next reflect the
        // current display.
        UiUtil.resetCache();
        screenSize = UiUtil.getScreenSize(false, (KeyMapperApplication) AppHolder.application);
        rotation = UiUtil.getRotation2((KeyMapperApplication) AppHolder.application);

        if (((maxDimension > 0 && minDimension > 0))) {

            // Example: screen 2340 by 1080 and device 1280 by 720 give scaleX = 2340 / 1280 ≈ 1.83
            // and scaleY = 1080 / 720 = 1.5.
            scaleX = Math.max(screenSize.x, screenSize.y) / (double) maxDimension;
            scaleY = Math.min(screenSize.x, screenSize.y) / (double) minDimension;

        } else {
            scaleX = 1.0f;
            scaleY = 1.0f;
        }
    }

    /**
     * Stores a new primary marker position in device coordinates. An unchanged point causes no
     * redraw, and while onDraw is running the value is stored without posting an invalidate.
     */
    public final void setPrimaryPoint(final Point point) {
        final boolean changed = point.x != primaryX || point.y != primaryY;
        if ((changed)) {
            primaryX = point.x;
            primaryY = point.y;
            if ((!overlayView.drawing)) {
                needsRedraw = true;
                overlayView.postInvalidate();
            }
        }
    }

    /**
     * Switches the primary marker between the large circle (active) and the small circle.
     */
    public final void setPrimaryActive(final boolean active) {
        final boolean changed = active != primaryActive;
        if ((changed)) {
            this.primaryActive = active;
            if ((!overlayView.drawing)) {
                needsRedraw = true;
                overlayView.postInvalidate();
            }
        }
    }

    public final void setSecondaryPoint(final Point point) {
        final boolean changed = point.x != secondaryX || point.y != secondaryY;
        if ((changed)) {
            secondaryX = point.x;
            secondaryY = point.y;
            if ((!overlayView.drawing)) {
                needsRedraw = true;
                overlayView.postInvalidate();
            }
        }
    }

    /**
     * Switches the secondary marker between the large square (rect mode) and the small square.
     */
    public final void setSecondaryRectMode(final boolean mode) {
        final boolean changed = mode != secondaryRectMode;
        if ((changed)) {
            this.secondaryRectMode = mode;
            if ((!overlayView.drawing)) {
                needsRedraw = true;
                overlayView.postInvalidate();
            }
        }
    }

    /**
     * A temporary request is applied and arms ignoreNextRelease. The next non-temporary request
     * then clears the flag and returns without changing the orientation; the one after that is
     * applied.
     */
    public final void setOrientationByIndex(final int index, final boolean temporary) {
        if (temporary) {
            ignoreNextRelease = true;
        } else if ((ignoreNextRelease)) {
            ignoreNextRelease = false;
            return;
        }
        // The Integer element selects the setScreenOrientation(Integer) overload, which posts the
        // change to the main thread.
        setScreenOrientation(screenOrientations[index]);

    }

    /**
     * Returns the ActivityInfo orientation constant at that position in screenOrientations.
     */
    public static Integer getOrientation(final int index) { return screenOrientations[index]; }

    /**
     * The orientation picked by its index in the screen_orientation list.
     */
    public final void setScreenOrientation(final int index, final boolean temporary) {
        setOrientationByIndex(index, temporary);
    }

    /**
     * A null orientation is ignored. Otherwise the value is written to the shared layout params on
     * the main thread, and the window manager applies it through the orientation window.
     */
    public final void setScreenOrientation(final Integer orientation) {
        if (((orientation != null))) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    layoutParams.screenOrientation = orientation;
                    // The first request adds the orientation window and later ones update it in
                    // place, so there is never more than one copy.
                    if ((orientationViewAdded)) {
                        windowManager.updateViewLayout(orientationView, layoutParams);
                    } else {
                        windowManager.addView(orientationView, layoutParams);
                        orientationViewAdded = true;
                    }
                }
            });
        }
    }

    /**
     * Refreshes device dimensions, scale, region list and colours, then shows the overlay window
     * if there is something to draw and starts the idle timer.
     */
    public final void updateOverlay(final boolean showPropertyEnabled, final boolean forceShowOverlay,
                              final List<NamedRegion> regionsList, final boolean hasConflict, final SettableDevice device) {
        conflict = hasConflict;

        // The device's sides are stored as longer and shorter side, so a device reporting 720 by
        // 1280 gives the same scale as one reporting 1280 by 720.
        if (((device != null))) {
            maxDimension = Math.max(device.getWidth(), device.getHeight());
            minDimension = Math.min(device.getWidth(), device.getHeight());
        } else {
            maxDimension = -1;
            minDimension = -1;
        }

        // This must come after the dimensions above, because it computes the scale factors from
        // them.
        updateScreenMetrics();

        if (((overlayView != null))) {
            // The old list is emptied before the field is replaced by the caller's list, which
            // onDraw then iterates on the UI thread.
            overlayView.mappings.clear();
            overlayView.mappings = regionsList;

            // Colours are read from settings on each update, with the resource colours used when
            // no setting is stored.
            overlayView.areaPaint.setColor(
                    AppSettings.getInt("setup_ui_multitouch_area_color",
                                       ((KeyMapperApplication) AppHolder.application).getResources()
                                                                                                   .getColor(
                                                                                                           R.color.multitouch_area)));

            overlayView.hybridPaint.setColor(
                    AppSettings.getInt("setup_ui_hybrid_pointer_color",
                                       ((KeyMapperApplication) AppHolder.application).getResources()
                                                                                                   .getColor(
                                                                                                           R.color.hybrid_pointer)));

            // The window is added only when there is something to show: at least one mapping, or
            // either show flag. overlayAdded becomes true only once the posted add has run;
            // an add posted again before that finds it set and does nothing.
            if ((!overlayAdded && (overlayView.mappings.size() > 0 || showPropertyEnabled || forceShowOverlay))) {
                // MATCH_PARENT with FLAG_LAYOUT_IN_SCREEN makes the window cover the whole screen
                // from the top-left corner, which is where mapToScreen coordinates start.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);

                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.setTitle("overlay_control");

                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        if (!overlayAdded) {
                            windowManager.addView(overlayView, params);
                            overlayAdded = true;
                        }
                    }
                });
            }

            // Invalidates even when no window was added; onDraw returns early while overlayAdded
            // is false.
            overlayView.postInvalidate();//Force redraw

            // The timer is created only when none exists, so repeated updates do not start more of
            // them.
            if ((idleTimer == null)) {
                this.idleTimer = new Timer();
                idleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread every 5000 ms after a first 5000 ms delay.
                        // Because the next draw without showMappings clears mappingsDrawn, the
                        // reset normally fires once for each display of the mappings.
                        if (((overlayView != null && overlayAdded && mappingsDrawn))
                                && (lastActivityTime + 5000 < System.currentTimeMillis())) {
                            activePointer = -1;
                            overlayView.postInvalidate();
                        }
                    }
                }, 5000, 5000);
            }
        }
    }

    /**
     * A child-less ViewGroup that serves as the overlay canvas. It reads the outer controller's
     * fields directly and uses its mapToScreen for every point it draws.
     */
    public final class OverlayView extends ViewGroup {
        private int   labelTextSize = 12;
        private int   hybridTextSize      = 15;
        /**
         * The two radii are in pixels converted from 8 dp and 10 dp. They size the pointer
         * markers: the large size for active or rect mode, the small size otherwise.
         */
        private float smallRadius;
        private float circleRadius;
        public OverlayView( final Context context) {
            super(context);
            // A ViewGroup skips onDraw unless drawing is enabled.
            setWillNotDraw(false);

            // rectPaint is already built here, because field initializers run before the
            // constructor body. It draws unselected region outlines and their labels.
            rectPaint.setTextSize(labelTextSize);
            rectPaint.setTypeface(Typeface.DEFAULT);
            rectPaint.setTextAlign(Paint.Align.CENTER);
            rectPaint.setStyle(Paint.Style.STROKE);
            rectPaint.setColor(AppSettings.getInt("setup_ui_multitouch_area_color",
                                                  ((KeyMapperApplication) AppHolder.application).getResources()
                                                                                                              .getColor(
                                                                                                                      R.color.multitouch_area)));

            // areaPaint outlines the circles of a selected region that are not pressed, and the
            // static colour setters recolour it.
            areaPaint = UiUtil.createAntiAliasedPaint();
            areaPaint.setTextSize(labelTextSize);
            areaPaint.setTypeface(Typeface.DEFAULT);
            areaPaint.setTextAlign(Paint.Align.CENTER);
            areaPaint.setStyle(Paint.Style.STROKE);
            areaPaint.setStrokeWidth(2);

            areaPaint.setColor(AppSettings.getInt("setup_ui_multitouch_area_color",((KeyMapperApplication) AppHolder.application).getResources().getColor(R.color.multitouch_area)));

            // pressedPaint draws the circle whose index equals activePointer.
            pressedPaint = UiUtil.createAntiAliasedPaint();
            pressedPaint.setTextSize(labelTextSize);
            pressedPaint.setTypeface(Typeface.DEFAULT);
            pressedPaint.setTextAlign(Paint.Align.CENTER);
            pressedPaint.setStyle(Paint.Style.STROKE);
            pressedPaint.setStrokeWidth(2);
            pressedPaint.setColor(context.getResources().getColor(R.color.white));

            // hybridPaint draws both pointer markers, with a 3 dp stroke.
            hybridPaint = UiUtil.createAntiAliasedPaint();
            hybridPaint.setTextSize(hybridTextSize);
            hybridPaint.setStrokeWidth(UiUtil.dpToPx(3, context));
            hybridPaint.setStyle(Paint.Style.STROKE);

            hybridPaint.setColor(AppSettings.getInt("setup_ui_hybrid_pointer_color",((KeyMapperApplication) AppHolder.application).getResources().getColor(R.color.hybrid_pointer)));

            circleRadius = UiUtil.dpToPx(10, context);
            smallRadius = UiUtil.dpToPx(8, context);
        }

        /**
         * Replaced by reference in updateOverlay; each entry's bounds are in device coordinates.
         */
        private List<NamedRegion> mappings = new ArrayList<>();

        private Paint  rectPaint = UiUtil.createAntiAliasedPaint();
        Path   path         = new Path();
        private Point  pointBuffer  = new Point();
        private Point  startPoint   = new Point();
        private Point  endPoint     = new Point();
        private Paint  areaPaint;
        private Paint  pressedPaint;
        private Paint  hybridPaint;
        /**
         * True while onDraw runs. onDraw returns at once if it is already set, and the setters
         * skip posting an invalidate while it is set.
         */
        private boolean drawing;

        @Override protected final void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            // Nothing is drawn before the posted add has attached the window, or while a draw is
            // already running.
            if ((drawing || !overlayAdded)) { return; }
            drawing = true;

            if ((showMappings)) {
                lastActivityTime = System.currentTimeMillis();

                // The regions are drawn on one pass only, and a later draw shows them again only
                // if showMappings is set once more.
                showMappings = false;
                mappingsDrawn = true;

                for (final NamedRegion mapping : mappings) {
                    final Rect rect = mapping.bounds;
                    // An unselected region is drawn as a labelled rectangle. A selected one is
                    // drawn as a row of four circles with glyphs.
                    if(!mapping.selected) {

                        mapToScreen(rect.left, rect.top, startPoint);
                        mapToScreen(rect.right, rect.bottom, endPoint);

                        // Rotation can swap or mirror the corners, so the mapped corners are
                        // sorted again. Example: portrait, ROTATION_0, screen width 1080 and
                        // bounds (100,200)-(300,400) map to (880,100) and (680,300), giving the
                        // rectangle 680,100 to 880,300.
                        final int startX = Math.min(startPoint.x, endPoint.x);
                        final int startY = Math.min(startPoint.y, endPoint.y);
                        final int endX   = Math.max(startPoint.x, endPoint.x);
                        final int endY   = Math.max(startPoint.y, endPoint.y);

                        String label = mapping.name;


                        // A null name becomes an empty label, so the conflict suffix and drawText
                        // still work.
                        if (label == null) {
                            label = "";
                        }

                        if ((conflict)) {
                            label += " CONFLICT";
                        }
                        canvas.drawRect(startX, startY, endX, endY, rectPaint);
                        // An active region is crossed out with its two diagonals.
                        if ((mapping.active)) {
                            canvas.drawLine(startX, startY, endX, endY, rectPaint);
                            canvas.drawLine(startX, endY, endX, startY, rectPaint);
                        }

                        // The text is centred horizontally in the region, with its baseline
                        // labelTextSize + 5 px below the top edge.
                        canvas.drawText(label,
                                        (startPoint.x + endPoint.x) / 2, Math.min(startPoint.y, endPoint.y) + labelTextSize + 5,
                                        rectPaint);
                    } else {
                        // The width is split into eighths. The four circle centres sit at center -
                        // 3v, center - v, center + v and center + 3v, which is the middle of each
                        // quarter. Example: width 400 and height 100 give v = 50 and centres at
                        // left + 50, 150, 250 and 350.
                        int vOffset = Math.abs((rect.right - rect.left) / 8);
                        int hOffset = Math.abs((rect.right - rect.left) / 2);
                        int vHOffset = Math.abs((rect.top - rect.bottom) / 2);
                        int radius = Math.abs((rect.top - rect.bottom) / 2);
                        // The radius is capped at v - 2 so that neighbouring circles, whose
                        // centres are 2v apart, leave a gap. Example: v = 50 and half-height 50
                        // give a radius of 48.
                        radius = Math.min(vOffset - 2, radius);

                        // The glyph sizes scale with the radius. Example: radius 48 gives llinicio
                        // 24, triaX 12 and triaY 6.
                        int llinicio = radius / 2;
                        int triaX = radius/4 ;
                        int triaY = radius/8;

                        // Only the circle centre goes through mapToScreen. The radius and the
                        // glyph offsets are in screen pixels, so the glyphs stay upright whatever
                        // the rotation. This first glyph is a left-pointing chevron with a
                        // horizontal shaft.
                        mapToScreen(rect.left + hOffset - (vOffset * 3), rect.top + vHOffset, pointBuffer);
                        final Paint circulo1 = activePointer == 0 ? pressedPaint : areaPaint;
                        canvas.drawCircle(pointBuffer.x, pointBuffer.y, radius, circulo1);
                        path.reset();
                        path.moveTo(pointBuffer.x - triaX, pointBuffer.y  - llinicio);
                        path.lineTo(pointBuffer.x - radius + triaX, pointBuffer.y );
                        path.lineTo(pointBuffer.x - triaX, pointBuffer.y  + llinicio);
                        path.moveTo(pointBuffer.x - radius + triaX, pointBuffer.y);
                        path.lineTo(pointBuffer.x + radius - triaX, pointBuffer.y);
                        canvas.drawPath(path, circulo1);

                        // The second circle's glyph is a closed five-sided outline with its peak
                        // on top.
                        mapToScreen(rect.left + hOffset - vOffset, rect.top + vHOffset, pointBuffer);
                        final Paint circulo2 = activePointer == 1 ? pressedPaint : areaPaint;
                        canvas.drawCircle(pointBuffer.x, pointBuffer.y, radius, activePointer == 1 ? pressedPaint : areaPaint);
                        path.reset();
                        path.moveTo(pointBuffer.x + llinicio, pointBuffer.y);
                        path.lineTo(pointBuffer.x + llinicio, pointBuffer.y + triaX + triaY);
                        path.lineTo(pointBuffer.x - llinicio, pointBuffer.y + triaX + triaY);
                        path.lineTo(pointBuffer.x - llinicio, pointBuffer.y);
                        path.lineTo(pointBuffer.x, pointBuffer.y - llinicio);
                        path.close();
                        canvas.drawPath(path, circulo2);

                        // The third circle's glyph is a closed triangle pointing right.
                        mapToScreen(rect.left + hOffset + vOffset, rect.top + vHOffset, pointBuffer);
                        final Paint circulo3 = activePointer == 2 ? pressedPaint : areaPaint;
                        canvas.drawCircle(pointBuffer.x, pointBuffer.y, radius, circulo3);
                        path.reset();
                        path.moveTo(pointBuffer.x + llinicio + triaY, pointBuffer.y);
                        path.lineTo(pointBuffer.x - llinicio+ triaY, pointBuffer.y - llinicio);
                        path.lineTo(pointBuffer.x - llinicio+ triaY, pointBuffer.y + llinicio);
                        path.close();
                        canvas.drawPath(path, circulo3);


                        // The fourth circle is drawn with pressedPaint when activePointer is 3,
                        // with an open glyph of joined strokes inside.
                        mapToScreen(rect.left + hOffset + (vOffset * 3), rect.top + vHOffset, pointBuffer);
                        final Paint circulo4 = activePointer == 3 ? pressedPaint : areaPaint;
                        canvas.drawCircle(pointBuffer.x, pointBuffer.y, radius, circulo4);
                        path.reset();
                        path.moveTo(pointBuffer.x + llinicio, pointBuffer.y + triaX);
                        path.lineTo(pointBuffer.x - llinicio, pointBuffer.y + triaX);
                        path.lineTo(pointBuffer.x, pointBuffer.y - llinicio);
                        path.lineTo(pointBuffer.x - triaX, pointBuffer.y - llinicio);
                        path.moveTo(pointBuffer.x + triaY, pointBuffer.y - triaX - triaY);
                        path.lineTo(pointBuffer.x + triaY, pointBuffer.y + llinicio + triaY);
                        canvas.drawPath(path, circulo4);
                    }

                }

            } else {
                // A pass without showMappings draws no regions, and clearing this flag stops the
                // idle timer from acting.
                mappingsDrawn = false;
            }

            if ((needsRedraw)) {
                needsRedraw = false;
                // A point at (0, 0) that is not active counts as unset, and no marker is drawn for
                // it.
                if ((primaryActive || (primaryX > 0 || primaryY > 0))) {
                    // The marker position goes from device coordinates to screen pixels by scaling
                    // first, then rotating. Example: (640, 360) with scales 1.83 and 1.5 becomes
                    // (1171, 540) before mapToScreen.
                    mapToScreen((int) (primaryX * scaleX), (int) (primaryY * scaleY), pointBuffer);

                    if ((primaryActive)) {
                        canvas.drawCircle(pointBuffer.x, pointBuffer.y, circleRadius, hybridPaint);
                    } else {
                        canvas.drawCircle(pointBuffer.x, pointBuffer.y, smallRadius, hybridPaint);
                    }
                }

                // The secondary marker is a square of half-side circleRadius in rect mode and
                // smallRadius otherwise, centred on the mapped point.
                if ((secondaryRectMode || (secondaryX > 0 || secondaryY > 0))) {
                    mapToScreen((int) (secondaryX * scaleX), (int) (secondaryY * scaleY), pointBuffer);
                    if ((secondaryRectMode)) {
                        canvas.drawRect(pointBuffer.x - circleRadius, pointBuffer.y - circleRadius,
                                        pointBuffer.x + circleRadius, pointBuffer.y + circleRadius, hybridPaint);
                    } else {
                        canvas.drawRect(pointBuffer.x - smallRadius, pointBuffer.y - smallRadius,
                                        pointBuffer.x + smallRadius, pointBuffer.y + smallRadius, hybridPaint);

                    }
                }
            }
            // Cleared at the end so that the next invalidate can draw again.
            drawing = false;
        }

        /**
         * Returns true, so the view consumes any touch event it is given.
         */
        @Override public final boolean onTouchEvent(final MotionEvent event) {
            return true;
        }

        /**
         * The view has no children, so there is nothing to lay out.
         */
        @Override protected final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        }
    }
}
