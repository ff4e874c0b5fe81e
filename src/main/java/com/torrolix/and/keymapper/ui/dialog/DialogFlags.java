package com.torrolix.and.keymapper.ui.dialog;

/**
 * Static open-dialog markers shared across listeners. dialogOpen is cleared by the DialogFlags
 * listeners and SupportLinkClickListener.
 */
public final class DialogFlags
{
    public static boolean dialogOpen = false;
    public static boolean secondaryDialogOpen = false;
}
