/*
 * Checks that AuthUtils.parseQRCode splits a code into fixed-width QRCode fields: a 39-character
 * original part, one sign-type character, an HMAC whose width depends on that type, and a
 * 4-character MAC. A length that fits neither type, or a type that does not match the length,
 * returns a nonzero code.
 */
package cn.telvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.telvotec.defines.QRCode;

import org.junit.Test;

public class AuthUtilsTest {
    /**
     * 39 characters: "A" is the version and "01" the issuer, then 12 for the carrier id, 14 for
     * the trading time, and 5 each for district and branch.
     */
    private static final String ORIGINAL = "A01" + "123456789012" + "PKHASH01234567" + "12345" + "54321";

    @Test
    public void parsesSha1CodeOf72Characters() {
        // 39 + 1 + 28 + 4 = 72 characters, the length a type 1 code needs.
        String code = ORIGINAL + "1" + "h".repeat(28) + "MAC1";
        QRCode qr = new QRCode();
        assertEquals(0L, AuthUtils.parseQRCode(code, qr));
        assertEquals("1", qr.signType);
        assertEquals("A", qr.original.version);
        assertEquals("01", qr.original.issuerID);
        assertEquals("123456789012", qr.original.idcarrier);
        assertEquals("PKHASH01234567", qr.original.tradingTime);
        assertEquals("12345", qr.original.districtID);
        assertEquals("54321", qr.original.branchID);
        assertEquals("h".repeat(28), qr.HMAC);
        assertEquals("MAC1", qr.MAC);
    }

    @Test
    public void parsesSm3CodeOf88Characters() {
        // 39 + 1 + 44 + 4 = 88 characters, the length a type 3 code needs.
        String code = ORIGINAL + "3" + "x".repeat(44) + "MAC3";
        QRCode qr = new QRCode();
        assertEquals(0L, AuthUtils.parseQRCode(code, qr));
        assertEquals("3", qr.signType);
        assertEquals("x".repeat(44), qr.HMAC);
        assertEquals("MAC3", qr.MAC);
    }

    @Test
    public void rejectsWrongLengthAndMismatchedSignType() {
        QRCode qr = new QRCode();
        // 39 + 1 + 20 = 60 characters fits neither length and returns a code one higher than the
        // type mismatch below.
        assertEquals(3759407110L, AuthUtils.parseQRCode(ORIGINAL + "1" + "h".repeat(20), qr));
        // SHA-1 needs 72 characters, so a type 1 code of 88 is refused.
        assertEquals(3759407109L, AuthUtils.parseQRCode(ORIGINAL + "1" + "x".repeat(48), qr));
        // A refused code leaves signType unset.
        assertNull(qr.signType);
    }
}
