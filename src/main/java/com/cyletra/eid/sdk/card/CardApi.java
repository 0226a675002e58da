/*
 * Wraps a card session opened over a CardReader and exposes the card operations as methods that
 * return a long status: 0 on success, or an error code combined with ERR_BASE_UAI. Every public
 * method except open first runs one of three nested guards. checkInitialized needs open to have
 * set session and opener, checkDeviceState adds the reader's own state, and checkCardPresent also
 * asks the session whether a card is present. The session and opener fields are the only shared
 * state: open must succeed before any other call works, and close clears them again. Results go
 * back through caller-supplied holders or arrays, copied out of the ArrayList<Byte> buffers the
 * session fills, while readCardNumber and parseCertificate scan hex and JSON text for their
 * fields.
 */
package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.ErrorCode;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.DebugLog;

/**
 * Entry point of the card layer: checks session, device and card state and
 * forwards the calls to the card session.
 */
public class CardApi {
	static
	{
		CardApi.class.getName();
	}
	/**
	 * Set together by open and cleared together by close. checkInitialized needs both to be
	 * non-null, so an open whose openSession returns null leaves the API unusable even though
	 * opener is set.
	 */
	private CardSession session = null;
	private SessionOpener opener = null;

	/**
	 * Lowest guard: returns ERR_NOT_INIT until open has stored both a session and an opener, and 0
	 * otherwise.
	 */
	private long checkInitialized() {
		if (null == session || null == opener) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_NOT_INIT;
		}
		return 0L;
	}

	/**
	 * Adds the reader's own state on top of checkInitialized; any non-zero value from
	 * GetDeviceState is handed back unchanged.
	 */
	private long checkDeviceState() {
		long ret = checkInitialized();
		if (0L != ret) {
			return ret;
		}
		return session.reader.GetDeviceState();
	}

	/**
	 * Strictest guard. After the device check it asks the session about the card: a failing query
	 * returns the query's own code, and a successful query that reports no card maps to
	 * ERR_NOT_EID_CARD.
	 */
	private long checkCardPresent() {
		long ret = checkDeviceState();
		if (0L != ret) {
			return ret;
		}
		BoolResult ready = new BoolResult();
		ret = session.isCardPresent(ready);
		if (0L != ret) {
			return ret;
		}
		if (!ready.data) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_NOT_EID_CARD;
		}
		return 0L;
	}

	/**
	 * Only the device guard runs here, because checkCardPresent would turn a missing card into an
	 * error instead of a false answer in result.
	 */
	public long isEidCard(BoolResult result) {
		long ret = checkDeviceState();
		if (0L != ret) {
			return ret;
		}
		if (null == result) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return session.isCardPresent(result);
	}

	/**
	 * Tries the two commands in aidString in turn. When one succeeds, it marks cardInfo OK, fills
	 * the card number through readCardNumber, then tries the four commands in strApp and sets the
	 * card type from the first one the card accepts. Once the guards pass it returns 0 whatever
	 * the card answered, so callers read the outcome from cardInfo; timeout is not used.
	 */
	public long readFinancialCardInfo(FinancialCardInfo cardInfo, int timeout) {
		long ret = checkDeviceState();
		if (0L != ret) {
			return ret;
		}
		if (null == cardInfo) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		
		final int MAX_AID_COUNT = 4;
		
		String[] aidString = {
				"00A404000E315041592E5359532E4444463031",
				"00A404000E325041592E5359532E4444463031",
		};         
		
		String[] strApp = {
				"00A4040008A000000333010101",  
				"00A4040008A000000333010102",   
				"00A4040008A000000333010103",  
				"00A4040008A000000333010106",  
		};      
		
		ByteResult dataGet = new ByteResult();
    	ByteResult statGet = new ByteResult();
    	byte bAIDCmd[] = null; 
    	long ret1 = 0L;
    	boolean bSearchApp = false;
		// Reset first, so a card that accepts none of the commands leaves cardInfo in its reset
		// state.
		cardInfo.reset();
    	
		// bSearchApp stops the outer loop once an application is found. The second aidString
		// command is therefore tried only when the first fails or when no strApp entry is accepted
		// after it.
		for (int iCurAID = 0; iCurAID < 2 && !bSearchApp; iCurAID ++) {
			bAIDCmd = ByteUtils.hexToBytes(aidString[iCurAID]);
			
    		if ((ret1 = session.sendApdu(bAIDCmd,dataGet,statGet)) != 0) {
    			// When the low 16 bits of the error equal ERR_LC_OR_LE, the command is resent once
    			// with a trailing 00 byte. The lengthened string stays in the array, so a later
    			// pass would reuse it.
    			if ((ret1 & 0x0000FFFF) == ErrorCode.ERR_LC_OR_LE) {
    				aidString[iCurAID] += "00";
			    	bAIDCmd = ByteUtils.hexToBytes(aidString[iCurAID]);
    				ret1 = session.sendApdu(bAIDCmd,dataGet,statGet); 
    			}
    		}
    		
    		if (ret1 == 0) {
    			cardInfo.setIsOK(true);
    			
    			UaiInfo.StringResult cardNoRet = new UaiInfo.StringResult();
			 	// A failed number read only leaves the card number empty and does not stop the
			 	// application search.
			 	ret = readCardNumber(cardNoRet, 0);
			 	if (ret == 0) {
		  			cardInfo.setCardNo(cardNoRet.strData);
		  		} else {
		  			cardInfo.setCardNo("");
		  		}
		  		
		  		for (int iCardApp = 0; iCardApp < MAX_AID_COUNT; iCardApp++) {
		  			bAIDCmd = ByteUtils.hexToBytes(strApp[iCardApp]);
		  			if ((ret1 = session.sendApdu(bAIDCmd,dataGet,statGet)) != 0) {
		  				if ((ret1 & 0x0000FFFF) == ErrorCode.ERR_LC_OR_LE) {
		  					strApp[iCardApp]+="00";
		  					bAIDCmd = ByteUtils.hexToBytes(strApp[iCardApp]);
		  					ret1 = session.sendApdu(bAIDCmd,dataGet,statGet);
		  				}
		  			}
		  			
		  			// iCardApp 0 to 3 maps to card type 1 to 4. The break, together with
		  			// bSearchApp, ends both loops at the first accepted application.
		  			if (ret1 == 0) {
		  				if (iCardApp == 0)
			  				cardInfo.setCardType(1);
			  			else if (iCardApp == 1)
			  				cardInfo.setCardType(2);
			  			else if (iCardApp == 2)
			  				cardInfo.setCardType(3);
			  			else if (iCardApp == 3)
			  				cardInfo.setCardType(4);
		  				bSearchApp = true;
		  				break;
		  			}
		  		}
		  	}
		}
		
		return 0L;
	}

	/**
	 * Needs only an opened session, not a present card.
	 */
	public long resetCard() {
		long ret = checkInitialized();
		if (0L != ret) {
			return ret;
		}
		return session.resetCard();
	}

	/**
	 * opens the reader if it is not ready and starts a card session on it,
	 * returns long of result or error code.
	 */
	public long open(CardReader reader){
		// open is the one public method without a guard, since it is what sets up the state the
		// guards check.
		if (null == reader) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		
		long ret = 0;
		// A non-zero GetDeviceState makes open call OpenDevice. If that fails, its code is
		// returned before any session or opener is built.
		long readerState = reader.GetDeviceState();
		if (0 != readerState) {
			ret = reader.OpenDevice();
			if (0 != ret) {
				return ret;
			}
		}
		
		// Replaces any earlier opener and session. If openSession gives null, session stays null,
		// so checkInitialized keeps failing until a later open succeeds.
		opener = new SessionOpener(reader);
		session = opener.openSession();
		
		if (null == session) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_BAD_CARD_OBJ;
		}
		return 0L;
	}

	
	/**
	 * closes the card session and drops it, returns long of result or error code.
	 */
	public long close(final int timeout) {
		long ret = checkInitialized();
		if (0L != ret) {
			return ret;
		}
		// The session is powered off before both fields are dropped. powerOff's status is ignored,
		// so close returns 0 whenever the API was initialized; timeout is not used.
		session.powerOff();
		session = null;
		opener = null;
		return 0L;
	}

	/**
	 * resetReader, lockReader and unlockReader need only an opened session and pass the session's
	 * status straight through; their timeout arguments are not used.
	 */
	public long resetReader(final int timeout) {
		long ret = checkInitialized();
		if (0L != ret) {
			return ret;
		}
		return session.resetReader();
	}

	public long lockReader(final int timeout) {
		long ret = checkInitialized();
		if (0L != ret) {
			return ret;
		}
		return session.lockReader();
	}

	public long unlockReader(final int timeout) {
		long ret = checkInitialized();
		if (0L != ret) {
			return ret;
		}
		return session.unlockReader();
	}

	public long getAbility(UaiInfo.ABILITY_INFO ability) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		if (null == ability) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return session.getAbility(ability);
	}

	public long readCertificate(byte[] container, Constants.TEID_KEY_TYPE type,
			ByteResult keyData, final int timeout) {
		// Needs a present card, a non-empty container and non-null type and keyData. On a session
		// failure keyData is left untouched.
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}

		if (null == container || container.length == 0 || null == type
				|| null == keyData) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		
		ArrayList<Byte> result = new ArrayList<Byte>();
		ret = session.readCertificate(container, type, result);
		if (0L != ret) {
			return ret;
		}

		// keyData.arrData is replaced by a new array sized exactly to what the session returned,
		// unboxed element by element. An empty list yields a zero-length array rather than null.
		keyData.arrData = new byte[result.size()];
		for (int i = 0; i < result.size(); i++)
			keyData.arrData[i] = result.get(i);
		
		return ret;
	}

	public long verifyCertChain(byte[][] chain, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		if (null == chain) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return session.verifyCertChain(chain);
	}

	public long getContainerInfo(byte[] container, Constants.TEID_CONTAINER_INFO type,
			final int timeout) {
		// Unlike most calls here, container and type reach the session without a null check.
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		return session.getContainerInfo(container, type);
	}

	public long importPublicKey(byte[] container, Constants.TEID_KEY_TYPE type,
			Constants.TEID_PUBLIC_KEY key, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		
		if (null == key) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return session.importPublicKey(container, type, key);
	}

	public long signData(byte[] container, boolean shortHash,
			Constants.TEID_KEY_TYPE type, byte[] hashValue, byte[] sign,
			final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		// The hash goes to the session as a list. The signature reaches the caller's array only
		// after the session reports success.
		ArrayList<Byte> hashIn = ByteUtils.bytesToList(hashValue);
		ArrayList<Byte> signOut = new ArrayList<Byte>();
		ret = session.signData(container, shortHash, type, hashIn, signOut);

		if (0L != ret) {
			return ret;
		}

		// sign may be null only when the session produced no bytes; otherwise it must hold at
		// least signOut.size() bytes. Example: a 64-byte signature copied into a 128-byte array
		// fills indexes 0 to 63 and leaves the rest as they were.
		if (null == sign && signOut.size() > 0) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		if (null != sign && sign.length < signOut.size()) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		for (int i = 0; i < signOut.size(); i++) {
			sign[i] = signOut.get(i);
		}

		return ret;

	}

	public long encryptData(byte[] container, boolean shortHash,
			Constants.TEID_KEY_TYPE type, byte[] dataPlain, byte[] dataCipher,
			final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		
		if (null == container) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		ArrayList<Byte> dataIn = ByteUtils.bytesToList(dataPlain);
		ArrayList<Byte> dataOut = new ArrayList<Byte>();
		ret = session
				.encryptData(container, shortHash, type, dataIn, dataOut);

		if (ret != 0L) {
			return ret;
		}

		// Unlike signData, dataCipher must be non-null even when the output is empty. It needs
		// room for dataOut.size() bytes, and any extra trailing bytes are left unchanged.
		if (null == dataCipher || (dataCipher.length < dataOut.size())) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}

		for (int i = 0; i < dataOut.size(); i++)
			dataCipher[i] = dataOut.get(i);
		
		return ret;

	}

	public long getPinPolicy(UaiInfo.PinMinMaxLen pinMinMaxLen, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		if (null == pinMinMaxLen) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return session.getPinPolicy(pinMinMaxLen);
	}

	public long verifyPin(Constants.TEID_ROLE role, String pin,
			UaiInfo.PinResult result, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}

		// A null result is replaced by a local holder so the session always has one to fill. The
		// caller then gets only the returned code, not the PIN result.
		if (null == result) {
			result = new UaiInfo.PinResult();
		}

		ret = session.verifyPin(role, pin, result);
		return ret;
	}

	public long logout(final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		return session.logout();
	}

	public long changePin(Constants.TEID_ROLE role, String oldPin,
			String newPin, UaiInfo.PinResult result, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		
		// Same as verifyPin: with a null result the PIN details stay local and only the status
		// code reaches the caller.
		if (null == result) {
			result = new UaiInfo.PinResult();
		}

		ret = session.changePin(role, oldPin, newPin, result);
		return ret;
	}

	public long readRandom(int randLen, byte[] randomData,
			final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}

		if (null == randomData) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}

		// randLen must be positive and fit in randomData. Example: randLen 8 with a 16-byte array
		// passes, while randLen 0, or 8 with a 4-byte array, returns ERR_INVALID_PARAM.
		if (!(randLen > 0 && randomData.length >= randLen)) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		ArrayList<Byte> result = new ArrayList<Byte>();
		ret = session.readRandom(result, randLen);
		for (int i = 0; i < result.size(); i++) {
			randomData[i] = result.get(i);
		}
		return ret;
	}

	public long hashData(Constants.TEID_HASH_ALG algorithm, byte[] data,
			ByteResult result, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		
		// Rejects a null algorithm, a null result, and null or empty data. The session then
		// receives the data as a list along with the fixed value 12288 and writes the hash into
		// result.
		if (null == algorithm || null == data || data.length <= 0
				|| null == result) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		
		ArrayList<Byte> btPreHash = null;
		if (data != null) {
			btPreHash = ByteUtils.bytesToList(data);
		}

		ret = session.hashData(algorithm, btPreHash, result, 12288);
		return ret;
	}

	public long loadContainerDirectory() {
		// loadContainerDirectory and powerOff need a working device but do not check for a card.
		long ret = checkDeviceState();
		if (0L != ret) {
			return ret;
		}
		return session.loadContainerDirectory();
	}

	public long powerOff(final int timeout) {
		long ret = checkDeviceState();
		if (0L != ret) {
			return ret;
		}
		return session.powerOff();
	}

	public long initKeyHandle(Constants.TEID_SYMMERTIC_ALG alg, byte[] container,
			byte[] factor, Constants.TEID_KEY_TYPE type, Constants.TEID_END_ORDER order,
			KEY_HANDLE_STRUCT pKeyHandle, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		// Every argument goes to the session unchecked, so the session's status decides whether
		// the key handle is usable.
		return session.initKeyHandle(alg, container, factor, type, order, pKeyHandle);
	}

	public long loadKeyHandle(KEY_HANDLE_STRUCT pKeyHandle,
			ArrayList<Byte> handle, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}

		if (null == pKeyHandle || null == handle) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}

		// Both arguments must be non-null; a fixed 0 is passed as the session's last argument.
		ret = session.loadKeyHandle(pKeyHandle, handle, 0);

		return ret;

	}

	public long releaseKeyHandle(KEY_HANDLE_STRUCT hKeyHandle) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}

		if (null == hKeyHandle) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return session.releaseKeyHandle(hKeyHandle);
	}

	public long encryptWithKey(KEY_HANDLE_STRUCT pKeyHandle,
			Constants.TEID_SYMMERTIC_MODE dwMode, byte[] IV, byte[] dataPlain,
			ArrayList<Byte> dataCipher, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		// Only the key handle is checked here. Mode, IV and data go to the session as given, and
		// the session writes its output into dataCipher.
		if (null == pKeyHandle) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}

		ret = session.encryptWithKey(pKeyHandle, dwMode, IV, dataPlain, dataCipher);
		return ret;
		
	}

	public long decryptWithKey(KEY_HANDLE_STRUCT pKeyHandle,
			Constants.TEID_SYMMERTIC_MODE dwMode, byte[] IV,
			byte[] dataCipher, ArrayList<Byte> dataPlain, final int timeout) {
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		
		// Mirrors encryptWithKey: only the key handle is checked, and the session fills dataPlain.
		if (null == pKeyHandle) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}

		ret = session.decryptWithKey(pKeyHandle, dwMode, IV, dataCipher, dataPlain);
		return ret;
	}

	public long readCardNumber(UaiInfo.StringResult cardNumber, final int timeout) {
		// Tries three applications, each made by overwriting the last byte of SelectCmd with 0x01,
		// 0x02 or 0x06. After each successful select it reads a record, turns the answer into hex
		// and looks for the number. If that fails, it reads a second record and searches that one.
		// The first non-empty number is stored in cardNumber.strData and returned with status 0.
		long ret = checkDeviceState();
		if (0L != ret) {
			return ret;
		}
		
		if (null == cardNumber) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		// Cleared up front so every failure path leaves an empty number rather than a stale one.
		cardNumber.strData = "";

		ByteResult Resp = new ByteResult();
		ByteResult Statu = new ByteResult();

		// 默认失败，如果成功会被修改
		long errorCode = ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
		byte[] SelectCmd = ByteUtils.hexToBytes("00A4040008A000000333010101");
		byte[] Cmd;

		byte[] aidLastBytes = { 0x01, 0x02, 0x06 };
		for (int i = 0; i < 3; ++i) {
			// SelectCmd is changed in place, so every pass sends the same array with only its
			// final byte differing.
			SelectCmd[SelectCmd.length - 1] = aidLastBytes[i];
			errorCode = session.sendApdu(SelectCmd, Resp, Statu);
			if (errorCode == 0L) {
				Cmd = ByteUtils.hexToBytes("00B2010C00");
				errorCode = session.sendApdu(Cmd, Resp, Statu);
				if (errorCode == 0L) {
					String strC = ByteUtils.bytesToHexN(Resp.arrData,
							Resp.arrData.length);
					String strNum = "";
					try {
						// look for tag 57 at a byte boundary, the number ends before the 'D' separator
						int pos = ByteUtils.hexIndexOf(strC, "57");
						if (pos != -1) {
							// The two hex characters after the tag give the value length in bytes,
							// and the value spans twice that many characters. Example: from pos
							// the text reads 57 08 1234567890D12345, so len is 8, str is
							// 1234567890D12345 and the number is 1234567890.
							int len = Integer.valueOf(strC.substring(pos + 2,
									pos + 4), 16);
							// The continue skips the second-record search too and moves to the
							// next application with errorCode still 0. If this is the last
							// application, the method returns ERR_UNKNOWN.
							if (len > 20) {
								// length should not exceed 20
								continue;
							}
							try {
								String str = strC.substring(pos + 4, pos + 4 + 2
										* len);
								int pos2 = str.indexOf("D");
								if (pos2 != -1) {
									strNum = str.substring(0, pos2);
									if (strNum != null && !strNum.equals("")) {
										cardNumber.strData = strNum;
										return errorCode;
									}
								}
							} catch (IndexOutOfBoundsException e) {
								// A value shorter than its length byte claims throws here and
								// leaves strNum empty, which lets the second-record search run.
								strNum = "";
							}
						}
						if (strNum == null || strNum.equals("")) {
							// try another record, tag 5A, the number ends before the 'F' padding
							Cmd = ByteUtils.hexToBytes("00b2011c00");
							errorCode = session
									.sendApdu(Cmd, Resp, Statu);
							if (errorCode == 0L) {
								strC = ByteUtils.bytesToHexN(Resp.arrData,
										Resp.arrData.length);
								int pos3 = ByteUtils.hexIndexOf(strC, "5A");
								if (pos3 != -1) {

									try {
										int len = Integer.valueOf(strC.substring(
												pos3 + 2, pos3 + 4), 16);
										if (len <= 20) {
											String str2 = strC.substring(pos3 + 4,
													pos3 + 4 + 2 * len);
											// With no F (a number of even length) the whole
											// value is the number.
											int posF = str2.indexOf("F");
											strNum = posF == -1 ? str2 : str2.substring(0, posF);
											if (strNum != null
													&& !strNum.equals("")) {
												cardNumber.strData = strNum;
												return errorCode;
											}
										} 
									} catch (IndexOutOfBoundsException e) {

									}

								}

							}
						}
					} catch (Exception e) {
						// Any other exception, such as length characters that are not hex, ends
						// only this application's attempt and sets errorCode to ERR_UNKNOWN before
						// the next one.
						e.printStackTrace();
						errorCode = ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
					}
				}
			}
		}
		// When every application fails, the last card or parse error is returned, or the generic
		// failure code when the card answered but held no number.
		return 0L == errorCode ? ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN : errorCode;
	}

	/**
	 * Parses the bytes as an X.509 certificate through the provider named BC, re-reads the
	 * encoding as a javax.security.cert.X509Certificate, and returns its fields as a JSON string.
	 * Any failure, including a provider named BC not being registered, is logged and yields null.
	 */
	private static String certToJson(byte[] certInfo) {
		String ret = "";
		String strMsg = "";
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					certInfo);
			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X.509", "BC");
			java.security.cert.Certificate certificate = certificateFactory
					.generateCertificate(byteArrayInputStream);
			X509Certificate x509Certificate = X509Certificate.getInstance(certificate.getEncoded());
			// encode to json
			int version = x509Certificate.getVersion();
			String strVersion = null;
			// getVersion here is zero-based, so 0, 1 and 2 become v1, v2 and v3. Any other value
			// is kept as its decimal number.
			switch (version) {
			case 0:
				strVersion = "v1";
				break;

			case 1:
				strVersion = "v2";
				break;

			case 2:
				strVersion = "v3";
				break;

			default:
				break;
			}
			if (strVersion == null)
				strVersion = String.valueOf(version);

			String strIssueDN = x509Certificate.getIssuerDN().toString();
			// Both validity dates use the pattern yyyy-MM-dd HH:mm:ss E with Locale.CHINA, so the
			// weekday name is written in that locale.
			String strStartDate = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss E", Locale.CHINA)
					.format(x509Certificate.getNotBefore());
			String strEndDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E",
					Locale.CHINA).format(x509Certificate.getNotAfter());
			// The serial number is written as lower-case hex without leading zeros; for example,
			// 255 becomes ff.
			String strSerialNum = x509Certificate.getSerialNumber().toString(
					16);
			String strSubjectDN = x509Certificate.getSubjectDN().toString();

			String strAlgorithmName = x509Certificate.getSigAlgName();
			String strAlgorithmOID = x509Certificate.getSigAlgOID();
			byte[] algParam = x509Certificate.getSigAlgParams();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("version", strVersion);
			jsonObject.put("serialNumber", strSerialNum);
			jsonObject.put("beginDate", strStartDate);
			jsonObject.put("endDate", strEndDate);
			jsonObject.put("sigAlgOID", strAlgorithmOID);
			// A null algorithm name is stored as an empty string so the key is always present when
			// parseCertificate calls getString on it.
			jsonObject.put("sigAlgName", (strAlgorithmName != null) ? strAlgorithmName : "");
			jsonObject.put("sigAlgParams", ByteUtils.bytesToHex(algParam));
			jsonObject.put("subjectDN", strSubjectDN);
			jsonObject.put("issuerDN", strIssueDN);

			strMsg = "cert info in JSON string: \"" + jsonObject.toString()
					+ "\"";
			DebugLog.log(strMsg);
			ret = jsonObject.toString();

		} catch (Exception e) {
			strMsg = e.toString();
			DebugLog.log(strMsg);
			ret = null;
		}

		return ret;
	}

	public long parseCertificate(byte[] container,
			Constants.TEID_KEY_TYPE keyType, CertInfo certInfo) {

		// Reads the certificate from container, converts it with certToJson and reads the JSON
		// back. It then takes the issuer CN, the issuer value after OID.2.5.4.5= and the subject
		// CN. certInfo is written only when all three are non-empty; otherwise ERR_UNKNOWN is
		// returned.
		long ret = checkCardPresent();
		if (0L != ret) {
			return ret;
		}
		
		String strCert = null;
		if (null == container || container.length == 0 || null == certInfo) {
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		ByteResult byteResult = new ByteResult();
		// The certificate bytes are read from the container on the card before they are parsed.
		ret = readCertificate(container, keyType, byteResult, 0);

		if (0L != ret) {
			return ret;
		}
		strCert = certToJson(byteResult.arrData);

		if (null == strCert || strCert.length() <= 0)
		{
			return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
		}

		try {
			JSONObject jsonObj = new JSONObject(strCert);

			// getString throws JSONException for a missing key, which the catch below turns into
			// ERR_UNKNOWN.
			String issuerDN = jsonObj.getString("issuerDN");
			String subjectDN = jsonObj.getString("subjectDN");
			String version = jsonObj.getString("version");
			String SN = jsonObj.getString("serialNumber");
			String beginDate = jsonObj.getString("beginDate");
			String endDate = jsonObj.getString("endDate");
			String sigAlgOid = jsonObj.getString("sigAlgOID");
			String sigAlgName = jsonObj.getString("sigAlgName");
			String sigAlgParams = jsonObj.getString("sigAlgParams");
			if (null == issuerDN ||
					null == subjectDN ||
					null == version ||
					null == SN ||
					null == beginDate || 
					null == endDate) {
				return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
			}

			// The issuer DN must split on commas into at least two parts, or parsing stops with
			// ERR_UNKNOWN.
			String[] issuerDNArray = issuerDN.split(",");
			if (!(null != issuerDNArray && issuerDNArray.length >= 2)) {
				return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
			}
			
			String CN = "";
			String CNPrefix = "CN=";
			int CNPos = -1;
			// There is no break, so when several parts contain CN= the last one wins. Example:
			// parts OU=x, CN=a and CN=b give b; leading text before the prefix, such as a space,
			// is dropped by the indexOf offset.
			for(int i = 0; i < issuerDNArray.length; i++) {
				CNPos = issuerDNArray[i].indexOf(CNPrefix);
				if(CNPos != -1) {
					CN = issuerDNArray[i].substring(CNPos + CNPrefix.length());
				}
			}
			
			String oidItem = "";
			String oidItemPrefix = "OID.2.5.4.5=";
			int oidItemPos = -1;
			// Same last-match rule as the CN loop; the value found becomes the issuer SN.
			for(int i = 0; i < issuerDNArray.length; i++) {
				oidItemPos = issuerDNArray[i].indexOf(oidItemPrefix);
				if(oidItemPos != -1) {
					oidItem = issuerDNArray[i].substring(oidItemPos + oidItemPrefix.length());
				}
			}
			
			if(null == CN || CN.length() <= 0) {
				return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
			}
			
			if(null == oidItem || oidItem.length() <= 0) {
				return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
			}
			
			String[] subjectDNArray = subjectDN.split(",");
			String item = "";
			String itemPrefix0 = "CN=\"";
			String itemPrefix1 = "CN=";
			int itemPos = -1;
			// Unlike the issuer loops, this stops at the first part holding CN=. The quoted form
			// is tried first, and its last character, the closing quote, is cut off. Example:
			// CN="abc" and CN=abc both give abc.
			if(null != subjectDNArray && subjectDNArray.length > 0) {
				for(int i = 0; i < subjectDNArray.length; i++) {
					itemPos = subjectDNArray[i].indexOf(itemPrefix0);
					if(itemPos != -1) {
						item = subjectDNArray[i].substring(
								itemPos + itemPrefix0.length(),
								subjectDNArray[i].length() - 1);
						break;
					}
					itemPos = subjectDNArray[i].indexOf(itemPrefix1);
					if(itemPos != -1) {
						item = subjectDNArray[i].substring(
								itemPos + itemPrefix1.length());
						break;
					}
					
				}
				if(item.length() <= 0) {
					return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
				}
			}
			else {
				return ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
			}

			certInfo.setIssuer(CN);
			certInfo.setIssuerSN(oidItem);
			certInfo.setSubject(item);
			certInfo.setSN(SN);
			certInfo.setVersion(version);
			certInfo.setBeginDate(beginDate);
			certInfo.setEndDate(endDate);
			certInfo.setSigAlgName(sigAlgName);
			certInfo.setSigAlgOID(sigAlgOid);
			certInfo.setSigAlgParams(sigAlgParams);

		} catch (JSONException e) {
			DebugLog.log(e.toString());
			ret = ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_UNKNOWN;
		} catch (Exception e) {
			// Exceptions other than JSONException map to ERR_INVALID_PARAM. On success ret is
			// still the 0 left by readCertificate.
			ret = ErrorCode.ERR_BASE_UAI | ErrorCode.ERR_INVALID_PARAM;
		}
		return ret;
	}
}
