/*
 * Turns Bluetooth system broadcasts into messages on a supplied Handler, so the events are handled
 * on that handler's looper thread instead of inside the broadcast callback. Device-found,
 * link-connected and link-disconnected broadcasts send the device wrapped in a BRResult, while
 * discovery-finished sends only the message code. Any other action is ignored.
 */
package cn.telvotec.tools.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class BlueToothReceiver extends BroadcastReceiver {
	private Handler handler;
	
	public BlueToothReceiver(Handler handler) {
		this.handler = handler; 
	}
	
	/* 消息码: 1 发现设备, 2 已连接, 4 已断开, 5 扫描结束 */
	@Override
	public void onReceive(Context context, Intent intent) {
	
		String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// The RSSI arrives as a short extra and defaults to 0 when it is absent.
			int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
			
			Message message = handler.obtainMessage(IBluetoothEventListener.MSG_FOUND, new BRResult(device, rssi));
			message.sendToTarget();
			
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// Connection broadcasts carry no signal strength, so the RSSI is fixed at 0.
			Message message = handler.obtainMessage(IBluetoothEventListener.MSG_CONNECTED, new BRResult(device, 0));
			message.sendToTarget();
			
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Message message = handler.obtainMessage(IBluetoothEventListener.MSG_DISCONNECTED, new BRResult(device, 0));
			message.sendToTarget();
			
			
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			// This broadcast has no device extra, so the message's obj stays null.
			Message message = handler.obtainMessage(IBluetoothEventListener.MSG_DISCOVERY_FINISHED);
			message.sendToTarget();
		}
	}
}
