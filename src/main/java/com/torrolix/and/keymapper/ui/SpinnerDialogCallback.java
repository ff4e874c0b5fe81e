/*
 * Lets the owner of a SystemDialogSpinner supply the dialog items, choose the initially checked
 * index and handle a pick.
 */
package com.torrolix.and.keymapper.ui;

public interface SpinnerDialogCallback {
    int getSelectedIndex(CharSequence[] items, SystemDialogSpinner systemDialogSpinner);
    void onItemSelected(int position, CharSequence[] items, SystemDialogSpinner systemDialogSpinner);
    CharSequence[] getItems(final CharSequence[] items);
}
