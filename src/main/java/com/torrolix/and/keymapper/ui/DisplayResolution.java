/*
 * Changes the display density, size and overscan through root shell commands and puts them back
 * afterwards. setResolution checks the values and chooses the size order from the device's natural
 * orientation. It runs the commands, records the new values in AppSettings and then asks the user
 * to confirm within confirmSeconds. A shell error, a reset, a cancel or the timeout each lead to
 * resetResolutionOverscan. runResetCommands clears the same two settings keys that setResolution
 * writes, and toggleServiceState reapplies the key mapping profile when the context is the
 * KeyMapperService.
 */
package com.torrolix.and.keymapper.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.support.CommandCallback;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.dialog.Dialogs;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DisplayResolution
{
    private static final String TAG = DisplayResolution.class.getSimpleName();

    /**
     * Seconds the confirmation dialog may stay open before the timer reverts the change; the same
     * value is shown in the confirmation message.
     */
    protected static int confirmSeconds = 10;

    /**
     * Below API level 18 the am display-* form is used, otherwise wm; each helper returns the
     * prefix with a trailing space so the argument can be appended directly.
     */
    private static String densityCommand()
    {
        return (Build.VERSION.SDK_INT < 18 ? "am display-density " : "wm density ");
    }

    private static String sizeCommand()
    {
        return (Build.VERSION.SDK_INT < 18 ? "am display-size " : "wm size ");
    }

    private static String overscanCommand()
    {
        return (Build.VERSION.SDK_INT < 18 ? "am display-overscan " : "wm overscan ");
    }

    /**
     * Resets only what AppSettings records as changed and never calls toggleServiceState
     * afterwards.
     */
    public static void resetResolution(Context context)
    {
        boolean enableServiceAfter = false;
        boolean serviceRestored = false;
        boolean forceReset = false;
        runResetCommands(context, serviceRestored, enableServiceAfter, forceReset);
    }

    /**
     * Resets density, size and overscan whatever is recorded, then passes enableServiceAfter to
     * toggleServiceState as its serviceRestored argument; every failure or rejection path in
     * setResolution ends here.
     */
    public static void resetResolutionOverscan(Context context, boolean enableServiceAfter)
    {
        boolean serviceRestored = true;
        boolean forceReset = true;
        runResetCommands(context, serviceRestored, enableServiceAfter, forceReset);
    }

    private static void runResetCommands(final Context context, final boolean serviceRestored, final boolean enableServiceAfter, boolean forceReset)
    {
        List<String> command = new ArrayList<String>();

        // Always the first entry, so a list longer than one means at least one reset command was
        // added.
        command.add("export LD_LIBRARY_PATH=/system/lib");

        boolean hasScreenResolutionSet = AppSettings.hasScreenResolutionSet();
        boolean hasScreenOverscanSet = AppSettings.hasScreenOverscanSet();

        // With forceReset, density and size are reset even when no resolution was recorded.
        if (hasScreenResolutionSet || forceReset)
        {
            command.add(densityCommand() + "reset");
            command.add(sizeCommand() + "reset");
        }

        if (hasScreenOverscanSet || forceReset)
        {
            command.add(overscanCommand() + "reset");
        }

        // If nothing is recorded and forceReset is false, only the export is present: no toast, no
        // shell run, the settings are left alone and the profile is not reapplied.
        if (command.size() > 1)
        {
            Toasts.showToast(R.string.resolution_reset_toast);

            RootShell.runCommands(command, new CommandCallback()
            {
                @Override
                public void onError()
                {
                    Toasts.showToastMessage("TKM Reset resolution failed");
                }

                @Override
                public void onComplete(boolean error, StringBuilder output)
                {
                    // Both flags are removed on completion whatever the error argument holds; only
                    // onError skips this step.
                    AppSettings.removeSetting("setup_flag_screen_resolution");
                    AppSettings.removeSetting("setup_flag_screen_overscan");

                    UiUtil.resetCache();

                    // serviceRestored is false when called from resetResolution, so only the
                    // overscan variant touches the profile.
                    if (serviceRestored)
                    {
                        toggleServiceState(enableServiceAfter, context);
                    }
                }
            });
        }
    }

    /**
     * Accepts dpi from 100 up to 649 and a size of at least 320 by 200, with no upper size limit;
     * for example 1280x720 at 240 passes, while the same size at 650 fails.
     */
    public static boolean isValidResolution(int realWidth, int realHeight, int dpi)
    {
        return ((dpi >= 100) && (dpi < 650) && (realWidth >= 320) && (realHeight >= 200));
    }

    /**
     * Width and height may arrive in either order; the orientation check below decides the order
     * sent, and reverse flips that choice. serviceRestored is handed on to every reset and to
     * toggleServiceState on accept.
     */
    public static void setResolution(final int realWidth, final int realHeight, final int dpi, boolean reverse, int overscanTop, int overscanBottom, int overscanLeft, int overscanRight, final Context context, final boolean serviceRestored)
    {
        if (isValidResolution(realWidth, realHeight, dpi))
        {
            List<String> command = new ArrayList<String>();

            command.add("export LD_LIBRARY_PATH=/system/lib");

            command.add(densityCommand() + dpi);

            // A stored natural orientation wins; without one, the physical full-screen size
            // decides: wider than tall means landscape, otherwise portrait.
            int deviceNaturalOrientation = AppSettings.getInt("setup_device_natural_orientation", Configuration.ORIENTATION_UNDEFINED);

            if (deviceNaturalOrientation == Configuration.ORIENTATION_UNDEFINED)
            {
                Point deviceDimensionsPhysical = UiUtil.getFullScreenNativeDimensions(false, context);

                deviceNaturalOrientation = (deviceDimensionsPhysical.x > deviceDimensionsPhysical.y ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
            }

            // Example: on a landscape device a request of 720x1280 swaps to "1280x720" so the size
            // follows the natural orientation, and reverse keeps 720x1280; on a portrait device
            // 1280x720 becomes 720x1280. Equal width and height take the else branch.
            if (((deviceNaturalOrientation == Configuration.ORIENTATION_LANDSCAPE) && (realWidth < realHeight)) || ((deviceNaturalOrientation == Configuration.ORIENTATION_PORTRAIT) && (realWidth > realHeight)))
            {
                if (reverse)
                {
                    command.add(sizeCommand() + realWidth + "x" + realHeight);
                }
                else
                {
                    command.add(sizeCommand() + realHeight + "x" + realWidth);
                }
            }
            else
            {
                if (reverse)
                {
                    command.add(sizeCommand() + realHeight + "x" + realWidth);
                }
                else
                {
                    command.add(sizeCommand() + realWidth + "x" + realHeight);
                }
            }

            // The order is left,top,right,bottom, unlike the parameter order: top 20, bottom 40,
            // left 10, right 30 gives "10,20,30,40".
            final String overscan = overscanLeft + "," + overscanTop + "," + overscanRight + "," + overscanBottom;

            // The same flag decides below whether the overscan setting is saved, so an unchanged
            // overscan is neither sent nor rewritten.
            final boolean updateOverscan = AppSettings.isOverscanChanged(overscan);

            if (updateOverscan)
            {
                command.add(overscanCommand() + overscan);
            }

            Toasts.showToastMessage(context.getString(R.string.resolution_set_toast, realWidth, realHeight, dpi));

            RootShell.runCommands(command, new CommandCallback()
            {
                @Override
                public void onError()
                {
                    // A shell failure reverts everything through the forced reset.
                    resetResolutionOverscan(context, serviceRestored);
                }

                @Override
                public void onComplete(boolean error, StringBuilder output)
                {
                    // Stored as "WxH dpi", e.g. "1280x720 240", using the arguments as passed, not
                    // the order chosen for the command.
                    AppSettings.setString("setup_flag_screen_resolution", realWidth + "x" + realHeight + " " + dpi);
                    if (updateOverscan)
                    {
                        AppSettings.setString("setup_flag_screen_overscan", overscan);
                    }

                    UiUtil.resetCache();

                    // Confirm after layout/resolution change
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setIcon(R.drawable.logo);
                    builder.setTitle(R.string.setup_screen_resolution);
                    builder.setMessage(context.getString(R.string.resolution_set_confirm, confirmSeconds));
                    // Cancelling (back key or touch outside) counts as rejection and reverts.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            resetResolutionOverscan(context, serviceRestored);
                        }
                    });

                    // Accept keeps the new display values and only reapplies the profile.
                    builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            toggleServiceState(serviceRestored, context);
                        }
                    });

                    builder.setNegativeButton(R.string.general_reset, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            resetResolutionOverscan(context, serviceRestored);
                        }
                    });

                    // Single-use timer: it fires once after confirmSeconds and then cancels
                    // itself.
                    final Timer timer = new Timer();

                    // Posted to the main looper so the dialog is built and shown on the UI thread,
                    // whatever thread runs onComplete.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final Dialog dialog = Dialogs.showBuilder(builder, true);

                            timer.schedule(new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    // If the user already answered, the dialog is gone and the
                                    // timeout does nothing; dismiss() does not fire the cancel
                                    // listener, so this path resets once.
                                    if (dialog.isShowing())
                                    {
                                        dialog.dismiss();

                                        resetResolutionOverscan(context, serviceRestored);
                                    }
                                    timer.cancel();
                                }
                            }, confirmSeconds * 1000);

                        }
                    });
                }
            });
        }
        else
        {
            // Invalid values only show a toast; no command runs and no setting changes.
            Toasts.showToastMessage(context.getString(R.string.resolution_set_invalid_toast, realWidth, realHeight, dpi));
        }
    }

    /**
     * Acts only when the context is the KeyMapperService: true applies the auto profile for the
     * selected profile name, false sets that name again as the input profile.
     */
    public static void toggleServiceState(boolean serviceRestored, Context context)
    {
        if (context instanceof KeyMapperService)
        {
            KeyMapperService service = (KeyMapperService) context;
            String selectedInputProfileName = service.getSelectedProfile();

            if (serviceRestored)
            {
                service.applyAutoProfile(selectedInputProfileName);
            }
            else
            {
                service.setInputProfile(selectedInputProfileName);
            }
        }
    }


}
