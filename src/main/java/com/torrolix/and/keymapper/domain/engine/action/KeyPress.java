/*
 * Turns touches on the input into key events for one key code. Each touched update sends the key
 * with the current X axis value. The first untouched update after a press sends it once with the
 * resting value, start. The axis range comes from the mapping's definition for the key, falling
 * back to the default axis, and is loaded again when the input is replaced.
 */
package com.torrolix.and.keymapper.domain.engine.action;

import com.torrolix.and.keymapper.domain.input.Axis;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.InputSource2;

public class KeyPress extends BaseEngine {
    private static final String TAG = KeyPress.class.getSimpleName();
    private boolean wasPressed;
    private int start;
    private int keyCode;
    private char keyChar;

    public KeyPress(AxisCode axisCode, InputSource2 mapping, InputSource context, char keyChar) {
        super(mapping, context);
        keyCode = axisCode.code;
        this.keyChar = keyChar;
        loadKeyDefinition(axisCode);
    }

	@Override
	public final boolean isSticky() {
		return false;
	}

	@Override
    public boolean update() {
        boolean active = context.isTouched();
        // wasPressed limits release to one call, on the first untouched update after a press.
        if (active || wasPressed) {
            wasPressed = active;
            if (active) {
                int dx = context.getX();
                mapping.fireKey(keyCode, dx, keyChar);
            } else {
                release();
            }
        }
        return active;
    }

    @Override
    public final void setInput(InputSource input) {
        super.setInput(input);
        // This runs after super.setInput, so setUpAxes inside loadKeyDefinition configures the new
        // input rather than the old one.
        loadKeyDefinition(AxisCode.fromCode(keyCode));
    }

    private void loadKeyDefinition(AxisCode axisCode) {
        Axis definition = mapping.getAxis(axisCode);
        if (definition == null) {
            definition = mapping.getAxis(AxisCode.DEFAULT);
        }
        int min = definition.getMin();
        int max = definition.getMax();
        // A non-inverted range is shifted to begin at 0, so -32..32 becomes 0..64 with start 0. An
        // inverted range keeps its values, so start is its own minimum.
        if (!definition.inverted) {
            int offset = 0 - min;
            min += offset;
            max += offset;
        }
        start = min;
        context.setUpAxes(min, max, false, min, max, false, true, true);
    }

	@Override
	public final void onEnter() {
		
	}

    @Override
    public final void release() {
        mapping.fireKey(keyCode, start, keyChar);
    }
}
