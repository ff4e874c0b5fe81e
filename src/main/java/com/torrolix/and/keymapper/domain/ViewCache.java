/*
 * Holds a single static View slot; takeView hands the stored view out once and then empties the
 * slot.
 */
package com.torrolix.and.keymapper.domain;

import android.view.View;

public class ViewCache {
  public static final String TAG = ViewCache.class.getSimpleName();
  private static View cache;

  public static View takeView() {
    View result = cache;
    // Clearing the slot means a second takeView returns null until setView runs again.
    cache = null;
    return result;
  }

  public static void setView(View view) {
    cache = view;
  }
}
