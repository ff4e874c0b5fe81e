/*
 * Scans the device's sensors and turns the enabled ones into input sources. discover sorts each
 * Sensor by type, wraps it in a SensorDevice with one axis or three grouped axes, and registers or
 * unregisters it according to per-type flags and a settings switch. Each SensorDevice sits in
 * exactly one of two sets, managed or unmanaged, and is reused across scans because lookups go by
 * Sensor equality. After a scan, the differences from the previous managed set go to the listener,
 * and scans are throttled to one per scanIntervalMs.
 */
package com.torrolix.and.keymapper.domain.engine.device.system;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.torrolix.and.keymapper.domain.engine.EngineListener;
import com.torrolix.and.keymapper.domain.engine.EngineManager;
import com.torrolix.and.keymapper.domain.input.AxisCode;
import com.torrolix.and.keymapper.domain.input.AxisGroup;
import com.torrolix.and.keymapper.domain.input.InputSource2;
import com.torrolix.and.keymapper.domain.input.SensorDevice;
import com.torrolix.and.keymapper.support.AppSettings;
import com.torrolix.and.keymapper.ui.dialog.Toasts;

import java.util.HashSet;
import java.util.Set;

public class SensorDeviceManager implements EngineManager {
    static final String TAG = SensorDeviceManager.class.getSimpleName();
    public SensorManager sensorManager;
    public EngineListener listener;
    /**
     * True only while discover runs; isDiscovering also treats the interval after a scan as busy.
     */
    public boolean discovering;
    public Set<SensorDevice> managedSensors = new HashSet<>();
    public Context context;
    private boolean pressureEnabled;
    /**
     * Null until setPendingSensors is called; resume registers each of these.
     */
    private Set<SensorDevice> pendingSensors;
    private boolean proximityEnabled;
    /**
     * Wrapped sensors that are currently unregistered, kept so a later scan reuses the same
     * SensorDevice instead of building a new one.
     */
    private Set<SensorDevice> unmanagedSensors = new HashSet<>();
    /**
     * Per-type switches. Each is combined with the setup_sensor_device_enable setting, so nothing
     * registers while that setting is off.
     */
    private boolean accelerometerEnabled = true;
    private boolean gravityEnabled = true;
    private boolean orientationEnabled = false;
    private boolean magneticEnabled = false;
    private boolean gyroscopeEnabled = false;
    private boolean lightEnabled = false;
    private boolean linearAccelEnabled = false;
    /**
     * When true, only the platform's default sensor of each type can be managed; any extra sensors
     * of that type stay unmanaged.
     */
    private boolean onlyDefaultSensor = true;
    private long lastScanTime = 0;
    /**
     * Minimum gap between scans in milliseconds; discover refuses calls made sooner.
     */
    private long scanIntervalMs = 30000;
    /**
     * Range and resolution handed to createAxis for new axes: three-axis sensors use
     * minValue..maxValue, and single-value sensors use 0..maxValue.
     */
    private int minValue = -100;
    private int maxValue = 100;
    private int resolution = 10;

