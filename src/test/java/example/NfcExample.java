package example;

import android.nfc.tech.IsoDep;
import android.util.Base64;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;

import standin.ShadowStandInIsoDep;
import standin.StandInCard;

/**
 * The SDK over NFC: an app gets the IsoDep of the tag in the field, asks EidCardFactory for an
 * EidCard, verifies the PIN and uses the card. Here the stand-in card is in the (Robolectric) field.
 * Run: mvn -q test -Dtest=NfcExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class NfcExample {
    @Test
    public void readAndSign() throws Exception {
        // The card must be in the field before getEidCardInstanceForNfc, which reaches it through
        // the static ShadowStandInIsoDep.card.
        ShadowStandInIsoDep.card = new StandInCard(false, "123456", 3, "6222021234567890123", true,
                new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, new byte[]{0x12, 0x34});
        IsoDep isoDep = ShadowIsoDep.newInstance();

        EidCard card = EidCardFactory.getEidCardInstanceForNfc(isoDep);
        card.verifyPIN("123456");
        System.out.println("isEidCard: " + card.isEidCard());
        System.out.println("carrierId: " + card.getCarrierId());
        System.out.println("eidCertId: " + card.getEidCertId());
        // sign takes the PIN again. 20 is SHA-1 with RSA, the algorithm this RSA card lists first.
        byte[] sign = card.sign("123456", "hello eID".getBytes("UTF-8"), 20);
        System.out.println("signature: " + Base64.encodeToString(sign, Base64.NO_WRAP));
    }
}
