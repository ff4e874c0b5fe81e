/*
 * Forwards every EngineListener callback unchanged to a replaceable delegate, and forwards nothing
 * while that delegate is null. It does not override the EngineListener alias methods, so an alias
 * called on this object runs this object's primary method, and the delegate receives the primary
 * call, not the alias. The manager, flush, change-set and modifier callbacks are final. Subclasses
 * may override the key, axis and reset callbacks to intercept events before they are forwarded.
 */
package com.torrolix.and.keymapper.domain.engine;

import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.KeyCode;
import com.torrolix.and.keymapper.domain.input.RelAxis;

import java.util.Collection;

public class DelegatingEngine implements EngineListener {
    static final String TAG = DelegatingEngine.class.getSimpleName();
    /**
     * Public and mutable: assigning another listener redirects all later callbacks, and assigning
     * null stops forwarding; NullEngine starts it as null.
     */
    public EngineListener delegate;

    public DelegatingEngine(EngineListener delegate) {
        this.delegate = delegate;
    }

    public final void onChangeSet(Collection<InputSource2> add, Collection<InputSource2> remove, EngineManager inputEngineController) {
        new StringBuilder().append("change add: ").append(add).append("remove: ").append(remove).append(" manager: ").append(inputEngineController);
        if (delegate != null) {
            delegate.onChangeSet(add, remove, inputEngineController);
        }
    }

    public void onKeyEvent(int keyCode, int value, InputSource2 inputSource) {
        if (delegate != null) {
            delegate.onKeyEvent(keyCode, value, inputSource);
        }
    }

    public void onReset() {
        if (delegate != null) {
            delegate.onReset();
        }
    }

    /**
     * inputSource must not be null here, even with no delegate, because its label is read before
     * the null check; onKeyUp has the same requirement.
     */
    public void onKeyDown(int keyCode, int value, InputSource2 inputSource) {
        new StringBuilder().append("key ").append(inputSource.getLabel()).append(":").append(KeyCode.nameOf(keyCode)).append(":").append(value);
        if (delegate != null) {
            delegate.onKeyDown(keyCode, value, inputSource);
        }
    }

    public final void onFlush() {
        if (delegate != null) {
            delegate.onFlush();
        }
    }

    /**
     * setManager and removeManager only pass the manager on; this class keeps no manager of its
     * own, so with a null delegate the manager is dropped.
     */
    public final void setManager(EngineManager newEngineManager) {
        if (delegate != null) {
            delegate.setManager(newEngineManager);
        }
    }

    public void onKeyUp(int keyCode, int value, InputSource2 inputSource) {
        new StringBuilder().append("rel ").append(inputSource.getLabel()).append(":").append(RelAxis.nameOf(keyCode)).append(":").append(value);
        if (delegate != null) {
            delegate.onKeyUp(keyCode, value, inputSource);
        }
    }

    public void onAxis(int absAxisCode, InputSource2 inputSource) {
        if (delegate != null) {
            delegate.onAxis(absAxisCode, inputSource);
        }
    }

    public final void removeManager(EngineManager manager) {
        if (delegate != null) {
            delegate.removeManager(manager);
        }
    }

    public final void onModifiers(boolean x1, boolean y1, boolean x2, boolean y2, boolean ddp, boolean ddc, boolean omt) {
        if (delegate != null) {
            delegate.onModifiers(x1, y1, x2, y2, ddp, ddc, omt);
        }
    }
}
