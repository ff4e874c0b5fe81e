package com.torrolix.and.keymapper.domain.engine;

import com.torrolix.and.keymapper.domain.input.InputSource2;

import java.util.Collection;

/**
 * Receiver for engine input and lifecycle events. DelegatingEngine relays each method one-to-one,
 * so a method added here needs its forwarder there.
 */
public interface EngineListener {
    void onReset();

    void onKeyEvent(int keyCode, int value, InputSource2 inputSource);

    void onAxis(int absAxisCode, InputSource2 inputSource2);

    void setManager(EngineManager manager);

    void onChangeSet(Collection<InputSource2> sources, Collection<InputSource2> inputSources, EngineManager inputEngineManager2);

    void onModifiers(boolean b, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7);

    void onFlush();

    void removeManager(EngineManager inputEngineController);

    void onKeyDown(int keyCode, int value, InputSource2 inputSource2);

    void onKeyUp(int keyCode, int value, InputSource2 inputSource2);
}
