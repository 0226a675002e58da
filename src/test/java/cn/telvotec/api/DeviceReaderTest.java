/*
 * Exercises DeviceReader end to end against a StandInCard that answers its APDUs through the
 * Robolectric IsoDep shadow. It covers device state, PINs, financial data, card info, random
 * numbers, certificates, hashing, signing and verification. reader() stores the card in the static
 * ShadowStandInIsoDep.card field before building the DeviceReader over an NFCReader, so the card
 * must be chosen before the reader exists; open() then asserts openDevice returns 0. Results are 0
 * on success, CARD OR'd with the ISO 7816 status word when the card refuses, and other fixed codes
 * otherwise. Multi-step operations run in init, update, final order.
 */
package cn.telvotec.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashAlgList;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinLenRange;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.RandomLen;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgInfo;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.impl.NFCReader;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.util.BigIntegers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowIsoDep;

import standin.ShadowStandInIsoDep;
import standin.StandInCard;

/**
 * Robolectric provides the Android IsoDep class, and the Config replaces its behaviour with
 * ShadowStandInIsoDep, whose static card answers the reader's commands.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class DeviceReaderTest {
    private static final String PIN = "123456";
    private static final String PAN = "6222021234567890123";
    private static final byte[] CARRIER = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] ORG = {0x12, 0x34};
    /**
     * High word of every card-side failure: the tests expect CARD | SW, so a wrong PIN with two
     * tries left gives CARD | 0x63C2 = 0xE01363C2.
     */
    private static final long CARD = 0xE0130000L;

    /**
     * The third argument matches the retryNum of 3 asserted after a good login. With the fifth
     * argument false, openDevice and iseIDCard answer CARD | 0x6A82. sm2 picks an SM2 key instead
     * of RSA, as signAlgorithms shows.
     */
    private static StandInCard card(boolean sm2) {
        return new StandInCard(sm2, PIN, 3, PAN, true, CARRIER, ORG);
    }

    /**
     * Sets the shared static card before the reader is built and leaves the device closed; each
     * call replaces the card for readers built afterwards.
     */
    private static DeviceReader reader(StandInCard card) {
        ShadowStandInIsoDep.card = card;
        return new DeviceReader(new NFCReader(ShadowIsoDep.newInstance()));
    }

    private static DeviceReader open(StandInCard card) {
        DeviceReader reader = reader(card);
        assertEquals(0, reader.openDevice());
        return reader;
    }

    @Test
    public void openAndClose() {
        DeviceReader reader = open(card(false));
        assertEquals(0, reader.getCardReader().getDeviceState());
        // getCardATS returns the card's ATS, here the bytes of "StandIn eID".
        assertArrayEquals("StandIn eID".getBytes(), reader.getCardReader().getCardATS());
        // Reset on an open device does not return 0 here; the test pins the exact code 0xE0150008.
        assertEquals(0xE0150008L, reader.reset());
        assertEquals(0, reader.closeDevice());
        // Once closed, both the state query and iseIDCard fail with codes outside the CARD | SW
        // range.
        assertEquals(0xE0150002L, reader.getCardReader().getDeviceState());
        assertEquals(0xE0120015L, reader.iseIDCard(new BoolResult()));
        // opening again powers the card up with its state cleared
        assertEquals(0, reader.openDevice());
        assertEquals(0, reader.iseIDCard(new BoolResult()));
    }

    @Test
    public void loginCountsDownAndBlocks() {
        DeviceReader reader = open(card(false));
        PinResult result = new PinResult();
        assertEquals(0, reader.login(PIN, result));
        assertEquals(3, result.retryNum);
        assertFalse(result.isLock);
        // 63Cx carries the tries left in its low nibble, so 0x63C2 after one miss from 3 agrees
        // with retryNum 2.
        assertEquals(CARD | 0x63C2, reader.login("000000", result));
        assertEquals(2, result.retryNum);
        assertFalse(result.isLock);
        // A correct PIN restores the counter to 3, so the three misses below take it down to
        // 0x63C0 and set the lock.
        assertEquals(0, reader.login(PIN, result));
        assertEquals(3, result.retryNum);
        reader.login("000000", result);
        reader.login("000000", result);
        assertEquals(CARD | 0x63C0, reader.login("000000", result));
        assertTrue(result.isLock);
        // With the counter at zero, even the right PIN is refused with 0x6983, and the lock flag
        // stays set.
        assertEquals(CARD | 0x6983, reader.login(PIN, result));
        assertTrue(result.isLock);
    }

    @Test
    public void changePinWithinRange() {
        DeviceReader reader = open(card(false));
        PinLenRange range = new PinLenRange();
        assertEquals(0, reader.getPinRange(range));
        assertEquals(6, range.min);
        assertEquals(8, range.max);
        PinResult result = new PinResult();
        // "12345" is one digit under the reported minimum of 6 and gets 0x6A80. It spends no try,
        // since the next miss still reports two left.
        assertEquals(CARD | 0x6A80, reader.changePin(PIN, "12345", result));
        assertEquals(CARD | 0x63C2, reader.changePin("654321", "87654321", result));
        assertEquals(0, reader.changePin(PIN, "87654321", result));
        // The old PIN now fails with 0x63C2, so the successful change reset the counter to 3
        // before this miss took it to 2.
        assertEquals(CARD | 0x63C2, reader.login(PIN, result));
        assertEquals(0, reader.login("87654321", result));
    }

    @Test
    public void logoutRefusesSigning() {
        DeviceReader reader = open(card(false));
        // Signing before login is refused with 0x6982 (security status not satisfied), and the
        // same code returns after logout.
        assertEquals(CARD | 0x6982, sign(reader, SignAlg.TEID_ALG_SHA1_WITH_RSA, "data".getBytes(), new SignResult()));
        assertEquals(0, reader.login(PIN, new PinResult()));
        assertEquals(0, sign(reader, SignAlg.TEID_ALG_SHA1_WITH_RSA, "data".getBytes(), new SignResult()));
        assertEquals(0, reader.logout());
        assertEquals(CARD | 0x6982, sign(reader, SignAlg.TEID_ALG_SHA1_WITH_RSA, "data".getBytes(), new SignResult()));
    }

    @Test
    public void eidCardOrNot() {
        BoolResult result = new BoolResult();
        // An SM2 card with the standard arguments is recognised as an eID card.
        assertEquals(0, open(card(true)).iseIDCard(result));
        assertTrue(result.result);
        DeviceReader reader = reader(new StandInCard(false, PIN, 3, PAN, false, CARRIER, ORG));
        // Opening reports the same 0x6A82 as iseIDCard, and the reader is used without a
        // successful open.
        assertEquals(CARD | 0x6A82, reader.openDevice());
        assertEquals(CARD | 0x6A82, reader.iseIDCard(result));
        assertFalse(result.result);
        // the financial application still answers
        StringResult number = new StringResult();
        assertEquals(0, reader.getCardBankNO(number));
        assertEquals(PAN, number.data);
    }

    @Test
    public void financialCard() {
        DeviceReader reader = open(card(false));
        FinancialCardInfo info = new FinancialCardInfo();
        assertEquals(0, reader.getFinancialCardInfo(info));
        assertTrue(info.isOK());
        assertEquals(FinancialCardInfo.CardType.TYPE_DEBIT_CARD, info.getCardType());
        StringResult number = new StringResult();
        assertEquals(0, reader.getCardBankNO(number));
        assertEquals(PAN, number.data);

        // info and number still hold the previous card's results. The asserts below therefore also
        // show that a failed read resets them: isOK turns false and the number becomes empty.
        reader = open(new StandInCard(false, PIN, 3, null, true, CARRIER, ORG));
        assertEquals(CARD | 0x6A82, reader.getFinancialCardInfo(info));
        assertFalse(info.isOK());
        assertEquals(CARD | 0x6A82, reader.getCardBankNO(number));
        assertEquals("", number.data);
    }

    @Test
    public void cardNumberFromTag5A() {
        // a card whose record 1 of SFI 1 holds no track 2: the number comes from tag 5A of SFI 3
        StandInCard card = new StandInCard(false, PIN, 3, "6222021234567890", true, CARRIER, ORG) {
            @Override
            public byte[] process(byte[] apdu) {
                // Matches a five-byte READ RECORD (INS B2) with P2 0x0C, which is SFI 1 in the top
                // five bits (1 << 3 = 8) plus 4, meaning P1 is a record number. The answer is an
                // empty 70 template followed by 9000.
                boolean sfi1 = apdu.length == 5 && apdu[1] == (byte) 0xB2 && apdu[3] == 0x0C;
                return sfi1 ? new byte[]{0x70, 0x00, (byte) 0x90, 0x00} : super.process(apdu);
            }
        };
        StringResult number = new StringResult();
        assertEquals(0, open(card).getCardBankNO(number));
        assertEquals("6222021234567890", number.data);
        // the three debit applications answer, but their records hold no card number
        card = new StandInCard(false, PIN, 3, null, true, CARRIER, ORG) {
            @Override
            public byte[] process(byte[] apdu) {
                // && binds tighter than ||, so any SELECT with Lc 8 or any READ RECORD gets a bare
                // 9000 with no data.
                boolean debit = apdu[1] == (byte) 0xA4 && apdu[4] == 8 || apdu[1] == (byte) 0xB2;
                return debit ? new byte[]{(byte) 0x90, 0x00} : super.process(apdu);
            }
        };
        // Finding no number, the reader returns 0xE0120001 rather than a CARD | SW code and
        // empties the number left from the previous card.
        assertEquals(0xE0120001L, open(card).getCardBankNO(number));
        assertEquals("", number.data);
    }

    @Test
    public void abilityAndAppInfo() {
        for (boolean sm2 : new boolean[]{false, true}) {
            DeviceReader reader = open(card(sm2));
            AbilityInfo ability = new AbilityInfo();
            assertEquals(0, reader.getAbilityInfo(ability));
            assertArrayEquals(CARRIER, ability.idCarrier);
            assertArrayEquals(ORG, ability.issuerOrg);
            assertEquals(7, ability.hashItems);
            // The asymmetric type is 1 for an RSA card and 2 for an SM2 card, matching asymAlg
            // "01" and "02" below.
            assertEquals(sm2 ? 2 : 1, ability.shUserAsymAlgType);
            assertEquals(0x0101, ability.shFileSystemVer);
            AppInfo app = new AppInfo();
            assertEquals(0, reader.getAppInfo(app));
            // "0200" is the version form that isVer2_0 accepts.
            assertEquals("0200", app.version.toString());
            assertTrue(app.version.isVer2_0());
            assertEquals("01", app.apa.getValue());
            assertEquals(sm2 ? "02" : "01", app.asymAlg.getValue());
            assertEquals("0110", app.cosVer);
            assertEquals("0205", app.appletVer);
            assertEquals("StandIn", app.developer);
        }
    }

    @Test
    public void random() {
        DeviceReader reader = open(card(true));
        // Each length is drawn twice. Both draws must have exactly that length and must differ in
        // content.
        for (RandomLen len : RandomLen.values()) {
            ByteResult first = new ByteResult(), second = new ByteResult();
            assertEquals(0, reader.getRandom(len, first));
            assertEquals(0, reader.getRandom(len, second));
            assertEquals(len.getValue(), first.data.length);
            assertFalse(Arrays.equals(first.data, second.data));
        }
    }

    @Test
    public void certificate() throws Exception {
        for (boolean sm2 : new boolean[]{false, true}) {
            StandInCard card = card(sm2);
            X509Certificate cert = card.certificate();
            DeviceReader reader = open(card);
            ByteResult bytes = new ByteResult();
            assertEquals(0, reader.getCert(bytes));
            // The raw getCert output must equal the certificate's DER encoding byte for byte. The
            // CertInfo overload must report fields of the same certificate.
            assertArrayEquals(cert.getEncoded(), bytes.data);
            CertInfo info = new CertInfo();
            assertEquals(0, reader.getCert(info));
            X500Name issuer = X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
            assertEquals("StandIn eID CA", IETFUtils.valueToString(issuer.getRDNs(BCStyle.CN)[0].getFirst().getValue()));
            assertEquals("StandIn eID CA", info.getIssuer());
            // IssuerSN is the SERIALNUMBER attribute of the issuer DN, not the certificate serial
            // number.
            assertEquals(IETFUtils.valueToString(issuer.getRDNs(BCStyle.SERIALNUMBER)[0].getFirst().getValue()), info.getIssuerSN());
            assertEquals("eID Holder", info.getSubject());
            // SN is BigInteger.toString(16) of the serial: lowercase hex without leading zeros.
            assertEquals(cert.getSerialNumber().toString(16), info.getSN());
            assertEquals("v3", info.getVersion());
        }
    }

    @Test
    public void hashOnHost() throws Exception {
        DeviceReader reader = open(card(false));
        HashAlgList list = new HashAlgList();
        assertEquals(0, reader.getHashAlgs(list));
        // An RSA card lists three hash algorithms in this order; AUTO is not among them.
        assertEquals(Arrays.asList(HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3), list.algList);
        byte[] a = "first part ".getBytes(), b = "second part".getBytes();
        HashAlg[] algs = {HashAlg.TEID_ALG_SHA1, HashAlg.TEID_ALG_SHA256, HashAlg.TEID_ALG_SM3};
        // null marks SM3, which the sm3() helper computes with BouncyCastle instead of looking up
        // a MessageDigest by name.
        String[] names = {"SHA-1", "SHA-256", null};
        for (int i = 0; i < algs.length; i++) {
            // a hash left unfinished must not carry into the next one
            assertEquals(0, reader.hashInit(algs[i], HashDataFrom.EXTERNAL));
            assertEquals(0, reader.hashUpdate("left unfinished".getBytes()));
            assertEquals(0, reader.hashInit(algs[i], HashDataFrom.EXTERNAL));
            assertEquals(0, reader.hashUpdate(a));
            assertEquals(0, reader.hashUpdate(b));
            HashResult result = new HashResult();
            assertEquals(0, reader.hashFinal(result));
            // The expected digest covers a then b as one stream, so two updates must equal one
            // update of the concatenation.
            byte[] expected = names[i] != null ? MessageDigest.getInstance(names[i]).digest(concat(a, b)) : sm3(concat(a, b));
            assertArrayEquals(algs[i].name(), expected, result.data);
        }
    }

    @Test
    public void hashOnCardOverDomainData() throws Exception {
        StandInCard card = card(true);
        DeviceReader reader = open(card);
        // a is 300 bytes of 0x5A, followed by a short tail b.
        byte[] a = new byte[300], b = "tail".getBytes();
        Arrays.fill(a, (byte) 0x5A);
        assertEquals(0, reader.hashInit(HashAlg.TEID_ALG_SHA256, HashDataFrom.EXTERNAL_AND_CARD));
        assertEquals(0, reader.hashUpdate(a));
        assertEquals(0, reader.hashUpdate(b));
        HashResult result = new HashResult();
        assertEquals(0, reader.hashFinal(result));
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // With EXTERNAL_AND_CARD the card's domainData is hashed first, then the external parts in
        // the order given.
        sha256.update(card.domainData());
        assertArrayEquals(sha256.digest(concat(a, b)), result.data);
        // AUTO picks SM3 when the card lists it
        assertEquals(0, reader.hashInit(HashAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL_AND_CARD));
        assertEquals(0, reader.hashUpdate(b));
        assertEquals(0, reader.hashFinal(result));
        // result is reused. alg reports what AUTO resolved to, and the digest again starts with
        // the card's domainData.
        assertEquals(HashAlg.TEID_ALG_SM3, result.alg);
        assertArrayEquals(sm3(concat(card.domainData(), b)), result.data);
    }

    @Test
    public void signAlgorithms() {
        DeviceReader rsa = open(card(false));
        SignAlgInfo info = new SignAlgInfo();
        SignAlgList list = new SignAlgList();
        assertEquals(0, rsa.getSignAlg(info));
        assertEquals(SignAlg.TEID_ALG_SHA1_WITH_RSA, info.alg);
        assertEquals(0, rsa.getSignAlgs(list));
        // An RSA card reports SHA-1 with RSA as its default and offers SHA-256 with RSA too. An
        // SM2 card offers only SM3 with SM2.
        assertEquals(Arrays.asList(SignAlg.TEID_ALG_SHA1_WITH_RSA, SignAlg.TEID_ALG_SHA256_WITH_RSA), list.algList);
        DeviceReader sm2 = open(card(true));
        assertEquals(0, sm2.getSignAlg(info));
        assertEquals(SignAlg.TEID_ALG_SM3_WITH_SM2, info.alg);
        assertEquals(0, sm2.getSignAlgs(list));
        assertEquals(Arrays.asList(SignAlg.TEID_ALG_SM3_WITH_SM2), list.algList);
    }

    @Test
    public void signAndVerifyRsa() throws Exception {
        StandInCard card = card(false);
        DeviceReader reader = open(card);
        assertEquals(0, reader.login(PIN, new PinResult()));
        byte[] data = "message to sign".getBytes();
        SignAlg[] algs = {SignAlg.TEID_ALG_SHA1_WITH_RSA, SignAlg.TEID_ALG_SHA256_WITH_RSA};
        String[] names = {"SHA1withRSA", "SHA256withRSA"};
        for (int i = 0; i < algs.length; i++) {
            SignResult sign = new SignResult();
            assertEquals(0, sign(reader, algs[i], data, sign));
            // The result names the algorithm used. The signature is then checked twice: with JCA
            // against the certificate key, and with the reader's own verify.
            assertEquals(algs[i], sign.alg);
            Signature verifier = Signature.getInstance(names[i]);
            verifier.initVerify(card.certificate().getPublicKey());
            verifier.update(data);
            assertTrue(verifier.verify(sign.data));
            assertTrue(verify(reader, sign, data));
            // Flipping one bit of byte 5 must make the reader's verification fail. sign is created
            // anew each iteration, so the change does not reach the next algorithm.
            sign.data[5] ^= 1;
            assertFalse(verify(reader, sign, data));
        }
    }

    @Test
    public void signAndVerifySm2() throws Exception {
        StandInCard card = card(true);
        DeviceReader reader = open(card);
        assertEquals(0, reader.login(PIN, new PinResult()));
        byte[] data = "message to sign".getBytes();
        SignResult sign = new SignResult();
        assertEquals(0, sign(reader, SignAlg.TEID_ALG_SM3_WITH_SM2, data, sign));
        // 64 bytes is the plain r || s form, 32 bytes each, which is the form PlainDSAEncoding
        // reads.
        assertEquals(64, sign.data.length);
        SM2Signer verifier = new SM2Signer(PlainDSAEncoding.INSTANCE);
        // The SM2 user ID is the certificate serial number as unsigned big-endian bytes, passed in
        // through ParametersWithID.
        byte[] id = BigIntegers.asUnsignedByteArray(card.certificate().getSerialNumber());
        verifier.init(false, new ParametersWithID(ECUtil.generatePublicKeyParameter(card.certificate().getPublicKey()), id));
        verifier.update(data, 0, data.length);
        assertTrue(verifier.verifySignature(sign.data));
        assertTrue(verify(reader, sign, data));
        // Byte 40 lies in the s half (bytes 32 to 63), so the tampered signature must fail.
        sign.data[40] ^= 1;
        assertFalse(verify(reader, sign, data));
    }

    @Test
    public void stepsOutOfOrder() {
        DeviceReader reader = open(card(false));
        // The three expected codes are decimal forms of 0xE0140043, 0xE0140046 and 0xE0140047.
        // They come from hashUpdate with no hashInit, signFinal after signInit with no signUpdate,
        // and verifyUpdate with no verifyInit.
        assertEquals(3759407171L, reader.hashUpdate("x".getBytes()));
        assertEquals(0, reader.signInit(SignAlg.TEID_ALG_SHA1_WITH_RSA, HashDataFrom.EXTERNAL));
        assertEquals(3759407174L, reader.signFinal(new SignResult()));
        assertEquals(3759407175L, reader.verifyUpdate("x".getBytes()));
    }

    /**
     * Runs signInit, signUpdate and signFinal. The || stops at the first nonzero code, so rc holds
     * the failing step's code and later steps are skipped.
     */
    private static long sign(DeviceReader reader, SignAlg alg, byte[] data, SignResult sign) {
        long rc;
        if (0 != (rc = reader.signInit(alg, HashDataFrom.EXTERNAL)) || 0 != (rc = reader.signUpdate(data))) {
            return rc;
        }
        return reader.signFinal(sign);
    }

    /**
     * Asserts each verify step returns 0, so a bad signature shows only in result.result, never in
     * a return code.
     */
    private static boolean verify(DeviceReader reader, SignResult sign, byte[] data) {
        BoolResult result = new BoolResult();
        assertEquals(0, reader.verifyInit(sign, HashDataFrom.EXTERNAL));
        assertEquals(0, reader.verifyUpdate(data));
        assertEquals(0, reader.verifyFinal(result));
        return result.result;
    }

    /**
     * SM3 always yields 32 bytes, so the output buffer has a fixed size.
     */
    private static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * copyOf sizes the array to a.length + b.length and zero-fills the tail, which arraycopy then
     * overwrites with b.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
