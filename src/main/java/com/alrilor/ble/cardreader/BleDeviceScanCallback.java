/*
 * Receives each found BLE device with its rssi and raw scan record.
 */
package com.alrilor.ble.cardreader;

import android.bluetooth.BluetoothDevice;

public interface BleDeviceScanCallback {
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
}
