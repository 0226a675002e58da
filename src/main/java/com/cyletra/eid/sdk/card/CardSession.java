package com.cyletra.eid.sdk.card;

import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ErrorCode;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.api2.CardChannel;
import cn.telvotec.api2.KeyFileEntry;
import cn.telvotec.api2.types.FileIdentifier;
import cn.telvotec.api2.types.FileRecord;
import cn.telvotec.api2.types.KeyAlgorithm;
import cn.telvotec.api2.types.PinType;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.RandomLen;

/**
 * The card session of the cyletra stack. Presence, card hash, PIN, random, ability, sign,
 * public-key operation, reading a container's certificate and public key, the container directory,
 * power off and reader reset/lock/unlock run through the CardChannel of the telvotec stack
 * (card-protocol.md). The commands below are the cyletra stack's own; the stand-in card answers
 * them in the eID application, which CardApi's presence check selects before each call.
 *
 * Certificate chain (verifyCertChain), ISO 7816-8 PSO VERIFY CERTIFICATE, one command per
 * certificate, root first; a certificate longer than 0xF0 bytes is sent in parts of 0xF0 with
 * CLA 10 (command chaining), its last part with CLA 00:
 *   00 2A <P1> BE Lc <DER certificate>   P1 00: the root, checked against its own key;
 *                                         P1 01: checked against the certificate before it
 *   -> 9000; 6988 the signature does not verify; 6985 P1 01 without a certificate before it
 *
 * Symmetric keys: the card derives 32 bytes SHA-256(container secret || factor) and keeps the
 * left or right 16 bytes as a two-key 3DES or an SM4 key behind a handle.
 *   open:    80 C0 <alg: 00 3DES, 01 SM4> <half: 00 left, 01 right> Lc <name length (1)> <name> <factor>
 *            -> handle (1) 9000; 6A82 no such container
 *   crypt:   80 C2 <handle> <P2> Lc [IV] <data> 00   P2 00 ECB encrypt, 01 ECB decrypt,
 *            10 CBC encrypt, 11 CBC decrypt (the IV, one block, only in CBC)
 *            -> the result 9000; 6A88 no such handle; 6700 data not whole blocks
 *            Longer data goes in parts of at most F0 bytes with the IV, chained on in CBC.
 *   release: 80 C4 <handle> 00 -> 9000; 6A88 no such handle
 * A handle lasts until it is released or the card is powered off.
 */
public class CardSession {
	public CardReader reader = null;
	private CardChannel channel = null;

	/**
	 * Package-private: sessions are created only inside this package.
	 */
	CardSession(CardReader reader, CardChannel channel) {
		this.reader = reader;
		this.channel = channel;
	}

	public long isCardPresent(BoolResult ready) {
		cn.telvotec.defines.BoolResult flag = new cn.telvotec.defines.BoolResult();
		long ret = channel.queryFlag(flag);
		// ready.data is false after any failure, from the reader or from the card.
		ready.data = flag.result;
		return ret;
	}

	/** Powers the card off and on again. */
	public long resetCard() {
		// The power-off result is ignored; the result is that of powering on again.
		channel.powerOff();
		return reader.OpenDevice();
	}

	public long sendApdu(byte[] command, com.cyletra.eid.sdk.data.ByteResult data,
			com.cyletra.eid.sdk.data.ByteResult status) {
		ByteResult resp = new ByteResult(), sw = new ByteResult();
		// status gets the card's SW even when ret reports it as an error. After a reader failure
		// it holds whatever the reader left, null with ReaderTransport.
		long ret = channel.transmit(command, resp, sw);
		data.arrData = resp.data;
		status.arrData = sw.data;
		return ret;
	}

	public long powerOff() {
		return channel.powerOff();
	}

	public long resetReader() {
		return channel.resetReader();
	}

	public long lockReader() {
		return channel.lockReader();
	}

	public long unlockReader() {
		return channel.unlockReader();
	}

	public long loadContainerDirectory() {
		return channel.loadContainerDirectory();
	}

	public long getAbility(UaiInfo.ABILITY_INFO ability) {
		return channel.readAbilityInfo(ability);
	}

	public long readCertificate(byte[] container, Constants.TEID_KEY_TYPE type, ArrayList<Byte> result) {
		// valueOf needs a FileIdentifier of the same name, or it throws IllegalArgumentException.
		return channel.readCertificate(container, FileIdentifier.valueOf(type.name()), result);
	}

	public long signData(byte[] container, boolean shortHash, Constants.TEID_KEY_TYPE type,
			ArrayList<Byte> hash, ArrayList<Byte> sign) {
		return channel.privateKeySign(container, shortHash, FileIdentifier.valueOf(type.name()), hash, sign);
	}

	public long encryptData(byte[] container, boolean shortHash, Constants.TEID_KEY_TYPE type,
			ArrayList<Byte> dataIn, ArrayList<Byte> dataOut) {
		return channel.publicKeyOperation(container, shortHash, FileIdentifier.valueOf(type.name()), dataIn, dataOut);
	}

