/*
 * AnalogAction that stops working after a set number of touched updates. A static counter, shared
 * by all instances, rises on each update that reports a touch. Once it passes the threshold (4000,
 * or 1000 when the input is a ComponentGroup), update returns false and clears the active state
 * without delegating, and it may show a support dialog.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import android.content.Context;

import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.ComponentGroup;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

public class StickAnalogAction extends AnalogAction {

    private static final String TAG = StickAnalogAction.class.getSimpleName();
    private static int analogCount = 0;
    private static int notifyIntervalMs = 60000;
    private int analogThreshold = 4000;
    private boolean notified = false;
    private long lastNotifyTime = 0;
    private Context appContext;

    public StickAnalogAction(AxisCode x, AxisCode y, boolean invertX, boolean invertY, boolean swapAxes, InputSource2 mapping, InputSource dpad, Context appContext, char keyCode) {
        super(x, y, invertX, invertY, swapAxes, mapping, dpad, keyCode);
        this.appContext = appContext;
        if ((dpad != null) && (dpad instanceof ComponentGroup)) {
            analogThreshold = 1000;
        }
    }

    public final boolean update() {
        boolean result = false;
        if (analogCount > analogThreshold) {
            if (!(notified)) {
                notified = true;
                // lastNotifyTime starts at 0, so the first check passes. Each showing stretches
                // the shared interval by 10 s, from 60 s to 70 s, and notified limits each
                // instance to one attempt.
                if ((System.currentTimeMillis() - lastNotifyTime) > notifyIntervalMs) {
                    lastNotifyTime = System.currentTimeMillis();
                    notifyIntervalMs = notifyIntervalMs + 10000;

                    SupportDialog.show("product_tincorekeymapper_stick_analog", null, appContext);
                }
            }

            resetActive();
        } else {
            result = super.update();
            if (result) {
                analogCount++;
            }
        }
        return result;
    }
}
