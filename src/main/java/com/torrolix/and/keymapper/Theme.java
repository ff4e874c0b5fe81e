package com.torrolix.and.keymapper;

import android.graphics.Color;
import android.os.Environment;

@SuppressWarnings({"UnusedDeclaration"})
public final class Theme {
    public static int pollDelay = 100;
    // Resolved once when the class loads. The trailing slash lets shareDir append its folder name
    // directly.
    public static final String appDir = Environment.getExternalStorageDirectory().getPath() + "/com_torrolix_keymapper/";
    public static final String shareDir = appDir + "share/";

    static int defaultIndex = 5;

    // Colors
    static int colorNormal = Color.argb(0x7D, 0x32, 0x32, 0x32);
    private final static int overlayColorDark = Color.argb(0x7D, 0x64, 0x64, 0x64);
    private final static int borderColorDark = Color.argb(0x8D, 0xA4, 0xA4, 0xA4);
    // With transparency off, the background, overlay and border are fully transparent (alpha 0).
    private final static int backgroundColorLight = Color.argb(0x00, 0x00, 0x00, 0x00);
    private final static int overlayColorLight = Color.argb(0x00, 0x00, 0x00, 0x00);
    private final static int borderColorLight = Color.argb(0x00, 0x00, 0x00, 0x00);
    private final static int textColorDark = Color.argb(0x7D, 0x32, 0x32, 0x32);
    private final static int textColorLight = Color.argb(0xFF, 0x50, 0x50, 0x50);
    // Reuses textColorDark, which must stay declared above. Static fields initialise in source
    // order, and a qualified forward reference would read 0 here.
    private final static int iconColorDark = Theme.textColorDark;
    private final static int iconColorLight = Color.argb(0xFF, 0x75, 0x75, 0x75);
    private final static int hintColorDark = Theme.textColorDark;
    private final static int hintColorLight = Color.argb(0xFF, 0xA0, 0xA0, 0xA0);
    private final static int errorColorDark = Color.argb(0xFF, 0xFF, 0x00, 0x00);
    private final static int errorColorLight = Theme.errorColorDark;
    private final static int selectedColorDark = Color.argb(0x60, 0xFF, 0xFF, 0xFF);
    private final static int selectedColorLight = Color.argb(0xFF, 0xC0, 0xC0, 0xC0);
    private final static int accentColorDark = Color.argb(0xFF, 0x33, 0xB5, 0xE5);
    private final static int accentColorLight = Color.argb(0xFF, 0x33, 0xB5, 0xE5);

    // Same values as sensitivityTable entries 1 to 15.
    public final static int[] sensitivityLevels = {1, 2, 3, 4, 5, 7, 9, 11, 13, 15, 18, 21, 24, 27, 30};
    public static final int defaultSensitivity = 15;
    // Holds 27 entries, indexes 0 to 26. The step size grows from 1 to 7 (5 to 7 at index 6, 85 to
    // 92 at the end), so higher settings change faster.
    public final static int sensitivityTable[] = new int[]{
        /* 0 */ 0, 1, 2, 3, 4, 5, 7, 9, 11, 13, 15, 18, 21, 24, 27,
        /* 15 */ 30, 34, 38, 43, 48, 53, 59, 65, 71, 78, 85, 92};
    public final static int maxSensitivity = 27;

    // Every getter reads the flag on each call, so a toggle applies from the next lookup.
    // Transparency on selects the dark set.
    public static int getBackgroundColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.colorNormal : Theme.backgroundColorLight);
    }

    public static int getOverlayColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.overlayColorDark : Theme.overlayColorLight);
    }

    public static int getBorderColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.borderColorDark : Theme.borderColorLight);
    }

    public static int getTextColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.textColorDark : Theme.textColorLight);
    }

    public static int getIconColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.iconColorDark : Theme.iconColorLight);
    }

    public static int getHintColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.hintColorDark : Theme.hintColorLight);
    }

    public static int getErrorColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.errorColorDark : Theme.errorColorLight);
    }

    public static int getAccentColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.accentColorDark : Theme.accentColorLight);
    }

    public static int getSelectedColor() {
        return ((KeyMapperService.uiTransparencyEnabled) ? Theme.selectedColorDark : Theme.selectedColorLight);
    }

}
