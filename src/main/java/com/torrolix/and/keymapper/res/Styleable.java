package com.torrolix.and.keymapper.res;

import com.torrolix.and.keymapper.R;

/**
 * The styleable attribute sets read by the project's own views.
 */
public final class Styleable {
    public static final int[] SystemDialogSpinner = R.styleable.SystemDialogSpinner;
}
