/*
 * ScrollView whose scrolling can be switched off with setScrollingEnabled. When scrolling is off,
 * it stops intercepting its children's touches and turns down the first down event of a gesture,
 * so it never starts a drag itself.
 */
package com.torrolix.and.keymapper.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.util.ArrayList;

public class ScrollFixableView extends ScrollView {
    private static final String TAG = ScrollFixableView.class.getSimpleName();
    private boolean scrollingEnabled = true;

    public ScrollFixableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        // Do nothing
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollingEnabled) {
            // Returning false leaves the whole gesture to the children.
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            switch (ev.getAction()){
                case MotionEvent.ACTION_DOWN:
                    if (scrollingEnabled) {
                        result = super.onTouchEvent(ev);
                    } else {
                        // result is false here, and declining the down event means the gesture's
                        // later events are not sent to this view.
                        result=scrollingEnabled;
                    }
                    break;
                default:
                    result = super.onTouchEvent(ev);
            }
        } catch (Exception e) {}
        return result;
    }

    public void setScrollingEnabled(boolean scrollingEnabled) { this.scrollingEnabled = scrollingEnabled; }
}
