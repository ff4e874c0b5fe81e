package com.torrolix.and.keymapper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torrolix.and.keymapper.support.AppHolder;
import com.torrolix.and.keymapper.service.BoundServiceConnection;

/**
 * Forwards TOGGLE intents to the running KeyMapperService. Any other action just stops this
 * service.
 */
public class KeyMapperOrchestratorService extends IntentService {
    private static final String logTag = KeyMapperOrchestratorService.class.getSimpleName();

    public KeyMapperOrchestratorService() {
        super(KeyMapperOrchestratorService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent.getAction().equals("com.torrolix.and.keymapper.TOGGLE")) {
            final BoundServiceConnection serviceConnection =
                    ((KeyMapperApplication) AppHolder.application).serviceHolder;
            if (serviceConnection != null) {
                // onHandleIntent runs on a worker thread, so handleIntent is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (serviceConnection != null) {
                            final KeyMapperService service = (KeyMapperService) serviceConnection.service;
                            // The service is null until it is bound, and in that case the intent
                            // is dropped.
                            if (service != null) {
                                service.handleIntent(intent);
                            }
                        }
                    }
                });
            }
        } else {
            stopSelf();
        }
    }
}
