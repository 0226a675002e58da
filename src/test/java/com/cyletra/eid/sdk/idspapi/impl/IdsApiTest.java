/*
 * Drives the IdsApi held by ApiHolder against a StandInCard opened through eIDDeviceReader over
 * StandInCardReader. Each open switches the api to the new card, as the tests open an RSA card and
 * then an SM2 one and see results follow. Success is 0, and card failures come back as CARD ORed
 * with the card's status word or an ErrorCode value. The tests cover ability and algorithm
 * selection, PIN handling, random reads, hashing and the PAN, certificates and containers,
 * signatures and public keys, certificate chains, symmetric key handles, and ending a session.
 */
package com.cyletra.eid.sdk.idspapi.impl;

import static com.cyletra.eid.sdk.data.eiduai.Constants.TEID_KEY_TYPE.TEID_SIGN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.api2.types.KeyAlgorithm;

import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.ErrorCode;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_ALG;
import com.cyletra.eid.sdk.data.eiduai.Constants.TEID_SYMMERTIC_MODE;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCard;
import standin.StandInCardReader;

@RunWith(RobolectricTestRunner.class)
public class IdsApiTest {
    private static final String PIN = "123456";
    private static final String PAN = "6222021234567890123";
    /**
     * getAbilityInfo must return these bytes as the card's idCarrier.
     */
    private static final byte[] CARRIER = {1, 2, 3, 4, 5, 6, 7, 8};
    private static final byte[] RSA_USER = "RSA_USER".getBytes();
    /**
     * Prefix ORed with card status words; a failing 0x63C2 becomes 0xE01363C2.
     */
    private static final long CARD = 0xE0130000L;
    /**
     * The api is shared, so every call goes to whichever reader was opened last.
     */
    private final IdsApi api = ApiHolder.api;

    /**
     * sm2 false gives an RSA card with the RSA_USER container and SHA1withRSA; true gives an SM2
     * card with SM2_USER and SM3withSM2. The PIN retry count is 3.
     */
    private static StandInCard open(boolean sm2) {
        StandInCard card = new StandInCard(sm2, PIN, 3, PAN, true, CARRIER, new byte[]{0x12, 0x34});
        // open must return 0 before any api call can reach the card.
        assertEquals(0, new eIDDeviceReader(new StandInCardReader(card)).open());
        return card;
    }

    /**
     * Builds the 35-byte value importKey signs: the 15-byte prefix followed by the 20-byte SHA-1
     * digest at offset 15.
     */
    private static byte[] sha1DigestInfo(byte[] message) throws Exception {
        byte[] prefix = ByteUtils.hexToBytes("3021300906052B0E03021A05000414");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(message);
        byte[] info = Arrays.copyOf(prefix, 35);
        System.arraycopy(digest, 0, info, 15, 20);
        return info;
    }

    @Test
    public void abilityAndSignAlgorithm() {
        open(false);
        UaiInfo.ABILITY_INFO ability = new UaiInfo.ABILITY_INFO();
        assertEquals(0, api.getAbilityInfo(ability));
        assertArrayEquals(CARRIER, ability.idCarrier);
        Constants.SignAlgInfo alg = new Constants.SignAlgInfo();
        // The chosen algorithm follows the key type of the card opened last.
        assertEquals(0, api.selectSignAlg(alg));
        assertEquals(Constants.TEID_SIGN_ALG.TEID_ALG_SHA1_WITH_RSA, alg.alg);
        open(true);
        assertEquals(0, api.selectSignAlg(alg));
        assertEquals(Constants.TEID_SIGN_ALG.TEID_ALG_SM3_WITH_SM2, alg.alg);
    }

