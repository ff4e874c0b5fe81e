package com.torrolix.and.keymapper.domain.engine.device.kernel;

import com.torrolix.and.keymapper.domain.input.AxisCode;

/**
 * A phone sensor reached as a kernel input node that Android does not list as an input device.
 * The engine writes a stick into it (sensor output): absolute sensors take the stick position on
 * their X and Y axes, relative ones take steps of at most pollInterval on the relative axes whose
 * codes are the index of axisX and axisY.
 */
public final class SensorProfile {
    private static final SensorProfile[] profiles = {
            new SensorProfile("accelerometer", true, AxisCode.X, AxisCode.Y, 20),
            new SensorProfile("bma150", true, AxisCode.X, AxisCode.Y, 20),
            new SensorProfile("bma250", true, AxisCode.X, AxisCode.Y, 20),
            new SensorProfile("lis3dh_acc", true, AxisCode.X, AxisCode.Y, 20),
            new SensorProfile("kxtj9", true, AxisCode.X, AxisCode.Y, 20),
            new SensorProfile("mma8452", true, AxisCode.X, AxisCode.Y, 20),
            new SensorProfile("accelerometer_sensor", false, AxisCode.X, AxisCode.Y, 1024),
    };

    private final String name;
    private final boolean absolute;
    private final AxisCode axisX;
    private final AxisCode axisY;
    private final int pollInterval;

    private SensorProfile(String name, boolean absolute, AxisCode axisX, AxisCode axisY, int pollInterval) {
        this.name = name;
        this.absolute = absolute;
        this.axisX = axisX;
        this.axisY = axisY;
        this.pollInterval = pollInterval;
    }

    /**
     * The profile of the kernel node with exactly this name, or null when it is no known sensor.
     */
    public static SensorProfile findProfile(String deviceName) {
        for (SensorProfile profile : profiles) {
            if (profile.name.equals(deviceName)) {
                return profile;
            }
        }
        return null;
    }

    public boolean hasAbsoluteAxes() {
        return absolute;
    }

    public AxisCode getAxisX() {
        return axisX;
    }

    public AxisCode getAxisY() {
        return axisY;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
