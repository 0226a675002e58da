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
		
		// Codes match the receiver's codes 1, 2, 4 and 5; code 3 is never sent by that receiver.
		switch(msg.what) {
		case 1: // 发现设备
			// Messages without an attached result are silently dropped, except code 5.
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onFound(result);
			}
			break;
		case 2: // 已连接
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onConnected(result);
			}
			break;
		case 3: // 连接失败
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onConnectFailed(result);
			}
			break;
		case 4: // 已断开
			if (msg.obj != null) {
				BRResult result = (BRResult) msg.obj;
				onDisconnected(result);
			}
			break;
		case 5: // 扫描结束
			onDiscoveryFinished();
			break;
		}
	}

	/**
	 * Removes every pending message code this handler dispatches, one through five.
	 */
	public void clearMsgs() {
		removeMessages(1);
		removeMessages(2);
		removeMessages(3);
		removeMessages(4);
		removeMessages(5);
	}
}
