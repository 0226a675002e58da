/*
 * Abstract base for a card reader that keeps an opaque device handle given at construction. It
 * declares open, state, card-info, APDU exchange, lock, unlock, reset and close operations for
 * subclasses to implement, most of them returning a long status.
 */
package cn.telvotec.reader;

import cn.telvotec.defines.ByteResult;

public abstract class CardReader {
	
	private Object deviceHandle = null;
	
	/* 初始化 deviceHandle */
	public CardReader(Object deviceHandle) {
		this.deviceHandle = deviceHandle;
	}
	
	public Object getDeviceHandle() {
		return deviceHandle;
	}
	
	/* 读卡器打开/状态 */
	public abstract long openDevice();
	public abstract long getDeviceState();
	
	/* 获取卡信息 */
	public abstract byte[]  getCardATS();
	public abstract byte[]  getSelectResponse();
	
	/* 卡通讯SendApdu接口 */
	public abstract long sendApdu(byte[] apdu, ByteResult recv_data, ByteResult sw);
	
	/* 读卡器锁定/解锁/复位 */
	public abstract long lock();
	public abstract long unlock();
	public abstract long reset();
	
	/* 卡关闭 */
	public abstract long closeDevice();
}
