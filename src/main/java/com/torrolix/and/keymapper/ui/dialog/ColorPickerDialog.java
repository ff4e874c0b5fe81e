/*
 * Shows a color picker dialog on the main thread and reports a color back through the listener's a
 * method. On Apply it reports the picker's current color; on Cancel or back it reports the
 * starting color. The static shown flag blocks a second dialog until one of the three handlers
 * clears it, so every exit path must reset it.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.ui.ColorPickerView;

public final class ColorPickerDialog {

    /**
     * Set before the post, so calls made before the runnable runs are also dropped rather than
     * queuing a second dialog.
     */
    static boolean shown;

    public static void show(final int color, final ColorPickerView.a listener, final Context context) {
        if (!shown) {
            shown = true;
            // The views and the dialog are built inside the posted runnable because Android UI
            // objects must be created on the main thread; this lets show be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                public final void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    final ColorPickerView colorpickerview = new ColorPickerView(context);
                    colorpickerview.setAlphaSliderVisible(true);
                    colorpickerview.setAlphaSliderText("");
                    colorpickerview.setColor(color);
                    colorpickerview.setOnColorChangedListener(listener);
                    builder.setView(colorpickerview);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        public final void onCancel(DialogInterface dialoginterface) {
                            shown = false;
                            // Reports the starting color, not the picker's, so cancelling undoes
                            // whatever the picker may already have passed to the same listener.
                            listener.a(color);
                            dialoginterface.dismiss();
                        }

                    }).setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialoginterface, int i) {
                            shown = false;
                            listener.a(color);
                            dialoginterface.dismiss();
                        }


                    }).setPositiveButton(R.string.general_apply, new DialogInterface.OnClickListener() {

                        public final void onClick(DialogInterface dialoginterface, int i) {
                            try {
                                // The guard is cleared before the listener runs, so a throwing
                                // listener still frees it, and the finally block dismisses either
                                // way.
                                shown = false;
                                listener.a(colorpickerview.getColor());
                            } catch (Exception exception) {
                                // ignored
                            } finally {
                                dialoginterface.dismiss();
                            }
                        }


                    });
                    Dialogs.showDialog(builder.create(), true);
                }

            });
        }
    }

}
