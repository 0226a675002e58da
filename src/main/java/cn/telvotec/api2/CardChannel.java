package cn.telvotec.api2;

import cn.telvotec.apdu.ApduBuilder;
import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.api2.transport.reader.ReaderTransport;
import cn.telvotec.api2.types.FileIdentifier;
import cn.telvotec.api2.types.FileRecord;
import cn.telvotec.api2.types.KeyAlgorithm;
import cn.telvotec.api2.types.PinType;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.ApaInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.AppStandardVer;
import cn.telvotec.defines.AsymAlgTag;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.ErrorCode;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The card protocol of the eID card (short ISO 7816-4 APDUs). A status word other than 9000 comes
 * back as ERR_BASE_CARDDEVICE | SW, a host-side fault as ERR_BASE_CARDDEVICE | ErrorCode, a reader
 * failure unchanged.
 * <pre>
 * select eID application  00 A4 04 00 06 F0 45 49 44 00 01
 * select key container    00 A4 04 0C Lc name
 * select EF               00 A4 02 0C 02 FID   (0FFE app info, 0FFD container count, 0FFF directory;
 *                                               in a container 1011 certificate, 1012 public key)
 * read binary             00 B0 offset Le      (chunks of at most F0)
 * ability info / PIN len  80 CA 00 01 00 / 80 CA 00 02 00
 * verify / tries / logout 00 20 00 01 Lc PIN / 00 20 00 01 (63Cx: x tries left) / 00 20 FF 01
 * change PIN              00 24 00 01 Lc oldLen old new
 * random                  00 84 00 00 Le
 * hash init/update/final  80 2A 90 A0 03 alg domain / 80 2A 90 81 Lc data / 80 2A 90 80 Lc data 00
 * sign / public key op    00 2A 9E 9A Lc data 00 / 00 2A 80 86 Lc data 00
 * </pre>
 */
public final class CardChannel {
    /**
     * Created only when the reader is open; holds the container directory.
     */
    public CardState cardState = null;

    private final ReaderTransport transport;

    private static final byte[] EID_AID = {(byte) 0xF0, 0x45, 0x49, 0x44, 0x00, 0x01};
    /** The most data one short command carries here. */
    public static final int CHUNK = 0xF0;
    private static final int ENTRY_SIZE = 60;

    public CardChannel(ReaderTransport transport) {
        this.transport = transport;
        CardReader reader = transport.getReader();
        // If the device state is 0 the reader counts as open and openDevice is skipped. If it is
        // not open and openDevice fails, cardState stays null, and entry and
        // loadContainerDirectory then throw NullPointerException.
        if (0 != reader.getDeviceState() && 0 != reader.openDevice()) {
            return;
        }
        this.cardState = new CardState();
    }

    /**
     * Big-endian: joinBytes(0x01, 0x2C) is 300. Values from 0x8000 up come out negative.
     */
    public static short joinBytes(byte high, byte low) {
        return (short) (((high & 0xFF) << 8) | (low & 0xFF));
    }

