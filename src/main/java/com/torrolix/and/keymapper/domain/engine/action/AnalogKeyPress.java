/*
 * Forwards key presses to the parent key press behaviour and counts, in one class-wide counter,
 * every update that reports a press. Once that counter passes the limit, update stops forwarding
 * and only clears the active flag. It may then show a support dialog, using the Android context
 * given at construction.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import android.content.Context;

import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

public class AnalogKeyPress extends KeyPress {
    private static final String TAG = AnalogKeyPress.class.getSimpleName();
    /**
     * Minimum milliseconds between dialogs, raised by 10000 after each one shown (60000, then
     * 70000, and so on); static, so every instance shares it.
     */
    private static int repeatThreshold = 60000;
    /**
     * Pressed updates summed over all instances; this class only ever increments it, so crossing
     * the limit is permanent for the process.
     */
    private static int count = 0;
    private static int delayThreshold = 6000;
    private boolean warned;
    private long lastWarning;
    private Context context2;

    public AnalogKeyPress(AxisCode code, InputSource2 mapping, InputSource context, Context context2, char keyChar) {
        super(code, mapping, context, keyChar);
        this.context2 = context2;
    }

    // Past the usage limit input is ignored and the product dialog is shown at growing intervals
    @Override
    public final boolean update() {
        boolean pressed = false;
        if (count > delayThreshold) {
            // warned is per instance and never cleared, and lastWarning starts at 0 so the
            // interval check passes on the first try; each instance therefore shows the dialog at
            // most once.
            if (!warned) {
                warned = true;
                if (System.currentTimeMillis() - lastWarning > repeatThreshold) {
                    lastWarning = System.currentTimeMillis();
                    repeatThreshold += 10000;
                    SupportDialog.show("product_tincorekeymapper_stick_analog", null, context2);
                }
            }
            resetActive();
        } else {
            pressed = super.update();
            if (pressed) {
                count++;
            }
        }
        return pressed;
    }
}
