package cn.telvotec.reader.impl;

import android.nfc.tech.IsoDep;

import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

import java.io.IOException;
import java.util.Arrays;

/**
 * CardReader over an NFC IsoDep tag. Errors are 0xE0150000 | code, as DcReader gives them.
 */
public class NFCReader extends CardReader {
	private IsoDep isoDep = null;

	public NFCReader(IsoDep isoDep) {
		super(isoDep);
		this.isoDep = isoDep;
	}

	@Override public long openDevice() {
		try {
			isoDep.connect();
			return 0L;
		} catch (IOException e) {
			return 0xE0150005L;
		}
	}

	@Override public long getDeviceState() {
		// 0 only while connected; CardChannel then skips openDevice.
		return isoDep.isConnected() ? 0L : 0xE0150002L;
	}

	/**
	 * The historical bytes of an ISO 14443-A tag, else the hi-layer response of a type B tag.
	 */
	@Override public byte[] getCardATS() {
		byte[] ats = isoDep.getHistoricalBytes();
		return null != ats ? ats : isoDep.getHiLayerResponse();
	}

	@Override public byte[] getSelectResponse() {
		return null;
	}

	/**
	 * The last two bytes of the answer are the status word, the bytes before them the data.
	 */
	@Override public long sendApdu(byte[] apdu, ByteResult recv_data, ByteResult sw) {
		byte[] response;
		try {
			response = isoDep.transceive(apdu);
		} catch (IOException e) {
			return 0xE0150008L;
		}
		// An answer shorter than two bytes cannot hold a status word, so it fails with the same
		// code as a transceive error.
		if (null == response || response.length < 2) {
			return 0xE0150008L;
		}
		sw.data = Arrays.copyOfRange(response, response.length - 2, response.length);
		recv_data.data = Arrays.copyOf(response, response.length - 2);
		return 0L;
	}

	/**
	 * reset, lock and unlock always fail with this code.
	 */
	@Override public long reset() {
		// 不支持
		return 0xE0150008L;
	}

	@Override public long lock() {
		// 不支持
		return 0xE0150008L;
	}

	@Override public long unlock() {
		// 不支持
		return 0xE0150008L;
	}

	@Override public long closeDevice() {
		try {
			isoDep.close();
			return 0L;
		} catch (IOException e) {
			return 0xE0150006L;
		}
	}
}
