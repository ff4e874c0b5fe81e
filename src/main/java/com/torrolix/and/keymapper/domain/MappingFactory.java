/*
 * Creates the building blocks of a key mapping: a color per mapping, a hidden on-screen button, a
 * new component with default sizes, a copy of a component under new names, and coordinates written
 * into a component. A setting chooses whether colors come from a hash of the key or from a fixed
 * twelve-color palette.
 */
package com.torrolix.and.keymapper.domain;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.torrolix.and.keymapper.domain.input.DeviceFilter;
import com.torrolix.and.keymapper.domain.input.InputSource;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.strategy.StrategyCode;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.DecoratedButton;
import com.torrolix.and.keymapper.ui.Decoration;
import com.torrolix.and.keymapper.ui.UiUtil;

public final class MappingFactory {

    private static final int PALETTE_1 = Color.argb(255, 51, 181, 229);
    private static final int PALETTE_2 = Color.argb(255, 51, 229, 181);
    private static final int PALETTE_3 = Color.argb(255, 181, 51, 229);
    private static final int PALETTE_4 = Color.argb(255, 181, 229, 51);
    private static final int PALETTE_5 = Color.argb(255, 229, 181, 51);
    private static final int PALETTE_6 = Color.argb(255, 229, 51, 181);
    private static final int PALETTE_7 = Color.argb(255, 119, 37, 229);
    private static final int PALETTE_8 = Color.argb(255, 119, 229, 37);
    private static final int PALETTE_9 = Color.argb(255, 37, 119, 229);
    private static final int PALETTE_10 = Color.argb(255, 37, 229, 119);
    private static final int PALETTE_11 = Color.argb(255, 229, 37, 119);
    private static final int PALETTE_12 = Color.argb(255, 229, 119, 37);
    public static final int[] PALETTE = {PALETTE_1, PALETTE_2, PALETTE_3, PALETTE_4, PALETTE_5, PALETTE_6, PALETTE_7, PALETTE_8, PALETTE_9, PALETTE_10, PALETTE_11, PALETTE_12};


    /**
     * With the "ui_" setting on (default true), the color depends only on key; otherwise it
     * depends only on index and cycles through PALETTE, so index 13 gives PALETTE_2.
     */
    public static int colorFor(String key, int index) {
        if (AppSettings.getBoolean2("ui_", true)) {
            // Color derived from the key's hash, lightened when too dark
            int h = 7;
            for (int i = 0; i < key.length(); i++) {
                // Overflow wraps around in int arithmetic; for example, key "a" gives h = 7*31 +
                // 97 = 314 (0x13A).
                h = h * 31 + key.charAt(i);
            }

            // Masking before shifting keeps each channel in 0..255 even when h is negative; for
            // 0x13A this gives r=0, g=1, b=58.
            int r = (0xff0000 & h) >> 16;
            int g = (0x00ff00 & h) >> 8;
            int b = 0x0000ff & h;
            int avg = (r + g + b) / 3;

            int MAX_DELTA = 150;
            // Dark colors are lifted so the average reaches at least 150: for r=0, g=1, b=58 the
            // average is 19, each channel gains 131, and the result is (131, 132, 189).
            if (avg < MAX_DELTA) {
                int d = MAX_DELTA - avg;
                r = Math.min(255, r + d);
                g = Math.min(255, g + d);
                b = Math.min(255, b + d);
            }

            return Color.argb(255, r, g, b);
        } else {
            return PALETTE[index % PALETTE.length];
        }
    }

    public static DecoratedButton createButton(String name, int opacity, Decoration decoration, boolean fontDimmed, int fontSize, boolean portraitShape, Context context) {
        // The button starts hidden (GONE), not focusable and with a transparent background, so a
        // caller must make it visible; each button gets a fresh id from UiUtil.nextId().
        DecoratedButton key = new DecoratedButton(name, opacity, decoration, fontDimmed, fontSize, portraitShape, context);
        key.setFocusable(false);
        key.setFocusableInTouchMode(false);
        key.setBackgroundColor(Color.TRANSPARENT);
        key.setId(UiUtil.nextId());
        key.setVisibility(View.GONE);
        return key;
    }

    public static KeyMapperComponent createMapping(String name, String function, String displayName, KeyCode key, DeviceFilter touchState, StrategyCode clickMode, int colorKey, boolean locked, InputSource binding) {
        KeyMapperComponent keyMapping = new KeyMapperComponent(null);
        keyMapping.locked = locked;
        keyMapping.name = name;
        keyMapping.keyLabel = function;
        keyMapping.clickMode = clickMode;
        keyMapping.touchState = touchState;
        keyMapping.stick = false;
        keyMapping.label = name;
        keyMapping.displayName = displayName;
        keyMapping.index = 24;
        keyMapping.panel = Decoration.PLAIN;
        keyMapping.layer = 48;
        keyMapping.column = 48;
        // A null key becomes KeyCode.DUMMY, so the next line never calls toString on null.
        keyMapping.device = key == null ? KeyCode.DUMMY : key;
        keyMapping.setKeyCode(keyMapping.device.toString());
        keyMapping.minValue = 25;
        keyMapping.cornerSize = keyMapping.minValue;
        keyMapping.rangeEnd = 1;
        keyMapping.deadZone = keyMapping.rangeEnd;
        keyMapping.maxValue = 10;
        keyMapping.setOpacity(keyMapping.maxValue);
        keyMapping.invertAxis = true;
        // offsetX and offsetY read maxOpacity and minOpacity after setOpacity has run, so they
        // take whatever values the component holds at this point.
        keyMapping.offsetX = keyMapping.maxOpacity;
        keyMapping.offsetY = keyMapping.minOpacity;
        keyMapping.keyColor = colorKey;
        keyMapping.binding = binding;
        return keyMapping;
    }

    public static KeyMapperComponent copyMapping(String baseName, String function, String postFix, String ids, Decoration panel, String name, DeviceFilter keyFilter, StrategyCode clickMode, int colorKey, boolean locked, KeyMapperComponent source4) {
        // Unlike createMapping, this does not set fields such as the key code and sizes, which
        // come from whatever the constructor takes from source4; name and keyLabel get postFix
        // appended, so "btn" + "_2" gives "btn_2".
        KeyMapperComponent t = new KeyMapperComponent(source4);
        t.locked = locked;
        t.name = baseName + postFix;
        t.keyLabel = function + postFix;
        t.clickMode = clickMode;
        t.touchState = keyFilter;
        t.stick = false;
        t.label = name;
        t.displayName = ids;
        t.index = 24;
        t.panel = panel;
        t.layer = 48;
        t.column = 48;
        t.keyColor = colorKey;
        return t;
    }

    public static void setPosition(int portraitX, int portraitY, KeyMapperComponent key) {
        // The same x and y are written both to posX/posY and to row/textColor, matching what
        // TouchPositions.applyPosition writes with landscape on; backgroundColor is set to 100.
        key.posX = portraitX;
        key.posY = portraitY;
        key.row = portraitX;
        key.textColor = portraitY;
        key.backgroundColor = 100;
    }
}
