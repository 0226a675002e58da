package com.veltefen.sdk;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import com.alrilor.ble.cardreader.DcCardReader;

import java.util.List;

/**
 * EID卡蓝牙操作接口
 * 
 */
public interface EidCardBlueTooth {

	/**
	 * 蓝牙是否开着的
	 */
	boolean isEnabled();
	
	/**
	 * 是否已连接上了蓝牙设备
	 */
	boolean isConnected();

	/**
	 * 连接蓝牙读卡器
	 * @param devIndex
	 *            incoming device list index
	 */
	void connectBleDevice(int devIndex) throws EidCardException;
	
	/**
	 * 获取已经搜索到的蓝牙读卡器列表
	 * @return
	 * 		  蓝牙读卡器列表
	 */
	List<BleResult> getBleList();
	
	/**
	 * 读卡器
	 * @return
	 * 		  读卡器
	 */
	DcCardReader getDcCardReader();
	
	/**
	 * 断开蓝牙设备连接
	 */
	void doBleDisconnect();
	
	/**
	 * 扫描蓝牙读卡器
	 * @param timeout			 
	 * 		  扫描超时时间，单位为毫秒。请注意，在此函数中不控制扫描后的动作，扫描结束后，请使用者自己调用stopScan函数停止扫描
	 * @param l 						
	 *        扫描到蓝牙读卡器时的通知
	 */
	void scanBleReader(long timeout, IScanListener l);
	
	/**
	 * 清除所有已发现的设备
	 */
	void clearAllDevices();
	
	/**
	 * 新增一个已经发现的设备
	 * @param bleResult
	 */
	void addOne(BleResult bleResult);

	/**
	 * 判断已经发现的设备列表是否为空
	 * @return 
	 * 		布尔值
	 */
	boolean isDevListEmpty();
	
	/**
	 * 停止扫描
	 */
	void stopScan();
}
