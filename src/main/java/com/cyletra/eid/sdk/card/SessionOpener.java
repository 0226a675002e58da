package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.abstractReader.CardReader;

import cn.telvotec.api2.CardChannel;
import cn.telvotec.api2.ReaderSessionFactory;
import cn.telvotec.defines.ByteResult;

/**
 * Opens a card session over a cyletra reader: the reader is carried as a
 * cn.telvotec.reader.CardReader to the CardChannel of the telvotec stack.
 */
public final class SessionOpener {
	/**
	 * Stays null when the constructor is given null; openSession then throws from ReaderAdapter,
	 * which calls GetDeviceHandle on it.
	 */
	private CardReader reader = null;

	public SessionOpener(CardReader reader) {
		this.reader = reader;
	}

	/**
	 * Returns null when the channel has no card state, i.e. the reader did not open.
	 */
	public CardSession openSession() {
		// The telvotec stack reaches the card only through the adapter, so every command goes out
		// on the cyletra reader.
		CardChannel channel = new ReaderSessionFactory(new ReaderAdapter(reader)).createChannel();
		// Either a null channel or a channel without card state means no usable session.
		if (null == channel || null == channel.cardState) {
			return null;
		}
		return new CardSession(reader, channel);
	}

	/**
	 * The cyletra reader under the telvotec names; SendApdu gives the response data and SW1 SW2 in
	 * its two results.
	 */
	private static final class ReaderAdapter extends cn.telvotec.reader.CardReader {
		private final CardReader reader;

		ReaderAdapter(CardReader reader) {
			// The base class gets the same device handle as the wrapped cyletra reader.
			super(reader.GetDeviceHandle());
			this.reader = reader;
		}

		@Override public long openDevice() { return reader.OpenDevice(); }
		@Override public long getDeviceState() { return reader.GetDeviceState(); }
		@Override public byte[] getCardATS() { return reader.GetCardATS(); }
		@Override public byte[] getSelectResponse() { return null; }
		@Override public long lock() { return reader.Lock(); }
		@Override public long unlock() { return reader.Unlock(); }
		@Override public long reset() { return reader.Reset(); }
		@Override public long closeDevice() { return reader.CloseDevice(); }

		/**
		 * The return code passes through unchanged. recv_data and sw must not be null, because
		 * their fields are written.
		 */
		@Override public long sendApdu(byte[] apdu, ByteResult recv_data, ByteResult sw) {
			com.cyletra.eid.sdk.data.ByteResult data = new com.cyletra.eid.sdk.data.ByteResult();
			com.cyletra.eid.sdk.data.ByteResult status = new com.cyletra.eid.sdk.data.ByteResult();
			long ret = reader.SendApdu(apdu, data, status);
			// The arrays are handed over by reference, not copied.
			recv_data.data = data.arrData;
			sw.data = status.arrData;
			return ret;
		}
	}
}
