/*
 * Holds a scanned Bluetooth device and its signal strength, which go to BRResult, along with the
 * raw advertisement bytes.
 */
package cn.telvotec.tools.bluetooth.ble;

import android.bluetooth.BluetoothDevice;

import cn.telvotec.tools.bluetooth.BRResult;

/**
 * @ClassName: BleResult
 * @Description: 蓝牙扫描返回结果封装
 */
public class BleResult extends BRResult {
    public byte[] scanRecord;

    public BleResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi);
        this.scanRecord = scanRecord;
    }

}