    /**
     * A short APDU: header, Lc and data when data is not null, then the trailing Le bytes.
     */
    public static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data, byte[] le) {
        // With data null, no Lc is written; non-null empty data writes Lc 00. Lc is one byte, so
        // data must stay within 255 bytes. le must not be null: new byte[0] sends no Le, and new
        // byte[1] sends Le 00.
        byte[] body = new byte[0];
        if (data != null) {
            body = new byte[data.length + 1];
            body[0] = (byte) data.length;
            System.arraycopy(data, 0, body, 1, data.length);
        }
        ApduBuilder builder = new ApduBuilder(5 + body.length + le.length);
        builder.buildCommandBytes((byte) cla, (byte) ins, (byte) p1, (byte) p2, body, le);
        return builder.getBuffer();
    }

    private long command(byte[] apdu, ByteResult data) {
        return transmit(apdu, data, new ByteResult());
    }

    public long transmit(byte[] command, ByteResult data, ByteResult sw) {
        long rc = transport.transmit(command, data, sw);
        if (0 != rc) {
            return rc;
        }
        // The status word is SW1 SW2 big-endian. Only 9000 counts as success; any other value,
        // 61xx included, comes back as an error.
        int status = ((sw.data[0] & 0xFF) << 8) | (sw.data[1] & 0xFF);
        return 0x9000 == status ? 0L : ErrorCode.ERR_BASE_CARDDEVICE | status;
    }

    private long selectEid() {
        return command(apdu(0x00, 0xA4, 0x04, 0x00, EID_AID, new byte[0]), new ByteResult());
    }

    private long selectFile(int fid) {
        byte[] id = {(byte) (fid >> 8), (byte) fid};
        return command(apdu(0x00, 0xA4, 0x02, 0x0C, id, new byte[0]), new ByteResult());
    }

    private long readBinary(int length, ArrayList<Byte> out) {
        // The offset goes in P1 P2, high byte first. It must stay below 0x8000 because P1 bit 8
        // set means a short EF identifier in ISO 7816-4. Example: length 500 reads 240, 240 and 20
        // bytes at offsets 0, 0xF0 and 0x1E0. Each answer is appended as received, so a short
        // answer gives a shorter out.
        for (int offset = 0; offset < length; offset += CHUNK) {
            int n = Math.min(CHUNK, length - offset);
            ByteResult data = new ByteResult();
            long rc = command(apdu(0x00, 0xB0, offset >> 8, offset & 0xFF, null, new byte[]{(byte) n}), data);
            if (0 != rc) {
                return rc;
            }
            out.addAll(ByteUtils.bytesToList(data.data));
        }
        return 0L;
    }

    /**
     * Reads an EF of the eID application.
     */
    private long readEidFile(int fid, int length, ArrayList<Byte> out) {
        long rc;
        // Select by FID (P1 02) works inside the current DF, so the eID application has to be
        // selected first.
        if (0 != (rc = selectEid()) || 0 != (rc = selectFile(fid))) {
            return rc;
        }
        return readBinary(length, out);
    }

    /**
     * The directory entry of the container with this name, or null.
     */
    public KeyFileEntry entry(byte[] name) {
        // A stored name ends at its first zero byte and is compared whole with name. An empty
        // stored name never matches, and a name with trailing zeros never matches either.
        for (KeyFileEntry entry : cardState.keyFiles) {
            int n = 0;
            while (n < entry.keyData.length && 0 != entry.keyData[n]) {
                n++;
            }
            if (n > 0 && Arrays.equals(Arrays.copyOf(entry.keyData, n), name)) {
                return entry;
            }
        }
        return null;
    }

    private long selectContainer(byte[] name) {
        long rc;
        if (0 != (rc = selectEid())) {
            return rc;
        }
        return command(apdu(0x00, 0xA4, 0x04, 0x0C, name, new byte[0]), new ByteResult());
    }

    /**
     * Reads a key file of a container: the certificate (sizeA bytes) or the public key (sizeB).
     */
    private long readKeyFile(byte[] name, boolean publicKey, ArrayList<Byte> out) {
        KeyFileEntry entry = entry(name);
        if (null == entry) {
            return ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_CONTAINER_NOT_EXIST;
        }
        long rc;
        // The EF is selected only after its container, because 1011 and 1012 exist in every
        // container.
        if (0 != (rc = selectContainer(name)) || 0 != (rc = selectFile(publicKey ? 0x1012 : 0x1011))) {
            return rc;
        }
        // The length comes from the directory entry, so loadContainerDirectory must have run
        // first.
        return readBinary(publicKey ? entry.sizeB : entry.sizeA, out);
    }

    /**
     * Selects the eID application: true and 0 on 9000, else the status.
     */
    public long queryFlag(BoolResult flag) {
        long rc = selectEid();
        // Any failure, from the reader or from the card, gives false.
        flag.result = (0 == rc);
        return rc;
    }

    /**
     * Powers the card off.
     */
    public long powerOff() {
        return transport.getReader().closeDevice();
    }

    public long resetReader() {
        return transport.getReader().reset();
    }

    public long lockReader() {
        return transport.getReader().lock();
    }

    public long unlockReader() {
        return transport.getReader().unlock();
    }

    /**
     * Starts a hash on the card over the content of the EF domain followed by the data sent.
     */
    public long setHashAlgorithm(HashAlg hashAlg, int domain) {
        // The first byte of the algorithm's hex value, then the EF domain big-endian: domain
        // 0x0FFE gives 0F FE.
        byte[] data = {ByteUtils.hexToBytes(hashAlg.getValue())[0], (byte) (domain >> 8), (byte) domain};
        return command(apdu(0x80, 0x2A, 0x90, 0xA0, data, new byte[0]), new ByteResult());
    }

    public long hashData(HashAlg hashAlg, byte[] data) {
        // Empty data sends no command.
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            byte[] part = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK));
            long rc = command(apdu(0x80, 0x2A, 0x90, 0x81, part, new byte[0]), new ByteResult());
            if (0 != rc) {
                return rc;
            }
        }
        return 0L;
    }

    /**
     * Sends the last data and writes the digest into output.data.
     */
    public long hashDataInto(HashAlg hashAlg, byte[] data, ByteResult output) {
        // This is the start of the final part, which then holds 1 to CHUNK bytes. Example: 500
        // bytes gives last 480, so update sends 240 + 240 and final sends 20. At exactly 480
        // bytes, last is 240 and final sends 240. Empty data gives 0: the final command carries Lc
        // 00.
        int last = Math.max(0, (data.length - 1) / CHUNK * CHUNK);
        long rc = hashData(hashAlg, Arrays.copyOf(data, last));
        if (0 != rc) {
            return rc;
        }
        ByteResult digest = new ByteResult();
        rc = command(apdu(0x80, 0x2A, 0x90, 0x80, Arrays.copyOfRange(data, last, data.length), new byte[1]), digest);
        if (0 != rc) {
            return rc;
        }
        // output.data must be allocated by the caller. A longer digest is cut to fit, and a
        // shorter one leaves the tail unchanged.
        System.arraycopy(digest.data, 0, output.data, 0, Math.min(digest.data.length, output.data.length));
        return 0L;
    }

    public long readAbilityInfo(AbilityInfo info) {
        ByteResult data = new ByteResult();
        // The answer must hold at least 29 bytes, or an ArrayIndexOutOfBoundsException is thrown.
        // Layout: three counts, issuer 2 bytes, carrier 8 bytes, then eight big-endian shorts at
        // offsets 13 to 27.
        long rc = command(apdu(0x80, 0xCA, 0x00, 0x01, null, new byte[1]), data);
        if (0 != rc) {
            return rc;
        }
        byte[] d = data.data;
        info.reset();
        info.symmetricItems = d[0] & 0xFF;
        info.asymmetricItems = d[1] & 0xFF;
        info.hashItems = d[2] & 0xFF;
        System.arraycopy(d, 3, info.issuerOrg, 0, 2);
        System.arraycopy(d, 5, info.idCarrier, 0, 8);
        info.shDllVer = joinBytes(d[13], d[14]);
        info.shCosVer = joinBytes(d[15], d[16]);
        info.shChipVer = joinBytes(d[17], d[18]);
        info.shJavaVer = joinBytes(d[19], d[20]);
        info.shOfflineFlag = joinBytes(d[21], d[22]);
        info.shFileSystemVer = joinBytes(d[23], d[24]);
        info.shUserAsymAlgType = joinBytes(d[25], d[26]);
        info.shState = joinBytes(d[27], d[28]);
        return 0L;
    }

    public long readAppInfo(AppInfo info) {
        ArrayList<Byte> content = new ArrayList<Byte>();
        // Layout of the 24 bytes: version 2, apa 1, algorithm 1, COS 2, applet 2, developer 16.
        // trim also strips zero padding, since it removes every character up to U+0020.
        long rc = readEidFile(0x0FFE, 24, content);
        if (0 != rc) {
            return rc;
        }
        byte[] d = ByteUtils.listToBytes(content);
        info.reset();
        info.version = new AppStandardVer(ByteUtils.bytesToHex(Arrays.copyOfRange(d, 0, 2)));
        info.apa = new ApaInfo(ByteUtils.bytesToHex(Arrays.copyOfRange(d, 2, 3)));
        info.asymAlg = new AsymAlgTag(ByteUtils.bytesToHex(Arrays.copyOfRange(d, 3, 4)));
        info.cosVer = ByteUtils.bytesToHex(Arrays.copyOfRange(d, 4, 6));
        info.appletVer = ByteUtils.bytesToHex(Arrays.copyOfRange(d, 6, 8));
        info.developer = new String(d, 8, 16).trim();
        return 0L;
    }

    /**
     * Reads the certificate of the container named path.
     */
    public long readCertificate(byte[] path, FileIdentifier fileId, ArrayList<Byte> content) {
        return readKeyFile(path, false, content);
    }

    /**
     * Reads the public key of the container named path into record.keyData.
     */
    public long readPublicKey(byte[] path, FileIdentifier fileId, FileRecord record) {
        ArrayList<Byte> content = new ArrayList<Byte>();
        long rc = readKeyFile(path, true, content);
        if (0 == rc) {
            record.keyData = ByteUtils.listToBytes(content);
        }
        return rc;
    }

    /**
     * Public-key operation of the container named path: RSA gives the DigestInfo unpadded from the
     * signature sent (ERR_BAD_PADDING when it does not unpad); SM2 checks e || r || s on the card.
     */
    public long publicKeyOperation(byte[] path, boolean ffASCII, FileIdentifier flag, ArrayList<Byte> input, ArrayList<Byte> output) {
        ByteResult data = new ByteResult();
        long rc = keyOperation(path, 0x80, 0x86, input, data);
        // entry(path) is known non-null here because keyOperation succeeded. For SM2 nothing is
        // added to output.
        if (0 != rc || KeyAlgorithm.TEID_ALG_SM2 == entry(path).primaryAlg) {
            return rc;
        }
        byte[] block = data.data;
        // Unpads PKCS#1 v1.5 block type 1: 00 01, at least eight FF (i >= 10), then 00. Example: a
        // 128-byte block with 90 FF has its 00 at index 92, and the last 35 bytes go to output.
        int i = 2;
        while (i < block.length && (byte) 0xFF == block[i]) {
            i++;
        }
        if (block.length < 11 || 0 != block[0] || 1 != block[1] || i < 10 || i >= block.length || 0 != block[i]) {
            return ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_BAD_PADDING;
        }
        output.addAll(ByteUtils.bytesToList(Arrays.copyOfRange(block, i + 1, block.length)));
        return 0L;
    }

    /**
     * Signs the DigestInfo (RSA) or the digest e (SM2) sent with the container's sign key.
     */
    public long privateKeySign(byte[] path, boolean ffASCII, FileIdentifier flag, ArrayList<Byte> input, ArrayList<Byte> output) {
        ByteResult data = new ByteResult();
        // This is PSO COMPUTE DIGITAL SIGNATURE; the card uses the key of the container selected
        // first.
        long rc = keyOperation(path, 0x9E, 0x9A, input, data);
        if (0 == rc) {
            output.addAll(ByteUtils.bytesToList(data.data));
        }
        return rc;
    }

    private long keyOperation(byte[] path, int p1, int p2, ArrayList<Byte> input, ByteResult data) {
        if (null == entry(path)) {
            return ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_CONTAINER_NOT_EXIST;
        }
        long rc = selectContainer(path);
        if (0 != rc) {
            return rc;
        }
        // input goes out in one command and is not split. Le 00 asks for the whole answer.
        return command(apdu(0x00, 0x2A, p1, p2, ByteUtils.listToBytes(input), new byte[1]), data);
    }

    /**
     * Reads the PIN length range.
     */
    public long readPinLenRange(PinLenRange range) {
        ByteResult data = new ByteResult();
        long rc = command(apdu(0x80, 0xCA, 0x00, 0x02, null, new byte[1]), data);
        if (0 == rc) {
            range.min = data.data[0] & 0xFF;
            range.max = data.data[1] & 0xFF;
        }
        return rc;
    }

    public long verifyPin(PinType type, String pin, PinResult result) {
        // The PIN is sent in the platform's default charset, unpadded.
        long rc = command(apdu(0x00, 0x20, 0x00, type.value(), pin.getBytes(), new byte[0]), new ByteResult());
        return pinResult(rc, type, result);
    }

    /**
     * retryNum is x of 63Cx (after success, the tries left that VERIFY without data reports);
     * isLock on 6983 or 63C0.
     */
    private long pinResult(long rc, PinType type, PinResult result) {
        result.reset();
        long tries = rc;
        if (0 == rc) {
            // After a success, VERIFY without data asks how many tries are left. That answer only
            // fills retryNum and never changes the returned rc.
            tries = command(apdu(0x00, 0x20, 0x00, type.value(), null, new byte[0]), new ByteResult());
        }
        // The low nibble is masked, so any 63Cx matches and x becomes retryNum. isLock is set only
        // when the command itself failed with 63C0.
        if ((ErrorCode.ERR_BASE_CARDDEVICE | 0x63C0) == (tries & ~0xFL)) {
            result.retryNum = (int) (tries & 0xF);
            result.isLock = (0 != rc && 0 == result.retryNum);
        } else if ((ErrorCode.ERR_BASE_CARDDEVICE | ErrorCode.ERR_AUTHEN_METHOD_LOCKED) == rc) {
            result.isLock = true;
        }
        return rc;
    }

    /**
     * Ends the verified state of the user PIN.
     */
    public long logout() {
        // P1 FF of VERIFY resets the verified state of the PIN named in P2.
        return command(apdu(0x00, 0x20, 0xFF, PinType.TEID_ROLE_USER.value(), null, new byte[0]), new ByteResult());
    }

    public long changePin(PinType type, String oldPin, String newPin, PinResult result) {
        byte[] oldBytes = oldPin.getBytes(), newBytes = newPin.getBytes();
        byte[] data = new byte[1 + oldBytes.length + newBytes.length];
        // The card uses this length byte to split the old PIN from the new one, so the old PIN
        // must be at most 255 bytes.
        data[0] = (byte) oldBytes.length;
        System.arraycopy(oldBytes, 0, data, 1, oldBytes.length);
        System.arraycopy(newBytes, 0, data, 1 + oldBytes.length, newBytes.length);
        long rc = command(apdu(0x00, 0x24, 0x00, type.value(), data, new byte[0]), new ByteResult());
        return pinResult(rc, type, result);
    }

    public long generateRandom(RandomLen len, ArrayList<Byte> output) {
        ByteResult data = new ByteResult();
        // Le is the number of random bytes requested.
        long rc = command(apdu(0x00, 0x84, 0x00, 0x00, null, new byte[]{(byte) len.getValue()}), data);
        if (0 == rc) {
            output.addAll(ByteUtils.bytesToList(data.data));
        }
        return rc;
    }

    /**
     * Loads the container directory (EF 0FFD: count, EF 0FFF: 60-byte entries) into
     * cardState.keyFiles.
     */
    public long loadContainerDirectory() {
        ArrayList<Byte> count = new ArrayList<Byte>(), directory = new ArrayList<Byte>();
        long rc = readEidFile(0x0FFD, 2, count);
        if (0 != rc) {
            return rc;
        }
        // The count is capped at the size of keyFiles, and entries beyond it are not read. A count
        // of 0x8000 or more is negative, so nothing is read and no entry is loaded. Example: 3
        // entries read 180 bytes of 0FFF.
        int n = Math.min(joinBytes(count.get(0), count.get(1)), cardState.keyFiles.length);
        if (0 != (rc = readEidFile(0x0FFF, n * ENTRY_SIZE, directory))) {
            return rc;
        }
        for (int i = 0; i < n; i++) {
            // Entry i starts at byte i * 60. Entries from n on keep what they held before.
            cardState.keyFiles[i].load(directory, i * ENTRY_SIZE);
        }
        return 0L;
    }
}
