/*
 * Service connection made at the end of startup setup: once the service is bound, it is switched
 * on and the activity that ran setup is finished.
 */
package com.torrolix.and.keymapper;

import android.app.Activity;
import android.content.Context;

import com.torrolix.and.keymapper.service.BoundServiceConnection;

final class StartupServiceConnection extends BoundServiceConnection<KeyMapperService> {
    final KeyMapperApplication application;
    final Activity activity;

    StartupServiceConnection(KeyMapperApplication application, Class serviceClass, Context context, Activity activity) {
        super(serviceClass, context);
        this.application = application;
        this.activity = activity;
    }

    @Override
    public final void onServiceBound(KeyMapperService service) {
        service.toggle(true, false);
        activity.finish();
    }
}
