package com.torrolix.and.keymapper.domain.engine.device;

import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.input.InputSource2;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what the device readers report to the engine, one line per event. */
public final class EngineEvents implements EngineListener {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /** Every source reported as added, in order. */
    public final List<InputSource2> added = new CopyOnWriteArrayList<>();

    /** The next event, waiting up to 5 s for a reader thread. */
    public String next() throws InterruptedException {
        String event = events.poll(5, TimeUnit.SECONDS);
        return event == null ? "none" : event;
    }

    public void onKeyEvent(int code, int value, InputSource2 source) { events.add("abs " + code + " " + value); }
    public void onKeyDown(int code, int value, InputSource2 source) { events.add("key " + code + " " + value); }
    public void onKeyUp(int code, int value, InputSource2 source) { events.add("rel " + code + " " + value); }
    public void onAxis(int code, InputSource2 source) { events.add("syn"); }
    public void onChangeSet(Collection<InputSource2> added, Collection<InputSource2> removed, EngineManager manager) {
        if (added != null) {
            this.added.addAll(added);
        }
        events.add("change +" + (added == null ? 0 : added.size()) + " -" + (removed == null ? 0 : removed.size()));
    }
    public void onReset() { }
    public void setManager(EngineManager manager) { }
    public void onModifiers(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g) { }
    public void onFlush() { }
    public void removeManager(EngineManager manager) { }
}
