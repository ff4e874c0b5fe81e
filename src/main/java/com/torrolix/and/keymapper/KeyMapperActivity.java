/*
 * Entry activity that runs the key mapper's startup and then hands control to its bound service.
 * Each resume does one of four things: it opens the app's store page and ends the process,
 * forwards its intent to an existing service connection, reshows the dialog of a setup still
 * running, or starts a background setup task. That task checks for root, applies per-device
 * settings once and measures screen dimensions, logging each step to the dialog through appendLog.
 * When it completes, it caches a floating view and creates the connection that later finishes this
 * activity.
 */
package com.torrolix.and.keymapper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.keymapper.service.BoundServiceConnection;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.PermissionRequests;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.domain.engine.bluetooth.BluetoothDevices;
import com.torrolix.and.keymapper.domain.engine.device.kernel.VirtualInputSetup;
import com.torrolix.and.keymapper.domain.ViewCache;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.UiUtil;
import com.torrolix.and.keymapper.ui.WallpaperHelper;

import java.util.Date;

public class KeyMapperActivity extends Activity {
    private final static String tag = KeyMapperActivity.class.getSimpleName();

    /**
     * Shows the setup log. It is created when setup starts and reused by later resumes while the
     * task still runs.
     */
    private AlertDialog progressDialog;

    /**
     * Kept so that a resume during setup can tell a running task from a finished one and so avoid
     * starting a second one.
     */
    private AsyncTask setupTask;

    /**
     * Holds all log text. Each appendLog adds to it and then shows the whole text, so the view
     * keeps the full history.
     */
    private StringBuilder logBuilder;

