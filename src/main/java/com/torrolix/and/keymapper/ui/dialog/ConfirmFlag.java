package com.torrolix.and.keymapper.ui.dialog;

/**
 * Static marker for an open confirmation, cleared by the ConfirmFlag and ConfirmCallable
 * listeners.
 */
public final class ConfirmFlag
{
    public static boolean confirmOpen = false;
}
