package com.torrolix.and.keymapper.domain.engine.action;

import android.content.Context;

import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.ui.dialog.SupportDialog;

/**
 * RepeatKeyAction without the autofire feature: past a usage limit shared by every instance, input
 * is ignored and the product dialog is offered, at growing intervals.
 */
public class AutofireRepeatKeyAction extends RepeatKeyAction {
    /**
     * Static, so updates from every instance add to one count. Only updates that return true add.
     */
    private static int count = 0;
    private static int threshold = 3500;
    private static int warningInterval = 60000;
    private boolean warned;
    private long lastWarning;
    private Context context2;

    public AutofireRepeatKeyAction(int keyCode, int speed, InputSource2 mapping, InputSource context, char tag, Context context2) {
        super(keyCode, speed, mapping, context, tag);
        this.context2 = context2;
    }

    @Override
    public final boolean update() {
        boolean pressed = false;
        if (count > threshold) {
            if (!warned) {
                warned = true;
                if (System.currentTimeMillis() - lastWarning > warningInterval) {
                    lastWarning = System.currentTimeMillis();
                    warningInterval += 10000;
                    SupportDialog.show("product_tincorekeymapper_autofire", null, context2);
                }
            }
            release();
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
