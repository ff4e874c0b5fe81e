/*
 * Base type holding one integer code that subclasses set in their constructors.
 */
package com.torrolix.and.keymapper.domain.engine.device.bluetooth2;

public class Binding {
    protected int code;
}
