package com.torrolix.and.keymapper;

/**
 * Colours of the on-screen controls (DecoratedButton), taken from the Theme palette: normal,
 * pressed, active (secondary) and jammed (tertiary) states, and the stick deflection marker.
 */
public final class ThemeColors {
    public static int getFillColor() {
        return Theme.getOverlayColor();
    }

    public static int getPressedFillColor() {
        return Theme.getSelectedColor();
    }

    public static int getSecondaryFillColor() {
        return Theme.getAccentColor();
    }

    public static int getStrokeColor() {
        return Theme.getBorderColor();
    }

    public static int getPressedStrokeColor() {
        return Theme.getTextColor();
    }

    public static int getSecondaryStrokeColor() {
        return Theme.getAccentColor();
    }

    public static int getTertiaryStrokeColor() {
        return Theme.getErrorColor();
    }

    public static int getOffsetMarkerColor() {
        return Theme.getAccentColor();
    }
}
