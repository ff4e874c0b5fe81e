package com.torrolix.and.keymapper.ui.dialog;

/**
 * Public so its listener classes can clear it.
 */
public final class ConfirmDialog {
  public static boolean showing;
}
