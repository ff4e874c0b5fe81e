/*
 * Fetches a key-mapping profile for one app package from a profile server on a background thread
 * and installs it, reporting through toasts, dialogs and a StateListener. download first screens
 * out the request: an automatic retry of a package that failed before, a download already running,
 * an existing "server" profile, or a package on a resource ignore list. Each of these calls
 * listener.onStart and stops. Otherwise it sets the shared static downloading flag and issues an
 * HTTP GET, then branches on the trimmed body: four fixed "0_preprofile=" replies pick a built-in
 * setup from ProfileSetup, any other non-empty body is stored as the profile file, and an empty
 * body counts as a failure. Installs end with listener.onStop, posted to the main looper, and
 * finishDownload is the shared completion step for gamepad replies.
 */
package com.torrolix.and.keymapper.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.Crypto;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.keymapper.support.StreamUtils;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public class ProfileDownloader {
    /**
     * Static and volatile so that one download runs at a time across all instances; it is set on
     * the calling thread before the worker starts and cleared in the worker's finally block.
     */
    private static volatile boolean downloading;
    /**
     * Loaded lazily from R.array.profile_download_ignore by the first request that passes the
     * earlier checks, then shared by every instance.
     */
    private static Set<String> ignoredProfiles;
    private static final String tag = ProfileDownloader.class.getSimpleName();
    /**
     * Synchronized because the worker thread adds to it while callers read it. It is filled on any
     * non-timeout exception and on an empty automatic reply, and only automatic requests consult
     * it, so a manual request for the same package still goes to the server.
     */
    private Set<String> failedPackages = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Base address of the profile server. The system property "keymapper.profile_server" points it
     * elsewhere (runs and tests set it to the loopback stand-in in stubs/).
     */
    public static String serverAddress = System.getProperty("keymapper.profile_server", "http://profile-server.example");

    /**
     * Returns at once; network work runs on a new thread. The listener gets onStart whenever
     * nothing is installed and onStop after a profile is saved, so callers can treat onStart as
     * "no new profile".
     */
    public final void download(final String packageName, final String applicationName, final boolean auto, final KeyMapperService context, final StateListener listener) {
        // Example: "com.example.game" gives packageKey "com_example_game", used both for the
        // server path and for the ignore-list lookup, while profileName keeps the dots and adds
        // the "server" suffix.
        final String profileName = packageName + ProfileStore.separator + "server";
        final String packageKey = packageName.replace(".", "_");

        new StringBuilder("download ").append(packageKey).append("  ").append(profileName);
        // Automatic requests for a package that already failed here end quietly; manual ones fall
        // through to the remaining checks.
        if (auto && failedPackages.contains(packageName)) {
            listener.onStart();
        } else if (downloading) {
            if (!auto) {
                Toasts.showToast(R.string.profile_download_ignore_processing);
            }

            new StringBuilder("download - already downloading ").append(packageKey).append("  ").append(profileName);
            listener.onStart();
        } else if (ProfileStore.profileExists(profileName, context)) {
            if (!auto) {
                Toasts.showToastMessage(context.getString(R.string.profile_download_ignore_existing, packageName));
            }

            listener.onStart();
        } else {
            if (ignoredProfiles == null) {
                ignoredProfiles = new HashSet<String>(
                        Arrays.asList(context.getResources().getStringArray(R.array.profile_download_ignore)));
            }

            // Ignored packages never reach the server; a manual request gets an explanatory
            // dialog, built on the main looper.
            if (ignoredProfiles.contains(packageKey)) {
                if (!auto) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Dialogs.showProfileDownload(context.getString(R.string.profile_download_ignore_request, applicationName),
                                    context);
                        }
                    });
                }
                listener.onStart();
            } else {
                // Set before the thread starts so that a second call arriving before the worker
                // runs already sees it.
                downloading = true;
                Toasts.showToastMessage(context.getString(R.string.profile_download_start, applicationName));

                final Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // Each run gets its own client, and the finally block shuts down its
                        // connection manager.
                        HttpClient client = new DefaultHttpClient();
                        try {
                            // The gamepad state is sent to the server and also decides below
                            // whether a GAMEPAD reply can be used.
                            boolean gamepadConnected = context.engine.isGamepadConnected();

                            // Example: serverAddress +
                            // "/apps/com_example_game/profiles/current/content"; the query string
                            // is appended after the token is computed from this bare URL.
                            final String preUrl = serverAddress + "/apps/" + packageKey + "/profiles/current/content";

                            final String secret = Crypto.encrypt(preUrl, "android_id," + DeviceInfo.getVersionCode(context)
                                    + "," + new Date());
                            final List<NameValuePair> qparams = new ArrayList<NameValuePair>();
                            qparams.add(new BasicNameValuePair("token", secret));
                            qparams.add(new BasicNameValuePair("applicationName", applicationName));
                            qparams.add(new BasicNameValuePair("gamepadConnected", String.valueOf(gamepadConnected)));

                            // Form-encodes the three parameters as UTF-8, so an applicationName of
                            // "My Game" is sent as "applicationName=My+Game".
                            final String param = URLEncodedUtils.format(qparams, "utf-8");
                            final String url = preUrl + "?" + param;

                            final HttpGet request = new HttpGet(url);
                            // Both the connect and the read timeout are 15000 ms; a read that
                            // exceeds the socket timeout raises SocketTimeoutException, handled by
                            // its own catch below.
                            HttpConnectionParams.setConnectionTimeout(request.getParams(), 15000);
                            HttpConnectionParams.setSoTimeout(request.getParams(), 15000);
                            // BasicResponseHandler returns the body as a string and throws for
                            // status codes of 300 or more, which lands in the generic catch.
                            // Trimming keeps a trailing newline from defeating the exact
                            // comparisons that follow.
                            final String response = ((String) client.execute(request, new BasicResponseHandler())).trim();

                            // A GAMEPAD reply is only usable when a gamepad is connected;
                            // otherwise the user is told and nothing is saved.
                            if (response.equals("0_preprofile=GAMEPAD")) {
                                if (gamepadConnected) {

                                    // When device 0 is in TORROLIX mode and the high-compatibility
                                    // setting is off, this branch either toggles the service or
                                    // asks the user, and then returns without reaching the normal
                                    // finish below.
                                    if (isTorrolixConnected(context)) {
                                        boolean highCompatMode = AppSettings.getBoolean2("dialog_gamepad_high_compat", false);

                                        if (!highCompatMode) {
                                            if (!context.animateHint) {
                                                context.toggle(true, false);
                                            } else {

                                                // Accepting stores "MODE M" as the virtual gamepad
                                                // mode and asks for a restart; declining installs
                                                // the gamepad profile as usual. The dialog is tagged
                                                // with the same setting key that is read above.
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    public void run() {
                                                        Dialogs.showConfirm("Server reports that this app supports gamepads. I recommend that you set gamepad simulation in high compatibility mode (click accept).\nTKM will need to be restarted to activate the change in settings..",
                                                                new Callable<String>() {
                                                                    public String call() throws Exception {
                                                                        AppSettings.setString("setup_gamepad_vitual_mode", "MODE M");
                                                                        context.showRestartDialog();
                                                                        return null;
                                                                    }
                                                                },
                                                                new Callable<String>() {
                                                                    public String call() throws Exception {
                                                                        finishDownload(context, listener, profileName, applicationName);
                                                                        return null;
                                                                    }
                                                                },
                                                                "dialog_gamepad_high_compat", context);
                                                    }
                                                });
                                            }
                                            // Leaves the worker here; in the dialog case the
                                            // profile is saved later from the decline callback on
                                            // the main looper.
                                            return;
                                        }
                                    }

                                    // For gamepad replies that need no dialog, the profile is set
                                    // up and saved on the main looper.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            finishDownload(context, listener, profileName, applicationName);
                                        }
                                    });
                                } else {
                                    // This package is not added to failedPackages, so a later
                                    // automatic request asks the server again.
                                    Toasts.showToastMessage(context.getString(R.string.profile_download_failed_no_gamepad,
                                            applicationName));
                                    listener.onStart();
                                }

                                // Returning still runs the finally block, so downloading is
                                // cleared even though completion may happen later on the main
                                // looper.
                                return;
                            } else {
                                // The three remaining fixed replies each apply a built-in
                                // ProfileSetup preset and save it as the server profile instead of
                                // using file contents.
                                if (response.equals("0_preprofile=TOUCHMOUSE")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            ProfileSetup.setupHybridPointer(context);
                                            ProfileStore.saveProfile(profileName, context, true);
                                            context.refreshDeviceList();
                                            listener.onStop();

                                            Toasts.showToastWithDuration(context.getString(R.string.profile_download_success,
                                                    applicationName), Toast.LENGTH_SHORT);
                                        }
                                    });
                                    return;
                                } else if (response.equals("0_preprofile=MOUSE")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            ProfileSetup.setupMouse(context);
                                            ProfileStore.saveProfile(profileName, context, true);
                                            listener.onStop();

                                            Toasts.showToastWithDuration(context.getString(R.string.profile_download_success,
                                                    applicationName), Toast.LENGTH_SHORT);
                                        }
                                    });
                                    return;
                                } else if (response.equals("0_preprofile=CAN_REMAP")) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            ProfileSetup.setupKeyMode(context);
                                            ProfileStore.saveProfile(profileName, context, true);
                                            listener.onStop();

                                            Toasts.showToastWithDuration(
                                                    context.getString(R.string.profile_download_success_can_remap, applicationName),
                                                    Toast.LENGTH_SHORT);
                                        }
                                    });
                                    return;
                                } else {
                                    // Any other non-empty body is taken as the profile's file
                                    // contents, stored verbatim under the name ProfileStore
                                    // derives from profileName.
                                    if (response.length() > 0) {
                                        final String fileName = ProfileStore.profileFileName(profileName);
                                        final FileOutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                                        // The body is re-encoded as UTF-8 bytes before being
                                        // copied into app-private storage.
                                        final InputStream stream = new ByteArrayInputStream(response.getBytes("UTF8"));
                                        StreamUtils.copyStream(stream, output);
                                        Thread.sleep(500);

                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                // Automatic downloads confirm with a short toast;
                                                // manual ones show a dialog.
                                                if (auto) {
                                                    Toasts.showToastWithDuration(context.getString(R.string.profile_download_success,
                                                            applicationName), Toast.LENGTH_SHORT);
                                                } else {
                                                    Dialogs.showProfileDownload(context.getString(R.string.profile_download_success_noauto,
                                                            applicationName), context);
                                                }

                                                context.refreshDeviceList();
                                                listener.onStop();
                                            }
                                        });
                                    } else {
                                        // An empty body is a failure: automatic requests also add
                                        // the package to failedPackages so they are not retried,
                                        // while manual requests only show a dialog.
                                        if (auto) {
                                            Toasts.showToastMessage(context.getString(R.string.profile_download_failed_auto_empty,
                                                    applicationName));
                                            failedPackages.add(packageName);
                                        } else {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                public void run() {
                                                    Dialogs.showProfileDownload(context.getString(R.string.profile_download_failed_empty,
                                                            applicationName), context);
                                                }
                                            });
                                        }

                                        listener.onStart();
                                    }
                                }
                            }
                        } catch (SocketTimeoutException exception) {
                            Toasts.showToastMessage(context.getString(R.string.profile_download_failed_timeout, applicationName));
                            listener.onStart();
                        } catch (Exception exception) {
                            failedPackages.add(packageName);
                            Toasts.showToastMessage(context.getString(R.string.profile_download_failed_error, applicationName,
                                    exception.getMessage()));
                            new StringBuilder("download ").append(exception.getMessage());
                            listener.onStart();
                        } finally {
                            // Runs on every exit from the worker, including the early returns, so
                            // the next request is not blocked.
                            client.getConnectionManager().shutdown();
                            downloading = false;
                        }
                    }
                };

                new Thread(r).start();
            }
        }
    }

    /**
     * True only when the mapper reports at least one device and device 0's mode name is
     * "TORROLIX"; comparing from the constant side returns false for a null name.
     */
    public static boolean isTorrolixConnected(KeyMapperService context) {
        return context.mapper.getDeviceCount() > 0 && "TORROLIX".equals(context.mapper.getModeName(0));
    }

    /**
     * Called on the main looper, both from the worker's posted runnable and from the dialog's
     * decline callback; onStop follows the save and refresh so the listener sees the new profile.
     */
    public static void finishDownload(KeyMapperService context, StateListener listener, String profileName, String applicationName) {
        ProfileSetup.setupGamepad(context);
        ProfileStore.saveProfile(profileName, context, true);
        context.refreshDeviceList();
        listener.onStop();
        Toasts.showToastWithDuration(context.getString(R.string.profile_download_success, applicationName), Toast.LENGTH_SHORT);
    }
}
