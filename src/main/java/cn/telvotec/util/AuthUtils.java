/*
 * Splits a fixed-layout QR code string into its fields and writes them into the caller's QRCode
 * object. The length and the one-character sign type together pick the sizes of the HMAC and MAC
 * fields. Any failure returns ERR_BASE_EID OR-ed with a specific error code and leaves qrcode
 * untouched. A return of 0 means every field was filled.
 */
package cn.telvotec.util;

import cn.telvotec.defines.ErrorCode;
import cn.telvotec.defines.HmacOriginal;
import cn.telvotec.defines.HmacSignType;
import cn.telvotec.defines.QRCode;

public class AuthUtils {
    public static long parseQRCode(String code, QRCode qrcode) {
        String header;
        String version;
        String eID;
        String publicKeyHash;
        String protectedTime;
        String timestamp;
        String signType;
        String HMAC;
        String MAC;

        if (code == null || qrcode == null) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 二维码长度只能为 72 或 88
        if (code.length() != QRCode.LENGTH_88 && code.length() != QRCode.LENGTH_72) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_BAD_LEN;
        }

        // Parse info
        header = code.substring(0, 1);
        // The first 40 characters use fixed offsets: header (1 char), version (2), eID (12),
        // publicKeyHash (14), protectedTime (5), timestamp (5) and signType (1), at index 39.
        version = code.substring(1, 3);
        eID = code.substring(3, 15);
        publicKeyHash = code.substring(15, 29);
        protectedTime = code.substring(29, 34);
        timestamp = code.substring(34, 39);
        signType = code.substring(39, 40);

        // Sign type and length must agree. For example, a 72-char SHA1 code yields a 28-char HMAC
        // (40–67) and a 4-char MAC (68–71). An 88-char SHA256 or SM3 code yields a 44-char HMAC
        // and a 4-char MAC. Any other pairing is rejected.
        if (signType.equals(HmacSignType.TEID_ALG_SHA1.getValue()) &&
                code.length() == QRCode.LENGTH_72) {
            HMAC = code.substring(40, 68);
            MAC = code.substring(68, 72);
        }
        else if ((signType.equals(HmacSignType.TEID_ALG_SHA256.getValue()) ||
                signType.equals(HmacSignType.TEID_ALG_SM3.getValue())) &&
                code.length() == QRCode.LENGTH_88) {
            HMAC = code.substring(40, 84);
            MAC = code.substring(84, 88);
        }
        else {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // The output object is written only here, after every check has passed.
        qrcode.signType = signType;
        qrcode.original = new HmacOriginal(header, version, eID, publicKeyHash, protectedTime, timestamp);
        qrcode.HMAC = HMAC;
        qrcode.MAC = MAC;

        return 0L;
    }
}