    @Test
    public void pinLimitsVerifyChangeAndLogout() {
        open(false);
        UaiInfo.PinMinMaxLen limits = new UaiInfo.PinMinMaxLen();
        assertEquals(0, api.getPinLimits(limits));
        assertEquals(6, limits.min);
        assertEquals(8, limits.max);
        UaiInfo.PinResult result = new UaiInfo.PinResult();
        // A wrong PIN fails with 0x63C2 under the CARD prefix and drops retryNum from 3 to 2; the
        // correct PIN restores it to 3.
        assertEquals(CARD | 0x63C2, api.verifyPin("000000", result));
        assertEquals(2, result.retryNum);
        assertEquals(0, api.verifyPin(PIN, result));
        assertEquals(3, result.retryNum);
        assertEquals(0, api.changePin(PIN, "654321", result));
        // After changePin the old PIN fails, so the change took effect on the card.
        assertEquals(CARD | 0x63C2, api.verifyPin(PIN, result));
        assertEquals(0, api.verifyPin("654321", result));
        // getDeviceInfo ends the verified state, so the card no longer signs
        assertEquals(0, api.getDeviceInfo());
        // importKey needs a verified PIN; 0x6982 shows getDeviceInfo cleared it.
        assertEquals(CARD | 0x6982, api.importKey(RSA_USER, false, TEID_SIGN, new byte[35], new byte[128]));
    }

    @Test
    public void randomPanAndCardHash() throws Exception {
        StandInCard card = open(false);
        byte[] first = new byte[8], second = new byte[8];
        // readFile of 8 bytes returns random data, so two reads differ.
        assertEquals(0, api.readFile(8, first));
        assertEquals(0, api.readFile(8, second));
        assertFalse(Arrays.equals(first, second));
        // A length of 5 is refused with ERR_INVALID_PARAM under the CARD prefix.
        assertEquals(CARD | ErrorCode.ERR_INVALID_PARAM, api.readFile(5, new byte[5]));
        UaiInfo.StringResult pan = new UaiInfo.StringResult();
        assertEquals(0, api.getStringInfo(pan));
        assertEquals(PAN, pan.strData);
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        ByteResult digest = new ByteResult();
        // The expected digest shows hashData feeds the card's domainData into SHA-1 before the 300
        // data bytes.
        assertEquals(0, api.hashData(Constants.TEID_HASH_ALG.TEID_ALG_SHA1, data, digest));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(card.domainData());
        assertArrayEquals(sha1.digest(data), digest.arrData);
        // the three debit applications answer, but their records hold no card number
        StandInCard noNumber = new StandInCard(false, PIN, 3, null, true, CARRIER, new byte[2]) {
            @Override
            public byte[] process(byte[] apdu) {
                // Commands with instruction 0xA4 and length byte 8, or instruction 0xB2, get a
                // bare 0x9000 success with no data; all others reach the normal card.
                boolean debit = apdu[1] == (byte) 0xA4 && apdu[4] == 8 || apdu[1] == (byte) 0xB2;
                return debit ? new byte[]{(byte) 0x90, 0x00} : super.process(apdu);
            }
        };
        assertEquals(0, new eIDDeviceReader(new StandInCardReader(noNumber)).open());
        // With no card number in any record, getStringInfo returns 0xE0120001, without the CARD
        // prefix, and leaves strData empty.
        assertEquals(0xE0120001L, api.getStringInfo(pan));
        assertEquals("", pan.strData);
    }

    @Test
    public void certificateAndContainer() throws Exception {
        StandInCard card = open(false);
        ByteResult cert = new ByteResult();
        // For the sign key, exportKey returns the card certificate's DER encoding.
        assertEquals(0, api.exportKey(RSA_USER, TEID_SIGN, cert));
        assertArrayEquals(card.certificate().getEncoded(), cert.arrData);
        CertInfo info = new CertInfo();
        assertEquals(0, api.getCertInfo(RSA_USER, TEID_SIGN, info));
        // The serial is compared as BigInteger.toString(16), lowercase hex with no leading zeros.
        assertEquals(card.certificate().getSerialNumber().toString(16), info.getSN());
        assertEquals("eID Holder", info.getSubject());
        assertEquals("StandIn eID CA", info.getIssuer());
        Constants.TEID_CONTAINER_INFO container = new Constants.TEID_CONTAINER_INFO();
        assertEquals(0, api.getContainerInfo(RSA_USER, container));
        assertEquals(KeyAlgorithm.TEID_ALG_RSA1024, container.signKeyAlg);
        assertNull(container.exchKeyAlg);
        assertEquals(cert.arrData.length, container.signCertLen);
        // The RSA container reports a 1024-bit sign key, no exchange key, a certificate length
        // equal to the exported DER, and a sign key length of 131.
        assertEquals(131, container.signKeyLen);
        // The RSA card holds no SM2_USER container.
        assertEquals(CARD | ErrorCode.ERR_CONTAINER_NOT_EXIST, api.getContainerInfo("SM2_USER".getBytes(), container));
    }

