/*
 * Edits a key sequence as comma-separated text, typed by hand or captured from hardware keys while
 * the dialog is open. The neutral button toggles capture through setCapturing. While capturing,
 * the dialog's key listener turns scan codes into KeyCode entries. Each entry is followed by " 1"
 * for a press and, unless ignore-up is checked, " 0" for a release. Accept hands the text to
 * SequenceCallback. All state is static and shared, guarded by shown.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torrolix.and.keymapper.R;
import com.torrolix.and.keymapper.domain.input.KeyCode;

public class SequenceEditorDialog {

    protected static boolean		capturing;
    private static boolean			ignoreUp;
    private static boolean			shown;
    private static KeyEvent			lastEvent;
    private static final String		TAG	= SequenceEditorDialog.class.getSimpleName();

    /**
     * Starting capture clears the text, reads ignore-up once and disables the field so captured
     * keys are not also typed into it. Resetting lastEvent lets the first key through.
     */
    public static void setCapturing(boolean enable, EditText edit, Button neutralButton, CheckBox ignoreUpCheck) {
        capturing = enable;
        if ( enable ) {
            edit.setText("");
            neutralButton.setText("Stop & Edit");
            ignoreUp = ignoreUpCheck.isChecked();
        } else {
            neutralButton.setText("Clear & Capture");
        }
        edit.setEnabled(!enable);

        lastEvent = null;
    }

    public static void show(String sequence, final SequenceCallback callback, final Context context) {
        if ( shown ) return;

        shown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Sequence editor");

        View view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.block_key_sequencer, null);
        builder.setView(view);

        final EditText edit = (EditText) view.findViewById(R.id.key_sequencer_edit);
        final CheckBox ignoreUpCheck = (CheckBox) view.findViewById(R.id.key_sequencer_ignore_up);
        edit.setText(sequence);

        // Not cancelable, so back and outside taps cannot close it. Only Cancel and Accept, which
        // both reset shown, close the dialog.
        builder.setMessage("Click on Clear & capture and type the sequence of keys").setCancelable(false);

        builder.setNegativeButton(R.string.general_cancel, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i) {
                shown = false;
                dialoginterface.dismiss();
            }

        }).setNeutralButton("Clear & Capture", new DialogInterface.OnClickListener() {

            // Empty here and replaced after show, so this button toggles capture instead of
            // closing the dialog.
            public final void onClick(DialogInterface dialoginterface, int i) {}

        }).setPositiveButton(R.string.general_accept, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i) {
                try {
                    callback.onSequence(String.valueOf(edit.getText()));
                } catch (Exception exception) {
                    Log.e(TAG, "Sequence callback failed", exception);
                } finally {
                    shown = false;
                    dialoginterface.dismiss();
                }
            }

        });

        AlertDialog alertdialog = Dialogs.showBuilder(builder, true);

        // -3 is AlertDialog.BUTTON_NEUTRAL.
        final Button button = alertdialog.getButton(-3);
        button.setOnClickListener(new View.OnClickListener() {

            public final void onClick(View view1) {
                setCapturing(!capturing, edit, button, ignoreUpCheck);
            }

        });

        alertdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public final boolean onKey(DialogInterface dialoginterface, int i, KeyEvent event) {
                // Once a key has been seen, auto-repeat events (repeat count above 0) are skipped.
                if (capturing && ((lastEvent == null) || (event.getRepeatCount() == 0))) {
                    KeyCode keycode = KeyCode.fromCode(event.getScanCode());

                    // An event is added unless it repeats the last event's scan code and action,
                    // and unknown scan codes are dropped. Example: holding a key and releasing it
                    // adds one press entry and then one release entry, not one per repeat.
                    if ((keycode != null) && ((lastEvent == null) || (lastEvent.getScanCode() != event.getScanCode())
                            || ((lastEvent.getScanCode() == event.getScanCode()) && (lastEvent.getAction() != (event.getAction()))))) {
                        lastEvent = event;

                        String s = String.valueOf(edit.getText()).trim();
                        if (s.length() > 0) s = s + ",";

                        s = s + keycode;

                        // Action 0 is KeyEvent.ACTION_DOWN. With ignore-up, a release adds nothing
                        // but is still stored as lastEvent, so pressing the same key again is
                        // recorded.
                        if (event.getAction() == 0) s = s + " 1";
                        else if (!ignoreUp) s = s + " 0";

                        edit.setText(s);
                    }
                }
                // Returning false leaves the key to normal dialog handling as well.
                return false;
            }
        });

        // Runs once after show to set the neutral label and enable the field, clearing capture
        // state left over from an earlier dialog.
        setCapturing(false, edit, button, ignoreUpCheck);
    }

    public interface SequenceCallback {

        void onSequence(String sequence);
    }

}
