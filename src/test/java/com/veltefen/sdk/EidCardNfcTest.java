/*
 * Tests the SDK's NFC path under Robolectric against a simulated card that really signs, hashes
 * and counts PIN tries. Each test builds a StandInCard and puts it in the static field
 * ShadowStandInIsoDep.card. It then gets an EidCard from EidCardFactory over a shadowed IsoDep.
 * Results are checked against the card's own certificate, key and domain data with Bouncy Castle
 * and JCA verifiers. Every IsoDep reads that one static field, so each eidCard call switches all
 * earlier EidCard objects to the new card.
 */
package com.veltefen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.veltefen.rsa.EIDBrokerageAccount;
import com.veltefen.rsa.EidRSAFactory;
import com.veltefen.sdk.entity.VelteFenSignAlg;

import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;

import standin.ShadowStandInIsoDep;
import standin.StandInCard;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class EidCardNfcTest {
    /**
     * The card's real PIN, used for verifyPIN and sign; the tests use "000000" as the wrong one.
     */
    private static final String PIN = "123456";
    private static final String PAN = "6222021234567890123";
    /**
     * Eight bytes, since StandInCard copies exactly eight carrier bytes into its ability info; the
     * last byte is above 0x7F.
     */
    private static final byte[] CARRIER = {1, 2, 3, 4, 5, 6, 7, (byte) 0xF8};
    /**
     * Two bytes, since StandInCard copies exactly two; the test expects getIssuerOrg to give them
     * as the hex string "12AB".
     */
    private static final byte[] ORG = {0x12, (byte) 0xAB};

    /**
     * Always three PIN tries. sm2 chooses an SM2 key over RSA-1024. A null pan leaves out the
     * financial application, and eidApp false leaves out the eID application.
     */
    private static StandInCard card(boolean sm2, String pan, boolean eidApp) {
        return new StandInCard(sm2, PIN, 3, pan, eidApp, CARRIER, ORG);
    }

    /**
     * The field is set before the factory runs, so the APDUs the factory sends reach this card.
     * Finish every assertion on an earlier EidCard before calling this again.
     */
    private static EidCard eidCard(StandInCard card) throws EidCardException {
        ShadowStandInIsoDep.card = card;
        return EidCardFactory.getEidCardInstanceForNfc(ShadowIsoDep.newInstance());
    }

    /**
     * Gives the error code of the EidCardException the call throws. Any other exception becomes an
     * AssertionError, and a normal return fails the test; the final return 0 is never reached
     * because fail throws.
     */
    private static int errorOf(ThrowingCall call) {
        try {
            call.run();
        } catch (EidCardException e) {
            return e.getErrorCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("no EidCardException");
        return 0;
    }

    /**
     * Lets lambdas and method references that throw checked exceptions be passed to errorOf.
     */
    interface ThrowingCall {
        void run() throws Exception;
    }

    /**
     * Three cards: both applications, only the financial one (not an eID card and not activated),
     * and only the eID one.
     */
    @Test
    public void kindsOfCard() throws Exception {
        EidCard eid = eidCard(card(false, PAN, true));
        assertTrue(eid.isEidCard());
        assertTrue(eid.isFinancialICCard());
        assertTrue(eid.isActivated());
        EidCard bank = eidCard(card(false, PAN, false));
        assertFalse(bank.isEidCard());
        assertTrue(bank.isFinancialICCard());
        assertFalse(bank.isActivated());
        // no financial application: the failed selection is reported as a card call error
        EidCard noBank = eidCard(card(true, null, true));
        assertTrue(noBank.isEidCard());
        assertEquals(500, errorOf(noBank::isFinancialICCard));
    }

    /**
     * The card starts with three tries and a right PIN resets the count to three. Wrong PINs then
     * leave 2 and 1, each reported as 400. The third wrong PIN reaches 0 and gives 401. After that
     * the card refuses every VERIFY, so even the right PIN gives 401 and getPinNum reads "0".
     */
    @Test
    public void verifyPin() throws Exception {
        EidCard eid = eidCard(card(false, PAN, true));
        eid.verifyPIN(PIN);
        assertEquals("3", eid.getPinNum());
        assertEquals(400, errorOf(() -> eid.verifyPIN("000000")));
        assertEquals("2", eid.getPinNum());
        assertEquals(400, errorOf(() -> eid.verifyPIN("000000")));
        assertEquals(401, errorOf(() -> eid.verifyPIN("000000")));
        assertEquals(401, errorOf(() -> eid.verifyPIN(PIN)));
        assertEquals("0", eid.getPinNum());
    }

    /**
     * The carrier number is the PAN read from the financial records. getCarrierIdTen is Base64 of
     * the 2 issuer-org bytes followed by the 8 carrier bytes, 10 bytes in all. The certificate id
     * JSON names the issuer CN, the serial in hex and the issuer's SERIALNUMBER attribute. A card
     * with no eID application gives 100.
     */
    @Test
    public void identifiers() throws Exception {
        StandInCard card = card(false, PAN, true);
        EidCard eid = eidCard(card);
        assertEquals(PAN, eid.getCarrierNumber());
        assertEquals(Base64.encodeToString(CARRIER, Base64.NO_WRAP), eid.getCarrierId());
        byte[] ten = new byte[10];
        System.arraycopy(ORG, 0, ten, 0, 2);
        System.arraycopy(CARRIER, 0, ten, 2, 8);
        assertEquals(Base64.encodeToString(ten, Base64.NO_WRAP), eid.getCarrierIdTen());
        assertEquals("12AB", eid.getIssuerOrg());
        X509Certificate cert = card.certificate();
        X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
        JSONObject certId = new JSONObject(eid.getEidCertId());
        assertEquals("StandIn eID CA", certId.getString("eid_issuer"));
        // The hex comparison relies on the card's 64-bit serial having its top bit set, so
        // toString(16) gives 16 digits with no leading zero to differ on.
        assertEquals(cert.getSerialNumber().toString(16), certId.getString("eid_sn"));
        assertEquals(IETFUtils.valueToString(issuer.getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue()),
                certId.getString("eid_issuer_sn"));
        // eidCard is called here as the last step, after every check on eid, because it replaces
        // the card in the field.
        assertEquals(100, errorOf(eidCard(card(false, PAN, false))::getCarrierId));
    }

    /**
     * The test expects algorithm 10 to give SM3 over the card's 32 bytes of domain data (EF 3000)
     * followed by the data, and algorithm 11 to be refused with 300.
     */
    @Test
    public void macOverDomainData() throws Exception {
        StandInCard card = card(false, PAN, true);
        EidCard eid = eidCard(card);
        byte[] data = "data to mac".getBytes();
        SM3Digest sm3 = new SM3Digest();
        sm3.update(card.domainData(), 0, 32);
        sm3.update(data, 0, data.length);
        byte[] expected = new byte[32];
        sm3.doFinal(expected, 0);
        assertArrayEquals(expected, eid.mac(data, 10));
        assertEquals(300, errorOf(() -> eid.mac(data, 11)));
    }

    /**
     * On an RSA card, algorithm 20 gives a signature that verifies as SHA1withRSA under the
     * certificate key. The wrong PIN gives 400 and algorithm 22 gives 300. getSignList still names
     * both algorithms, 20 and then 22.
     */
    @Test
    public void signRsa() throws Exception {
        StandInCard card = card(false, PAN, true);
        EidCard eid = eidCard(card);
        byte[] data = "data to sign".getBytes();
        assertTrue(verifies("SHA1withRSA", card.certificate().getPublicKey(), data, eid.sign(PIN, data, 20)));
        assertEquals(400, errorOf(() -> eid.sign("000000", data, 20)));
        assertEquals(300, errorOf(() -> eid.sign(PIN, data, 22)));
        List<VelteFenSignAlg> algs = eid.getSignList();
        assertEquals(2, algs.size());
        assertEquals("TEID_ALG_SHA1_WITH_RSA", algs.get(0).getSignAlgName());
        assertEquals(20, algs.get(0).getSignAlgValue());
        assertEquals("TEID_ALG_SHA256_WITH_RSA", algs.get(1).getSignAlgName());
        assertEquals(22, algs.get(1).getSignAlgValue());
    }

    /**
     * The signature is checked as a plain 64-byte r || s, which matches the card's sm2Sign output.
     * Its user id is the unsigned big-endian bytes of the certificate serial.
     */
    @Test
    public void signSm2() throws Exception {
        StandInCard card = card(true, PAN, true);
        EidCard eid = eidCard(card);
        byte[] data = "data to sign".getBytes();
        byte[] sign = eid.sign(PIN, data, 21);
        // the user id is the certificate's serial number
        byte[] id = BigIntegers.asUnsignedByteArray(card.certificate().getSerialNumber());
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        verifier.init(false, new ParametersWithID(ECUtil.generatePublicKeyParameter(card.certificate().getPublicKey()), id));
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(sign));
        assertEquals("TEID_ALG_SM3_WITH_SM2", eid.getSignList().get(0).getSignAlgName());
        assertEquals(21, eid.getSignList().get(0).getSignAlgValue());
    }

    /**
     * The request bundles a card signature over dataToSign with a PKCS#10 request for a freshly
     * generated RSA key. The CSR's key signs Hex.decode(pw) as prikey_sign, so pw has to be hex of
     * even length. Later, eIDSignCertificate on the same account object signs the decoded digest
     * with that same key. The test verifies this with the key taken from the CSR.
     */
    @Test
    public void accountRequest() throws Exception {
        StandInCard card = card(false, PAN, true);
        EidCard eid = eidCard(card);
        EIDBrokerageAccount account = EidRSAFactory.getEidRSAForAccount();
        String pw = "0A1B2C3D4E5F";
        JSONObject request = account.eIDBrokerageAccountForHK(eid, PIN, pw, "ca", "张三", "110101199001011234");
        byte[] dataToSign = Base64.decode(request.getString("dataToSign"), Base64.NO_WRAP);
        assertTrue(new String(dataToSign, "UTF-8").endsWith(":" + request.getString("sequenceId") + ":ca:" + pw));
        byte[] eidSign = Base64.decode(request.getString("eidSign"), Base64.NO_WRAP);
        assertTrue(verifies("SHA1withRSA", card.certificate().getPublicKey(), dataToSign, eidSign));
        assertEquals("20", request.getString("eidSignAlgorithm"));
        assertEquals(eid.getCarrierId(), request.getString("idCarrier"));
        assertEquals(eid.getEidCertId(), request.getString("eidCertId"));
        PKCS10CertificationRequest p10 = new PKCS10CertificationRequest(Base64.decode(request.getString("p10"), Base64.NO_WRAP));
        assertTrue(p10.verify());
        X500Name subject = X500Name.getInstance(p10.getCertificationRequestInfo().getSubject());
        assertEquals("张三", IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
        PublicKey key = p10.getPublicKey();
        byte[] prikeySign = Base64.decode(request.getString("prikey_sign"), Base64.NO_WRAP);
        assertTrue(verifies("SHA256withRSA", key, Hex.decode(pw), prikeySign));
        assertEquals(30, request.getInt("pubkey_algorithm"));
        String digest = "00112233445566778899AABBCCDDEEFF";
        String certSign = account.eIDSignCertificate(digest);
        assertTrue(verifies("SHA256withRSA", key, Hex.decode(digest), Base64.decode(certSign, Base64.NO_WRAP)));
        // A new account with the wrong PIN fails with 400, the same code verifyPIN gives.
        assertEquals(400, errorOf(() -> EidRSAFactory.getEidRSAForAccount()
                .eIDBrokerageAccountForHK(eid, "000000", pw, "ca", "张三", "110101199001011234")));
    }

    /**
     * Plain JCA verification through whichever provider supplies the named algorithm; gives false
     * on a signature mismatch.
     */
    private static boolean verifies(String alg, PublicKey key, byte[] data, byte[] sign) throws Exception {
        Signature verifier = Signature.getInstance(alg);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(sign);
    }
}
