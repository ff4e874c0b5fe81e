package com.torrolix.and.keymapper;

import com.torrolix.and.keymapper.domain.engine.device.image.ImageDevice;
import com.torrolix.and.keymapper.domain.input.BluetoothDeviceConnection;
import com.torrolix.and.keymapper.domain.input.CameraDevice;
import com.torrolix.and.keymapper.domain.input.KernelInputDevice;
import com.torrolix.and.keymapper.domain.input.NetInputDevice;
import com.torrolix.and.keymapper.domain.input.SensorDevice;
import com.torrolix.and.keymapper.domain.input.UsbGamepad;

import java.util.Iterator;

/**
 * Class representing a live list of attached devices.
 */
final class DeviceIterator implements Iterator {
    final EngineController engine;
    Iterator<KernelInputDevice> kernelDevices;
    Iterator<BluetoothDeviceConnection> bluetoothDevices;
    Iterator<SensorDevice> sensorDevices;
    Iterator<NetInputDevice> netDevices;
    Iterator<CameraDevice> cameraDevices;
    Iterator<UsbGamepad> usbDevices;

    /**
     * Takes each source's iterator once, in the same order as getAllDevices. A manager that is
     * null now stays skipped even if it is created later.
     */
    DeviceIterator(final EngineController engine) {
        this.engine = engine;
        kernelDevices = engine.inputDevices != null ? engine.inputDevices.managedDevices.iterator() : null;
        bluetoothDevices = engine.bluetoothManager != null ? engine.bluetoothManager.getDeviceIterator() : null;
        sensorDevices = engine.gamepadManager != null ? engine.gamepadManager.managedSensors.iterator() : null;
        netDevices = engine.usbListener != null ? engine.usbListener.servers.iterator() : null;
        // Camera entries come from a new set built here, not from touchManager.
        cameraDevices = engine.touchManager != null ? ImageDevice.newDeviceSet().iterator() : null ;
        usbDevices = engine.deviceEventManager != null ? engine.deviceEventManager.deviceIterator() : null ;
    }

    /**
     * Once every source is exhausted, returns null instead of throwing NoSuchElementException, so
     * callers should check hasNext first. Returns Object, so callers cast.
     */
    @Override
    public final Object next() {
        if (kernelDevices != null && kernelDevices.hasNext()) {
            return kernelDevices.next();
        } else if (bluetoothDevices != null && bluetoothDevices.hasNext()) {
            return bluetoothDevices.next();
        } else if (sensorDevices != null && sensorDevices.hasNext()) {
            return sensorDevices.next();
        } else if (netDevices != null && netDevices.hasNext()) {
            return netDevices.next();
        } else if (cameraDevices != null && cameraDevices.hasNext()) {
            return cameraDevices.next();
        } else if (usbDevices != null && usbDevices.hasNext()) {
            return usbDevices.next();
        }

        return null;
    }

    /**
     * True while any remaining source has an element. It uses the same null checks as next, so the
     * two agree.
     */
    @Override
    public final boolean hasNext() {
        return (kernelDevices != null && kernelDevices.hasNext())
                || (bluetoothDevices != null && bluetoothDevices.hasNext())
                || (sensorDevices != null && sensorDevices.hasNext())
                || (netDevices != null && netDevices.hasNext())
                || (cameraDevices != null && cameraDevices.hasNext())
                || (usbDevices != null && usbDevices.hasNext());
    }

    /**
     * Does nothing, so elements cannot be removed through this iterator.
     */
    @Override
    public final void remove() {
    }
}
