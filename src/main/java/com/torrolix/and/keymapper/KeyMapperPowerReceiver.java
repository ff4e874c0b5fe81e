/*
 * Pauses and resumes the mapping engine of the owning KeyMapperService on screen-off and screen-on
 * broadcasts, but only while the sleep-pause setting is on, which is its default. Screen off stops
 * the devices and the auto input timer. Screen on reapplies the blocked keys, restarts polling,
 * and restarts kernel device polling with its saved pending arguments. It then resumes each
 * manager that exists and restarts the auto input timer if that is enabled and not already
 * running. The public static screenOff flag records the last state handled.
 */
package com.torrolix.and.keymapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrolix.and.keymapper.domain.engine.device.kernel.KernelDeviceManager;
import com.torrolix.and.keymapper.domain.engine.net.NetManager;
import com.torrolix.and.keymapper.support.AppSettings;

public class KeyMapperPowerReceiver extends BroadcastReceiver {
	private static final String logTag = KeyMapperPowerReceiver.class.getSimpleName();

	/**
	 * Set true on screen off and false on screen on; left unchanged while the sleep-pause setting
	 * is off.
	 */
	public static boolean screenOff;

	private KeyMapperService mapperService;

	public KeyMapperPowerReceiver(KeyMapperService service) {
		this.mapperService = service;

	}

	@Override
	public void onReceive(Context context, Intent intent) {
        // Read on each broadcast. When the engine is null, every engine step below is skipped, but
        // the timer handling and the screenOff flag still update.
        EngineController engine = mapperService.engine;

        if (AppSettings.getBoolean("setup_operation_mapper_on_sleep_pause", true)) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if (engine != null) {
                    engine.stopDevices();
                }

                mapperService.stopAutoInputTimer();
                screenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                if (engine != null) {
                    // Reapplies the engine's own stored blocked key set after the devices were
                    // stopped on screen off.
                    engine.setBlockedKeys(engine.blockedKeys);
                    engine.startPolling();

                    if (engine.inputDevices != null) {
                        KernelDeviceManager inputDevices = engine.inputDevices;
                        // Kernel polling restarts only when a pending device list was saved,
                        // reusing the source and grab choice stored with it.
                        if (inputDevices.pendingDevices != null) {
                            inputDevices.startPolling(inputDevices.pendingSource, inputDevices.pendingDevices, inputDevices.grabAllowed);
                        }
                    }
                    if (engine.bluetoothManager != null) {
                        engine.bluetoothManager.resume();
                    }
                    if (engine.gamepadManager != null) {
                        engine.gamepadManager.resume();
                    }
                    if (engine.usbListener != null) {
                        NetManager usbListener = engine.usbListener;
                        try {
                            // Failures here are ignored so that the remaining managers still
                            // resume.
                            // The server is started again only while its setting is on.
                            if (AppSettings.getBoolean("setup_net_server_enable", false)) {
                                usbListener.startServer();
                            }
                        } catch (Exception e) {
                        }
                    }
                    if (engine.touchManager != null) {
                        engine.touchManager.resume();
                    }
                    if (engine.deviceEventManager != null) {
                        engine.deviceEventManager.resume();
                    }
                }

                KeyMapperService service = mapperService;
                // Starts the timer only when it is enabled and none exists, so repeated screen-on
                // events do not start a second one.
                if (AppSettings.getBoolean("auto_input_profile_set", false) && service.timer == null) {
                    mapperService.startAutoInputTimer();
                }

                screenOff = false;
            }
        }
	}
}
