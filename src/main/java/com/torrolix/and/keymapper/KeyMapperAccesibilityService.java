/*
 * Tracks which app package last brought a window to the front, as reported by accessibility
 * window-state events, and exposes it through a static getter. onServiceConnected asks only for
 * window-state events, and onAccessibilityEvent updates the shared static currentPackage from
 * them, skipping a fixed list of ignored packages. Because the field is static, getCurrentPackage
 * can be read from anywhere in the process, and it returns null until a qualifying event has
 * arrived.
 */
package com.torrolix.and.keymapper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.List;

public class KeyMapperAccesibilityService extends AccessibilityService {
    private static CharSequence currentPackage;
    /**
     * These packages never become current: system UI, this app and a keyboard. Opening one of them
     * over another app leaves the package underneath recorded.
     */
    private static List<String> ignoredPackages = new ArrayList<String>();
    static {
        ignoredPackages.add("com.android.systemui");
        ignoredPackages.add("com.torrolix.and.keymapper");
        ignoredPackages.add("com.google.android.inputmethod.latin");
    }
    private String logTag = KeyMapperAccesibilityService.class.getSimpleName();

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // This is the one event type that the update in onAccessibilityEvent acts on.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.flags = AccessibilityServiceInfo.DEFAULT;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_VISUAL;
        info.notificationTimeout = 100;
        setServiceInfo(info);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        {
            String typeString;
            switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                typeString = "TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                typeString = "TYPE_VIEW_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                typeString = "TYPE_VIEW_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                typeString = "TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                typeString = "TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED:
                typeString = "TYPE_VIEW_TEXT_CHANGED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                typeString = "TYPE_WINDOW_STATE_CHANGED";
                break;
            default:
                typeString = "default";
            }

            StringBuilder eventText = new StringBuilder();
            for (CharSequence s : event.getText()) {
                eventText.append(s);
            }

        }

        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            CharSequence packageName = event.getPackageName();
            // The package is replaced only when it differs from the stored one, is not in the
            // ignore list, and the event's class name is not exactly android.view.View. A null
            // package name passes while nothing is stored yet.
            if ((currentPackage == null || !currentPackage.equals(packageName)) && //
                    !ignoredPackages.contains(packageName) && //
                    !android.view.View.class.getName().equals(event.getClassName())) {
                currentPackage = packageName;
            }
        }

    }

    public static String getCurrentPackage() {
        // Gives the String form of the stored CharSequence, or null before any window change has
        // been recorded.
        return (currentPackage != null ? String.valueOf(currentPackage) : null);
    }

    @Override
    public void onInterrupt() {
    }

}
