/*
 * Abstract Handler that takes the codes posted by the Bluetooth receiver on its looper and
 * dispatches each one to the matching IBluetoothEventListener callback, unwrapping the BRResult
 * payload. Subclasses supply the callbacks.
 */
package cn.telvotec.tools.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class BluetoothConnHandler extends Handler implements IBluetoothEventListener  {
	
	public BluetoothConnHandler(Looper looper) {
		super(looper);
	}
	
	/**
	 * 开发者可以通过重写该方法来处理消息
	 */
	@Override
	public void handleMessage(final Message msg) {
		
		switch(msg.what) {
		case MSG_FOUND: // 发现设备
			// Device events whose obj is null are dropped without a callback, while
			// discovery-finished needs no payload.
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onFound(result);
			}
			break;
		case MSG_CONNECTED: // 已连接
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onConnected(result);
			}
			break;
		case MSG_CONNECT_FAILED: // 连接失败
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onConnectFailed(result);
			}
			break;
		case MSG_DISCONNECTED: // 已断开
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onDisconnected(result);
			}
			break;
		case MSG_DISCOVERY_FINISHED: // 扫描结束
			onDiscoveryFinished();
			break;
		}
	}

	/**
	 * Removes pending messages for all five event codes, so that events still queued are not
	 * delivered later.
	 */
	public void clearMsgs() {
		removeMessages(MSG_FOUND);
		removeMessages(MSG_CONNECTED);
		removeMessages(MSG_CONNECT_FAILED);
		removeMessages(MSG_DISCONNECTED);
		removeMessages(MSG_DISCOVERY_FINISHED);
	}
}
