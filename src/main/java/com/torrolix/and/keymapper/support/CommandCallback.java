/*
 * Receives a shell run's result, or onError when the run throws.
 */
package com.torrolix.and.keymapper.support;

public interface CommandCallback {
    public void onComplete(boolean success, StringBuilder output);

    public void onError();
}
