/*
 * Runnable that shows a string resource as a toast through the application from AppHolder;
 * Toasts.showToast posts it to the main looper.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.widget.Toast;

import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.support.AppHolder;

final class ToastResRunnable implements Runnable
{
    final int duration;
    final int resourceId;

    ToastResRunnable(int resourceId)
    {
        this.resourceId = resourceId;
        // 0 is Toast.LENGTH_SHORT, the only duration this runnable uses.
        this.duration = 0;
    }

    @Override
    public final void run()
    {
        try
        {
            // Any exception while making or showing the toast is swallowed.
            Toast.makeText((KeyMapperApplication) AppHolder.application, resourceId, duration).show();
        }
        catch (final Exception e)
        {
            // Toast failures are ignored
            String tag = Dialogs.TAG;
        }
    }
}