	public long getPinPolicy(UaiInfo.PinMinMaxLen range) {
		return channel.readPinLenRange(range);
	}

	public long verifyPin(Constants.TEID_ROLE role, String pin, UaiInfo.PinResult result) {
		return channel.verifyPin(PinType.valueOf(role.name()), pin, result);
	}

	public long logout() {
		return channel.logout();
	}

	public long changePin(Constants.TEID_ROLE role, String oldPin, String newPin, UaiInfo.PinResult result) {
		return channel.changePin(PinType.valueOf(role.name()), oldPin, newPin, result);
	}

	public long readRandom(ArrayList<Byte> result, int len) {
		// Only the lengths listed in RandomLen are accepted; any other length returns
		// ERR_INVALID_PARAM.
		for (RandomLen randomLen : RandomLen.values()) {
			if (randomLen.getValue() == len) {
				return channel.generateRandom(randomLen, result);
			}
		}
		return ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_INVALID_PARAM;
	}

	/** Hashes the content of the EF domain followed by data on the card. */
	public long hashData(Constants.TEID_HASH_ALG algorithm, ArrayList<Byte> data,
			com.cyletra.eid.sdk.data.ByteResult result, int domain) {
		HashAlg alg = HashAlg.valueOf(algorithm.name());
		long ret = channel.setHashAlgorithm(alg, domain);
		if (0L != ret) {
			return ret;
		}
		ByteResult digest = new ByteResult();
		// The size fixes how much hashDataInto copies: 20 bytes for SHA-1, 32 for the others.
		digest.data = new byte[HashAlg.TEID_ALG_SHA1 == alg ? 20 : 32];
		ret = channel.hashDataInto(alg, ByteUtils.listToBytes(data), digest);
		// Set even on failure, when it holds zeros or leftovers.
		result.arrData = digest.data;
		return ret;
	}

	/** Fills info from the container's entry of the directory that loadContainerDirectory loaded. */
	public long getContainerInfo(byte[] container, Constants.TEID_CONTAINER_INFO info) {
		// Needs loadContainerDirectory to have run; the card is not asked here.
		KeyFileEntry entry = channel.entry(container);
		if (null == entry) {
			return ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_CONTAINER_NOT_EXIST;
		}
		info.signKeyAlg = entry.primaryAlg;
		info.exchKeyAlg = entry.secondaryAlg;
		info.signCertLen = entry.sizeA;
		info.signKeyLen = entry.sizeB;
		return 0L;
	}

