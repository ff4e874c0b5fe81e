/*
 * Wraps RelativeAxis with a usage cap. Each update that forwards a non-zero delta raises a counter
 * shared by every instance of this class. Once that counter exceeds threshold, updates return
 * false and clear the active state instead of forwarding.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import android.content.Context;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

public class RelativeAxisWithWarning extends RelativeAxis {
    private static final String TAG = RelativeAxisWithWarning.class.getSimpleName();

    private int warningInterval = 60000;
    private long lastWarningTime;

    /**
     * This counter is separate from the one in AxisStickWithWarning; with threshold 3500, 3501
     * forwarding updates pass before blocking starts.
     */
    private static int stickCount = 0;
    private static int threshold = 3500;
    private boolean warned;
    private Context context;

    public RelativeAxisWithWarning(boolean invertedX, boolean invertedY, boolean swapAxes, InputSource2 input, InputSource mapping, Context context) {
        super(invertedX, invertedY, swapAxes, input, mapping);
        this.context = context;
    }

    @Override
    public final boolean update() {
        boolean result;
        // Once the shared event count passes the threshold, input is no longer forwarded and the product dialog is offered
        if (stickCount > threshold) {
            result = false;
            // Only one dialog attempt is made per instance, and a lastWarningTime of zero lets
            // that attempt pass the interval check.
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
