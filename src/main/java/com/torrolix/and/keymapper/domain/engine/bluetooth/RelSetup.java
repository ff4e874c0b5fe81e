/*
 * Registers the relative axes of an input source and groups them into macros on the profile.
 * setupRelAxes fills the source's hat slots, either from a listed set of codes or with every known
 * code when noData is set, then has addRelPair join X/Y, RX/RY and Z/RZ. hasRelPair reports
 * whether an axis already belongs to one of those macros.
 */
package com.torrolix.and.keymapper.domain.engine.bluetooth;

import com.torrolix.and.keymapper.domain.input.Axis2;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.Macro;
import com.torrolix.and.keymapper.domain.input.RelAxis;

public final class RelSetup {

    /**
     * Returns early only when no list is given and noData is false. With noData set, any list is
     * ignored.
     */
    public static void setupRelAxes(InputSource2 inputSource, int[] relAxes, boolean noData) {
        if (relAxes == null && !noData) {
            return;
        }

        ////////////////////
        // Determine which relative axes are available
        if (!noData) {
            // Negative and unrecognised codes are skipped, and each kept code indexes the hats
            // array directly.
            for (int hatCode : relAxes) {
                if (hatCode >= 0) {
                    RelAxis relAxis = RelAxis.fromCode(hatCode);
                    if (relAxis != null) {
                        Axis2 axis = new Axis2(relAxis);
                        inputSource.getHats()[hatCode] = axis;
                    }
                }
            }
        } else {
            // Covers codes from 0 up to, but not including, REL_MAX's own code.
            for (int i = 0; i < RelAxis.REL_MAX.code; i++) {
                RelAxis relAxis = RelAxis.fromCode(i);
                if (relAxis != null) {
                    Axis2 axis = new Axis2(relAxis);
                    inputSource.getHats()[i] = axis;
                }
            }
        }

        addRelPair(RelAxis.REL_X, RelAxis.REL_Y, inputSource);
        addRelPair(RelAxis.REL_RX, RelAxis.REL_RY, inputSource);
        addRelPair(RelAxis.REL_Z, RelAxis.REL_RZ, inputSource);
    }

    /**
     * Adds a macro only when both axes are present. Unlike the absolute pairing, no existing-macro
     * check is made, so each call appends a new macro even for the same pair.
     */
    public static void addRelPair(RelAxis hat1, RelAxis hat2, InputSource2 inputSource) {
        Axis2 hat1Action = inputSource.getAxisState(hat1.code);
        Axis2 hat2Action = inputSource.getAxisState(hat2.code);
        if (hat1Action == null || hat2Action == null) {
            return;
        }

        Macro macro = new Macro(hat1Action, hat2Action);
        inputSource.getIdentity().getMacros().add(macro);
    }

    /**
     * Matches the axis by equals against both members of every macro, stopping at the first hit.
     */
    public static boolean hasRelPair(InputSource2 inputSource, Axis2 axis2) {
        boolean jointAny = false;
        for (Macro macro : inputSource.getIdentity().getMacros()) {
            boolean alreadyJointAbs1 = macro.first.equals(axis2) || macro.second.equals(axis2);
            if (alreadyJointAbs1) {
                jointAny = true;
                break;
            }
        }
        return jointAny;
    }
}
