/*
 * Provides static helpers for an Android UI: they read and write form widget values, search view
 * trees by tag, convert between dp and pixels, map points across display rotations, clamp
 * positions to the screen, and start camera, video and screenshot actions. The display, its
 * metrics, the screen size, the first measured view's screen top and the derived view offset are
 * cached in static fields, and resetCache clears them. The orientation and the native size in
 * forcedScreenSize are kept until they are recomputed with force. The native size comes from saved
 * settings or, once, from a root framebuffer probe whose result is saved.
 */
package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.Theme;
import com.torrolix.and.keymapper.domain.engine.device.kernel.InputDeviceNativeDelegate;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.List;

public class UiUtil {
    private final static String logTag = UiUtil.class.getSimpleName();
    /**
     * Counter behind nextId; it starts at 100, so the first id handed out is 101, and each call
     * increments before returning.
     */
    private static int idCounter = 100;

    /**
     * The display, metrics and screen size are filled on first use and dropped by resetCache;
     * forcedScreenSize is replaced only when getFullScreenNativeDimensions runs with force or
     * finds it null.
     */
    private static Display display;
    private static DisplayMetrics displayMetrics;
    private static Point screenSize;
    private static Point forcedScreenSize;
    /**
     * Shared tint set by setColorFilter; it stays null until that method is first called.
     */
    private static PorterDuffColorFilter colorFilter;

    /**
     * Natural orientation as a Configuration constant; it starts at 0, only getOrientation writes
     * it, and resetCache leaves it alone.
     */
    private static int orientation;


    /**
     * While this is true, getRotatedPosition drops the view offset term even when it is asked to
     * apply offsets.
     */
    private static boolean ignoreViewOffset = true;
    /**
     * Screen y of the first view passed to getViewTopOnScreen; later views get this same cached
     * value until resetCache.
     */
    private static Integer viewScreenTop;

    /**
     * Cached result of getViewOffset, computed once from whichever view is passed first.
     */
    private static Integer viewOffset;

    public static int nextId() {
        return ++idCounter;
    }

    public static Paint createAntiAliasedPaint() {
        // Dithering is set at construction and anti-aliasing afterwards, which gives smooth edges
        // on shapes and text.
        final Paint paint = new Paint(Paint.DITHER_FLAG) {};
        paint.setAntiAlias(true);
        return paint;
    }

