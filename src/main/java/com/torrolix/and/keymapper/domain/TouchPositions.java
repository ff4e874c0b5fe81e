/*
 * Moves on-screen controls to default spots. A table maps control keys to points on a 1000x1000
 * grid, and updateTouchPositions scales each matching point to the screen and writes it into the
 * component. Buttons are looked up by the key built from their KeyCode, and touch-grid axes by
 * their component id.
 */
package com.torrolix.and.keymapper.domain;

import android.graphics.Point;

import com.torrolix.and.keymapper.KeyMapperService;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.KeyMapperComponent;
import com.torrolix.and.keymapper.domain.input.TouchGridAxis;
import com.torrolix.and.keymapper.ui.UiUtil;

import java.util.HashMap;

public final class TouchPositions {
    // Default positions on a 1000x1000 grid, scaled to the screen size
    final static HashMap<String, Point> POINTS = new HashMap<>();

    static {
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_A), new Point(875, 650));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_B), new Point(950, 500));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_X), new Point(800, 500));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_Y), new Point(875, 350));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_C), new Point(875, 950));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_Z), new Point(950, 800));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_L1), new Point(200, 150));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_L2), new Point(50, 150));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_R2), new Point(950, 150));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_R1), new Point(800, 150));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_SELECT), new Point(450, 900));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_START), new Point(550, 900));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_THUMBL), new Point(450, 750));
        POINTS.put(KeyNames.buttonKey(KeyCode.BTN_THUMBR), new Point(550, 750));

        POINTS.put(KeyNames.axesTouchKey(0), new Point(275, 750));
        POINTS.put(KeyNames.axesTouchKey(1), new Point(725, 750));
        POINTS.put(KeyNames.axesTouchKey(2), new Point(125, 500));
        // This dpad key is written out rather than built by KeyNames, so a lookup hits only when
        // the id has exactly this spelling.
        POINTS.put("combi,dpad:udlr", new Point(175, 350));

        POINTS.put(KeyNames.AXES_0, new Point(300, 750));
        POINTS.put(KeyNames.AXES_1, new Point(700, 750));
    }

    public static void updateTouchPositions(KeyMapperService service) {
        for (KeyMapperComponent component : service.componentsById.values()) {
            // Only root components with a function binding are changed, and the one with id
            // "multiouch_system" is always skipped.
            if (component.isRoot() && component.isFunctionBinding()) {
                if (!"multiouch_system".equals(component.id)) {
                    if (component.isButton()) {
                        KeyCode key = component.device;
                        if (key != null) {
                            applyPosition(KeyNames.buttonKey(key), component, service, POINTS, true);
                        }
                        // The button update is posted even when device is null and no position was
                        // applied.
                        service.postButtonUpdate(component, false);
                    } else if (component.binding instanceof TouchGridAxis) {
                        // Here the component id itself is the lookup key, so only ids equal to a
                        // table key, such as "combi,axes,touch:0", get moved.
                        applyPosition(component.id, component, service, POINTS, true);
                    }
                }
            }
        }
    }

    static void applyPosition(String key, KeyMapperComponent component, KeyMapperService service, HashMap<String, Point> pointsMap, boolean landscape) {
        Point point = UiUtil.getScreenSize(false, service);
        // The longer screen side is always used as width and the shorter as height, so scaling is
        // landscape whatever the current orientation.
        int pwidth = Math.max(point.x, point.y);
        int pheight = Math.min(point.x, point.y);
        float xScaleFactor = pwidth / 1000.0f;
        float yScaleFactor = pheight / 1000.0f;

        Point point2 = pointsMap.get(key);
        // Keys missing from the table leave the component unchanged.
        if (point2 != null) {
            // On a 1920x1080 screen the scales are 1.92 and 1.08, so BTN_A at (875, 650) becomes
            // (1680, 702); the cast truncates any fraction.
            int portraitX = (int) (xScaleFactor * point2.x);
            int portraitY = (int) (point2.y * yScaleFactor);
            component.posX = portraitX;
            component.posY = portraitY;
            // Without landscape, only posX and posY are written.
            if (landscape) {
                component.row = portraitX;
                component.textColor = portraitY;
            }
        }
    }


}
