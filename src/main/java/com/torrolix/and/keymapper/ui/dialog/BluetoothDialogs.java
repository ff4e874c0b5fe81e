/*
 * Final class with no members.
 */
package com.torrolix.and.keymapper.ui.dialog;

public final class BluetoothDialogs
{
}
