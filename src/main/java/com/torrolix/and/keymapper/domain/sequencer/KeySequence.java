/*
 * Keeps a key sequence as text made of key-name and value pairs, and builds from it a linked chain
 * of SequenceStep objects, with currentStep as the cursor into that chain. parseConfig is the only
 * place that rebuilds the chain and sets inputController. It must therefore run after the text
 * changes and before refresh or resetState. As a list item and input source, the object reports
 * activity only from the public value field, and bindView lets the user replace the text through
 * an editor dialog.
 */
package com.torrolix.and.keymapper.domain.sequencer;

import android.content.Context;
import android.widget.TextView;

import com.torrolix.and.keymapper.domain.ListItemView;
import com.torrolix.and.keymapper.domain.engine.action.Control;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.ui.dialog.SequenceEditorDialog;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

public class KeySequence implements ListItemView, InputSource {
    private static final String TAG = KeySequence.class.getSimpleName();
    private int minValue;
    private int maxValue;
    /**
     * Any value above zero reads as active in isTouched, touchedFlag and getAbsX; this class only
     * reads the field.
     */
    public int value;

    public String configText;
    private SequenceStep firstStep;
    public SequenceStep currentStep;
    private Control inputController;

    @Override
    public final boolean isInverted() {
        return false;
    }

    @Override
    public final int touchedFlag() {
        return isTouched() ? 1 : 0;
    }

    @Override
    public final CharSequence getSummary() {
        return "Configure [CLICK TO]";
    }

    @Override
    public final String getKey() {
        return configText;
    }

    @Override
    public final int getAbsX() {
        // A positive value reports maxValue, which after an inverted setUpAxes holds minF, so the
        // indicator never shows partial levels.
        return value > 0 ? maxValue : 0;
    }

    @Override
    public final int getAbsY() {
        return 0;
    }

    @Override
    public final int getX() {
        return getAbsX();
    }

    @Override
    public final int getY() {
        return getAbsY();
    }

    @Override
    public final int getOrientation() {
        return 0;
    }

    @Override
    public final float getNormalizedX() {
        return value;
    }

    @Override
    public final float getNormalizedY() {
        return 0;
    }

    @Override
    public final int getOffsetX() {
        return value;
    }

    @Override
    public final int getOffsetY() {
        return 0;
    }

    @Override
    public final CharSequence getLabel() {
        return configText;
    }

    @Override
    public final void bindView(final KeyMapperComponent item, TextView view, final Context context) {
        final TextView fView = view;
        // Opens the editor seeded with the current text. The callback stores the result
        // upper-cased with Locale.ROOT and refreshes the view from item.getCaption(), but leaves
        // the step chain unchanged.
        SequenceEditorDialog.show(configText, new SequenceEditorDialog.SequenceCallback() {
            public final void onSequence(String sequenceString) {
                KeySequence.this.configText = sequenceString.toUpperCase(Locale.ROOT);
                fView.setText(item.getCaption());
            }
        }, context);
    }

    @Override
    public final boolean isTouched() {
        return value > 0;
    }

    @Override
    public final boolean isSecondary() {
        return false;
    }

    @Override
    public final boolean isSelected() {
        return configText != null && configText.length() != 0;
    }

    public void refresh() {
        inputController.getState();
    }

    public void resetState() {
        inputController.getState();
    }

    @Override
    public final void reset() {
        currentStep = firstStep;
    }

    @Override
    public final void setLabel(String text) {
        configText = text;
    }

    /**
     * Tokens are split on commas and spaces and taken in key, value pairs. For example, "A,1 B,0"
     * gives step A with value 1 linked to step B with value 0, and returns true. Empty text builds
     * no steps and returns false. Null text, an odd token count, a non-numeric value, or a key
     * name that KeyCode.valueOf cannot resolve all end in the catch and return false without
     * calling reset.
     */
    public final boolean parseConfig(Control c) {
        firstStep = null;
        inputController = c;
        try {
            StringTokenizer st = new StringTokenizer(configText, ", ");
            while (st.hasMoreElements()) {
                String kcs = st.nextToken();
                String vs = st.nextToken();
                SequenceStep sequenceStep = new SequenceStep();
                sequenceStep.keyCode = KeyCode.valueOf(kcs.trim()).code;
                sequenceStep.value = Integer.parseInt(vs.trim());
                if (firstStep == null) {
                    firstStep = sequenceStep;
                }
                if (currentStep != null) {
                    currentStep.next = sequenceStep;
                }
                currentStep = sequenceStep;
            }
            reset();
            return currentStep != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void setUpAxes(int minF, int maxF, boolean inverted2, int maxRev, int maxEv, boolean isAbs, boolean isKey, boolean isSw) {
        // Inverted ranges swap the bounds, so getAbsX reports minF when active.
        if (inverted2) {
            minValue = maxF;
            maxValue = minF;
        } else {
            minValue = minF;
            maxValue = maxF;
        }
    }

    public String toString() {
        return this.getClass().getSimpleName() + "[" + configText + ", val=" + value + ",, active=" + isTouched() + "]";
    }

    /**
     * Collects only the distinct key names and skips each value token; for example, "A,1 A,0 B,1"
     * yields A and B in no set order. An exception stops parsing but keeps the keys already added.
     * Null text gives an empty set, because the StringTokenizer constructor throws.
     */
    public static Set<KeyCode> parseKeys(String configText) {
        Set<KeyCode> keys = new HashSet<KeyCode>();
        try {
            StringTokenizer st = new StringTokenizer(configText, ", ");
            while (st.hasMoreElements()) {
                String kcs = st.nextToken();
                st.nextToken();
                KeyCode key = KeyCode.valueOf(kcs.trim());
                if (key != null) {
                    keys.add(key);
                }
            }
        } catch (Exception e) {
        }
        return keys;
    }

}
