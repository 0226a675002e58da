package cn.telvotec.tools.bluetooth;

/**
 * @Description 蓝牙事件监听器
 */
public interface IBluetoothEventListener {
	/** 经典蓝牙发现一个设备 */
	int MSG_FOUND = 1;
	/** 经典蓝牙连接成功消息 */
	int MSG_CONNECTED = 2;
	/** 经典蓝牙连接失败消息 */
	int MSG_CONNECT_FAILED = 3;
	/** 经典蓝牙连接断开消息 */
	int MSG_DISCONNECTED = 4;
	/** 经典蓝牙发现结束 */
	int MSG_DISCOVERY_FINISHED = 5;
	
	/**
	 * 经典蓝牙发现一个设备
	 * @param result 蓝牙设备
	 */
	void onFound(BRResult result);
	
	/**
	 * 经典蓝牙连接成功消息
	 * @param result 成功连接上的蓝牙设备
	 */
	void onConnected(BRResult result);
	
	/**
	 * 经典蓝牙连接失败消息
	 * @param result 失败连接上的蓝牙设备
	 */
	void onConnectFailed(BRResult result);
	
	/**
	 * 经典蓝牙连接断开消息
	 * @param result 断开连接上的蓝牙设备
	 */
	void onDisconnected(BRResult result);
	
	/**
	 * 经典蓝牙发现结束
	 */
	void onDiscoveryFinished();
}
