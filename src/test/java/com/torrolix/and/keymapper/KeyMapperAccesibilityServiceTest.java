package com.torrolix.and.keymapper;

import static org.junit.Assert.assertEquals;

import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyMapperAccesibilityServiceTest {

    private static AccessibilityEvent windowChange(String packageName, String className) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        return event;
    }

    @Test
    public void foregroundPackageFollowsWindowChangesButSkipsIgnoredOnes() {
        KeyMapperAccesibilityService service = Robolectric.setupService(KeyMapperAccesibilityService.class);

        service.onAccessibilityEvent(windowChange("com.example.game", "com.example.game.MainActivity"));
        assertEquals("com.example.game", KeyMapperAccesibilityService.getCurrentPackage());

        // the app itself, the keyboard and plain View events never replace the foreground app
        service.onAccessibilityEvent(windowChange("com.torrolix.and.keymapper", "x.Y"));
        service.onAccessibilityEvent(windowChange("com.google.android.inputmethod.latin", "x.Y"));
        service.onAccessibilityEvent(windowChange("com.example.other", "android.view.View"));
        AccessibilityEvent click = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        click.setPackageName("com.example.clicked");
        service.onAccessibilityEvent(click);
        assertEquals("com.example.game", KeyMapperAccesibilityService.getCurrentPackage());

        service.onAccessibilityEvent(windowChange("com.example.other", "com.example.other.Main"));
        assertEquals("com.example.other", KeyMapperAccesibilityService.getCurrentPackage());
    }
}
