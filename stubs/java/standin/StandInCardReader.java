package standin;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.ErrorCode;

import java.util.Arrays;

/**
 * Stands in for the card reader that a caller of the cyletra library hands to eIDDeviceReader: a
 * com.cyletra.eid.sdk.abstractReader.CardReader over a StandInCard. OpenDevice powers the card on,
 * CloseDevice and Reset power it off (Reset on again); SendApdu gives the response data in recvBuf
 * and SW1 SW2 in sw. Lock takes the reader for the caller, Unlock gives it back.
 */
public class StandInCardReader extends CardReader {
	private static final long NOT_OPEN = ErrorCode.ERR_BASE_USER | ErrorCode.ERR_DEV_NOT_OPEN;
	private final StandInCard card;
	private boolean powered = false;
	private boolean locked = false;

	public StandInCardReader(StandInCard card) {
		super(card);
		this.card = card;
	}

	@Override public byte[] GetCardATS() { return card.ats(); }

	@Override public long GetDeviceState() { return powered ? 0 : NOT_OPEN; }

	@Override public long OpenDevice() {
		powered = true;
		return 0;
	}

	@Override public long CloseDevice() {
		card.powerOff();
		powered = false;
		return 0;
	}

	@Override public long SendApdu(byte[] sendBuf, ByteResult recvBuf, ByteResult sw) {
		if (!powered) {
			return NOT_OPEN;
		}
		byte[] resp = card.process(sendBuf);
		recvBuf.arrData = Arrays.copyOf(resp, resp.length - 2);
		sw.arrData = Arrays.copyOfRange(resp, resp.length - 2, resp.length);
		return 0;
	}

	@Override public long Reset() {
		card.powerOff();
		powered = true;
		return 0;
	}

	@Override public long Lock() {
		if (locked) {
			return ErrorCode.ERR_BASE_USER | ErrorCode.ERR_DEV_DISABLE;
		}
		locked = true;
		return 0;
	}

	@Override public long Unlock() {
		if (!locked) {
			return ErrorCode.ERR_BASE_USER | ErrorCode.ERR_DEV_DISABLE;
		}
		locked = false;
		return 0;
	}
}
