/*
 * Integer codes carried by EidCardException, grouped by hundreds: 1xx card type, 2xx activation,
 * 3xx algorithm and data, 4xx PIN, 5xx card calls and 6xx Bluetooth. 900 covers unclassified
 * failures, and the RSA code uses it for its encoding, JSON and crypto errors.
 */
package com.veltefen.sdk;

public final class ErrorCodes {
	/** 不是eid卡 */
	public static final int ERR_CARD_NOT_EID = 100;
	
	/** 不是交通联合卡*/
	public static final int ERR_CARD_NOT_NUB = 101;
	
	/** 电子证书未激活 */
	public static final int ERR_CARD_UNACTIVATED = 200;

	/** 不支持的算法 */
	public static final int ERR_ALG_UNSUPPORTED = 300;
		
	/** 不合法的数据长度 */
	public static final int ERR_DATA_LENGTH = 301;
		
	/** 不合法的数据内容 */
	public static final int ERR_DATA_CONTENT = 302;
		
	/**  PIN码不合法 */
	public static final int ERR_PIN = 400;

	/** PIN码已经锁死 */
	public static final int ERR_PIN_ISLOCK = 401;

	/** 卡片操作异常 */
	public static final int ERR_CARD_CALL = 500;
	
	/** 蓝牙初始化错误 */
	public static final int ERR_BLE_INIT = 600;
	
	/** 蓝牙未连接*/
	public static final int ERR_BLE_NOT_CONNECTED = 601;
	
	/** 未知错误 */
	public static final int ERR_UNKNOW = 900;
}
