/*
 * Holds one static flag marking a prompt dialog as open; PromptFlagClickListener clears it.
 */
package com.torrolix.and.keymapper.ui.dialog;

public final class PromptFlag
{
    public static boolean promptOpen = false;
}
