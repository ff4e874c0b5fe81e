package com.torrolix.and.keymapper.ui.dialog;

/**
 * Guard flag that is cleared by the DialogGuard$ click and cancel listeners.
 */
public final class DialogGuard {
    public static boolean shown;
}
