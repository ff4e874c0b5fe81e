/*
 * Dialog button handler that saves the chosen Bluetooth device in AppSettings, along with the
 * descriptor checked in the list, then connects the device and refreshes the device list.
 */
package com.torrolix.and.keymapper.ui.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.widget.ListView;

import com.torrolix.and.keymapper.domain.engine.device.bluetooth.BluetoothDeviceManager;
import com.torrolix.and.keymapper.support.AppSettings;

public final class BluetoothDeviceSelectListener implements DialogInterface.OnClickListener
{
    final ListView  listView;
    final BluetoothDevice device;
    final BluetoothDeviceManager  deviceManager;

    public BluetoothDeviceSelectListener(ListView listView, BluetoothDevice device, BluetoothDeviceManager deviceManager)
    {
        this.listView = listView;
        this.device = device;
        this.deviceManager = deviceManager;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        String descriptor = null;
        int checkedPosition = listView.getCheckedItemPosition();

        // With no row checked the descriptor stays null and is saved as null.
        if (checkedPosition != -1)
        {
            descriptor = (String) listView.getAdapter().getItem(checkedPosition);
        }

        String deviceAddress = device.getAddress();
        String deviceType = device.getBluetoothClass().toString();

        // Discovery is reset before the new device is saved and connected, which is why the toast
        // says to discover again.
        BluetoothDeviceManager.resetDiscovery();

        AppSettings.setBluetoothDevice(deviceAddress, deviceType, descriptor);

        Toasts.showToastMessage("BT Device manager selected. You may need to discover again.");

        deviceManager.connectDevice(device);
        deviceManager.refreshDevices();
    }
}
