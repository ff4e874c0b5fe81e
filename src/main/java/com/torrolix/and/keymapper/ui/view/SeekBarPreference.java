/*
 * A preference whose dialog shows a seek bar from 0 to 8. The bar is built anew in
 * onPrepareDialogBuilder each time the dialog opens and read back in onDialogClosed. The value is
 * persisted as a decimal string and saved only when the dialog closes positively.
 */
package com.torrolix.and.keymapper.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class SeekBarPreference extends DialogPreference {
    private SeekBar seekBar;

    /**
     * Kept from the constructor so that each dialog build can create its views.
     */
    private Context context;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(context);
        params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.setLayoutParams(params);
        layout.setMinimumWidth(400);
        layout.setPadding(20, 20, 20, 20);
        seekBar = new SeekBar(context);
        // Progress runs from 0 to 8, and SeekBar clamps any stored value outside that range.
        seekBar.setMax(8);
        seekBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bar opens at the stored value, 0 when none is stored.
        seekBar.setProgress(Integer.parseInt(getPersistedString("0")));
        layout.addView(seekBar);

        builder.setView(layout);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Stored as a string because the dialog reads it back with getPersistedString and
            // parseInt. A non-numeric stored string would make parseInt throw the next time the
            // dialog opens.
            persistString("" + seekBar.getProgress());
        }
    }
}