    public SensorDeviceManager(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * For single-value sensors: reuses the existing wrapper, or creates one with only an X axis
     * from 0 to maxValue. When apply holds it registers the wrapper and moves it to
     * managedSensors; otherwise it unregisters the wrapper and moves it to unmanagedSensors. The
     * wrapper is returned so callers can adjust it.
     */
    private SensorDevice enableSensor(Sensor sensor, boolean enable, int sensorDeviceType) {
        SensorDevice sensorDevice = findSensor(sensor);

        if (sensorDevice == null) {
            sensorDevice = new SensorDevice(sensor, this);
            sensorDevice.axisX = SensorDevice.createAxis(sensorDevice, AxisCode.X, 0, maxValue, resolution, 0);
        }
        final Sensor defaultSensor = sensorManager.getDefaultSensor(sensorDeviceType);
        // Example: with onlyDefaultSensor true and two accelerometers, only the one equal to
        // getDefaultSensor(TYPE_ACCELEROMETER) passes. A type with no default gets null, so no
        // sensor of that type passes.
        boolean apply = enable && (!onlyDefaultSensor || onlyDefaultSensor && sensor.equals(defaultSensor));

        if (apply) {
            // Removing before adding keeps each wrapper in only one of the two sets.
            unmanagedSensors.remove(sensorDevice);
            managedSensors.add(sensorDevice);
            sensorDevice.register();
        } else {
            sensorDevice.unregister();
            managedSensors.remove(sensorDevice);
            unmanagedSensors.add(sensorDevice);
        }
        return sensorDevice;
    }

    /**
     * Three-axis version of enableSensor. A new wrapper gets X, Y and Z axes over
     * minValue..maxValue, grouped into one AxisGroup and created only once per Sensor. The same
     * register-or-unregister rule applies, and nothing is returned.
     */
    private void configureSensor(Sensor sensor, boolean enable, int sensorDeviceType) {
        SensorDevice sensorDevice = findSensor(sensor);

        if (sensorDevice == null) {
            sensorDevice = new SensorDevice(sensor, this);
            sensorDevice.axisX = SensorDevice.createAxis(sensorDevice, AxisCode.X, minValue, maxValue, resolution, 0);
            sensorDevice.axisY = SensorDevice.createAxis(sensorDevice, AxisCode.Y, minValue, maxValue, resolution, 0);
            sensorDevice.axisZ = SensorDevice.createAxis(sensorDevice, AxisCode.Z, minValue, maxValue, resolution, 0);

            sensorDevice.getIdentity().getAxisPairs().add(new AxisGroup(sensorDevice.axisX, sensorDevice.axisY, sensorDevice.axisZ));
        }
        final Sensor defaultSensor = sensorManager.getDefaultSensor(sensorDeviceType);
        boolean apply = enable && (!onlyDefaultSensor || onlyDefaultSensor && sensor.equals(defaultSensor));

        if (apply) {
            unmanagedSensors.remove(sensorDevice);
            managedSensors.add(sensorDevice);
            sensorDevice.register();
        } else {
            sensorDevice.unregister();
            managedSensors.remove(sensorDevice);
            unmanagedSensors.add(sensorDevice);
        }
    }

    /**
     * Synchronized so two threads cannot scan at once. Calls within scanIntervalMs of the last
     * scan only show a toast; for example, a scan at time t blocks further calls until t + 30 s.
     */
    public final synchronized void discover() {
        if (isDiscovering()) {
            Toasts.showToastMessage("TKM Sensor discovery running. Be patient.");
            return;
        }

        discovering = true;
        // Stamped at the start, so the throttle interval counts from when a scan began.
        lastScanTime = System.currentTimeMillis();
        final boolean enable2 = AppSettings.getBoolean2("setup_sensor_device_enable", false);
        // Snapshot taken before the loop so the change set can be computed afterwards.
        Set<SensorDevice> managedSensorsBefore = new HashSet(managedSensors);

        // Each sensor goes through the first matching branch. Rotation-vector, humidity and
        // temperature sensors are always kept unmanaged, the last two with sensitivity 1, and
        // sensors of unlisted types are not wrapped at all.
        for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
            int sensorType = sensor.getType();

            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                configureSensor(sensor, accelerometerEnabled && enable2, Sensor.TYPE_ACCELEROMETER);
            } else if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
                configureSensor(sensor, magneticEnabled && enable2, Sensor.TYPE_MAGNETIC_FIELD);
            } else if (sensorType == Sensor.TYPE_GRAVITY) {
                configureSensor(sensor, gravityEnabled && enable2, Sensor.TYPE_GRAVITY);
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                configureSensor(sensor, gyroscopeEnabled && enable2, Sensor.TYPE_GYROSCOPE);
            } else if (sensorType == Sensor.TYPE_ORIENTATION) {
                configureSensor(sensor, orientationEnabled && enable2, Sensor.TYPE_ORIENTATION);
            } else if (sensorType == Sensor.TYPE_LINEAR_ACCELERATION) {
                configureSensor(sensor, linearAccelEnabled && enable2, Sensor.TYPE_LINEAR_ACCELERATION);
            } else if (sensorType == Sensor.TYPE_ROTATION_VECTOR) {
                configureSensor(sensor, false, Sensor.TYPE_ROTATION_VECTOR);

            } else if (sensorType == Sensor.TYPE_LIGHT) {
                enableSensor(sensor, lightEnabled && enable2, Sensor.TYPE_LIGHT);

            } else if (sensorType == Sensor.TYPE_PRESSURE) {
                enableSensor(sensor, pressureEnabled && enable2, Sensor.TYPE_PRESSURE);

            } else if (sensorType == Sensor.TYPE_PROXIMITY) {
                enableSensor(sensor, proximityEnabled && enable2, Sensor.TYPE_PROXIMITY);

            } else if (sensorType == Sensor.TYPE_RELATIVE_HUMIDITY) {
                enableSensor(sensor, false, Sensor.TYPE_RELATIVE_HUMIDITY).sensitivity = 1;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sensorType == Sensor.TYPE_RELATIVE_HUMIDITY) {
                enableSensor(sensor, false, Sensor.TYPE_RELATIVE_HUMIDITY).sensitivity = 1;

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sensorType == Sensor.TYPE_AMBIENT_TEMPERATURE) {
                enableSensor(sensor, false, Sensor.TYPE_AMBIENT_TEMPERATURE).sensitivity = 1;

            } else if (sensorType == Sensor.TYPE_PRESSURE) {
                enableSensor(sensor, false, Sensor.TYPE_PRESSURE).sensitivity = 1;
            }
        }

        // Example: managed {A, B} before and {B, C} after gives added {C} and removed {A}.
        Set<InputSource2> addedSensors = new HashSet<>(managedSensors);
        for (InputSource2 eld : managedSensorsBefore) {
            addedSensors.remove(eld);
        }

        Set<InputSource2> removedSensors = new HashSet<>();
        for (SensorDevice eld : managedSensorsBefore) {
            // A sensor counts as removed when it no longer maps to any managed wrapper; the
            // comparison uses Sensor equality, not wrapper identity.
            boolean found = findManaged(eld.sensor) != null;
            if (!found) {
                removedSensors.add(eld);
            }
        }

        Object[] params = new Object[]{managedSensorsBefore, managedSensors, addedSensors, removedSensors};
        // The listener receives the change set before discovering is cleared.
        listener.onChangeSet(addedSensors, removedSensors, this);
        discovering = false;
        listener.removeManager(this);

    }

    /**
     * Linear search by Sensor.equals over the managed wrappers only; returns null when absent.
     */
    private SensorDevice findManaged(Sensor sensor) {
        for (SensorDevice managedSensor : managedSensors) {
            if (managedSensor.sensor.equals(sensor)) {
                return managedSensor;
            }
        }
        return null;
    }

    /**
     * Searches managed first, then unmanaged, so an existing wrapper is found wherever it sits;
     * null means the sensor was never wrapped.
     */
    private SensorDevice findSensor(Sensor sensor) {
        for (SensorDevice managedSensor : managedSensors) {
            if (managedSensor.sensor.equals(sensor)) {
                return managedSensor;
            }
        }
        for (SensorDevice managedSensor : unmanagedSensors) {
            if (managedSensor.sensor.equals(sensor)) {
                return managedSensor;
            }
        }
        return null;
    }

    public final boolean isDiscovering() {
        // True during a scan and for scanIntervalMs after one began. lastScanTime starts at 0, so
        // the first call is never throttled.
        return discovering || System.currentTimeMillis() - lastScanTime < scanIntervalMs;
    }

    /**
     * Lists the managed wrappers, then a separator line, then the unmanaged ones, one per line
     * using each wrapper's toString.
     */
    public final void appendSensors(StringBuilder sb) {
        sb.append("\n\t Sensor\n");
        sb.append("----------------------------------------------------\n");

        if (managedSensors != null) {
            for (SensorDevice device : managedSensors) {
                sb.append(device.toString()).append("\n");
            }
        }

        sb.append("__Unmanaged_____________________ \n");
        if (unmanagedSensors != null) {
            for (SensorDevice device : unmanagedSensors) {
                sb.append(device.toString()).append("\n");
            }
        }

        sb.append("\n");
    }

    /**
     * Registers every pending sensor again; does nothing until setPendingSensors has supplied a
     * set.
     */
    public final void resume() {
        if (pendingSensors != null) {
            for (SensorDevice pendingSensor : pendingSensors) {
                pendingSensor.register();
            }
        }
    }

    // Other names callers use for discover and setPendingSensors.
    public final void startDiscovery() {
        discover();
    }

    public final void startMonitor(Set<SensorDevice> sensors) {
        setPendingSensors(sensors);
    }

    /**
     * Stores the set and registers its sensors at once through resume.
     */
    public final void setPendingSensors(Set<SensorDevice> pendingSensors) {
        this.pendingSensors = pendingSensors;
        resume();
    }

    /**
     * Unregisters managed sensors without moving them to unmanagedSensors, so the next discover
     * still treats them as managed and may register them again.
     */
    public final void deactivateAll() {
        for (SensorDevice managedSensor : managedSensors) {
            managedSensor.unregister();
        }
    }
}
