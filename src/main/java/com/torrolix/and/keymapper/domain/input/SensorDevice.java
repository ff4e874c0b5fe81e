/*
 * Turns readings from one Android sensor into axis reports for a host manager's listener. The
 * constructor fixes the identity from the sensor name, and register attaches this object as the
 * sensor's listener at game rate. Each onSensorChanged call scales up to three readings, reports
 * only the axes that moved, and closes with one sync report if any axis was reported. The axis
 * fields must be assigned before the first event arrives; axisX is read without a null check.
 */
package com.torrolix.and.keymapper.domain.input;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.torrolix.and.keymapper.domain.engine.device.system.SensorDeviceManager;

public class SensorDevice extends BaseDevice implements SensorEventListener {

  private static final String TAG7 = SensorDevice.class.getSimpleName();

  public Axis axisX;
  public Axis axisY;
  public Axis axisZ;

  /**
   * Multiplier applied to each raw reading before truncating to int.
   */
  public int sensitivity = 10;

  private SensorDeviceManager host;

  public Sensor sensor;

  public SensorDevice(Sensor sensor, SensorDeviceManager host) {
    super(DeviceType.SENSOR);
    this.host = host;
    this.sensor = sensor;
    active = true;
    index = 0;
    // The profile's getName reads the sensor's name each time it is called, not a copy taken here.
    profile = new Profile(sensor.getName()) {
      @Override
      public final String getName() {
        return SensorDevice.this.sensor.getName();
      }
    };

    // Instance name is the sensor name followed by "_0.".
    name = sensor.getName() + "_" + 0 + ".";
  }

  @Override
  public final String getName() {
    return sensor.getName();
  }

  @Override
  public final String getId() {
    return sensor.getName();
  }

  @Override
  public final boolean isRemovable() {
    return false;
  }


  @Override
  public void onAccuracyChanged(Sensor s, int i) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {

    // Set when at least one axis is reported, so the sync report below goes out at most once per
    // event.
    boolean change = false;
    float[] ps = event.values;
    // The cast truncates toward zero; the change must exceed 2 to be reported. Example with
    // sensitivity 10: a stored 0 and a reading of 0.35 give 3, a difference of 3, so it is
    // reported; a reading of 0.25 gives 2 and is dropped.
    int value = (int) (ps[0] * sensitivity);
    if (Math.abs(value - axisX.value) > 2) {
      axisX.value = value;
      host.listener.reportAxis(axisX.code, value, this);
      change = true;
    }
    // Y and Z are optional; when their axis fields are null, values[1] and values[2] are never
    // read.
    if (axisY != null) {
      value = (int) (ps[1] * sensitivity);
      if (Math.abs(value - axisY.value) > 2) {
        axisY.value = value;
        host.listener.reportAxis(axisY.code, value, this);
        change = true;
      }
    }
    if (axisZ != null) {
      value = (int) (ps[2] * sensitivity);
      if (Math.abs(value - axisZ.value) > 2) {
        axisZ.value = value;
        host.listener.reportAxis(axisZ.code, value, this);
        change = true;
      }
    }

    // The sync report marks the end of one batch of axis reports from this event.
    if (change) {
      host.listener.reportSync(SynCode.SYN_REPORT.code, this);
    }
  }

  public final void register() {
    // Drops any registration this listener already has before registering it for this sensor.
    unregister();
    host.sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
  }

  @Override
  public String toString() {
    // Sensor types not listed here print as TYPE_UNKNOWN followed by a tab.
    return TAG7 +
      "[" +
      "id=" + sensor.getName() +
      ", sensor= " +
      (sensor.getType() == Sensor.TYPE_ACCELEROMETER ? "TYPE_ACCELEROMETER" :
        (sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE ? "TYPE_AMBIENT_TEMPERATURE" :
          (sensor.getType() == Sensor.TYPE_GRAVITY ? "TYPE_GRAVITY" :
            (sensor.getType() == Sensor.TYPE_GYROSCOPE ? "TYPE_GYROSCOPE" :
              (sensor.getType() == Sensor.TYPE_LIGHT ? "TYPE_LIGHT" :
                (sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION ? "TYPE_LINEAR_ACCELERATION" :
                  (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD ? "TYPE_MAGNETIC_FIELD" :
                    (sensor.getType() == Sensor.TYPE_ORIENTATION ? "TYPE_ORIENTATION" :
                      (sensor.getType() == Sensor.TYPE_PRESSURE ? "TYPE_PRESSURE" :
                        (sensor.getType() == Sensor.TYPE_PROXIMITY ? "TYPE_PROXIMITY" :
                          (sensor.getType() == Sensor.TYPE_RELATIVE_HUMIDITY ? "TYPE_RELATIVE_HUMIDITY" :
                            (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR ? "TYPE_ROTATION_VECTOR" :
                              (sensor.getType() == Sensor.TYPE_TEMPERATURE ? "TYPE_TEMPERATURE" : "TYPE_UNKNOWN\t"))))))))))))) +
      ", type=" + type +
      ", slot=" + instanceId +
      "]";
  }

  public final void unregister() {
    host.sensorManager.unregisterListener(this);
  }
}
