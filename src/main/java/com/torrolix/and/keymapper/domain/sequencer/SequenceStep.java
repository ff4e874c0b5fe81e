/*
 * One sequence step: key code, value, and the next step or null.
 */
package com.torrolix.and.keymapper.domain.sequencer;

public final class SequenceStep {
    public int keyCode;
    public int value;
    public SequenceStep next;

    public final String toString() {
        return "kSS(" + keyCode + " " + value + ")";
    }
}
