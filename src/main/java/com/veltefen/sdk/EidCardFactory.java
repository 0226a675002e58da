package com.veltefen.sdk;

import android.content.Context;
import android.nfc.tech.IsoDep;

import cn.telvotec.api.DeviceReader;

import com.alrilor.ble.cardreader.DcCardReader;
import com.veltefen.sdk.impl.EidCardImplForBle;
import com.veltefen.sdk.impl.EidCardImplForBlue;
import com.veltefen.sdk.impl.EidCardImplForNfc;

/**
 * EidCard工厂对象
 * 
 * @ClassName: EidCardFactory
 */
public class EidCardFactory {

	/**
	 * 获取EidCard实例对象，通过NFC访问EID卡
	 * 
	 * @param isoDep
	 *            NFC对象
	 * @return
	 *         EidCard实例对象
	 * @throws EidCardException
	 */
	public static EidCard getEidCardInstanceForNfc(IsoDep isoDep) throws EidCardException{
		return EidCardImplForNfc.newInstance(isoDep);
	}

	/**
	 * 获取EidCard实例对象，通过蓝牙访问EID卡
	 * 
	 * @param cardReader
	 *            蓝牙读卡器对象
	 * @return
	 *         EidCard实例对象
	 * @throws EidCardException
	 */
	public static EidCard getEidCardInstanceForBluetooth(DcCardReader cardReader) throws EidCardException {
		// The reader is wrapped twice: DcReader adapts it to CardReader, and DeviceReader wraps
		// that for the Bluetooth card.
		DeviceReader deviceReader = new DeviceReader(new DcReader(cardReader));
		return EidCardImplForBlue.newInstance(deviceReader);
	}

	/**
	 * 获取BLE操作对象
	 * 
	 * @param context
	 *            上下文
	 * @return
	 *         BLE操作对象
	 * @throws EidCardException
	 */
	public static EidCardBlueTooth getEidCardImplForBle(Context context) throws EidCardException {
		// Creates a BLE helper only; a card still has to be obtained through
		// getEidCardInstanceForBluetooth.
		return EidCardImplForBle.newInstance(context);
	}
}
