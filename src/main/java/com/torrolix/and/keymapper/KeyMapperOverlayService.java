/*
 * Runs a bound service that draws key-mapping axes over other apps in a system overlay window and
 * exposes itself to other code through a static instance set in onCreate and cleared in onDestroy.
 * updateOverlay is the main entry: it stores the axes and colours, derives scale factors from the
 * profile's screen size versus the device's, posts an add-view task to the main looper when there
 * is something to show, and starts a five-second refresh timer. The state setters change position,
 * offset, menu or active flags, then set needsRedraw and invalidate unless
 * overlayView.lastUpdateFlag is set. Window changes always go through tasks posted to the main
 * looper.
 */
package com.torrolix.and.keymapper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torrolix.and.keymapper.domain.model.Profile;
import com.torrolix.and.keymapper.settings.ColorSettings;
import com.torrolix.and.keymapper.ui.LayoutUtils;

import java.util.List;
import java.util.Timer;

public class KeyMapperOverlayService extends Service {
  public static final String TAG = KeyMapperOverlayService.class.getSimpleName();
  /**
   * Colour table read by index in setColorIndex and getColorValue; an index outside 0 to 9 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final Integer[] values = new Integer[]{-1, 0, 6, 8, 1, 7, 9, 4, 10, 2};
  /**
   * Null before onCreate and after onDestroy; the static setters do nothing while it is null.
   */
  private static KeyMapperOverlayService instance;
  View overlayRoot;
  OverlayView overlayView;
  /**
   * Ratios of device screen to profile screen, recomputed in updateScreenMetrics; they stay 1.0
   * when no profile sizes are known.
   */
  public double scaleX = 1.0d;
  public double scaleY = 1.0d;
  private final IBinder binder = new LocalBinder(this);
  /**
   * Longer and shorter side of the profile's screen, or -1 when updateOverlay gets no profile.
   */
  private int maxSize;
  private int minSize;
  int lastX, lastY;
  int offsetX, offsetY;
  long lastUpdate;
  public static String status = "UNSPECIFIED";
  boolean active;
  private int orientation;
  private Point screenSize;
  private int rotation;
  boolean needsRedraw;
  private Timer timer;
  boolean visible;
  boolean highlightEnabled;
  int highlightedIndex;
  WindowManager windowManager;
  boolean overlayAdded;
  boolean highlightChanged;
  boolean menuOpen;
  WindowManager.LayoutParams layoutParams;
  /**
   * Set by a forced colour change so that the next unforced change is swallowed once.
   */
  private boolean forced;
  boolean showOverlay;

  public static KeyMapperOverlayService getInstance() {
    return instance;
  }

  /**
   * Same as setColor, but also marks needsRedraw so the next draw repaints fully.
   */
  public static void setColorAndRedraw(int color) {
    if (instance != null) {
      instance.overlayView.primaryPaint.setColor(color);
      instance.needsRedraw = true;
      instance.overlayView.postInvalidate();
    }
  }

  public static void setColor(int color) {
    if (instance != null) {
      instance.overlayView.primaryPaint.setColor(color);
      instance.overlayView.postInvalidate();
    }
  }

  /**
   * Maps a point through the current rotation, with different case tables for orientation 1 and
   * for every other orientation. Example: orientation 1, rotation 0, screen 1080x2400, point
   * (100,200) gives (1080-200, 100) = (880,100). Rotations not listed leave the point unchanged.
   */
  public final void rotatePoint(int x_px, int y_px, Point outPoint) {
    if (this.orientation == 1) {
      switch (this.rotation) {
        case 0:
          outPoint.set(this.screenSize.x - y_px, x_px);
          return;
        case 2:
          outPoint.set(y_px, this.screenSize.y - x_px);
          return;
        case 3:
          outPoint.set(this.screenSize.x - x_px, this.screenSize.y - y_px);
          return;
        default:
          outPoint.set(x_px, y_px);
          return;
      }
    }
    switch (this.rotation) {
      case 1:
        outPoint.set(y_px, this.screenSize.y - x_px);
        return;
      case 2:
        outPoint.set(this.screenSize.x - x_px, this.screenSize.y - y_px);
        return;
      case 3:
        outPoint.set(this.screenSize.x - y_px, x_px);
        return;
      default:
        outPoint.set(x_px, y_px);
    }
  }

