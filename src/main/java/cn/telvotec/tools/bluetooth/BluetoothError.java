package cn.telvotec.tools.bluetooth;

/**
 * Bluetooth一般错误
 */
public class BluetoothError {
	
	/**操作成功*/
	public  final static long ERR_SUCCESS = 0;
	
	/**设备不支持蓝牙*/
	public  final static long ERR_NOT_SUPPORTED = 1;
	
	/**未连接到设备*/
	public  final static long ERR_BLE_NOT_CONNECTED = 2;
	
	/**系统蓝牙功能未开启*/
	public  final static long ERR_NOT_ENABLED = 3;
	
	/**设备不支持*/
	public  final static long ERR_EXQUIRES_NOT_SUPPORTED = 4;
	
	/**未知错误*/
	public  final static long ERR_UNKNOWN = 6;
	
	
}
