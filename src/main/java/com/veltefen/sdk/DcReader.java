/*
 * Adapts a Bluetooth DcCardReader to the CardReader interface so a DeviceReader can send APDUs
 * through it. Each method forwards to the reader and turns failures into 0xE015xxxx codes. Open,
 * close, disconnection and unsupported calls use fixed low bits that match the ERR_ constants
 * below; in other cases the reader's own code is ORed in.
 */
package com.veltefen.sdk;

import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import com.alrilor.ble.cardreader.DcCardReader;

import java.util.Arrays;

public class DcReader extends CardReader {
	/**
	 * 蓝牙未开启
	 */
	public static final long ERR_BLE_NOT_SUPPORTED		= 0x00000001;	
	/**
	 * 蓝牙被打开后读卡器与手机连接失败
	 */
	public static final long ERR_BLE_NOT_CONNECTED 		= 0x00000002;
	/**
	 * 蓝牙被打开后读卡器连接成功，但是读卡器内检测到有卡插入，请取出后再进行连接
	 */
	public static final long ERR_CARD_NOT_PREPARE 		= 0x00000003;
	/**
	 * 蓝牙连接失败，请对蓝牙管理进行重置
	 */
	public static final long ERR_BLE_CONNECT_FAILED		= 0x00000004;
	/**
	 * 给智能卡上电失败，请用户重新插入智能卡再给卡上电
	 */
	public static final long ERR_POWER_ON_FAILED		= 0x00000005;
	/**
	 * 给智能卡下电失败。
	 */
	public static final long ERR_POWER_OFF_FAILED		= 0x00000006;
	/** 
	 * 操作失败或API错
	 */
	public static final long ERR_OTHERS					= 0x00000008;

	private DcCardReader cardReader = null;
	
	private byte[] recvBuffer = new byte[1022];
	private byte[] stateBuffer = new byte[2];
	
	public DcReader(Object mDevice) {
		super(mDevice);
		// The cast means the constructor argument must be a DcCardReader.
		cardReader = (DcCardReader)mDevice;
	}
	
	@Override public byte[] getCardATS() {
		return cardReader.GetCardATS();
	}
	
	// 返回的错误码为 0xE0150000 | 读卡器错误码
	@Override public long openDevice() {
		long ret = cardReader.OpenDevice();
        if(0L != ret) return 0xE0150005L;
        return 0L;
	}
	
	@Override public byte[] getSelectResponse() {
		return null;
	}
	
	@Override
	public long closeDevice() {
        long ret = cardReader.CloseDevice();
        if (0L != ret) return 0xE0150006L;
        return 0L;
	}
	
	@Override 
	public long getDeviceState() {
        long connectionState = cardReader.getConnectState();
        if (connectionState != DcCardReader.CONN_STATE_CONNECTED) return 0xE0150002L;
        long readerState = cardReader.GetDeviceState();
        // Only a powered card counts as ready; any other reader state is returned with the
        // 0xE0150000 prefix.
        return readerState == DcCardReader.ERR_CODE_CARD_WITHPOWER ? 0 : 0xE0150000L | readerState;
	}
	
	@Override 
	public long sendApdu(byte[] commandApdu, ByteResult ret_responseApdu, ByteResult ret_sw1sw2) {
        // Both buffers are reused by every call and are zeroed before each exchange.
        Arrays.fill(recvBuffer, (byte)0);
        Arrays.fill(stateBuffer, (byte)0);
        long recvLen = cardReader.SendApdu(commandApdu, recvBuffer, stateBuffer);
        if (recvLen > 0) {
        	if (recvLen > 2) {
                ret_sw1sw2.data = Arrays.copyOf(stateBuffer, stateBuffer.length);
                // The reader's length includes the two status bytes, which are held separately in
                // stateBuffer, so 10 received bytes give an 8-byte response.
                int respLen = (int) recvLen - 2;
                ret_responseApdu.data = new byte[respLen];
                System.arraycopy(recvBuffer, 0, ret_responseApdu.data, 0, respLen);
        	} else {
        		// With one or two bytes only the status word is set, and the response result is
        		// left unchanged.
        		ret_sw1sw2.data = Arrays.copyOf(stateBuffer, stateBuffer.length);
        	}
        	return 0L;
        }else {
        	// Zero or negative lengths are reader errors and are ORed into the prefix.
        	return 0xE0150000L | recvLen;
		}
	}
	
	@Override 
	public long reset() {
		// 不支持
		return 0xE0150008L;
	}
	
	@Override 
	public long lock() {
		// 不支持
		return 0xE0150008L;
	}
	
	@Override 
	public long unlock() {
		// 不支持
		return 0xE0150008L;
	}
}
