/*
 * Pairs a Bluetooth device with its RSSI as one handler message payload.
 */
package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothDevice;

public class BRResult {
	
	public BluetoothDevice device;
	public int rssi;
	
	public BRResult(BluetoothDevice device, int rssi) {
		this.device = device;
		this.rssi = rssi;
	}
}
