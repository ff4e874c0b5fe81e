/*
 * Defines the callback contract between the device readers and an input engine. Ten abstract
 * methods carry device-set changes, key, axis and sync events, modifier flags, flush, reset, and
 * the attaching or detaching of an EngineManager. Every default method is a one-line alias that
 * passes its arguments unchanged to one of four of those abstract methods. An implementation
 * therefore writes only the ten, and alias calls reach it through them.
 */
package com.torrolix.and.keymapper.domain.engine;

import com.torrolix.and.keymapper.domain.input.InputSource2;

import java.util.Collection;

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

    // The device readers report under these names too. Each one stands for the event above that it
    // names: an absolute axis (onKeyEvent), a key (onKeyDown), a relative axis (onKeyUp) or a sync
    // (onAxis).

    default void onAxisEvent(int code, int value, InputSource2 source) { onKeyEvent(code, value, source); }

    default void writeAxis(int code, int value, InputSource2 source) { onKeyEvent(code, value, source); }

    default void writeEvent(int code, int value, InputSource2 source) { onKeyEvent(code, value, source); }

    default void write(int code, int value, InputSource2 source) { onKeyEvent(code, value, source); }

    default void reportAxis(int code, int value, InputSource2 source) { onKeyEvent(code, value, source); }

    /**
     * onBindingChanged forwards to onKeyDown exactly like writeKey and writeKeyEvent, so
     * implementers receive it as an ordinary key event.
     */
    default void onBindingChanged(int code, int value, InputSource2 source) { onKeyDown(code, value, source); }

    default void writeKey(int code, int value, InputSource2 source) { onKeyDown(code, value, source); }

    default void writeKeyEvent(int code, int value, InputSource2 source) { onKeyDown(code, value, source); }

    default void writeRelative(int code, int value, InputSource2 source) { onKeyUp(code, value, source); }

    default void writeRelEvent(int code, int value, InputSource2 source) { onKeyUp(code, value, source); }

    default void onSynEvent(int code, InputSource2 source) { onAxis(code, source); }

    default void writeSync(int code, InputSource2 source) { onAxis(code, source); }

    /**
     * The writeEvent and write overloads are told apart by arity: the versions with a value go to
     * onKeyEvent, and the versions without one go to onAxis. Dropping the value argument at a call
     * site therefore silently changes which event is delivered.
     */
    default void writeEvent(int code, InputSource2 source) { onAxis(code, source); }

    default void write(int code, InputSource2 source) { onAxis(code, source); }

    default void writeReport(int code, InputSource2 source) { onAxis(code, source); }

    default void reportSync(int code, InputSource2 source) { onAxis(code, source); }
}
