package com.torrolix.and.keymapper.domain.engine.device.system;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;

import com.torrolix.and.keymapper.domain.engine.device.EngineEvents;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.support.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorDeviceManagerTest {

    @Test
    public void accelerometerEventBecomesAxisValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);
        AppSettings.getPreferences().edit().putBoolean("setup_sensor_device_enable", true).commit();

        EngineEvents events = new EngineEvents();
        SensorDeviceManager manager = new SensorDeviceManager(context);
        manager.sensorManager = sensorManager;
        manager.listener = events;
        manager.discover();
        assertEquals("change +1 -0", events.next());

        // Readings are scaled by 10; Y stays within 2 of its last value and is not reported.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{9.81f, 0.1f, -1.5f}).build());
        assertEquals("abs " + AxisCode.X.code + " 98", events.next());
        assertEquals("abs " + AxisCode.Z.code + " -15", events.next());
        assertEquals("syn", events.next());
    }
}
