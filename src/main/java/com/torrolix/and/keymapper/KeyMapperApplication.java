/*
 * Application object that publishes itself through AppHolder and applies strict checks or crash
 * reporting, depending on whether the build is debuggable. It also holds the service connection
 * that the startup activity creates; releaseService unbinds and clears it, and isReady depends on
 * it.
 */
package com.torrolix.and.keymapper;

import android.app.Application;
import android.os.StrictMode;

import com.torrolix.and.keymapper.service.BoundServiceConnection;
import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.support.DeviceInfo;
import com.torrolix.and.util.DebugConfig;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * These report settings take effect only where ACRA.init runs below, which is in non-debuggable
 * builds.
 */
@ReportsCrashes(formKey = "", mode = ReportingInteractionMode.DIALOG, resToastText = R.string.crash_toast_text, resDialogText = R.string.crash_dialog_text, resDialogIcon = android.R.drawable.ic_dialog_info, resDialogTitle = R.string.crash_dialog_title, resDialogCommentPrompt = R.string.crash_dialog_comment_prompt, resDialogOkToast = R.string.crash_dialog_ok_toast,
        mailTo = "contact@vendor.example", customReportContent = { ReportField.USER_COMMENT, //
        ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField.DEVICE_FEATURES, //
        ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT })
public class KeyMapperApplication extends Application {
    final static String tag = KeyMapperApplication.class.getSimpleName();

    public BoundServiceConnection<KeyMapperService> serviceHolder;

    @Override
    public void onCreate() {
        // Set first, before super.onCreate and the calls below.
        AppHolder.application = this;
        super.onCreate();
        boolean debuggable = DeviceInfo.isDebuggable();
        if (debuggable) {
            // In debuggable builds, disk or network access on the main thread and leaked SQLite
            // objects end the process.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyDeath().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath().build());
        } else {
            // The following line triggers the initialization of ACRA
            ACRA.init(this);
            DebugConfig.debugEnabled = false;
            DebugConfig.verboseEnabled = false;
            DebugConfig.traceEnabled = false;
        }
        DeviceInfo.checkSignature(this);
    }

    @Override
    protected void finalize() throws Throwable {
        releaseService();
        // Only while it is still the one held: a newer application may have taken its place.
        if (AppHolder.application == this) AppHolder.application = null;
    }

    public final void releaseService() {
        if (serviceHolder != null) {
            serviceHolder.unbind(this);
            serviceHolder = null;
        }
    }

    public final boolean isReady() {
        // True while the application reference is set and a connection is held; releaseService
        // makes it false.
        return AppHolder.application != null && serviceHolder != null;
    }

    public static void exitProcess() {
        // Gives pending finalizers, including this class's unbinding finalize, a chance to run,
        // then exits with status 0.
        System.runFinalization();
        System.exit(0);
    }

}
