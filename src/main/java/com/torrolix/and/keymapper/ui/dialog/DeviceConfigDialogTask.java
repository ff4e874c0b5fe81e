/*
 * When run, builds and shows the per-device settings dialog with five checkboxes: exclusive
 * access, X and Y inversion, XY swap and orientation switching. For settable devices, each box is
 * loaded from AppSettings. Every toggle is written back at once under a key made of a fixed prefix
 * plus the device label. For other devices the five options are hidden. Cancel and Accept both
 * clear the static InputDeviceDialog.shown guard.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.SettableDevice;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.Locale;

public final class DeviceConfigDialogTask implements Runnable {

    /**
     * Serves both as the dialog context and as the source of the layout inflater.
     */
    final KeyMapperService	service;

    final InputSource2		device;
    final InputDeviceDialog	inputDeviceDialog;

    public DeviceConfigDialogTask( InputDeviceDialog inputDeviceDialog, KeyMapperService service, InputSource2 device ) {
        this.inputDeviceDialog = inputDeviceDialog;
        this.service = service;
        this.device = device;
    }

    /* touch */
    private CheckBox	exclusiveCheck;

    /**
     * The check box fields are filled anew on every run from the freshly inflated view, so they
     * only refer to the latest dialog.
     */
    private CheckBox	xInvertCheck;
    private CheckBox	yInvertCheck;
    private CheckBox	swapXyCheck;
    private CheckBox	orientationCheck;

    public final void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(service);

        // Uppercasing with Locale.US keeps the title independent of the device locale, such as the
        // Turkish dotless i. A null name gives an empty title.
        builder.setTitle(device.getDeviceName() != null ? device.getDeviceName().toUpperCase(Locale.US) : "");
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public final void onCancel(DialogInterface dialoginterface) {
                dialoginterface.dismiss();
                InputDeviceDialog.shown = false;
            }

        });

        // "layout_inflater" is the Context.LAYOUT_INFLATER_SERVICE name.
        View view = ( (LayoutInflater) service.getSystemService("layout_inflater")).inflate(R.layout.block_input_device_wrapper, null);
        builder.setView(view);

        exclusiveCheck = (CheckBox) view.findViewById(R.id.input_device_touch_exclusive_access_allowed);
        xInvertCheck = (CheckBox) view.findViewById(R.id.input_device_touch_x_invert);
        yInvertCheck = (CheckBox) view.findViewById(R.id.input_device_touch_y_invert);
        swapXyCheck = (CheckBox) view.findViewById(R.id.input_device_touch_swap_xy);
        orientationCheck = (CheckBox) view.findViewById(R.id.input_device_touch_switch_orientation);

        // The device is used through its KernelInputDevice type from here on. Its label keys every
        // setting, so two devices with the same label share their settings.
        if ( device instanceof SettableDevice ) {
            final KernelInputDevice kernelDevice;
            kernelDevice = (KernelInputDevice) device;
            exclusiveCheck.setChecked(AppSettings.isExclusiveAccessAllowed(kernelDevice));
            exclusiveCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                    // Example: a label "event3" gives the key
                    // "setup_exclusive_access_allowed_event3". Unlike the other boxes, this one
                    // also changes kernelDevice.enabled right away instead of only persisting the
                    // value.
                    AppSettings.setBoolean("setup_exclusive_access_allowed_" + kernelDevice.getLabel(), flag);
                    kernelDevice.enabled = flag;
                }


            });
            // Each box is set before its listener is attached, so loading the saved value does not
            // write it back to settings.
            xInvertCheck.setChecked(AppSettings.isInvertX((SettableDevice) kernelDevice));
            xInvertCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                    AppSettings.setBoolean("setup_in_invert_x_" + kernelDevice.getLabel(), flag);
                }

            });
            yInvertCheck.setChecked(AppSettings.isInvertY(kernelDevice));
            yInvertCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                    AppSettings.setBoolean("setup_in_invert_y_" + kernelDevice.getLabel(), flag);
                }


            });
            swapXyCheck.setChecked(AppSettings.isSwapXY(kernelDevice));
            swapXyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                    AppSettings.setBoolean("setup_in_swap_xy_" + kernelDevice.getLabel(), flag);
                }

            });

            orientationCheck.setChecked(AppSettings.isSwitchOrientation(kernelDevice));
            orientationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                    AppSettings.setBoolean("setup_in_switch_orientation_" + kernelDevice.getLabel(), flag);
                }

            });

        } else {
            // Devices that are not settable keep no per-device options here, so all five are
            // hidden and no listeners are attached.
            UiUtil.hideParentView(exclusiveCheck);
            UiUtil.hideParentView(xInvertCheck);
            UiUtil.hideParentView(yInvertCheck);
            UiUtil.hideParentView(swapXyCheck);
            UiUtil.hideParentView(orientationCheck);
        }

        // AlertDialog dismisses itself after a standard button click, so this handler only resets
        // the guard.
        builder.setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i) {
                InputDeviceDialog.shown = false;
            }


        });

        Dialogs.showBuilder(builder, true);
    }

}
