/*
 * Shows one app launcher dialog at a time from the service and starts the app the user picks.
 * showWithOverlay guards with launcherShown and lists launchable apps, with running packages
 * first. On a pick or a cancel it calls Dialogs.restartServiceIf with the launcherOnTop value
 * recorded when the dialog opened, then clears the guard.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;

import java.util.List;

public class AppLauncherDialog
{
    /**
     * Set when the dialog opens and cleared only by the item click and cancel handlers; while
     * true, further calls do nothing.
     */
    private static boolean launcherShown = false;
    /**
     * True without any call when overlay is requested, otherwise the result of
     * Dialogs.restartService; read back when the dialog closes.
     */
    private static boolean launcherOnTop;

    protected static final String TAG = AppLauncherDialog.class.getSimpleName();

    public static void show(final KeyMapperService service)
    {
        showWithOverlay(service, false);
    }

    public static void showWithOverlay(final KeyMapperService service, boolean overlay)
    {
        if (!launcherShown)
        {
            launcherShown = true;

            if (overlay)
            {
                launcherOnTop = true;
            }
            else
            {
                launcherOnTop = Dialogs.restartService(service);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(service);

            builder.setIcon(R.drawable.logo);
            builder.setTitle(R.string.apps_launcher);

            final PackageManager packageManager = service.getPackageManager();
            ActivityManager activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
            final List<ApplicationInfo> apps = AppListAdapter.getLaunchableApps(packageManager);
            // Running packages come from at most ten tasks; they sort first and are marked in the
            // adapter.
            List<String> runningPackages = AppListAdapter.getRunningPackages(activityManager.getRunningTasks(10));

            AppListAdapter.sortApps(apps, runningPackages, packageManager);

            builder.setAdapter(new AppListAdapter(service, apps, runningPackages), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Dialogs.restartServiceIf(launcherOnTop, service);

                    // Cleared before the launch attempt, so a failed launch still lets the
                    // launcher open again.
                    launcherShown = false;

                    try
                    {
                        // A package with no launch intent or a failed start is caught and only
                        // logged.
                        Intent intent = packageManager.getLaunchIntentForPackage(apps.get(which).packageName);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        service.startActivity(intent);
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "Cannot launch ", e);
                    }

                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialog.dismiss();

                    Dialogs.restartServiceIf(launcherOnTop, service);

                    launcherShown = false;
                }
            });

            // Shown through the main looper so the dialog appears on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Dialogs.showBuilder(builder, true);
                }
            });
        }

    }
}
