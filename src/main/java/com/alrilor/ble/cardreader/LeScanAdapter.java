/*
 * Adapts Android's legacy LE scan callback to the link's BleDeviceScanCallback by forwarding each
 * result unchanged.
 */
package com.alrilor.ble.cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LeScanAdapter implements BluetoothAdapter.LeScanCallback {
    private BleLink link;

    LeScanAdapter(BleLink link) {
        this.link = link;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi,
            byte[] scanRecord) {

        // Calls the link's scanCallback without a null check, so it must be set before results
        // arrive.
        link.scanCallback.onLeScan(device, rssi, scanRecord);
    }
}