  public final void removeOverlayView() {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new RemoveViewTask(this));
  }

  public final void hideOverlay() {
    // Stops the periodic refresh and nulls the timer, so the next updateOverlay schedules a fresh
    // one; a NullPointerException here is ignored.
    if (this.timer != null) {
      try {
        this.timer.purge();
        this.timer.cancel();
        this.timer = null;
      } catch (NullPointerException e) {
      }
    }

    Handler mainHandler = new Handler(Looper.getMainLooper());
    mainHandler.post(new HideOverlayTask(this));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return this.binder;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    updateScreenMetrics();
    if (this.overlayView != null) {
      this.overlayView.postInvalidate();
    }
  }

  public final void highlight(int axis) {
    // Skips the repaint only when highlighting is enabled and the index is already the requested
    // one; otherwise it always stores the index and invalidates.
    if (this.overlayView != null && (!this.highlightEnabled || this.highlightedIndex != axis)) {
      this.highlightedIndex = axis;
      this.highlightChanged = true;
      this.overlayView.postInvalidate();
    }
  }

  public final void clearHighlight() {
    if (this.overlayView != null && this.highlightEnabled) {
      this.highlightedIndex = -1;
      this.overlayView.postInvalidate();
    }
  }

  private void updateScreenMetrics() {
    LayoutUtils.resetCache();
    this.screenSize = LayoutUtils.getScreenSize(false, this);
    this.rotation = LayoutUtils.getRotation(this);
    // Scales only when a profile supplied positive sizes. Example: profile 1920x1080 on a
    // 2400x1080 device gives scaleX = 2400/1920 = 1.25 and scaleY = 1080/1080 = 1.0; the longer
    // sides are compared regardless of which is width.
    if (this.maxSize > 0 && this.minSize > 0) {
      this.scaleX = ((double) Math.max(this.screenSize.x, this.screenSize.y)) / ((double) this.maxSize);
      this.scaleY = ((double) Math.min(this.screenSize.x, this.screenSize.y)) / ((double) this.minSize);
      return;
    }
    this.scaleX = 1.0d;
    this.scaleY = 1.0d;
  }


  @Override
  public void onCreate() {
    super.onCreate();
    this.windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
    this.orientation = LayoutUtils.getOrientation(this, true);
    this.screenSize = LayoutUtils.getScreenSize(false, this);
    this.rotation = LayoutUtils.getRotation(this);
    this.overlayView = new OverlayView(this, this);
    this.overlayRoot = new View(this);

    // Zero-sized, non-focusable and non-touchable params; the window actually added in
    // updateOverlay builds its own full-screen params.
    this.layoutParams = new WindowManager.LayoutParams();
    this.layoutParams.width = 0;
    this.layoutParams.height = 0;
    this.layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
    this.layoutParams.format = PixelFormat.TRANSPARENT;

    // Published last, after overlayView exists, because the static setters dereference overlayView
    // without a null check.
    instance = this;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cleared first so static callers stop reaching this service; the hide and remove tasks are
    // posted to the main looper and run after this method returns.
    instance = null;
    hideOverlay();
    removeOverlayView();
    this.overlayView = null;
    this.overlayRoot = null;
  }

  public final void setPosition(Point position) {
    // Only a real change is stored; while overlayView.lastUpdateFlag is set the new value is kept
    // but no redraw is requested. The setters below follow the same pattern.
    boolean changed = position.x != this.lastX || position.y != this.lastY;
    if (changed) {
      this.lastX = position.x;
      this.lastY = position.y;
      if (!this.overlayView.lastUpdateFlag) {
        instance.needsRedraw = true;
        this.overlayView.postInvalidate();
      }
    }
  }

  public final void setMenuOpen(boolean value) {
    boolean changed = value != this.menuOpen;
    if (changed) {
      this.menuOpen = value;
      if (!this.overlayView.lastUpdateFlag) {
        instance.needsRedraw = true;
        this.overlayView.postInvalidate();
      }
    }
  }

  public final void setOffset(Point offset) {
    boolean changed = offset.x != this.offsetX || offset.y != this.offsetY;
    if (changed) {
      this.offsetX = offset.x;
      this.offsetY = offset.y;
      if (!this.overlayView.lastUpdateFlag) {
        instance.needsRedraw = true;
        this.overlayView.postInvalidate();
      }
    }
  }

  public final void setActive(boolean value) {
    boolean changed = value != this.active;
    if (changed) {
      this.active = value;
      if (!this.overlayView.lastUpdateFlag) {
        instance.needsRedraw = true;
        this.overlayView.postInvalidate();
      }
    }
  }

  /**
   * A forced call always applies and arms the flag; the next unforced call only disarms it and is
   * dropped. Example: forced(2), unforced(5), unforced(3) applies colours for indices 2 and 3
   * only.
   */
  public final void setColorIndex(int index, boolean force) {
    if (force) {
      this.forced = true;
    } else if (this.forced) {
      this.forced = false;
      return;
    }
    setColorOnUiThread(values[index]);
  }

  public static Integer getColorValue(int index) {
    return values[index];
  }

  /**
   * A null colour is ignored; the paint change is posted so it happens on the main thread.
   */
  public final void setColorOnUiThread(final Integer color) {
    if (color != null) {
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new ColorUpdateTask(this, color));
    }
  }

  public final void updateOverlay(boolean visible,
                     boolean highlightEnabled,
                     List axes,
                     boolean showOverlay,
                     Profile profile) {
    this.showOverlay = showOverlay;
    // Without a profile the sizes become -1, which makes updateScreenMetrics fall back to a scale
    // of 1.0.
    if (profile != null) {
      this.maxSize = Math.max(profile.getScreenWidth(), profile.getScreenHeight());
      this.minSize = Math.min(profile.getScreenWidth(), profile.getScreenHeight());
    } else {
      this.maxSize = -1;
      this.minSize = -1;
    }
    updateScreenMetrics();
    if (this.overlayView != null) {
      // Clearing empties the previous list object before the new one replaces it, so a caller
      // still holding the old list sees it emptied.
      this.overlayView.axes.clear();
      this.overlayView.axes = axes;
      this.overlayView.primaryPaint.setColor(ColorSettings.getPrimaryColor(this));
      this.overlayView.secondaryPaint.setColor(ColorSettings.getSecondaryColor(this));

      if (!this.overlayAdded) {
        // The window is added only while overlayAdded is false, and only if there are axes or the
        // overlay is visible or highlighting is enabled.
        boolean show = this.overlayView.axes.size() > 0;
        show = show || visible;
        show = show || highlightEnabled;
        if (show) {
          // Full-screen, transparent, non-focusable and non-touchable, so input passes through to
          // the apps underneath.
          WindowManager.LayoutParams params = new WindowManager.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT,
              WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                  | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
              PixelFormat.TRANSPARENT);
          // Anchor the window at the top left corner
          params.gravity = Gravity.TOP | Gravity.LEFT;

          // Give the window a name by setting the title
          params.setTitle("overlay_control");

          Handler mainHandler = new Handler(Looper.getMainLooper());
          mainHandler.post(new AddViewTask(this, params));
        }
      }
      this.overlayView.postInvalidate();

      // Schedule the periodic refresh only once
      if (this.timer == null) {
        // First run after 5 s, then every 5 s until hideOverlay cancels the timer.
        this.timer = new Timer();
        timer.schedule(new RefreshTask(this), 5000L, 5000L);
      }
    }
  }
}