	public long importPublicKey(byte[] container, Constants.TEID_KEY_TYPE type, Constants.TEID_PUBLIC_KEY key) {
		FileRecord record = new FileRecord();
		long ret = channel.readPublicKey(container, FileIdentifier.valueOf(type.name()), record);
		if (0L != ret) {
			return ret;
		}
		byte[] k = record.keyData;
		try {
			// The entry exists here, because readPublicKey succeeded only after finding it.
			if (KeyAlgorithm.TEID_ALG_SM2 == channel.entry(container).primaryAlg) {
				// The key is X || Y, each 32 bytes unsigned big-endian. A point off the curve
				// throws and becomes ERR_BAD_KEY.
				ECNamedCurveParameterSpec sm2 = ECNamedCurveTable.getParameterSpec("sm2p256v1");
				key.key = KeyFactory.getInstance("EC", "BC").generatePublic(new ECPublicKeySpec(sm2.getCurve().createPoint(
						new BigInteger(1, Arrays.copyOf(k, 32)), new BigInteger(1, Arrays.copyOfRange(k, 32, 64))), sm2));
			} else {
				// The last 3 bytes are the exponent and the rest is the modulus. Example: 131
				// bytes give a 128-byte modulus, and 01 00 01 gives 65537. Fewer than 3 bytes
				// throws and becomes ERR_BAD_KEY.
				int modLen = k.length - 3;
				key.key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
						new BigInteger(1, Arrays.copyOf(k, modLen)), new BigInteger(1, Arrays.copyOfRange(k, modLen, k.length))));
			}
		} catch (Exception e) {
			return ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_BAD_KEY;
		}
		return 0L;
	}

	/** Sends each certificate of the chain, root first, for the card to check; 0 when all verify. */
	public long verifyCertChain(byte[][] chain) {
		ByteResult resp = new ByteResult(), sw = new ByteResult();
		long ret = 0L;
		// Stops at the first failure. Only certificate 0 goes with P1 00, as the root.
		for (int i = 0; 0L == ret && i < chain.length; i++) {
			// Example: a 600-byte certificate goes as 240 and 240 bytes with CLA 10, then 120
			// bytes with CLA 00. An empty certificate sends nothing.
			for (int off = 0; 0L == ret && off < chain[i].length; off += CardChannel.CHUNK) {
				int end = Math.min(off + CardChannel.CHUNK, chain[i].length);
				ret = channel.transmit(CardChannel.apdu(end < chain[i].length ? 0x10 : 0x00, 0x2A, 0 == i ? 0 : 1, 0xBE,
						Arrays.copyOfRange(chain[i], off, end), new byte[0]), resp, sw);
			}
		}
		return ret;
	}

	public long initKeyHandle(Constants.TEID_SYMMERTIC_ALG alg, byte[] container, byte[] factor,
			Constants.TEID_KEY_TYPE type, Constants.TEID_END_ORDER order, KEY_HANDLE_STRUCT keyHandle) {
		// Only records the parameters; the card is not asked, and handle stays unset until
		// loadKeyHandle.
		keyHandle.alg = alg;
		keyHandle.container = container;
		keyHandle.factor = factor;
		keyHandle.order = order;
		return 0L;
	}

	/** Opens a handle on the card for the key of keyHandle and adds it to handle. */
	public long loadKeyHandle(KEY_HANDLE_STRUCT keyHandle, ArrayList<Byte> handle, int flag) {
		byte[] name = keyHandle.container;
		byte[] data = new byte[1 + name.length + keyHandle.factor.length];
		// One length byte, so the name must be at most 255 bytes.
		data[0] = (byte) name.length;
		System.arraycopy(name, 0, data, 1, name.length);
		System.arraycopy(keyHandle.factor, 0, data, 1 + name.length, keyHandle.factor.length);
		ByteResult resp = new ByteResult(), sw = new ByteResult();
		// P1 and P2 are enum ordinals, so TEID_SYMMERTIC_ALG and TEID_END_ORDER must keep the
		// order of the 00 and 01 codes.
		long ret = channel.transmit(CardChannel.apdu(0x80, 0xC0, keyHandle.alg.ordinal(), keyHandle.order.ordinal(), data, new byte[0]), resp, sw);
		if (0L == ret) {
			// The handle is the first answer byte.
			keyHandle.handle = resp.data[0];
			handle.add(keyHandle.handle);
		}
		return ret;
	}

	public long releaseKeyHandle(KEY_HANDLE_STRUCT keyHandle) {
		ByteResult resp = new ByteResult(), sw = new ByteResult();
		// No Lc and no Le: a four-byte command.
		return channel.transmit(new byte[] { (byte) 0x80, (byte) 0xC4, keyHandle.handle, 0x00 }, resp, sw);
	}

	public long encryptWithKey(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE mode, byte[] iv,
			byte[] dataIn, ArrayList<Byte> dataOut) {
		return crypt(keyHandle, mode, iv, dataIn, dataOut, 0);
	}

	public long decryptWithKey(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE mode, byte[] iv,
			byte[] dataIn, ArrayList<Byte> dataOut) {
		return crypt(keyHandle, mode, iv, dataIn, dataOut, 1);
	}

	private long crypt(KEY_HANDLE_STRUCT keyHandle, Constants.TEID_SYMMERTIC_MODE mode, byte[] iv,
			byte[] dataIn, ArrayList<Byte> dataOut, int decrypt) {
		boolean cbc = Constants.TEID_SYMMERTIC_MODE.TEID_MODE_CBC == mode;
		// one short command holds at most CHUNK bytes: whole blocks, after the IV in CBC
		int part = cbc ? (CardChannel.CHUNK - iv.length) / iv.length * iv.length : CardChannel.CHUNK;
		ArrayList<Byte> out = new ArrayList<>();
		int off = 0;
		// do-while, so empty input still sends one command: no data in ECB, the IV alone in CBC.
		do {
			byte[] chunk = Arrays.copyOfRange(dataIn, off, Math.min(off + part, dataIn.length)), data = chunk;
			if (cbc) {
				data = Arrays.copyOf(iv, iv.length + chunk.length);
				System.arraycopy(chunk, 0, data, iv.length, chunk.length);
			}
			ByteResult resp = new ByteResult(), sw = new ByteResult();
			// P2 is the mode ordinal times 16 plus decrypt, so ECB must be ordinal 0 and CBC
			// ordinal 1 to give 00, 01, 10 and 11.
			long ret = channel.transmit(CardChannel.apdu(0x80, 0xC2, keyHandle.handle, mode.ordinal() << 4 | decrypt, data, new byte[1]), resp, sw);
			if (0L != ret) {
				return ret;
			}
			out.addAll(ByteUtils.bytesToList(resp.data));
			off += chunk.length;
			if (cbc && chunk.length > 0) {
				// the chaining goes on: the last cipher block of this part is the next part's IV
				byte[] cipher = 0 == decrypt ? resp.data : chunk;
				iv = Arrays.copyOfRange(cipher, cipher.length - iv.length, cipher.length);
			}
		} while (off < dataIn.length);
		// dataOut grows only when every part succeeded.
		dataOut.addAll(out);
		return 0L;
	}
}