    @Test
    public void signatureVerifiesWithThePublicKey() throws Exception {
        open(false);
        byte[] message = "message".getBytes(), digestInfo = sha1DigestInfo(message), sign = new byte[128];
        // verifyPin accepts a null result holder.
        assertEquals(0, api.verifyPin(PIN, null));
        // With the PIN verified, importKey signs the DigestInfo into the 128-byte array.
        assertEquals(0, api.importKey(RSA_USER, false, TEID_SIGN, digestInfo, sign));
        Constants.TEID_PUBLIC_KEY key = new Constants.TEID_PUBLIC_KEY();
        assertEquals(0, api.getPublicKey(RSA_USER, TEID_SIGN, key));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key.key);
        verifier.update(message);
        assertTrue(verifier.verify(sign));
        // the public-key operation gives the DigestInfo back
        byte[] out = new byte[35];
        // importKeyPair applies the public key to the signature and writes the 35 recovered bytes
        // into out.
        assertEquals(0, api.importKeyPair(RSA_USER, false, TEID_SIGN, sign, out));
        assertArrayEquals(digestInfo, out);

        StandInCard card = open(true);
        assertEquals(0, api.getPublicKey("SM2_USER".getBytes(), TEID_SIGN, key));
        // For the SM2 card the returned key's curve point equals the card's own public point.
        assertEquals(((ECPublicKey) card.keyPair().getPublic()).getW(), ((ECPublicKey) key.key).getW());
    }

    @Test
    public void certificateChain() throws Exception {
        byte[] own = open(false).certificate().getEncoded();
        // An SM2 card's certificate, issued by a different key than the RSA card's.
        byte[] foreign = new StandInCard(true, PIN, 3, null, true, CARRIER, new byte[2]).certificate().getEncoded();
        // the stand-in certificates are self-signed, so each is a root that signs itself
        assertEquals(0, api.verifyCertChain(new byte[][]{own, own}));
        assertEquals(0, api.verifyCertChain(new byte[][]{foreign}));
        // Mixing the two cards' certificates in one chain fails with 0x6988.
        assertEquals(CARD | 0x6988, api.verifyCertChain(new byte[][]{foreign, own}));
    }

    /**
     * symmetricEncrypt derives a key handle from RSA_USER's sign key and four input bytes, with
     * order choosing the left or right half; the first byte of getKeyHandleData must equal
     * handle.handle.
     */
    private KEY_HANDLE_STRUCT keyHandle(TEID_SYMMERTIC_ALG alg, Constants.TEID_END_ORDER order) {
        KEY_HANDLE_STRUCT handle = new KEY_HANDLE_STRUCT();
        assertEquals(0, api.symmetricEncrypt(alg, RSA_USER, new byte[]{1, 2, 3, 4}, TEID_SIGN, order, handle));
        ArrayList<Byte> id = new ArrayList<>();
        assertEquals(0, api.getKeyHandleData(handle, id));
        assertEquals(handle.handle, (byte) id.get(0));
        return handle;
    }

    /**
     * Encrypts with symmetricCrypt or decrypts with symmetricDecrypt and returns the output list
     * as an array.
     */
    private byte[] crypt(KEY_HANDLE_STRUCT handle, TEID_SYMMERTIC_MODE mode, byte[] iv, byte[] data, boolean decrypt) {
        ArrayList<Byte> out = new ArrayList<>();
        assertEquals(0, decrypt ? api.symmetricDecrypt(handle, mode, iv, data, out)
                : api.symmetricCrypt(handle, mode, iv, data, out));
        return ByteUtils.listToBytes(out);
    }

    @Test
    public void symmetricKeys() {
        open(false);
        // 512 bytes take more than one command
        byte[] plain = "two SM4 blocks, four 3DES blocks".repeat(16).getBytes();
        for (TEID_SYMMERTIC_ALG alg : TEID_SYMMERTIC_ALG.values()) {
            KEY_HANDLE_STRUCT left = keyHandle(alg, Constants.TEID_END_ORDER.TEID_LEFT);
            // The IV length is the block size: 8 bytes for 3DES, 16 otherwise; otherIv differs
            // only in its first byte.
            byte[] iv = new byte[alg == TEID_SYMMERTIC_ALG.TEID_ALG_3DES ? 8 : 16], otherIv = iv.clone();
            otherIv[0] = 1;
            for (TEID_SYMMERTIC_MODE mode : TEID_SYMMERTIC_MODE.values()) {
                byte[] cipher = crypt(left, mode, iv, plain, false);
                assertFalse(Arrays.equals(plain, cipher));
                // Every mode must change the data and decrypt it back exactly.
                assertArrayEquals(plain, crypt(left, mode, iv, cipher, true));
            }
            TEID_SYMMERTIC_MODE cbc = TEID_SYMMERTIC_MODE.TEID_MODE_CBC, ecb = TEID_SYMMERTIC_MODE.TEID_MODE_ECB;
            // Changing one IV byte must change the CBC output.
            assertFalse(Arrays.equals(crypt(left, cbc, iv, plain, false), crypt(left, cbc, otherIv, plain, false)));
            // CBC chains across the commands: each block decrypts to the plain block xor the cipher block before it
            byte[] chained = crypt(left, cbc, iv, plain, false), blocks = crypt(left, ecb, null, chained, true);
            for (int i = 0; i < plain.length; i++) {
                // For SM4, byte 20 of the ECB-decrypted block must equal plain[20] xor chained[4];
                // the first 16 bytes are xored with the IV.
                assertEquals(plain[i], (byte) (blocks[i] ^ (i < iv.length ? iv[i] : chained[i - iv.length])));
            }
            // the right half of the derived key is another key
            KEY_HANDLE_STRUCT right = keyHandle(alg, Constants.TEID_END_ORDER.TEID_RIGHT);
            // The right half must give a different key, so the ECB outputs differ.
            assertFalse(Arrays.equals(crypt(left, ecb, null, plain, false), crypt(right, ecb, null, plain, false)));
            assertEquals(0, api.closeKeyHandle(left));
            // A closed handle is refused with 0x6A88.
            assertEquals(CARD | 0x6A88, api.symmetricCrypt(left, ecb, null, plain, new ArrayList<>()));
        }
    }

    @Test
    public void finishSessionPowersTheCardOff() {
        open(false);
        assertEquals(0, api.verifyPin(PIN, null));
        KEY_HANDLE_STRUCT handle = keyHandle(TEID_SYMMERTIC_ALG.TEID_ALG_SM4, Constants.TEID_END_ORDER.TEID_LEFT);
        assertEquals(0, api.finishSession());
        // After finishSession the card is off, so getAbilityInfo fails.
        assertNotEquals(0, api.getAbilityInfo(new UaiInfo.ABILITY_INFO()));
        // getState powers the card on again: the handle and the verified PIN are gone
        assertEquals(0, api.queryState(null));
        // The handle made before the power cycle is gone, giving 0x6A88.
        assertEquals(CARD | 0x6A88, api.symmetricCrypt(handle, TEID_SYMMERTIC_MODE.TEID_MODE_ECB, null,
                new byte[16], new ArrayList<>()));
        // The PIN verified before the power cycle no longer holds, giving 0x6982.
        assertEquals(CARD | 0x6982, api.importKey(RSA_USER, false, TEID_SIGN, new byte[35], new byte[128]));
    }
}
