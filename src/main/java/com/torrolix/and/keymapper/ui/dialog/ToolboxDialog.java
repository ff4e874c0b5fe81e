/*
 * Shows a toolbox menu of seven icon entries and routes a tap either to an action done here or to
 * another dialog that receives restoreState. restoreState comes from Dialogs.restartService when
 * the menu opens. Entries handled here pass it to Dialogs.restartServiceIf themselves, while the
 * other dialogs are given it for their own exits. The builder is assembled on the calling thread
 * and shown from the main looper.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.RootShell;
import com.torrolix.and.keymapper.ui.WallpaperHelper;
import com.torrolix.and.keymapper.ui.view.IconArrayAdapter;

public class ToolboxDialog {
  private static boolean showing;
  private static boolean restoreState;
  private static String tag = ToolboxDialog.class.getSimpleName();

  public static void show(final KeyMapperService service) {
    if (!showing) {
      showing = true;
      restoreState = Dialogs.restartService(service);
      final AlertDialog.Builder builder = new AlertDialog.Builder(service);
      builder.setIcon(R.drawable.logo);
      builder.setTitle(R.string.setup_toolbox);
      // Labels and icons are parallel arrays whose positions are the switch cases below; adding an
      // entry means growing both arrays and adding its case.
      String[] ar = new String[7];
      Integer[] ai = new Integer[7];
      int index = 0;
      ar[index] = service.getString(R.string.setup_editor);
      ai[index++] = R.drawable.ic_12_hardware_gamepad;
      ar[index] = service.getString(R.string.apps_launcher);
      ai[index++] = R.drawable.ic_action_play;
      ar[index] = service.getString(R.string.setup_screen_resolution);
      ai[index++] = R.drawable.ic_12_hardware_computer;
      ar[index] = service.getString(R.string.setup_screen_orientation);
      ai[index++] = R.drawable.ic_10_device_access_screen_rotation;
      ar[index] = service.getString(R.string.setup_screen_bars);
      ai[index++] = R.drawable.ic_9_av_full_screen;
      ar[index] = service.getString(R.string.setup_toggle_show_touches);
      ai[index++] = R.drawable.ic_2_action_settings;
      ar[index] = service.getString(R.string.setup_power);
      // This is the last slot, so index is not advanced.
      ai[index] = R.drawable.ic_lock_power_off;
      IconArrayAdapter adapter = new IconArrayAdapter(service, ar, ai);
      builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          switch (item) {
            case 0:
              Dialogs.restartServiceIf(restoreState, service);
              service.toggle(true, false);
              break;
            case 1:
              // Cases 1, 2, 3 and 6 hand restoreState on; for example, ResolutionDialog.show given
              // true keeps it without calling Dialogs.restartService again.
              AppLauncherDialog.showWithOverlay(service, restoreState);
              break;
            case 2:
              ResolutionDialog.show(service, restoreState);
              break;
            case 3:
              ScreenOrientationDialog.show(service, restoreState);
              break;
            case 4:
              WallpaperHelper.setSystemBarHidden(!WallpaperHelper.loadSystemBarHidden());
              Dialogs.restartServiceIf(restoreState, service);
              break;
            case 5:
              RootShell.toggleSetting("system", "show_touches", service);
              Dialogs.restartServiceIf(restoreState, service);
              break;
            case 6:
              PowerMenuDialog.show(service, restoreState);
              break;
            default:
              Dialogs.restartServiceIf(restoreState, service);
              break;
          }
          // Cleared after any item, including those that open another dialog, so the toolbox can
          // be reopened while that dialog is up.
          showing = false;
        }
      });
      // A back-cancel bypasses the item handler, so this listener clears the flag and applies
      // restoreState itself.
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showing = false;
          dialog.dismiss();
          Dialogs.restartServiceIf(restoreState, service);
        }
      });
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          Dialogs.showBuilder(builder, true);
        }
      });
    }
  }
}
