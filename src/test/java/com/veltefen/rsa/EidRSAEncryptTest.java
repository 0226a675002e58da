/*
 * Tests EidRSAEncrypt with fresh 1024-bit RSA key pairs. sign takes a hex string and a
 * PKCS#8-encoded private key and returns a Base64 SHA256withRSA signature over the decoded bytes.
 * eIDRSAForHK must throw EidCardException with code 900 when its hex input is not hex.
 */
package com.veltefen.rsa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.veltefen.sdk.EidCardException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EidRSAEncryptTest {
    private static KeyPair newPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Test
    public void signVerifiesOverHexDecodedBytes() throws Exception {
        KeyPair pair = newPair();
        // "0a1b2c" is signed as the three bytes 0x0a, 0x1b, 0x2c, so the verifier is fed
        // Hex.decode of the same string.
        String sign = EidRSAEncrypt.sign("0a1b2c", pair.getPrivate().getEncoded());
        Signature verifier = Signature.getInstance("SHA256WithRSA");
        verifier.initVerify(pair.getPublic());
        verifier.update(Hex.decode("0a1b2c"));
        // The signature string must decode with NO_WRAP Base64.
        assertTrue(verifier.verify(Base64.decode(sign, Base64.NO_WRAP)));
    }

    @Test
    public void nonHexH2IsRejected() throws Exception {
        try {
            // "xyz!" is not hex; fail is reached only if no exception is thrown.
            EidRSAEncrypt.eIDRSAForHK(new JSONObject(), "xyz!", "Zhang", "110101", newPair());
            fail();
        } catch (EidCardException e) {
            assertEquals(900, e.getErrorCode());
        }
    }
}
