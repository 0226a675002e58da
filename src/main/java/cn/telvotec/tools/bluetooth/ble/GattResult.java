/*
 * Wraps a GATT connection and one characteristic as a BleResult so both can travel through the
 * same result type as scan hits.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public class GattResult extends BleResult {
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;
    public GattResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The device comes from the connection itself, so gatt must not be null; rssi is fixed at
        // 0 and there is no scan record.
        super(gatt.getDevice(), 0, null);
        this.gatt = gatt;
        this.characteristic = characteristic;
    }
}
