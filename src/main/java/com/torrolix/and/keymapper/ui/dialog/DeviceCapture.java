/*
 * Runs a step-by-step capture wizard in a full-screen system dialog. For each of the 26 control
 * names, it shows a text area that appendText fills with lines posted from other code, and it
 * stores the trimmed text for each control as the user moves between steps. State lives in static
 * fields shared by show, render and appendText. The capturing flag blocks a second wizard, and a
 * null captureView makes appendText drop lines. On the last step, the non-empty entries are
 * assembled into a report and passed to Mailer; if there are none, a toast says nothing was
 * captured.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrolix.and.keymapper.EngineController;
import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.engine.device.usb.driver.RawReportDriver;
import com.torrolix.and.keymapper.support.Mailer;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members, so the open dialog and its progress live in the fields below rather
 * than in an instance.
 */
public final class DeviceCapture {
    /**
     * Control names in step order. Index i here pairs with index i in capturedValues, and render
     * takes the title label from this list.
     */
    static final List<String> buttonNames = new ArrayList<>();
    /**
     * Holds one entry per name and is reset to empty strings by show. An entry that is still empty
     * means that control is left out of the report.
     */
    static final List<CharSequence> capturedValues = new ArrayList<>();
    /**
     * Current step, from 0 to buttonNames.size() - 1. Next and Prev move it, and render shows the
     * name and stored text at this index.
     */
    static int captureIndex;
    /**
     * True while a capture dialog is open. It is cleared on cancel and after the last step is
     * sent.
     */
    static boolean capturing;
    /**
     * The dialog's text area. appendText writes into it only while it is non-null, and cancelling
     * the dialog sets it back to null.
     */
    static TextView captureView;

    static {
        buttonNames.add("DPAD UP");
        buttonNames.add("DPAD DOWN");
        buttonNames.add("DPAD LEFT");
        buttonNames.add("DPAD RIGHT");
        buttonNames.add("BTN A");
        buttonNames.add("BTN B");
        buttonNames.add("BTN C");
        buttonNames.add("BTN X");
        buttonNames.add("BTN Y");
        buttonNames.add("BTN Z");
        buttonNames.add("BTN L1");
        buttonNames.add("BTN L2");
        buttonNames.add("BTN R1");
        buttonNames.add("BTN R2");
        buttonNames.add("BTN THUMB LEFT");
        buttonNames.add("BTN THUMB RIGHT");
        buttonNames.add("BTN SELECT");
        buttonNames.add("BTN START");
        buttonNames.add("LEFT ANALOG UP");
        buttonNames.add("LEFT ANALOG DOWN");
        buttonNames.add("LEFT ANALOG LEFT");
        buttonNames.add("LEFT ANALOG RIGHT");
        buttonNames.add("RIGHT ANALOG UP");
        buttonNames.add("RIGHT ANALOG DOWN");
        buttonNames.add("RIGHT ANALOG LEFT");
        buttonNames.add("RIGHT ANALOG RIGHT");
    }

