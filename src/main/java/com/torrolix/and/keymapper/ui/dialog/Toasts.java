/*
 * Toast helpers built on the application held by AppHolder. showToast and showToastMessage post to
 * the main looper, so any thread can call them. showToastWithDuration shows the toast right away
 * on the calling thread and ignores any exception.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torrolix.and.keymapper.KeyMapperApplication;
import com.torrolix.and.keymapper.support.AppHolder;

public final class Toasts
{

    public static void showToast(int resourceId)
    {
        new Handler(Looper.getMainLooper()).post(new ToastResRunnable(resourceId));
    }

    /**
     * Not posted, unlike the other two; showToastMessage reaches it on the main thread.
     */
    public static void showToastWithDuration(final String text, final int duration)
    {
        try
        {
            Toast.makeText((KeyMapperApplication) AppHolder.application, text, duration).show();
        }
        catch (final Exception e)
        {
            // Toast failures are ignored
            String tag = Dialogs.TAG;
        }
    }

    public static void showToastMessage(String message)
    {
        new Handler(Looper.getMainLooper()).post(new ToastTextRunnable(message));
    }


}