    private TextView statusView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both conditions must hold: basic features are not owned, and the current epoch
        // milliseconds are past the release date from DeviceInfo.
        boolean trial = (!AppSettings.hasBasicFeatures()) && (new Date().getTime() > DeviceInfo.getReleaseDate());
        if (trial) {
            String appName = getPackageName();
            try {
                // Opens the store app on this package's page. Where no activity handles the market
                // scheme, the web page for the same listing opens instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
            }
            finish();
            // finish only closes this activity; killing the process ends everything else running
            // in it as well.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // onPostExecute below sets this holder. When it is present, the intent goes to the
            // service if one is held, otherwise it is dropped, and the activity closes without
            // running setup again.
            BoundServiceConnection<KeyMapperService> serviceHolder = ((KeyMapperApplication)AppHolder.application).serviceHolder;
            if (serviceHolder != null) {
                KeyMapperService service = (KeyMapperService) serviceHolder.service;
                if (service != null) {
                    service.handleIntent(getIntent());
                }
                finish();
            } else if (setupTask != null && setupTask.getStatus() != AsyncTask.Status.FINISHED) {
                progressDialog.show();
            } else {
                // Before a fresh setup, the wallpaper backup is deleted when the hidden-system-bar
                // option is stored as true.
                if (AppSettings.getBoolean2("setup_systembar_hidden", false)) {
                    WallpaperHelper.deleteWallpaperBackup(this);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.logo);
                builder.setTitle(R.string.app_name);

                // statusView must exist before the first appendLog, because each posted runnable
                // writes into it.
                statusView = new TextView(this);
                statusView.setPadding(10, 5, 10, 5);
                builder.setView(statusView);
                // Cancelling only dismisses the dialog; the setup task keeps running.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                progressDialog = Dialogs.showBuilder(builder, false);

                // A new log is started for each setup, so text from an earlier attempt is not
                // carried over.
                logBuilder = new StringBuilder();
                appendLog("TKM starting...\nVerify root.\nWait...");
                // Runs the checks off the main thread. Their results reach the dialog only through
                // appendLog posts to the main looper.
                setupTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        Boolean hasRoot = Boolean.TRUE;

                        // Root is checked first with false, and only if that fails a second time
                        // with true. hasRoot becomes false only when both checks fail.
                        if (!RootShell.isRootAvailable(false)) {
                            if(!RootShell.isRootAvailable(true)){
                                hasRoot = Boolean.FALSE;
                            }
                        }

                        // Both branches apply the same device settings and screen measurement. The
                        // root branch first adds the virtual device version check.
                        if (hasRoot) {
                            appendLog(" OK\n");
                            // When DeviceInfo reports a changed virtual device version,
                            // VirtualInputSetup.initialize runs before the device settings step.
                            boolean versionChanged = DeviceInfo.hasVirtualDeviceVersionChanged(KeyMapperActivity.this);
                            appendLog("Check version...");
                            if (versionChanged) {
                                appendLog(" NEW\n New version system init. Wait...");
                                VirtualInputSetup.initialize(KeyMapperActivity.this);
                            }
                            appendLog(" OK\n");

                            // ************** Device customization

                            boolean systemConfiguration = AppSettings.getBoolean2("setup_system_custom_parameters_set",
                                    false);
                            // The flag read just above makes the per-device settings a one-time
                            // step: once it is set, later setups only log them as cached.
                            appendLog("\nCheck initialization: Hardware customizations...");
                            if (!systemConfiguration) {
                                // Checks run in order and the first match wins, so a device that
                                // matches several checks gets only the first set of values. An
                                // unmatched device gets none.
                                if (DeviceInfo.isNvidiaShield()) {
                                    appendLog("\n\tSHIELD OK\n");
                                    // Keys are the option prefix plus the device suffix, e.g.
                                    // "setup_out_swap_scale_" becomes
                                    // "setup_out_swap_scale_torrolix_mt_0.".
                                    AppSettings.setBoolean("setup_out_swap_scale_" + "torrolix_mt_0.", true);
                                    AppSettings.setInt("setup_device_natural_orientation", 2);
                                } else if (DeviceInfo.isGalaxyNote2()) {
                                    appendLog("\n\tGALAXY NOTE II (GT-N7100)\n");
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_swap_xy_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_swap_scale_" + "torrolix_mt_0.", true);
                                    AppSettings.setInt("setup_screen_device_force_dimension_x", 1280);
                                    AppSettings.setInt("setup_screen_device_force_dimension_y", 720);
                                    AppSettings.setBoolean("setup_screen_device_force_dimension_enable", true);
                                } else if (BluetoothDevices.isMuchI5Model()) {
                                    appendLog("\n\tMUCH-I5 OK\n");
                                    AppSettings.setBoolean("setup_out_invert_x_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                } else if (BluetoothDevices.isIbenL1Model()) {
                                    appendLog("\n\tIBENX-L1 OK\n");
                                    AppSettings.setBoolean("setup_out_invert_x_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_ui_transparency_enabled", false);
                                } else if (BluetoothDevices.isS7800Model()) {
                                    appendLog("\n\tJXD-7800B OK\n");
                                    AppSettings.setBoolean("setup_out_invert_x_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                }

                                // Set even when no device matched, so the detection is not
                                // repeated on later starts.
                                AppSettings.setBoolean("setup_system_custom_parameters_set", true);
                            } else {
                                appendLog("\n\t(cached) OK\n");
                            }

                            // ********* Calculate Orientation
                            boolean forceCalculate = AppSettings.getInt2("setup_native_calculated", 0) <= 0;
                            // A stored value of zero or below counts as not yet measured. The
                            // setting is read again after the call, and a positive value is logged
                            // as OK, anything else as FAILED.
                            if (forceCalculate) {
                                appendLog(" Check initialization: Getting graphic params\n");
                                Point fullScreenNativeDimensions = UiUtil.getFullScreenNativeDimensions(true, getApplicationContext());
                                if (AppSettings.getInt2("setup_native_calculated", 0) > 0) {
                                    appendLog(" (" + fullScreenNativeDimensions + ") OK\n");
                                } else {
                                    appendLog(" (" + fullScreenNativeDimensions + ") FAILED\n");
                                }
                            } else {
                                // Already measured, so the call uses false and the result is
                                // logged as cached.
                                Point fullScreenNativeDimensions = UiUtil.getFullScreenNativeDimensions(false, getApplicationContext());
                                appendLog(" (" + fullScreenNativeDimensions + " cached) OK\n");
                            }

                            UiUtil.getOrientation(getApplicationContext(), false);
                        } else {
                            // Without root the virtual device version check is skipped. The
                            // remaining steps match the root branch.
                            appendLog(" NO ROOT\n");
                            // ************** Device customization

                            boolean systemConfiguration = AppSettings.getBoolean2("setup_system_custom_parameters_set",
                                    false);
                            appendLog("\nCheck initialization: Hardware customizations...");
                            // Uses the same flag as the root branch, so whichever branch runs
                            // first marks the settings done for both.
                            if (!systemConfiguration) {
                                if (DeviceInfo.isNvidiaShield()) {
                                    appendLog("\n\tSHIELD OK\n");
                                    AppSettings.setBoolean("setup_out_swap_scale_" + "torrolix_mt_0.", true);
                                    AppSettings.setInt("setup_device_natural_orientation", 2);
                                } else if (DeviceInfo.isGalaxyNote2()) {
                                    appendLog("\n\tGALAXY NOTE II (GT-N7100)\n");
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_swap_xy_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_swap_scale_" + "torrolix_mt_0.", true);
                                    AppSettings.setInt("setup_screen_device_force_dimension_x", 1280);
                                    AppSettings.setInt("setup_screen_device_force_dimension_y", 720);
                                    AppSettings.setBoolean("setup_screen_device_force_dimension_enable", true);
                                } else if (BluetoothDevices.isMuchI5Model()) {
                                    appendLog("\n\tMUCH-I5 OK\n");
                                    AppSettings.setBoolean("setup_out_invert_x_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                } else if (BluetoothDevices.isIbenL1Model()) {
                                    appendLog("\n\tIBENX-L1 OK\n");
                                    AppSettings.setBoolean("setup_out_invert_x_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_ui_transparency_enabled", false);
                                } else if (BluetoothDevices.isS7800Model()) {
                                    appendLog("\n\tJXD-7800B OK\n");
                                    AppSettings.setBoolean("setup_out_invert_x_" + "torrolix_mt_0.", true);
                                    AppSettings.setBoolean("setup_out_invert_y_" + "torrolix_mt_0.", true);
                                }

                                AppSettings.setBoolean("setup_system_custom_parameters_set", true);
                            } else {
                                appendLog("\n\t(cached) OK\n");
                            }

                            // ********* Calculate Orientation
                            boolean forceCalculate = AppSettings.getInt2("setup_native_calculated", 0) <= 0;
                            if (forceCalculate) {
                                appendLog(" Check initialization: Getting graphic params\n");
                                Point fullScreenNativeDimensions = UiUtil.getFullScreenNativeDimensions(true, getApplicationContext());
                                if (AppSettings.getInt2("setup_native_calculated", 0) > 0) {
                                    appendLog(" (" + fullScreenNativeDimensions + ") OK\n");
                                } else {
                                    appendLog(" (" + fullScreenNativeDimensions + ") FAILED\n");
                                }
                            } else {
                                Point fullScreenNativeDimensions = UiUtil.getFullScreenNativeDimensions(false, getApplicationContext());
                                appendLog(" (" + fullScreenNativeDimensions + " cached) OK\n");
                            }

                            UiUtil.getOrientation(getApplicationContext(), false);
                        }

                        // The last log line, written just before onPostExecute runs on the main
                        // thread.
                        appendLog("Open window...\n");

                        return hasRoot;
                    }

                    @Override
                    protected void onPostExecute(Object hasRootO) {
                        // The floating view is inflated only while the ad-removal feature is not
                        // enabled. Otherwise ViewCache is not set here.
                        if (!AppSettings.isFeatureEnabled("product_tincorekeymapper_ads_remove")) {
                            LayoutInflater inflate = (LayoutInflater)KeyMapperActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            try {
                                final View view = inflate.inflate(R.layout.widget_float, null);
                                // A null result is turned into an exception so it takes the same
                                // fallback path as an inflation error.
                                if (view == null){
                                    throw new NullPointerException("npw");
                                }
                                ViewCache.setView(view);
                            } catch (Exception e) {
                                Log.e(tag, "", e);
                                // This fallback layout is not guarded, so an exception from it
                                // leaves onPostExecute.
                                ViewCache.setView(inflate.inflate(R.layout.widget_float2, null));
                            }
                        }

                        KeyMapperApplication application = (KeyMapperApplication)AppHolder.application;
                        // StartupServiceConnection finishes this activity in onServiceBound.
                        // Storing the connection on the application sends later resumes down the
                        // holder branch, so setup is skipped.
                        application.serviceHolder = new StartupServiceConnection(application, KeyMapperService.class, application, KeyMapperActivity.this);
                    }
                }.execute();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog is not left attached to a paused activity; a later
        // resume shows it again while setup runs, or builds a new one when setup starts.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Posts to the main looper because doInBackground calls this from a worker thread and views
     * may only be touched on the main thread. The builder is also appended only there, so it needs
     * no lock.
     */
    private void appendLog(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                logBuilder.append(msg);
                statusView.setText(logBuilder.toString());
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Marks the request code as requested whatever the grant results were.
        PermissionRequests.markPermissionRequested(requestCode);
    }
}