    public static void show(KeyMapperService serviceContext) {
        // A second call while a capture is open returns without touching the shared state.
        if (capturing) return;
        captureIndex = 0;
        capturedValues.clear();

        // Filling the list with one empty string per name lets every later set(index, ...)
        // succeed, since set on a shorter list would throw.
        for (int i = 0; i < buttonNames.size(); i++) {
            capturedValues.add("");
        }

        capturing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(serviceContext);
        builder.setTitle("Data capture");

        TextView header = new TextView(serviceContext);
        header.setPadding(5, 5, 5, 10);

        captureView = new TextView(serviceContext);
        // The text area is given the display height in pixels, so the scrollable content is at
        // least one screen tall.
        captureView.setHeight(UiUtil.getDisplayMetrics(serviceContext).heightPixels);
        captureView.setPadding(5, 0, 5, 0);


        LinearLayout linearLayout = new LinearLayout(serviceContext);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(header);
        linearLayout.addView(captureView);

        final ScrollView scrollView = new ScrollView(serviceContext);
        scrollView.addView(linearLayout);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        builder.setView(scrollView);

        builder.setCancelable(true);
        // Button handlers are replaced after showing so that clicks do not close the dialog
        builder //
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       // Clearing captureView turns later appendText calls into no-ops, and
                       // clearing capturing lets show start a new capture.
                       DeviceCapture.captureView = null;
                       capturing = false;
                   }
               }) //
               .setNegativeButton(R.string.general_clear, new DialogInterface.OnClickListener() {
                   // These listeners are left empty, but the builder still needs one per button so
                   // that getButton returns a view once the dialog is shown.
                   public void onClick(DialogInterface dialog, int which) {
                   }
               }) //
               .setNeutralButton(R.string.general_prev, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                   }
               }) //
               .setPositiveButton(R.string.general_next, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                   }
               });

        // The dialog is shown as a system alert window. Only after this call does getButton return
        // the buttons that are rewired below.
        final AlertDialog dialog = Dialogs.showBuilder(builder, true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Every step but the last saves its text and advances. With 26 names, indices
                    // 0 to 24 advance and index 25 sends.
                    if (captureIndex < (buttonNames.size() - 1)) {
                        CharSequence text = captureView.getText();
                        // The text is trimmed, so a step holding only whitespace counts as empty
                        // and is left out of the report.
                        capturedValues.set(captureIndex, text.toString().trim());
                        captureIndex++;
                    } else {
                        CharSequence text = captureView.getText();
                        capturedValues.set(captureIndex, text.toString().trim());

                        // The last step saves its text, then closes the dialog and clears
                        // capturing before it builds the report.
                        dialog.dismiss();
                        capturing = false;


                        final StringBuilder result = new StringBuilder();
                        for (int i = 0; i < buttonNames.size(); i++) {
                            String name = buttonNames.get(i);
                            CharSequence capturedData = capturedValues.get(i);

                            // Only controls with captured text appear, each written as an Id line,
                            // its data and a dashed separator.
                            if (capturedData.length() > 0) {
                                result.append("\nId: ").append(name).append("\n");
                                result.append(capturedData).append("\n");
                                result.append("----------------------------------------\n");
                            }
                        }

                        // The placeholder heading is prepended only when at least one control has
                        // data. The subject is made unique by the current time in milliseconds.
                        if (result.length() > 0) {
                            result.insert(0, "*** DESCRIBE HERE MODEL OF GAMEPAD, URL, ETC... *** .\n\n");
                            Mailer.sendEmailWithAttachments("device capture #" + System.currentTimeMillis(), result, serviceContext);
                        } else {
                            Toasts.showToastMessage("Device capture empty. Do nothing.");
                        }
                    }

                    // Redraws the title, header, text and button state for the step now in
                    // captureIndex.
                    render(dialog, captureView, header, serviceContext.engine);
                } catch (Exception e) {
                    Toasts.showToastMessage("Device capture failed: " + e.getMessage());
                }
            }
        });


        dialog.getButton(Dialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Prev saves the current text before stepping back, so returning to this step
                    // later shows it again. At step 0 it does nothing.
                    if (captureIndex > 0) {
                        CharSequence text = captureView.getText();
                        capturedValues.set(captureIndex, text.toString().trim());
                        captureIndex--;
                        render(dialog, captureView, header, serviceContext.engine);
                    }
                } catch (Exception e) {
                }
            }
        });

        dialog.getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clear empties only the stored value for the current step, and render then copies
                // that empty value into the text area.
                capturedValues.set(captureIndex, "");
                render(dialog, captureView, header, serviceContext.engine);
            }
        });


        // The window attributes are copied, set to fill the screen both ways and written back once
        // the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        dialog.getWindow().setAttributes(lp);

        // The first render shows step 1 with Prev disabled.
        render(dialog, captureView, header, serviceContext.engine);
    }

    /**
     * Redraws the dialog for captureIndex from the static state. It sets the title with a 1-based
     * counter, the header with instructions and the driver names from engine.deviceEventManager,
     * the text from capturedValues, and the enabled state and labels of the buttons.
     */
    protected static void render(DialogInterface dialog, TextView contentView, TextView headerView, EngineController engine) {
        AlertDialog dialogBuilder = (AlertDialog) dialog;
        // For example, captureIndex 4 gives "Data capture (5/26)   [BTN A]".
        dialogBuilder.setTitle("Data capture (" + (captureIndex + 1) + "/" + buttonNames.size() + ")" + "   [" + buttonNames.get(captureIndex) + "]");

        StringBuilder headerText = new StringBuilder();
        headerText.append("Navigate with prev and next to find the button. Click the button or move the dpad and release only once. You will see some data if everything is fine. Clear to redo and skip clear if button not present.\n");
        headerText.append("Keep movement precise!\n");

        headerText.append("Found devices:\n");
        List<RawReportDriver> rawDevices = engine.deviceEventManager.getDevices();
        // An empty device list is shown as a warning line rather than as an empty section.
        if (rawDevices.size() == 0) {
            headerText.append("\t\tNO DEVICES FOUND!\n");
        } else {
            for (RawReportDriver rawDevice : rawDevices) {
                headerText.append("\t\t").append(rawDevice.getName()).append("\n");
            }
        }
        headerView.setText(headerText);

        // Replaces whatever appendText had added with the value stored for this step.
        contentView.setText(capturedValues.get(captureIndex));

        Button buttonAccept = dialogBuilder.getButton(DialogInterface.BUTTON_POSITIVE);
        Button buttonBack = dialogBuilder.getButton(DialogInterface.BUTTON_NEUTRAL);

        // Step 0 disables Prev and shows Next. The last step enables Prev and relabels the
        // positive button to send. Every other step shows Next with Prev enabled.
        if (captureIndex <= 0) {
            buttonBack.setEnabled(false);
            buttonAccept.setText(R.string.general_next);
        } else if (captureIndex >= (buttonNames.size() - 1)) {
            buttonBack.setEnabled(true);
            buttonAccept.setText(R.string.general_send);
        } else {
            buttonBack.setEnabled(true);
            buttonAccept.setText(R.string.general_next);
        }
    }

    /**
     * May be called from any thread. The update is posted to the main looper because views may
     * only be changed there. The posted task reads captureView again, since the dialog may have
     * been cancelled before the task runs.
     */
    public static void appendText(final String line) {
        if (captureView != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    TextView view = captureView;
                    if (view == null) return;
                    CharSequence text = view.getText();
                    // Each line is trimmed and appended after a newline, so the text starts with a
                    // newline when it was empty.
                    view.setText(text + "\n" + line.trim());
                }
            });
        }
    }
}
