/*
 * Exposes card operations as calls that return a long status: 0 on success, otherwise an
 * 0xE012xxxx code or a status passed up from the channel. open builds a CardChannel through
 * ReaderSessionFactory, and close powers it off and drops it. Every public method except open
 * first checks state: reader-level calls need only an open channel with card state, while card
 * calls go through verifyCardReady, which also asks the channel whether a card is present. Results
 * come back through holder objects the caller supplies, with ArrayList<Byte> buffers from the
 * channel copied into byte arrays. readFinancialCardInfo and readCardNumber send their own command
 * strings, and readCertInfo parses a stored X.509 certificate into CertInfo fields by way of a
 * JSON string.
 */
package cn.telvotec.api2;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.api2.types.FileIdentifier;
import cn.telvotec.api2.types.FileRecord;
import cn.telvotec.api2.types.PinType;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.ErrorCode;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.cert.X509Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public class CardOperator {

    static {
        CardOperator.class.getName();
    }

    /* 成员变量 */
    private CardChannel channel = null;
    /**
     * Set together by open and cleared together by close; openStatus treats either one being null
     * as not open.
     */
    private ReaderSessionFactory factory = null;

    /* 常量 */
    private static final long TEID_ERR_OK = 0L;
    /**
     * The TEID codes share the high word 0xE012 and differ in the low word; readCardNumber and
     * readCertInfo return this one for card content they could not parse.
     */
    private static final long TEID_ERR_CARD_DATA_ERROR = 0xE0120001L;
    /**
     * Returned by open when the factory yields no channel.
     */
    private static final long TEID_ERR_CREATE_CHANNEL = 0xE0120003L;
    private static final long TEID_ERR_INVALID_PARAM = 0xE0120005L; // 参数有误，接口有NULL指针时
    private static final long TEID_ERR_CARD_NOT_OPEN = 0xE0120015L; // 卡未被打开
    /**
     * Returned by verifyCardReady when the channel's presence flag comes back false.
     */
    private static final long TEID_ERR_MISSING_CARD = 0xE0120040L;

    /* private成员函数 */
    // 检查成员函数是否可执行
    // 检查TEID_Open()，reader是否连接，状态是否正确
    private long openStatus() {
        // The card counts as open only when open() built both the factory and the channel and the
        // channel also holds a card state. A channel that exists without one still reports
        // TEID_ERR_CARD_NOT_OPEN.
        if (this.factory == null || this.channel == null || null == this.channel.cardState) {
            return TEID_ERR_CARD_NOT_OPEN;
        }
        return TEID_ERR_OK;
    }

    /**
     * Gives the same result as openStatus; the methods that skip the presence check (queryFlag,
     * readFinancialCardInfo, loadContainerDirectory, resetChannel, readCardNumber) call this one.
     */
    private long checkOpen() {
        long status = TEID_ERR_OK;
        if (TEID_ERR_OK != (status = openStatus())) {
            return status;
        }
        return TEID_ERR_OK;
    }

    /**
     * Stricter check used by most card operations: after the open check it calls the channel's
     * queryFlag, passes any channel error up unchanged and turns a false flag into
     * TEID_ERR_MISSING_CARD.
     */
    final long verifyCardReady() {
        long status = TEID_ERR_OK;
        if (TEID_ERR_OK != (status = checkOpen())) {
            return status;
        }

        BoolResult flag = new BoolResult();
        status = this.channel.queryFlag(flag);
        if (TEID_ERR_OK != status)
            return status;

        if (!flag.result) {
            return TEID_ERR_MISSING_CARD;
        }
        return TEID_ERR_OK;
    }


    /* public成员函数 */
    public final long queryFlag(BoolResult flag) {
        // Uses only the open check, because verifyCardReady calls this same channel method and
        // would turn a false flag into TEID_ERR_MISSING_CARD instead of reporting it.
        long status;
        if (TEID_ERR_OK != (status = checkOpen()))
            return status;
        if (flag == null)
            return TEID_ERR_INVALID_PARAM;
        return this.channel.queryFlag(flag);
    }

    /**
     * Sends ADF commands, then tries the four AID commands in order; the first AID that answers
     * sets isOK and picks the card type by its index (0 debit, 1 credit, 2 semi-credit, 3 cash).
     * The return value is the status of the last transmit, so TEID_ERR_OK means a type was found.
     * Example: ADF 0 fails with another error, ADF 1 succeeds, AID 0 fails and AID 1 succeeds,
     * which gives TYPE_CREDIT_CARD and status 0.
     */
    public final long readFinancialCardInfo(FinancialCardInfo financialCardInfo) {
        long status;
        if (TEID_ERR_OK != (status = checkOpen()))
            return status;
        if (financialCardInfo == null)
            return TEID_ERR_INVALID_PARAM;
        // 设置APDU
        String ADFCmd[] = {"00A404000E315041592E5359532E4444463031",
                "00A404000E325041592E5359532E4444463031",
        };
        // 金融IC卡AID
        String AIDCmd[] = {"00A4040008A000000333010101", "00A4040008A000000333010102",
                "00A4040008A000000333010103",
                "00A4040008A000000333010106"

        };
        ByteResult rsp_data = new ByteResult(), rsp_status = new ByteResult();
        // Reset before the search, so values from an earlier call don't survive a failed one.
        financialCardInfo.reset();
        status = TEID_ERR_OK;
        boolean gotFlag = false;
        // The outer loop stops once gotFlag is set. The AID loop always sets it, either on a match
        // or after the last AID fails, so the second ADF command is tried only when the first one
        // fails.
        for (int i = 0; i < ADFCmd.length && !gotFlag; ++i) {
            byte ADFCommand[] = ByteUtils.hexToBytes(ADFCmd[i]);

            status = this.channel.transmit(ADFCommand, rsp_data, rsp_status);
            if (TEID_ERR_OK != status) {
                // 0x6700：长度错误，追加Le后重试
                if ((status & 0x0000ffff) == ErrorCode.ERR_LC_OR_LE) {
                    ADFCommand = ByteUtils.hexToBytes(ADFCmd[i] + "00");
                    status = this.channel.transmit(ADFCommand, rsp_data, rsp_status);
                }
                if (TEID_ERR_OK != status) {
                    // If the retry also fails, ADF 0 moves on to ADF 1, while ADF 1 ends the
                    // search with its failing status.
                    if (i == 1) {
                        gotFlag = true;
                    } else {
                        continue;
                    }
                    break;
                }
            }

            for (int j = 0; j < AIDCmd.length; ++j) {
                ADFCommand = ByteUtils.hexToBytes(AIDCmd[j]);

                status = this.channel.transmit(ADFCommand, rsp_data, rsp_status);
                if (TEID_ERR_OK != status) {
                    if ((status & 0x0000ffff) == ErrorCode.ERR_LC_OR_LE) {
                        ADFCommand = ByteUtils.hexToBytes(AIDCmd[j] + "00");
                        status = this.channel.transmit(ADFCommand, rsp_data, rsp_status);
                    }
                    if (TEID_ERR_OK != status) {
                        // A failing AID other than the last moves on to the next; when the last
                        // fails, the search ends with its status and isOK keeps the value reset
                        // gave it.
                        if (j == 3) {
                            gotFlag = true;
                            break;
                        } else {
                            continue;
                        }

                    }
                }
                // 返回success
                financialCardInfo.setIsOK(true);
                // 设置类型
                if (j == 0)
                    financialCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_DEBIT_CARD);
                else if (j == 1)
                    financialCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CREDIT_CARD);

                else if (j == 2)
                    financialCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_SEMI_CREDIT_CARD);
                else if (j == 3)
                    financialCardInfo.setCardType(FinancialCardInfo.CardType.TYPE_CASH_CARD);
                // Ends both loops after the first AID that answers.
                gotFlag = true;
                break;
            }

        }
        return status;
    }

    // 调用任何API之前应该调用Open
    public final long open(CardReader reader) {
        if (reader == null) {
            return TEID_ERR_INVALID_PARAM;
        }
        // A null reader returns before this line, so the old factory and channel stay in place.
        // Past this line, both are replaced; if createChannel returns null, channel is null and
        // the object counts as not open.
        this.factory = new ReaderSessionFactory(reader);
        this.channel = this.factory.createChannel();
        if (this.channel == null) {
            return TEID_ERR_CREATE_CHANNEL;
        }

        return TEID_ERR_OK;
    }

    // 调用任何API完成之后应该调用Close
    public final long close(int dwFlag) {
        long status;
        if (TEID_ERR_OK != (status = openStatus()))
            return status;
        // The channel is powered off before its references are dropped.
        this.channel.powerOff();
        this.channel = null;
        this.factory = null;
        return TEID_ERR_OK;
    }

    /**
     * The reader-level calls (this one, lockReader and unlockReader) need only the open state and
     * return the channel's status unchanged.
     */
    public final long resetReader(int dwFlag) {
        long status;
        if (TEID_ERR_OK != (status = openStatus()))
            return status;
        return this.channel.resetReader();
    }

    // 这之后，hash算法就选好了
    public final long setHashAlgorithm(HashAlg hashAlg, int wDomainID) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (hashAlg == null)
            return TEID_ERR_INVALID_PARAM;
        return this.channel.setHashAlgorithm(hashAlg, 0x3000);

    }

    public final long hashData(HashAlg hashAlg, byte[] data) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (hashAlg == null || data == null)
            return TEID_ERR_INVALID_PARAM;
        return this.channel.hashData(hashAlg, data);
    }

    /**
     * output must arrive with a non-empty data array, which is handed to the channel as the
     * destination.
     */
    public final long hashDataInto(HashAlg hashAlg, byte[] data, ByteResult output) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (hashAlg == null || data == null || output == null || output.data == null || output.data.length <= 0)
            return TEID_ERR_INVALID_PARAM;
        return this.channel.hashDataInto(hashAlg, data, output);
    }

    public final long lockReader(int dwFlag) {
        long status;
        if (TEID_ERR_OK != (status = openStatus()))
            return status;
        return this.channel.lockReader();
    }

    public final long unlockReader(int dwFlag) {
        long status;
        if (TEID_ERR_OK != (status = openStatus()))
            return status;
        return this.channel.unlockReader();
    }

    // 读取加密卡能力信息，可以根据能力信息可以了解当前卡的安全状态
    public final long readAbilityInfo(AbilityInfo abilityInfo) // 读取卡片的能力信息
    {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (abilityInfo == null)
            return TEID_ERR_INVALID_PARAM;
        status = this.channel.readAbilityInfo(abilityInfo);
        return status;
    }

    // 读取加密卡应用信息，可以了解当前卡所带的应用、每个应用的组成或者属性
    public final long readAppInfo(AppInfo appInfo) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (appInfo == null)
            return TEID_ERR_INVALID_PARAM;
        status = this.channel.readAppInfo(appInfo);
        return status;
    }

    // 读取二进制格式的文件内容
    public final long readCertificate(byte[] path, FileIdentifier fileId, ByteResult data, int ilfType) {
        // Reads the file at path and fileId into a byte list, then copies it into a new array
        // assigned to data.data. On a channel error data is left as it was, and an empty file
        // gives a zero-length array.
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (path == null || path.length == 0 || fileId == null || data == null)
            return TEID_ERR_INVALID_PARAM;
        ArrayList<Byte> content = new ArrayList<Byte>();
        status = this.channel.readCertificate(path, fileId, content);
        if (TEID_ERR_OK != status)
            return status;
        data.data = new byte[content.size()];
        for (int i = 0; i < content.size(); ++i) {
            data.data[i] = content.get(i);
        }
        return status;
    }

    // 读取记录格式的文件内容
    public final long readPublicKey(byte[] path, FileIdentifier fileId, FileRecord record, int recordLen) {
        // Only record is checked here; path and fileId go to the channel as given.
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (record == null)
            return TEID_ERR_INVALID_PARAM;
        return this.channel.readPublicKey(path, fileId, record);
    }

    // Public-key operation with the container's key; output receives the result.
    public final long publicKeyOperation(byte[] path, boolean ffASCII, FileIdentifier flag, byte[] input, byte[] output, int len) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        ArrayList<Byte> input_ = ByteUtils.bytesToList(input), output_ = new ArrayList<Byte>();
        // ffASCII is ignored here: false is always passed, while privateKeySign always passes true.
        status = this.channel.publicKeyOperation(path, false, flag, input_, output_);
        if (TEID_ERR_OK != status)
            return status;
        // The caller's output array must be large enough. A null array is accepted only when
        // nothing was read.
        if (output == null && output_.size() > 0 || output != null && output.length < output_.size())
            return TEID_ERR_INVALID_PARAM;
        // Fills only the front of output; entries past the result length keep their old values.
        for (int i = 0; i < output_.size(); ++i)
            output[i] = output_.get(i);
        return status;
    }

    // Signs input with the container's sign key; output receives the signature.
    public final long privateKeySign(byte[] path, boolean ffASCII, FileIdentifier flag, byte[] input, byte[] output,
            int len) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        // Only path is null-checked here; input goes to ByteUtils.bytesToList as given.
        if (path == null)
            return TEID_ERR_INVALID_PARAM;
        ArrayList<Byte> input_ = ByteUtils.bytesToList(input), output_ = new ArrayList<Byte>();
        status = this.channel.privateKeySign(path, true, flag, input_, output_);
        if (TEID_ERR_OK != status)
            return status;
        // The output buffer is checked only after the card has signed, so a null or short buffer
        // reports an error after the card operation.
        if (output == null || output.length < output_.size())
            return TEID_ERR_INVALID_PARAM;
        for (int i = 0; i < output_.size(); ++i)
            output[i] = output_.get(i);
        return status;
    }

    // 读取可接受的Pin码长度
    public final long readPinLenRange(PinLenRange pinLenRange, int flag) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;

        if (pinLenRange == null) {
            return TEID_ERR_INVALID_PARAM;
        }
        return this.channel.readPinLenRange(pinLenRange);

    }

    // 校验PIN码
    public final long verifyPin(PinType type, String pin, PinResult pinResult, int flag) {
        // type, pin and pinResult reach the channel without null checks here.
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        return this.channel.verifyPin(type, pin, pinResult);
    }

    // 获取剩余次数
    public final long logout(int flag)
    {
        // Calls the channel's logout after the ready check.
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        return this.channel.logout();
    }

    // 修改PIN码
    public final long changePin(PinType type, String oldPin, String newPin, PinResult output, int flag) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        // A null output is replaced by a local PinResult, so the channel always receives one, but
        // the caller cannot see what the channel put in it.
        if (output == null)
            output = new PinResult();
        return this.channel.changePin(type, oldPin, newPin, output);
    }

    // 产生指定长度的随机数
    public final long generateRandom(RandomLen number, ByteResult data, int flag) {
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (number == null || data == null)
            return TEID_ERR_INVALID_PARAM;

        ArrayList<Byte> output = new ArrayList<Byte>();
        // On success data.data is replaced by a new array sized to what the channel produced; on
        // failure it is left as it was.
        status = this.channel.generateRandom(number, output);
        if (TEID_ERR_OK != status)
            return status;
        data.data = new byte[output.size()];
        for (int i = 0; i < output.size(); ++i) {
            data.data[i] = output.get(i);
        }
        return status;
    }

    /**
     * Needs only the open state, not a present card.
     */
    public final long loadContainerDirectory() {
        long status;
        if (TEID_ERR_OK != (status = checkOpen()))
            return status;
        return this.channel.loadContainerDirectory();
    }

    /**
     * Powers off the channel but, unlike close, keeps both references, so the object still counts
     * as open.
     */
    public final long resetChannel(int reset_type) {
        long status;
        if (TEID_ERR_OK != (status = checkOpen()))
            return status;
        return this.channel.powerOff();
    }

    /**
     * Tries three AIDs that differ only in the last byte of cmdbuff. For each one that selects, it
     * reads a record and takes the characters before 'D' in the tag 57 value; failing that, it
     * reads a second record and takes the tag 5A value up to 'F'. The first non-empty number goes
     * into cardNumber.data, and the method returns TEID_ERR_OK.
     */
    public final long readCardNumber(StringResult cardNumber, int dwFlag) {
        long status;
        if (TEID_ERR_OK != (status = checkOpen()))
            return status;
        if (cardNumber == null)
            return TEID_ERR_INVALID_PARAM;

        // Set first, so every failure path leaves an empty string.
        cardNumber.data = "";
        ByteResult outData = new ByteResult(), sw = new ByteResult();
        // 设置APDU
        // 金融IC卡AID
        long teidStatus = TEID_ERR_CARD_DATA_ERROR;

        byte cmdbuff[] = ByteUtils.hexToBytes("00A4040008A000000333010101");
        // 依次替换AID的最后一个字节
        byte[] aidFlag = new byte[]{0x01, 0x02, 0x06};
        for (int i = 0; i < aidFlag.length; i++) {
            // cmdbuff is reused, so only its last byte changes between attempts: 01, 02, then 06.
            cmdbuff[cmdbuff.length - 1] = aidFlag[i];
            teidStatus = this.channel.transmit(cmdbuff, outData, sw);
            if (TEID_ERR_OK == teidStatus) {
                byte[] recordCmd = ByteUtils.hexToBytes("00B2010C00");
                teidStatus = this.channel.transmit(recordCmd, outData, sw);
                if (TEID_ERR_OK == teidStatus) {
                    // Hex text of the record at two characters per byte, so the tag, length and
                    // value offsets below count characters.
                    String value = ByteUtils.bytesToHexN(outData.data, outData.data.length);
                    String number = "";
                    try {
                        // 解析TAG 57
                        int index;
                        // Scans the hex text for the first "57" at a byte boundary, which may still
                        // fall inside another field rather than at a tag. The length is two hex
                        // digits, so the payload spans 2*length characters.
                        if ((index = ByteUtils.hexIndexOf(value, "57")) != -1) {
                            // 获取长度，16进制
                            int length = Integer.valueOf(value.substring(index + 2, index + 4), 16);
                            // A length above 20 moves straight to the next AID without trying the
                            // 5A record. Example: 57, 0A, then 1234567890123456D251 gives length
                            // 10, a 20-character name, and number 1234567890123456.
                            if (length > 20) {
                                continue;
                            }
                            try {
                                String name = value.substring(index + 4, index + 4 + 2 * length);
                                int index2 = name.indexOf("D");
                                if (index2 != -1) {
                                    number = name.substring(0, index2);
                                    if (number != null && !number.equals("")) {
                                        //成功了，不能再做更多的处理
                                        cardNumber.data = number;
                                        return teidStatus;
                                    }
                                }
                            } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                                // A value shorter than its length byte leaves number empty and
                                // falls through to the 5A record.
                                number = "";
                            }
                        }
                        // Reached when tag 57 is absent, has no 'D', or is truncated.
                        if (number == null || number.equals("")) {
                            recordCmd = ByteUtils.hexToBytes("00b2011c00");
                            teidStatus = this.channel.transmit(recordCmd, outData, sw);
                            if (TEID_ERR_OK == teidStatus) {
                                value = ByteUtils.bytesToHexN(outData.data, outData.data.length);
                                // 解析TAG 5A
                                int index3;
                                // Example: 5A, 08, then 1234567890123456 has no 'F', so all 16
                                // characters are the number; 5A, 08, then 123456789012345F gives
                                // the first 15.
                                if ((index3 = ByteUtils.hexIndexOf(value, "5A")) != -1) {
                                    // 获取长度，16进制
                                    try {
                                        int length = Integer.valueOf(value.substring(index3 + 2, index3 + 4), 16);
                                        // As with tag 57, an oversized length moves on to the next
                                        // AID.
                                        if (length > 20) {
                                            continue;
                                        }
                                        String name = value.substring(index3 + 4, index3 + 4 + 2 * length);
                                        int index4 = name.indexOf("F");
                                        // If no 'F' is present (a number of even length), the whole
                                        // value is the number.
                                        number = index4 == -1 ? name : name.substring(0, index4);
                                        if (number != null && !number.equals("")) {
                                            //成功了，不能再做更多的处理
                                            cardNumber.data = number;
                                            return teidStatus;
                                        }
                                    } catch (IndexOutOfBoundsException indexOutOfBoundsException) {
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Reached by any other failure, such as a non-hex length byte or a tag 57
                        // length read past the end, which lies outside the inner try. This AID
                        // then counts as a data error and the loop moves on.
                        e.printStackTrace();
                        teidStatus = TEID_ERR_CARD_DATA_ERROR;
                    }

                }
            }
        }

        // If every AID fails, the result is the status of the last attempt, or
        // TEID_ERR_CARD_DATA_ERROR when the card answered but held no number, and
        // cardNumber.data stays "".
        return TEID_ERR_OK == teidStatus ? TEID_ERR_CARD_DATA_ERROR : teidStatus;
    }

    // 读取PKI证书信息
    public final long readCertInfo(byte[] path, FileIdentifier fileId, CertInfo certInfo) {
        // Reads the certificate file, converts it to JSON with certToJson, then reads the JSON
        // back and pulls the issuer CN, the issuer OID.2.5.4.5 component and the subject CN out of
        // the DN strings. A missing JSON key throws JSONException, which returns
        // TEID_ERR_CARD_DATA_ERROR.
        long status;
        if (TEID_ERR_OK != (status = verifyCardReady()))
            return status;
        if (path == null || path.length == 0 || certInfo == null)
            return TEID_ERR_INVALID_PARAM;
        ByteResult resp = new ByteResult();
        // readCertificate repeats the ready check and rejects a null fileId.
        status = readCertificate(path, fileId, resp, 0);
        if (TEID_ERR_OK != status)
            return status;

        String strCertInfo = null;
        if ((strCertInfo = certToJson(resp.data)) == null || strCertInfo.length() <= 0) {
            return TEID_ERR_CARD_DATA_ERROR;
        }
        try {
            JSONObject rootObj = new JSONObject(strCertInfo);
            String issuerDN = rootObj.getString("issuerDN");
            String subjectDN = rootObj.getString("subjectDN");
            String version = rootObj.getString("version");
            String serialNumber = rootObj.getString("serialNumber");
            String notBefore = rootObj.getString("notBefore");
            String notAfter = rootObj.getString("notAfter");
            String sigAlgOID = rootObj.getString("sigAlgOID");
            String sigAlgName = rootObj.getString("sigAlgName");
            String sigAlgParams = rootObj.getString("sigAlgParams");
            if (issuerDN == null || subjectDN == null ||
                    version == null || serialNumber == null ||
                    notBefore == null || notAfter == null) {
                return TEID_ERR_CARD_DATA_ERROR;
            }

            String issuerCN = "";
            String issuerSN = "";
            String[] dnList;
            String symbol = "CN=";
            try {
                dnList = issuerDN.split(",");
                // Fewer than two comma-separated components counts as bad data.
                if (dnList == null || dnList.length < 2) {
                    return TEID_ERR_CARD_DATA_ERROR;
                }
                // These loops don't stop at a match, so the last component containing the symbol
                // wins. Example: CN=Test CA, OID.2.5.4.5=123, C=CN gives issuerCN "Test CA" and
                // issuerSN "123".
                for (int i = 0; i < dnList.length; ++i) {
                    int index = dnList[i].indexOf(symbol);
                    if (-1 != index) {
                        issuerCN = dnList[i].substring(index + symbol.length());
                    }
                }
                symbol = "OID.2.5.4.5=";
                for (int i = 0; i < dnList.length; ++i) {
                    int index = dnList[i].indexOf(symbol);
                    if (-1 != index) {
                        issuerSN = dnList[i].substring(index + symbol.length());
                    }
                }

                if (issuerCN == null || issuerCN.length() <= 0 || issuerSN == null || issuerSN.length() <= 0) {
                    return TEID_ERR_CARD_DATA_ERROR;
                }

                // subject CN
                dnList = subjectDN.split(",");
                String subjectCN = "";
                if (dnList == null || dnList.length <= 0) {
                    return TEID_ERR_CARD_DATA_ERROR;
                }

                // Stops at the first component holding a CN. A quoted CN="abc" loses its closing
                // quote because one character is cut from the end, giving abc.
                for (int j = 0; j < dnList.length; j++) {
                    symbol = "CN=\"";
                    int index = dnList[j].indexOf(symbol);
                    if (-1 != index) {
                        subjectCN = dnList[j].substring(index + symbol.length(), dnList[j].length() - 1);
                        break;
                    } else {
                        symbol = "CN=";
                        index = dnList[j].indexOf(symbol);
                        if (-1 != index) {
                            subjectCN = dnList[j].substring(index + symbol.length());
                            break;
                        }
                    }
                }

                if (subjectCN.length() <= 0) {
                    return TEID_ERR_CARD_DATA_ERROR;
                }
                // The setters run only after every check has passed, so certInfo is untouched on
                // any error return.
                certInfo.setIssuer(issuerCN);
                certInfo.setIssuerSN(issuerSN);
                certInfo.setSubject(subjectCN);
                certInfo.setSN(serialNumber);
                certInfo.setVersion(version);
                certInfo.setNotBefore(notBefore);
                certInfo.setNotAfter(notAfter);
                certInfo.setSigAlgName(sigAlgName);
                certInfo.setSigAlgOID(sigAlgOID);
                certInfo.setSigAlgParams(sigAlgParams);
            } catch (Exception e) {
                // Any exception in the DN handling returns TEID_ERR_INVALID_PARAM rather than a
                // data error.
                return TEID_ERR_INVALID_PARAM;
            }
        } catch (JSONException e) {
            DebugLog.log(e.toString());
            return TEID_ERR_CARD_DATA_ERROR;
        }

        return TEID_ERR_OK;
    }

    /**
     * Parses the encoded certificate with the Bouncy Castle provider ("BC"), re-encodes it into a
     * javax.security.cert.X509Certificate and writes nine fields as JSON strings. Any exception,
     * including a missing provider, is logged and gives null, which readCertInfo treats as a data
     * error.
     */
    private static String certToJson(byte[] cert) {
        try {
            ByteArrayInputStream certIn = new ByteArrayInputStream(cert);
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
            java.security.cert.Certificate certJavax = cf.generateCertificate(certIn);
            X509Certificate certx509 = X509Certificate.getInstance(certJavax.getEncoded());

            String version = null;
            // Version values 0, 1 and 2 map to v1, v2 and v3; any other value is kept as its
            // decimal number.
            switch (certx509.getVersion()) {
                case 0:
                    version = "v1";
                    break;
                case 1:
                    version = "v2";
                    break;
                case 2:
                    version = "v3";
                    break;
                default:
                    break;
            }
            if (version == null) {
                version = "" + certx509.getVersion();
            }
            String issuerDN = certx509.getIssuerDN().toString();

            // A fixed pattern with the China locale, so the weekday suffix is localized.
            SimpleDateFormat data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss E", Locale.CHINA);
            String notBefore = data.format(certx509.getNotBefore());
            String notAfter = data.format(certx509.getNotAfter());
            // Lowercase hex without leading zeros; for example, serial 255 becomes ff.
            String serialNumber = certx509.getSerialNumber().toString(16);
            String subjectDN = certx509.getSubjectDN().toString();
            String sigAlgName = certx509.getSigAlgName();
            String sigAlgOID = certx509.getSigAlgOID();
            byte[] sigAlgParams = certx509.getSigAlgParams();

            JSONObject rootObj = new JSONObject();
            rootObj.put("version", version);
            rootObj.put("serialNumber", serialNumber);
            rootObj.put("notBefore", notBefore);
            rootObj.put("notAfter", notAfter);
            rootObj.put("sigAlgOID", sigAlgOID);
            rootObj.put("sigAlgName", (sigAlgName == null ? "" : sigAlgName));
            rootObj.put("sigAlgParams", ByteUtils.bytesToHex(sigAlgParams));
            rootObj.put("subjectDN", subjectDN);
            rootObj.put("issuerDN", issuerDN);
            // The full JSON, both DNs included, goes to the debug log.
            DebugLog.log("cert info in JSON string: \"" + rootObj.toString() + "\"");
            return rootObj.toString();
        } catch (Exception e) {
            DebugLog.log(e.toString());
            return null;
        }
    }

}
