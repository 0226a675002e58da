/*
 * Tests eIDDeviceReader's lifecycle and card detection against a StandInCard built by reader(),
 * which sets whether the card has the eID application and which PAN it holds, if any. Card status
 * words come back ORed with the CARD prefix. After close, getState reports a reader error rather
 * than 0.
 */
package com.cyletra.eid.sdk.idspapi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCard;
import standin.StandInCardReader;

@RunWith(RobolectricTestRunner.class)
public class eIDDeviceReaderTest {
    private static final String PIN = "123456";
    private static final String PAN = "6222021234567890123";
    private static final long CARD = 0xE0130000L;

    /**
     * Uses PIN retry count 3 and an all-zero 8-byte carrier id.
     */
    private static eIDDeviceReader reader(boolean eidApp, String pan) {
        return new eIDDeviceReader(new StandInCardReader(
                new StandInCard(false, PIN, 3, pan, eidApp, new byte[8], new byte[2])));
    }

    @Test
    public void openResetLockUnlockAndClose() {
        eIDDeviceReader reader = reader(true, null);
        assertEquals(0, reader.open());
        assertEquals(0, reader.getState(null));
        // ApiHolder.api works through the reader just opened.
        assertEquals(0, ApiHolder.api.verifyPin(PIN, null));
        // reset restarts the card, which forgets the verified PIN
        assertEquals(0, reader.reset());
        // 0x6982 here shows the reset card no longer counts the PIN as verified.
        assertEquals(CARD | 0x6982, ApiHolder.api.importKey("RSA_USER".getBytes(), false,
                Constants.TEID_KEY_TYPE.TEID_SIGN, new byte[35], new byte[128]));
        // lock and unLock each return 0 on an open reader.
        assertEquals(0, reader.lock());
        assertEquals(0, reader.unLock());
        assertEquals(0, reader.close());
        // After close, getState returns 0xE0120015 instead of 0.
        assertEquals(0xE0120015L, reader.getState(null));
    }

    @Test
    public void eidCardAndFinancialCard() {
        eIDDeviceReader reader = reader(true, PAN);
        assertEquals(0, reader.open());
        BoolResult isEid = new BoolResult();
        assertEquals(0, reader.iseIDCard(isEid));
        assertTrue(isEid.data);
        FinancialCardInfo info = new FinancialCardInfo();
        assertEquals(0, reader.getFinancialCardInfo(info));
        assertTrue(info.isOK());
        // A card holding the PAN is reported as a debit card with that number.
        assertEquals(FinancialCardInfo.CardType.DEBIT_CARD, info.getCardType());
        assertEquals(PAN, info.getCardNo());

        reader = reader(false, null);
        // open loads the container directory of the eID application, which this card lacks
        assertEquals(CARD | 0x6A82, reader.open());
        // iseIDCard fails with the same 0x6A82 and leaves isEid.data false.
        assertEquals(CARD | 0x6A82, reader.iseIDCard(isEid));
        assertFalse(isEid.data);
        // With no PAN the call still returns 0, but isOK reports false.
        assertEquals(0, reader.getFinancialCardInfo(info));
        assertFalse(info.isOK());
    }
}