    private static WindowManager getWindowManager(final Context aContext) {
        return (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public static boolean isLandscape() {
        return (orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public static void removeFromParent(final View view) {
        if (view != null) {
            // The parent is cast to ViewGroup because removeView lives there; a view with no
            // parent is left as it is.
            final ViewGroup viewParent = (ViewGroup) view.getParent();
            if (viewParent != null) {
                viewParent.removeView(view);
            }
        }
    }

    public static void resetCache() {
        display = null;
        displayMetrics = null;
        screenSize = null;
        viewScreenTop = null;
        viewOffset = null;
    }

    public static void setViewEnabled(final View view, final boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setViewVisible(final View view, final boolean visible) {
        if (view != null) {
            // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides the parent, not the view itself, and returns false in every case.
     */
    public static boolean hideParentView(final View view) {
        if (view != null) {
            ((View) view.getParent()).setVisibility(View.GONE);
        }
        return false;
    }

    public static void setSwipeThresholdValue(final String value, final KeyMapperService keyMapperService) {
        // The value is written only if the service finds the threshold view among its root views;
        // otherwise nothing changes.
        View view = keyMapperService.findRootViewById(R.id.swipe_change_state_threshold); //TODO IDS
        if (view != null) {
            setViewValueText(view, value);
        } else {
            (new Object[1])[0] = R.id.swipe_change_state_threshold;
        }
    }

    public static void setViewValueInteger(View view, final Integer value) {
        // A null Integer becomes the empty string, which clears an EditText but makes the SeekBar
        // branch of setViewValueText throw.
        setViewValueText(view, value != null ? String.valueOf(value) : "");
    }

    /**
     * Writes a string into a widget by dispatching on its runtime type; a null view is ignored and
     * an unlisted type throws.
     */
    public static void setViewValueText(final View view, final String value) {
        if (view == null) {
            return;
        }
        if (view instanceof Spinner) {
            // getSpinnerIndex falls back to 0, so an unknown value selects the first item instead
            // of leaving the current selection.
            final int index = getSpinnerIndex((Spinner) view, value);
            ((Spinner) view).setSelection(index);
        } else if (view instanceof ListView) {
            final ListView listView = (ListView) view;
            int position = -1;

            // Items are matched with equals against the string, so the adapter must hold Strings;
            // when nothing matches, the selection and checked state stay untouched.
            for (int i = 0; i < listView.getCount(); i++) {
                if (listView.getAdapter().getItem(i).equals(value)) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                listView.setSelection(position);
                // Both calls are needed: setSelection only moves to the row, while setItemChecked
                // marks it in a list with a choice mode.
                listView.setItemChecked(position, true);
            }

        } else if (view instanceof SettingEditList) {
            final SettingEditList seView = (SettingEditList) view;
            seView.setValue(value);
        } else if (view instanceof EditText) {
            ((EditText) view).setText(value);
        } else if (view instanceof SeekBar) {
            final SeekBar seekBar = (SeekBar) view;
            // Integer.parseInt throws NumberFormatException for an empty or non-numeric value,
            // such as "" or "12.5".
            final int valueInt = Integer.parseInt(value);
            seekBar.setProgress(valueInt);
        } else {
            throw new RuntimeException("UIUtil. setValue Unsupported view type.  Add it!" + view);
        }
    }

    public static PorterDuffColorFilter getColorFilter() {
        return colorFilter;
    }

    /**
     * SRC_ATOP paints the color only where the source already has pixels, so a shape is tinted and
     * its transparent areas stay clear. Each call replaces the shared filter returned by
     * getColorFilter.
     */
    public static void setColorFilter(int color) {
        colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static int getNaturalOrientation(final Context context) {
        // A saved setting other than 0 overrides detection; 0, the default, means compute it from
        // the current display.
        int naturalOrientation = AppSettings.getInt2("setup_device_natural_orientation", 0);

        if (naturalOrientation == 0) naturalOrientation= computeOrientation(context);

        return naturalOrientation;
    }

    public static int computeOrientation(final Context context) {
        final WindowManager windowManager = getWindowManager(context);
        final Configuration config = context.getResources().getConfiguration();
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        // Derives the unrotated device orientation: landscape content at 0 or 180 degrees, or
        // portrait content at 90 or 270 degrees, means the device is naturally landscape. Example:
        // a tablet at ROTATION_90 showing portrait gives ORIENTATION_LANDSCAPE; a phone at
        // ROTATION_90 showing landscape gives ORIENTATION_PORTRAIT.
        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
               ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getOrientation(final Context context, boolean force) {
        // The stored value is recomputed when it is negative or when force is true; otherwise it
        // is returned as it is.
        if (orientation < 0 || force) {
            orientation = getNaturalOrientation(context);
        }
        return orientation;
    }

    public static int nextRotation(final int rotation) {
        int newRotation = rotation;
        // Rotation only advances while isLandscape holds, cycling 0, 90, 180, 270 and back to 0.
        // In any other orientation the input comes back unchanged, and so does an unknown rotation
        // value.
        if (isLandscape()) {
            if (rotation == Surface.ROTATION_0) {
                newRotation = Surface.ROTATION_90;
            } else if (rotation == Surface.ROTATION_90) {
                newRotation = Surface.ROTATION_180;
            } else if (rotation == Surface.ROTATION_180) {
                newRotation = Surface.ROTATION_270;
            } else if (rotation == Surface.ROTATION_270) {
                newRotation = Surface.ROTATION_0;
            }
        }
        return newRotation;
    }

    private static Display getDisplay(final Context context) {
        // The default display is fetched once and reused until resetCache clears it.
        if (display == null) {
            WindowManager windowManager = getWindowManager(context);
            display = windowManager.getDefaultDisplay();
        }
        return display;
    }

    public static int getViewOffset(final View view, final Context context) {
        if (viewOffset == null) {
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);

            final int viewWidth = rect.width();
            final int viewHeight = rect.height();

            // Compares the visible view size with the screen size side by side (long with long,
            // short with short), so the result holds in either orientation, then subtracts the
            // view's screen top. Example: a 1920x1080 screen, a visible view of 1080x1794 and a
            // top of 63 give a long-side gap of 126 and a short-side gap of 0, so the result is
            // 126 - 63 = 63. The value is cached, so later calls ignore their view until
            // resetCache.
            int viewBig = Math.max(viewWidth, viewHeight);
            int viewSmall = Math.min(viewWidth, viewHeight);
            Point screenSize = getScreenSize(false, context);
            int screenBig = Math.max(screenSize.x, screenSize.y);
            int screenSmall = Math.min(screenSize.x, screenSize.y);

            int viewSpreadB = screenBig - viewBig;
            int viewSpreadS = screenSmall - viewSmall;

            viewOffset = Math.max(viewSpreadS, viewSpreadB) - getViewTopOnScreen(view);
        }
        return viewOffset;
    }


    public static float dpToPx(double dp, Context context) {
        // The product is truncated to int before it is widened back to float, so fractions are
        // lost: 1.5 dp at density 2.625 gives 3.9375, returned as 3.0.
        float px = (int) (dp * getDisplayMetrics(context).density);
        return px;
    }

    public static int dpToPx(int dp, Context context) {
        // Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
        int px = (int) (dp * getDisplayMetrics(context).density);
        return px;
    }

    public static int pxToDp(double px, Context context) {
        // Also truncates: 100 px at density 2.625 gives 38.09, returned as 38.
        int dp = (int) (px / getDisplayMetrics(context).density);
        return dp;
    }


    public static DisplayMetrics getDisplayMetrics(Context context) {
        if (displayMetrics == null) {
            // Filled once from the cached display and reused until resetCache.
            displayMetrics = new DisplayMetrics();
            getDisplay(context).getMetrics(displayMetrics);
        }
        return displayMetrics;
    }

    public static int getRotation2(Context context) {
        return getDisplay(context).getRotation();
    }

    public static int getDisplayRotation(Context context) {
        // Returns the same value as getRotation2, one of the Surface.ROTATION_* constants.
        return getRotation2(context);
    }

    public static void refresh() {
        resetCache();
    }

    /**
     * Moves the focus into the field with the cursor at the end of its text.
     */
    public static void focusEditText(EditText editText) {
        if (editText.requestFocus()) editText.setSelection(editText.getText().length());
    }

    public static int getViewTopOnScreen(final View view) {
        // Only the first call measures; later calls return the cached y whatever view they pass,
        // until resetCache.
        if (viewScreenTop == null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            viewScreenTop = location[1];
        }
        return viewScreenTop;
    }

    public static synchronized Point getScreenSize(boolean reset, final Context context) {
        // Without reset, the cached size is returned; synchronized keeps concurrent callers from
        // interleaving the lookup and the cache write.
        if (!reset && screenSize != null) return screenSize;

        Display display = getDisplay(context);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;

        // Each source overrides the previous one when it succeeds: the metrics first, then
        // getRawWidth and getRawHeight, then getRealSize. The methods are looked up by reflection,
        // so a missing one falls through silently to the value already held.
        try {
            w = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            h = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        } catch (Exception ignored) {
        }

        try {
            // includes window decorations (statusbar bar/menu bar)
            Point point = new Point();
            Display.class.getMethod("getRealSize", Point.class).invoke(display, point);
            w = point.x;
            h = point.y;
        } catch (Exception ignored) {
        }

        screenSize = new Point(w, h);
        return screenSize;
    }

    public static Point getForcedScreenSize() {
        // Both saved originals must be positive to give a point; otherwise null comes back, so
        // callers must handle the unset case.
        int forcedWidthOriginal = AppSettings.getInt2("setup_screen_device_force_dimension_original_x", 0);
        int forcedHeightOriginal = AppSettings.getInt2("setup_screen_device_force_dimension_original_y", 0);

        Point point = null;
        if (forcedWidthOriginal > 0 && forcedHeightOriginal > 0) {
            point = new Point(forcedWidthOriginal, forcedHeightOriginal);
        }

        return point;
    }

    public static synchronized Point getFullScreenNativeDimensions(boolean force, final Context context) { //TODO Factor out somewhere else
        // The cached size is used unless force is set; resetCache does not clear it.
        if (!force && forcedScreenSize != null) {
            return forcedScreenSize;
        }

        boolean forcedDimension = AppSettings.getBoolean2("setup_screen_device_force_dimension_enable", false);
        int forcedWidth = AppSettings.getInt2("setup_screen_device_force_dimension_x", -1);
        int forcedHeight = AppSettings.getInt2("setup_screen_device_force_dimension_y", -1);


        // An enabled override with both sides positive is used as it is, with no probing and
        // nothing saved.
        if (forcedDimension && forcedWidth > 0 && forcedHeight > 0) {
            forcedScreenSize = new Point(forcedWidth, forcedHeight);
        } else {
            final Point screenSize = getScreenSize(false, context);
            // The screen sides are ordered so that width is the longer side, whatever the current
            // rotation.
            final int screenWidth = Math.max(screenSize.x, screenSize.y);
            final int screenHeight = Math.min(screenSize.x, screenSize.y);

            // A flag of 0 means no probe has run yet. 1 records a framebuffer reading and -1 a
            // fallback to the screen size; either non-zero value makes later calls reuse the saved
            // native size instead of probing again.
            if (AppSettings.getInt2("setup_native_calculated", 0) == 0) {
                try {
                    // Access to the framebuffer device directory is changed through a root shell
                    // before the native code tries to open it.
                    boolean success1 = RootShell.chmodDirectory("/dev/graphics");
                    (new Object[1])[0] = success1;

                    if (success1) {
                        int fb = InputDeviceNativeDelegate.openFB();
                        (new Object[1])[0] = fb;

                        // A negative descriptor means the framebuffer could not be opened.
                        if (fb >= 0) {
                            int fbx = InputDeviceNativeDelegate.getFBX();
                            int fby = InputDeviceNativeDelegate.getFBY();
                            // The descriptor is closed as soon as both sides are read, and the
                            // reading is saved before it is checked against the screen.
                            InputDeviceNativeDelegate.closeFB();
                            AppSettings.setInt("setup_native_x", fbx);
                            AppSettings.setInt("setup_native_y", fby);
                            AppSettings.setInt("setup_native_calculated", 1);

                            // The framebuffer size wins only when its long side is within 5 pixels
                            // of the screen's long side. Example: a 2340x1080 screen and a
                            // 2400x1080 framebuffer differ by 60, so 2340x1080 is used. A
                            // 1080x2340 framebuffer is portrait and matches, so it stays
                            // 1080x2340. A portrait framebuffer that does not match gets the
                            // screen size in portrait order.
                            if (fbx > fby) {
                                if (Math.abs(screenWidth - fbx) > 5) {
                                    forcedScreenSize = new Point(screenWidth, screenHeight);
                                } else {
                                    forcedScreenSize = new Point(fbx, fby);
                                }
                            } else {
                                if (Math.abs(screenWidth - fby) > 5) {
                                    forcedScreenSize = new Point(screenHeight, screenWidth);
                                } else {
                                    forcedScreenSize = new Point(fbx, fby);
                                }
                            }
                            success1 = true;
                        } else {
                            success1 = false;
                        }

                    } else {
                        success1 = false;
                    }
                    // A failed chmod or open falls back to the screen size and marks the probe as
                    // done with -1.
                    if (!success1) {
                        AppSettings.setInt("setup_native_x", screenWidth);
                        AppSettings.setInt("setup_native_y", screenHeight);
                        AppSettings.setInt("setup_native_calculated", -1);
                        forcedScreenSize = new Point(screenWidth, screenHeight);
                    }
                } catch (final Exception ignored) {
                    // Any exception, from the root shell or from the native calls, takes the same
                    // fallback.
                    AppSettings.setInt("setup_native_x", screenWidth);
                    AppSettings.setInt("setup_native_y", screenHeight);
                    AppSettings.setInt("setup_native_calculated", -1);
                    forcedScreenSize = new Point(screenWidth, screenHeight);
                }
            } else {
                // If no native size was saved, these read -1 and give a -1x-1 point.
                final int nativeX = AppSettings.getInt2("setup_native_x", -1);
                final int nativeY = AppSettings.getInt2("setup_native_y", -1);
                forcedScreenSize = new Point(nativeX, nativeY);
            }

            // When no forced size was saved, the result seeds both the forced and the original
            // settings, so getForcedScreenSize returns it from then on.
            if (forcedWidth <= 0 || forcedHeight <= 0) {
                AppSettings.setInt("setup_screen_device_force_dimension_original_x", forcedScreenSize.x);
                AppSettings.setInt("setup_screen_device_force_dimension_original_y", forcedScreenSize.y);
                AppSettings.setInt("setup_screen_device_force_dimension_x", forcedScreenSize.x);
                AppSettings.setInt("setup_screen_device_force_dimension_y", forcedScreenSize.y);
            }
            new StringBuilder("getFullScreenNativeDimensions ").append(forcedScreenSize);
        }
        return forcedScreenSize;
    }

    public static int getSpinnerIndex(final Spinner spinner, final String myString) {
        int index = 0;
        // There is no break, so the last matching position wins; 0 comes back when nothing matches
        // or the spinner is empty. Items are compared with equals, so only String items can match.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    public static void startCameraCapture(final Context context) {
        try {
            // A device without the camera feature gets a message instead of the intent.
            boolean isDeviceSupportCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (!isDeviceSupportCamera) {
                Toasts.showToastMessage("TKM No camera device found ");
            } else {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // NEW_TASK lets the capture activity start from a non-Activity context such as a
                // service. Any failure, including no app that handles the intent, ends in a
                // failure message.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (final Exception e) {
            Toasts.showToastMessage("TKM Start camera capture failed");    //TODO R,+ID,LOCALE
        }
    }

    public static void startVideoCapture(final Context context) {
        try {
            boolean isDeviceSupportCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (!isDeviceSupportCamera) {
                Toasts.showToastMessage("TKM No camera device found "); //TODO R,+ID,LOCALE
            } else {
                // Same flow as startCameraCapture, with the video capture action.
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (final Exception e) {
            Toasts.showToastMessage("TKM Start video capture failed");  //TODO R,+ID,LOCALE
        }
    }

    public static void takeScreenshot() {
        try {
            DeviceInfo.getAppDirectory(true);

            String packageName = RootShell.getForegroundPackage();
            // The file is named after the foreground package and the current time in milliseconds,
            // so repeated shots of one app do not overwrite each other. screencap runs through the
            // root shell, and only its success flag picks the message; an exception gives the
            // failure message too.
            String fileName = Theme.appDir + packageName + "__" + System.currentTimeMillis() + ".jpg";
            boolean success = RootShell.runCommand("/system/bin/screencap -p " + fileName).isSuccess();

            if (success) {
                Toasts.showToastMessage("TKM Screenshot " + fileName);   //TODO R,+ID,LOCALE
            } else {
                Toasts.showToastMessage("TKM Screenshot failed");   //TODO R,+ID,LOCALE
            }
        } catch (final Exception e) {
            Toasts.showToastMessage("TKM Screenshot failed");   //TODO R,+ID,LOCALE
        }
    }

    private static void collectViewsWithTag(final View view, final Object tag, final List<View> result) {
        // tag must not be null, and the check uses tag.equals, so a view without a tag never
        // matches. The walk is depth-first with each parent before its children, so the result
        // follows layout order.
        if (tag.equals(view.getTag())) {
            result.add(view);
        }
        if (view instanceof ViewGroup) {
            final int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectViewsWithTag(((ViewGroup) view).getChildAt(i), tag, result);
            }
        }
    }

    public static List<View> findViewsWithTag(final ViewGroup viewGroup, final Object tag) {
        ArrayList<View> result = new ArrayList<>();
        // The group itself is checked too, not only its descendants.
        collectViewsWithTag(viewGroup, tag, result);
        return result;
    }

    // Recursively collects the views whose tag stored under the given key equals the value
    private static void collectViewsWithKeyedTag(final View view, final int key, final Object tag, final List<View> result) {
        if (view != null) {
            final Object viewTag = view.getTag(key);
            if (viewTag != null && viewTag.equals(tag)) {
                result.add(view);
            }
            if (view instanceof ViewGroup) {
                final int childCount = ((ViewGroup) view).getChildCount();
                for (int i = 0; i < childCount; i++) {
                    collectViewsWithKeyedTag(((ViewGroup) view).getChildAt(i), key, tag, result);
                }
            }
        }
    }

    public static List<View> findViewsWithKeyedTag(final ViewGroup viewGroup, final int key, final Object tag) {
        ArrayList<View> result = new ArrayList<>();
        collectViewsWithKeyedTag(viewGroup, key, tag, result);
        // Includes the group itself; matches come in depth-first order, each parent before its
        // children.
        return result;
    }

    //TODO CLEAN
    public static Point rotatePoint(final Point pos, final int down, final View view, final Context context) {
        int resultX = 0;
        int resultY = 0;
        // Maps a point between the rotated display and the device's natural frame. down selects
        // the table, and rotatePointForView passes the natural orientation, so 1
        // (ORIENTATION_PORTRAIT) takes the first switch.
        Point screenSize = getScreenSize(false, context);
        int rotation = getDisplay(context).getRotation();
        // These calls fill the cached view top and offset that getRotatedPosition reads later.
        int safeTop = getViewTopOnScreen(view);
        int offsetTop = getViewOffset(view, context);

        Point result;
        if (down == 1) {
            switch (rotation) {
                case Surface.ROTATION_0: {
                    // Example: with a 1080x2340 screen, pos (100, 200) at ROTATION_0 gives (200,
                    // 980).
                    resultX = pos.y;
                    resultY = screenSize.x - pos.x + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                case Surface.ROTATION_90: {
                    resultX = pos.x + resultX;
                    resultY = pos.y + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                case Surface.ROTATION_180: {
                    resultX = screenSize.y - pos.y + resultX;
                    resultY = pos.x + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                case Surface.ROTATION_270: {
                    resultX = screenSize.x - pos.x + resultX;
                    resultY = screenSize.y - pos.y + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                default: {
                    resultX = pos.x + resultX;
                    resultY = pos.y + resultY;
                    result = new Point(resultX, resultY);
                }
            }


        } else {
            switch (rotation) {
                // In this table, ROTATION_0 and unknown rotations pass the point through
                // unchanged. Example at ROTATION_180 with a 1080x2340 screen: (100, 200) becomes
                // (980, 2140).
                case Surface.ROTATION_0: {
                    resultX = pos.x + resultX;
                    resultY = pos.y + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                case Surface.ROTATION_90: {
                    resultX = screenSize.y - pos.y + resultX;
                    resultY = pos.x + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                case Surface.ROTATION_180: {
                    resultX = screenSize.x - pos.x + resultX;
                    resultY = screenSize.y - pos.y + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                case Surface.ROTATION_270: {
                    resultX = pos.y + resultX;
                    resultY = screenSize.x - pos.x + resultY;
                    result = new Point(resultX, resultY);
                    break;
                }
                default: {
                    resultX = pos.x + resultX;
                    resultY = pos.y + resultY;
                    result = new Point(resultX, resultY);
                }
            }
        }
        return result;
    }

    public static Point rotatePointForView(final Point pos, final View view, final Context context) {
        Point result;
        int orientation = getOrientation(context, false);
        // The natural orientation is passed as down and picks the table inside rotatePoint.
        result = rotatePoint(pos, orientation, view, context);

        return result;
    }

    public static Point clampPositionToScreen(final Point pos, final AbsoluteLayout.LayoutParams param, final boolean collapsed, final Context context) {
        Point screenSize = getScreenSize(false, context);
        // The clamp box puts the longer screen side on x, so it fits a landscape layout whatever
        // the current rotation.
        Point screenSizeClamp = new Point(Math.max(screenSize.x, screenSize.y), Math.min(screenSize.x, screenSize.y));
        return clampWithLayoutParams(pos.x, pos.y, param, collapsed, screenSizeClamp);
    }

    public static Point clampRectToScreen(int x, int y, int width, int height, final Context context) {
        return clampToBounds(x, y, width, height, getScreenSize(false, context));
    }

    private static Point clampWithLayoutParams(int x, int y, AbsoluteLayout.LayoutParams param, final boolean collapsed, Point max) {
        final int layoutWidth = param.width;
        final int layoutHeight = param.height;
        // A collapsed overlay is treated as a 24x24 box, so it can move closer to the edges than
        // its full layout size allows.
        int minWidth = collapsed ? 24 : layoutWidth;
        int minHeight = collapsed ? 24 : layoutHeight;
        return clampToBounds(x, y, minWidth, minHeight, max);
    }

    private static Point clampToBounds(int x, int y, int minWidth, int minHeight, Point max) {
        Point result = new Point();
        if (max != null) {
            // Keeps a box centered at (x, y) inside the bounds. Example: with a width of 100 and
            // max.x of 1080, x 1050 becomes 1030 and x 10 becomes 50. If the box is wider than the
            // bounds, the lower bound wins. A null max gives (0, 0).
            result.x = Math.max(minWidth/2, Math.min(x, max.x - minWidth/2));
            result.y = Math.max(minHeight/2, Math.min(y, max.y - minHeight/2));
        }
        return result;
    }

    public static Point clampTouchPosition(final MotionEvent event, final AbsoluteLayout.LayoutParams param, final boolean collapsed, final Context context) {
        // Raw coordinates are screen-absolute, so they are clamped against the screen size as
        // reported, not the landscape-ordered size used by clampPositionToScreen.
        int cX = (int) event.getRawX();
        int cY = (int) event.getRawY();
        Point screenSize = getScreenSize(false, context);
        return clampWithLayoutParams(cX, cY, param, collapsed, screenSize);
    }

    public static Point getRotatedPosition(final int xi, final int yi, final int w, final int h, final boolean applyOffsets, final View view, final Context context) {
        int screenTop = 0;
        int screenOffset = 0;


        Point potentialPos;

        // Turns a point into the top-left corner of a w by h box centered on it, mapped for the
        // natural orientation and current rotation. Subtracting w/2 and h/2 centers the box.
        // screenTop is read only when applyOffsets is true and shifts y into the view's
        // coordinates.
        Point contextScreenSize = getScreenSize(false, context);
        int x = xi;
        int y = yi;
        int resultX = 0;
        int resultY = 0;
        final int contextRotation = getDisplay(context).getRotation();
        if (applyOffsets) {
            screenTop = getViewTopOnScreen(view);
        }
        if (applyOffsets) {
            screenOffset = getViewOffset(view, context);
        }
        // With ignoreViewOffset set, the offset term is zero even when applyOffsets is true.
        if (ignoreViewOffset) {
            screenOffset = 0;
        }
        final int orientation = getOrientation(context, false);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            switch (contextRotation) {
                // Example with a 1080x2340 screen, top 0, x 500, y 300, w 100 and h 60: x becomes
                // 1080 - 300 - 50 = 730, and y becomes 500 - 30 = 470.
                case Surface.ROTATION_0: {
                    resultX = contextScreenSize.x - y - resultX - w / 2;
                    resultY = x - resultY - h / 2 - screenTop;
                    break;
                }
                case Surface.ROTATION_180: {
                    resultX = y - resultX - w / 2;
                    resultY = contextScreenSize.y - x - resultY - h / 2 - screenTop + screenOffset;
                    break;
                }
                case Surface.ROTATION_270: {
                    resultX = contextScreenSize.x - x - resultX - w / 2;
                    resultY = contextScreenSize.y - y - resultY - h / 2 - screenTop + screenOffset;
                    break;
                }
                // Here ROTATION_90 and unknown rotations keep the coordinates; they are only
                // centered and shifted by screenTop.
                default: {
                    resultX = x - resultX - w / 2;
                    resultY = y - resultY - h / 2 - screenTop;
                    break;
                }
            }
            potentialPos = new Point(resultX, resultY);
        } else {
            switch (contextRotation) {
                case Surface.ROTATION_90: {
                    resultX = y - resultX - w / 2;
                    resultY = contextScreenSize.y - x - resultY - h / 2 - screenTop + screenOffset;
                    break;
                }
                case Surface.ROTATION_180: {
                    resultX = contextScreenSize.x - x - resultX - w / 2;
                    resultY = contextScreenSize.y - y - resultY - h / 2 - screenTop + screenOffset;
                    break;
                }
                case Surface.ROTATION_270: {
                    resultX = contextScreenSize.x - y - resultX - w / 2;
                    resultY = x - resultY - h / 2 - screenTop;
                    break;
                }
                // In the landscape table, ROTATION_0 and unknown rotations pass through; they are
                // only centered and shifted by screenTop.
                default: {
                    resultX = x - resultX - w / 2;
                    resultY = y - resultY - h / 2 - screenTop;
                    break;
                }
            }
            potentialPos = new Point(resultX, resultY);
        }
        return potentialPos;

    }

    public static String getSwipeThresholdValue(final KeyMapperService keyMapperService) {
        // A missing view gives the empty string.
        return getViewValueOrDefault(keyMapperService.findRootViewById(R.id.swipe_change_state_threshold), "");
    }

    public static String getViewValue(final View dialogView) {
        return getViewValueOrDefault(dialogView, "");
    }

    public static String getViewValueOrDefault(final View view, final String _default) {
        // A null view, a ListView or any other unlisted type gives the default, and so does a
        // Spinner with no selected item. SeekBar progress comes back as its decimal string.
        Object value = null;

        if (view instanceof Spinner) {
            value = ((Spinner) view).getSelectedItem();
        } else if (view instanceof EditText) {
            value = ((EditText) view).getText().toString();
        } else if (view instanceof SettingEditList) {
            value = ((SettingEditList) view).getValue();
        } else if (view instanceof SeekBar) {
            value = ((SeekBar) view).getProgress();
        }

        return value != null ? String.valueOf(value) : _default;
    }

    public static Integer getViewValueAsInteger(final View view) {
        Integer result = null;
        String stringValue = getViewValueOrDefault(view, null);
        // Null comes back for a missing or unsupported view, an empty value, or text that is not a
        // whole number such as "7.5"; parse errors are swallowed.
        if (stringValue != null && !stringValue.isEmpty()) {
            try {
                result = Integer.parseInt(stringValue);
            } catch (Exception e) {

            }
        }
        return result;
    }


}
