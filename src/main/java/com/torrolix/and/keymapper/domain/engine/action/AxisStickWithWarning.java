/*
 * Wraps AxisStick with a usage cap. Each update that reports active input raises a counter shared
 * by every instance of this class. Once that counter exceeds threshold, further updates return
 * false and clear the active state instead of forwarding motion.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import android.content.Context;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

public class AxisStickWithWarning extends AxisStick {
    private static final String TAG = AxisStickWithWarning.class.getSimpleName();


    private int warningInterval = 60000;
    private long lastWarningTime;

    /**
     * The counter is static, so all instances draw on one budget; with threshold 3500, 3501 active
     * updates pass before blocking starts.
     */
    private static int stickCount = 0;
    private static int threshold = 3500;
    private boolean warned;
    private Context context;

    public AxisStickWithWarning(boolean invertedX, boolean invertedY, boolean swapAxes, InputSource2 input, InputSource mapping, Context context) {
        super(invertedX, invertedY, swapAxes, input, mapping);
        this.context = context;
    }

    @Override
    public final boolean update() {
        boolean result;
        // Once the shared event count passes the threshold, input is no longer forwarded and the product dialog is offered
        if (stickCount > threshold) {
            result = false;
            // warned limits the dialog to one attempt per instance, and lastWarningTime starting
            // at zero lets that first attempt pass the interval check.
            if (!warned) {
                warned = true;
                if (System.currentTimeMillis() - lastWarningTime > warningInterval) {
                    lastWarningTime = System.currentTimeMillis();
                    warningInterval += 10000;
                    SupportDialog.show("product_tincorekeymapper_stick_orientation_sensor", null, context);
                }
            }
            resetActive();
        } else {
            result = super.update();
            if (result) {
                stickCount++;
            }

        }
        return result;
    }
}
