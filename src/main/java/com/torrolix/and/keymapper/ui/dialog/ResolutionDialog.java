/*
 * Presents a screen-resolution editor. show captures the current size and density, then on the
 * main thread builds a dialog with width, height, dpi and overscan fields, a preset spinner, and
 * keep-proportion, swap and fixed-dpi checkboxes. Spinner choices and proportional edits write
 * into the text fields while the static spinnerUpdating flag is held, so the field watchers do not
 * set one another off. Apply hands the values to DisplayResolution.setResolution and Reset to
 * resetResolutionOverscan, while Cancel and back-cancel pass restoreOnDismiss to
 * Dialogs.restartServiceIf. The static shown flag blocks a second dialog until one of those paths
 * clears it.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.DisplayResolution;
import com.torrolix.and.keymapper.ui.SystemDialogSpinner;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.Set;
import java.util.TreeSet;

public final class ResolutionDialog {
  // Set while fields are filled programmatically so the proportion listeners do not react
  static boolean spinnerUpdating;
  /**
   * True from show until Apply, Reset, Cancel or a back-cancel; while it is true, further show
   * calls do nothing.
   */
  static boolean shown;
  /**
   * Decided once per show and passed on by whichever exit path runs, so every button reports the
   * same value.
   */
  static boolean restoreOnDismiss;

  /**
   * Candidates go into a TreeSet, so they are ordered by ScreenMode's compareTo and equal modes
   * produced by several calls appear once. Each candidate call is made on the mode built from the
   * current size. Each entry becomes the text width, "x", height, a space, density, a space and
   * label, which onItemSelected parses back by reading only the first two spaces.
   */
  public static ArrayAdapter<String> createResolutionAdapter(final int width, final int height, final int dpi, boolean dpiFixed, KeyMapperService service) {
    final Set<ScreenMode> resolutions = new TreeSet<ScreenMode>();
    ScreenMode modeCurrent = new ScreenMode(width, height, dpi, "*");
    modeCurrent.addScaledCandidates(width, dpiFixed, resolutions, "*");
    modeCurrent.addCandidates(2560, 1600, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(1920, 1080, dpiFixed, resolutions, "DW");
    modeCurrent.addCandidates(1600, 900, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(1366, 768, dpiFixed, resolutions, "DW");
    modeCurrent.addCandidates(1280, 800, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(1280, 768, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(1280, 720, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(1024, 768, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(960, 640, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(960, 540, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(854, 480, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(800, 600, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(800, 400, dpiFixed, resolutions, "DW");
    modeCurrent.addCandidates(640, 480, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(640, 400, dpiFixed, resolutions, "DW");
    modeCurrent.addCandidates(480, 320, dpiFixed, resolutions, "D");
    modeCurrent.addCandidates(480, 272, dpiFixed, resolutions, "DW(PSP)");
    modeCurrent.addScaledCandidates(1920, dpiFixed, resolutions, "S");
    modeCurrent.addScaledCandidates(1600, dpiFixed, resolutions, "S");
    modeCurrent.addScaledCandidates(1280, dpiFixed, resolutions, "S");
    modeCurrent.addScaledCandidates(1024, dpiFixed, resolutions, "S");
    modeCurrent.addScaledCandidates(800, dpiFixed, resolutions, "S");
    modeCurrent.addScaledCandidates(640, dpiFixed, resolutions, "S");
    modeCurrent.addScaledCandidates(480, dpiFixed, resolutions, "S");
    ArrayAdapter<String> adapter = new ArrayAdapter<String>(service, android.R.layout.simple_spinner_dropdown_item);
    // Placed ahead of the sorted modes so position 0 always restores the captured screen values.
    adapter.add("CURRENT");
    for (ScreenMode screenMode : resolutions) {
      adapter.add(screenMode.width + "x" + screenMode.height + " " + screenMode.density + " " + screenMode.label);
    }
    return adapter;
  }

  public static void show(final KeyMapperService service, boolean restoreOnDismiss1) {
    if (!shown) {
      shown = true;
      // When the flag passed in is true it is kept and Dialogs.restartService is not called; when
      // false, restartService is called here and its result becomes restoreOnDismiss.
      if (restoreOnDismiss1) {
        restoreOnDismiss = true;
      } else {
        restoreOnDismiss = Dialogs.restartService(service);
      }
      // Read before posting; these captured values are the base for CURRENT, for the candidate
      // list and for every proportion calculation, so edited values never become the new base.
      final Point point = UiUtil.getScreenSize(false, service);
      final int width = point.x;
      final int height = point.y;
      final int density = UiUtil.getDisplayMetrics(service).densityDpi;
      // The dialog is built and shown on the main thread whichever thread calls show.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          final AlertDialog.Builder builder = new AlertDialog.Builder(service);
          builder.setIcon(R.drawable.logo);
          builder.setTitle(R.string.setup_screen_resolution);
          LayoutInflater inflater = (LayoutInflater) service.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          final View layout = inflater.inflate(R.layout.block_resolution_change, null);
          builder.setView(layout);
          final EditText textWidth = (EditText) layout.findViewById(R.id.resolution_width);
          final EditText textHeight = (EditText) layout.findViewById(R.id.resolution_height);
          final EditText textDpi = (EditText) layout.findViewById(R.id.resolution_dpi);
          final EditText textTop = (EditText) layout.findViewById(R.id.resolution_overscan_top);
          final EditText textBottom = (EditText) layout.findViewById(R.id.resolution_overscan_bottom);
          final EditText textLeft = (EditText) layout.findViewById(R.id.resolution_overscan_left);
          final EditText textRight = (EditText) layout.findViewById(R.id.resolution_overscan_right);
          final CheckBox ckKeepProportion = (CheckBox) layout.findViewById(R.id.resolution_keep_proportion);
          final CheckBox ckSwap = (CheckBox) layout.findViewById(R.id.resolution_swap);
          final CheckBox ckDpiFix = (CheckBox) layout.findViewById(R.id.resolution_dpi_fix);
          // The swap choice carries over between dialogs because Apply stores it under the same
          // key read here.
          ckSwap.setChecked(AppSettings.getBoolean2("setup_resolution_swap", false));
          final SystemDialogSpinner resolutionSpinner = (SystemDialogSpinner) layout.findViewById(R.id.resolution_pre);
          resolutionSpinner.titleResId = R.string.setup_screen_resolution;
          resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
              String res = (String) arg0.getItemAtPosition(arg2);
              // Held across the three field writes, so the watchers skip their proportion
              // recalculation and the preset values land unchanged.
              ResolutionDialog.spinnerUpdating = true;
              if ("CURRENT".equals(res)) {
                UiUtil.setViewValueInteger(textWidth, Integer.valueOf(width));
                UiUtil.setViewValueInteger(textHeight, Integer.valueOf(height));
                UiUtil.setViewValueInteger(textDpi, Integer.valueOf(density));
              } else {
                // For "1280x720 213 D" the width is the text before "x" (1280), the height runs
                // from after "x" to the first space (720), and the dpi lies between the first and
                // second spaces (213).
                textWidth.setText(res.substring(0, res.indexOf("x")));
                int sindex = res.indexOf(" ");
                textHeight.setText(res.substring(res.indexOf("x") + 1, sindex));
                int eindex = res.indexOf(" ", sindex + 1);
                textDpi.setText(res.substring(sindex + 1, eindex));
              }
              ResolutionDialog.spinnerUpdating = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
          });
          resolutionSpinner.setAdapter(createResolutionAdapter(width, height, density, ckDpiFix.isChecked(), service));
          ckDpiFix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
              // Toggling fixed dpi rebuilds the preset list for the new mode and locks the dpi
              // field while it is fixed. It also refills the field with the captured density under
              // the guard flag, so no watcher rescales width or height.
              resolutionSpinner.setAdapter(createResolutionAdapter(width, height, density, arg1, service));
              textDpi.setEnabled(!arg1);
              if (arg1) {
                ResolutionDialog.spinnerUpdating = true;
                UiUtil.setViewValueInteger(textDpi, Integer.valueOf(density));
                ResolutionDialog.spinnerUpdating = false;
              }
            }
          });
          textWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              // Acts only with keep-proportion on, outside programmatic updates and for non-blank
              // text; clearing the field leaves the other fields unchanged.
              if (ckKeepProportion.isChecked() && !ResolutionDialog.spinnerUpdating && s.toString().trim().length() > 0) {
                // Set before writing the height so that the height watcher, fired by setText, does
                // not scale the width back; finally always resets it.
                ResolutionDialog.spinnerUpdating = true;
                try {
                  // The ratio is taken against the captured screen width: on a 1920x1080 screen at
                  // 320 dpi, typing 1280 gives fp 0.667, height 720 and, unless dpi is fixed, dpi
                  // 213.
                  double fp = Double.valueOf(s.toString()) / width;
                  textHeight.setText(String.valueOf(Math.round(height * fp)));
                  if (ckDpiFix.isChecked()) {
                    UiUtil.setViewValueInteger(textDpi, Integer.valueOf(density));
                  } else {
                    textDpi.setText(String.valueOf(Math.round(fp * density)));
                  }
                } catch (Exception e) {
                  // Reached when the text does not parse as a number; the other fields keep their
                  // previous values.
                  String tag = Dialogs.TAG;
                } finally {
                  ResolutionDialog.spinnerUpdating = false;
                }
              }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
          });
          textHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              // Mirrors the width watcher but scales from the captured height: on a 1920x1080
              // screen, typing 720 gives fp 0.667 and width 1280.
              if (ckKeepProportion.isChecked() && !ResolutionDialog.spinnerUpdating && s.toString().trim().length() > 0) {
                ResolutionDialog.spinnerUpdating = true;
                try {
                  double fp = Double.valueOf(s.toString()) / height;
                  textWidth.setText(String.valueOf(Math.round(width * fp)));
                  if (ckDpiFix.isChecked()) {
                    UiUtil.setViewValueInteger(textDpi, Integer.valueOf(density));
                  } else {
                    textDpi.setText(String.valueOf(Math.round(fp * density)));
                  }
                } catch (Exception e) {
                  String tag = Dialogs.TAG;
                } finally {
                  ResolutionDialog.spinnerUpdating = false;
                }
              }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
          });
          textDpi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              // Skipped when dpi is fixed, since the field then holds the captured density and is
              // disabled.
              if (ckKeepProportion.isChecked() && !ResolutionDialog.spinnerUpdating && s.toString().trim().length() > 0 && !ckDpiFix.isChecked()) {
                ResolutionDialog.spinnerUpdating = true;
                try {
                  // Scales both dimensions by the dpi ratio: at 320 dpi on 1920x1080, entering 240
                  // gives fp 0.75, width 1440 and height 810.
                  double fp = Double.valueOf(s.toString()) / density;
                  textWidth.setText(String.valueOf(Math.round(width * fp)));
                  textHeight.setText(String.valueOf(Math.round(fp * height)));
                } catch (Exception e) {
                  String tag = Dialogs.TAG;
                } finally {
                  ResolutionDialog.spinnerUpdating = false;
                }
              }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
          });
          // Back or outside-touch cancel takes the same steps as the Cancel button, so the restore
          // call and the shown reset happen there too.
          builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              dialog.dismiss();
              Dialogs.restartServiceIf(restoreOnDismiss, service);
              shown = false;
            }
          });
          builder.setPositiveButton(R.string.general_apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Any field read as null is passed to setResolution as 0, for sizes and overscan
              // alike.
              Integer w = UiUtil.getViewValueAsInteger(textWidth);
              Integer h = UiUtil.getViewValueAsInteger(textHeight);
              Integer d = UiUtil.getViewValueAsInteger(textDpi);
              Integer top = UiUtil.getViewValueAsInteger(textTop);
              Integer bottom = UiUtil.getViewValueAsInteger(textBottom);
              Integer left = UiUtil.getViewValueAsInteger(textLeft);
              Integer right = UiUtil.getViewValueAsInteger(textRight);
              // Stored before applying so the next dialog opens with the same swap choice.
              AppSettings.setBoolean("setup_resolution_swap", ckSwap.isChecked());
              // Apply does not call Dialogs.restartServiceIf itself; restoreOnDismiss goes to
              // setResolution instead.
              DisplayResolution.setResolution(w != null ? w : 0, h != null ? h : 0, d != null ? d : 0, ckSwap.isChecked(), top != null ? top : 0, bottom != null ? bottom : 0,
                  left != null ? left : 0, right != null ? right : 0, service, restoreOnDismiss);
              shown = false;
            }
          });
          builder.setNeutralButton(R.string.general_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Reset likewise passes restoreOnDismiss on rather than calling restartServiceIf
              // here.
              DisplayResolution.resetResolutionOverscan(service, restoreOnDismiss);
              shown = false;
            }
          });
          builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              Dialogs.restartServiceIf(restoreOnDismiss, service);
              shown = false;
            }
          });
          Dialogs.showBuilder(builder, true);
        }
      });
    }
  }

}
