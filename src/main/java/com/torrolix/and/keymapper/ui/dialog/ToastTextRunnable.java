/*
 * Runnable posted by Toasts.showToastMessage that shows its text as a short toast (duration 0)
 * through Toasts.showToastWithDuration.
 */
package com.torrolix.and.keymapper.ui.dialog;

final class ToastTextRunnable implements Runnable
{
    final String  message;
    final int duration;

    ToastTextRunnable(String message)
    {
        this.message = message;

        this.duration = 0;
    }

    @Override
    public final void run()
    {

        Toasts.showToastWithDuration(message, duration);
    }
}
