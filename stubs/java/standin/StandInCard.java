/*
 * Stand-in for the eID smart card (a device): answers the APDUs of the shared card-protocol.md with
 * real state and real cryptography. It makes its sign key (RSA-1024 or SM2) and an X.509
 * certificate for it, keeps a PIN with its tries, an optional eID application and an optional
 * financial (debit) application built from a PAN. For the cyletra CardSession it also checks
 * certificate chains and keeps symmetric key handles for keys derived from the container's secret.
 */
package standin;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public class StandInCard {
    private static final Provider BC = new BouncyCastleProvider();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    private static final byte[] EID_AID = Hex.decode("F04549440001");
    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes();
    private static final byte[] DEBIT_AID = Hex.decode("A000000333010101");
    private static final int PIN_MIN = 6, PIN_MAX = 8;
    private static final int FS_101 = 0x0101;

    private final boolean sm2;
    private final int maxTries;
    private final String pan;
    private final boolean eidApp;
    private final byte[] carrierId, issuerOrg;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private final byte[] domainData = new byte[32];
    private final byte[] secret = new byte[32];     // the container's secret for symmetric keys
    private final SecureRandom random = new SecureRandom();
    private String pin;
    private int tries;

    // volatile state, cleared by powerOff
    private String app;            // "eid", "pse", "pay" or null
    private boolean inContainer;   // the user key container of the eID application is selected
    private int ef = -1;           // selected EF
    private boolean verified;
    private Digest hash;           // hash in progress on the card
    private final ByteArrayOutputStream certificateParts = new ByteArrayOutputStream();
    private X509Certificate lastCertificate;        // the last certificate of a chain that verified
    private final HashMap<Integer, byte[]> keys = new HashMap<>();  // handle -> alg, 16-byte key
    private int lastHandle;

    public StandInCard(boolean sm2, String pin, int tries, String pan, boolean eidApp, byte[] carrierId,
            byte[] issuerOrg) {
        this.sm2 = sm2;
        this.pin = pin;
        this.tries = this.maxTries = tries;
        this.pan = pan;
        this.eidApp = eidApp;
        this.carrierId = carrierId.clone();
        this.issuerOrg = issuerOrg.clone();
        random.nextBytes(domainData);
        random.nextBytes(secret);
        try {
            KeyPairGenerator generator;
            if (sm2) {
                generator = KeyPairGenerator.getInstance("EC", BC);
                generator.initialize(new ECGenParameterSpec("sm2p256v1"), random);
            } else {
                generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024, random);
            }
            keyPair = generator.generateKeyPair();
            certificate = makeCertificate();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The certificate is signed with the card's own private key even though its issuer names a CA.
     * A CA-issued card certificate would carry the issuer key's signature instead.
     */
    private X509Certificate makeCertificate() throws Exception {
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(sm2 ? GMObjectIdentifiers.sm2sign_with_sm3
                : PKCSObjectIdentifiers.sha256WithRSAEncryption);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        // 64 bits with the top bit set: an even number of hex digits, none of them a leading zero
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, random).setBit(63)));
        tbs.setIssuer(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "StandIn eID CA")
                .addRDN(BCStyle.SERIALNUMBER, "CA" + (100000 + random.nextInt(900000))).build());
        tbs.setSubject(new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, "eID Holder").build());
        long now = System.currentTimeMillis();
        tbs.setStartDate(new Time(new Date(now - 86400000L)));
        tbs.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        tbs.setSignature(sigAlg);
        TBSCertificate tbsCert = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance(sm2 ? "SM3withSM2" : "SHA256withRSA", BC);
        signer.initSign(keyPair.getPrivate());
        signer.update(tbsCert.getEncoded(ASN1Encoding.DER));
        byte[] der = new DERSequence(new ASN1Encodable[]{tbsCert, sigAlg, new DERBitString(signer.sign())})
                .getEncoded(ASN1Encoding.DER);
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(der));
    }

    public X509Certificate certificate() {
        return certificate;
    }

    public KeyPair keyPair() {
        return keyPair;
    }

    /** Content of EF 3000, which the card hashes before external data. */
    public byte[] domainData() {
        return domainData.clone();
    }

    /** TL T0 TA TB TC, then the historical bytes. */
    public byte[] ats() {
        byte[] historical = "StandIn eID".getBytes();
        byte[] ats = new byte[5 + historical.length];
        ats[0] = (byte) ats.length;
        ats[1] = 0x78;
        ats[2] = (byte) 0x80;
        ats[3] = 0x70;
        ats[4] = 0x02;
        System.arraycopy(historical, 0, ats, 5, historical.length);
        return ats;
    }

    public void powerOff() {
        app = null;
        inContainer = false;
        ef = -1;
        verified = false;
        hash = null;
        certificateParts.reset();
        lastCertificate = null;
        keys.clear();
    }

    /** One command APDU in, response data and SW1 SW2 out. */
    public byte[] process(byte[] apdu) {
        int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5 + lc, apdu.length));
        int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : -1;
        if (ins == 0xA4) {
            return select(p1, data);
        }
        if ("pay".equals(app)) {
            return ins == 0xB2 ? readRecord(p1, p2) : sw(0x6D00);
        }
        if (!"eid".equals(app)) {
            return sw(0x6D00);
        }
        switch (cla << 8 | ins) {
            case 0x00B0:
                return readBinary(p1 << 8 | p2, le);
            case 0x80CA:
                return p2 == 0x01 ? ok(abilityInfo()) : p2 == 0x02 ? ok(new byte[]{PIN_MIN, PIN_MAX}) : sw(0x6A88);
            case 0x0020:
                return verify(p1, data);
            case 0x0024:
                return changePin(data);
            case 0x0084:
                byte[] challenge = new byte[le];
                random.nextBytes(challenge);
                return ok(challenge);
            case 0x802A:
                return hash(p2, data);
            case 0x002A:
                return p2 == 0xBE ? verifyCertificate(cla, p1, data) : keyOperation(p1 << 8 | p2, data);
            case 0x102A:
                return verifyCertificate(cla, p1, data);
            case 0x80C0:
                return openKey(p1, p2, data);
            case 0x80C2:
                return crypt(p1, p2, data);
            case 0x80C4:
                return keys.remove(p1) == null ? sw(0x6A88) : sw(0x9000);
            default:
                return sw(0x6D00);
        }
    }

    private String containerName() {
        return sm2 ? "SM2_USER" : "RSA_USER";
    }

    /**
     * P2 is not passed on, so the SELECT response options of ISO 7816-4 are ignored and every
     * successful select answers with the status word alone.
     */
    private byte[] select(int p1, byte[] name) {
        if (p1 == 0x02) {
            int fid = (name[0] & 0xFF) << 8 | (name[1] & 0xFF);
            if (file(fid) == null) {
                return sw(0x6A82);
            }
            ef = fid;
            return sw(0x9000);
        }
        if (eidApp && Arrays.equals(name, EID_AID)) {
            app = "eid";
        } else if ("eid".equals(app) && Arrays.equals(name, containerName().getBytes())) {
            inContainer = true;
            ef = -1;
            return sw(0x9000);
        } else if (pan != null && Arrays.equals(name, PSE)) {
            app = "pse";
        } else if (pan != null && Arrays.equals(name, DEBIT_AID)) {
            app = "pay";
        } else {
            return sw(0x6A82);
        }
        inContainer = false;
        ef = -1;
        return sw(0x9000);
    }

    /** Content of an EF in the current directory, or null. */
    private byte[] file(int fid) {
        if (!"eid".equals(app)) {
            return null;
        }
        if (inContainer) {
            return fid == 0x1011 ? encoded() : fid == 0x1012 ? publicKey() : null;
        }
        return appFile(fid);
    }

    private byte[] appFile(int fid) {
        switch (fid) {
            case 0x0FFE:
                return appInfo();
            case 0x0FFD:
                return new byte[]{0x00, 0x01};
            case 0x0FFF:
                return directory();
            case 0x3000:
                return domainData;
            case 0x3001:
                return new byte[]{0x01};
            default:
                return null;
        }
    }

    private byte[] encoded() {
        try {
            return certificate.getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SM2: X || Y; RSA: modulus (128 bytes) then exponent (3 bytes). */
    private byte[] publicKey() {
        if (sm2) {
            ECPoint q = ((ECPublicKey) keyPair.getPublic()).getQ().normalize();
            return concat(q.getAffineXCoord().getEncoded(), q.getAffineYCoord().getEncoded());
        }
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return concat(BigIntegers.asUnsignedByteArray(128, key.getModulus()),
                BigIntegers.asUnsignedByteArray(3, key.getPublicExponent()));
    }

    private byte[] appInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(0x00);                  // standard version 0200
        out.write(0x01);                  // APA: SM4
        out.write(sm2 ? 0x02 : 0x01);     // asymmetric algorithm tag
        out.write(0x01);
        out.write(0x10);                  // COS version 0110
        out.write(0x02);
        out.write(0x05);                  // applet version 0205
        out.write(Arrays.copyOf("StandIn".getBytes(), 16), 0, 16);
        return out.toByteArray();
    }

    private byte[] directory() {
        byte[] entry = Arrays.copyOf(containerName().getBytes(), 60);
        entry[40] = (byte) (sm2 ? 0x04 : 0x01);
        int certLength = encoded().length, keyLength = publicKey().length;
        entry[42] = (byte) (certLength >> 8);
        entry[43] = (byte) certLength;
        entry[44] = (byte) (keyLength >> 8);
        entry[45] = (byte) keyLength;
        return entry;
    }

    private byte[] abilityInfo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);                     // symmetric: 3DES, SM4
        out.write(1);                     // asymmetric: the user key
        out.write(1 | 2 | 4);             // hash: SM3, SHA1, SHA256
        out.write(issuerOrg, 0, 2);
        out.write(carrierId, 0, 8);
        int[] values = {0x0100, 0x0110, 0x0100, 0x0202, 0, FS_101, sm2 ? 2 : 1, 1};
        for (int value : values) {
            out.write(value >> 8);
            out.write(value);
        }
        out.write(new byte[36], 0, 36);
        return out.toByteArray();
    }

    private byte[] readBinary(int offset, int le) {
        if (ef == 0x3000) {
            return sw(0x6982);
        }
        byte[] content = ef < 0 ? null : file(ef);
        if (content == null) {
            return sw(0x6986);
        }
        if (offset >= content.length) {
            return sw(0x6B00);
        }
        int n = Math.min(le <= 0 ? 256 : le, content.length - offset);
        return ok(Arrays.copyOfRange(content, offset, offset + n));
    }

    /** Record 1 of SFI 1 holds track 2 (tag 57), record 1 of SFI 3 the PAN (tag 5A). */
    private byte[] readRecord(int record, int p2) {
        String value;
        int tag;
        if (record == 1 && p2 == 0x0C) {
            tag = 0x57;
            // Every card gets the same digits after the D separator, whatever its PAN.
            value = pan + "D" + "3012" + "220";
        } else if (record == 1 && p2 == 0x1C) {
            tag = 0x5A;
            value = pan + "F";
        } else {
            return sw(0x6A83);
        }
        byte[] object = Hex.decode(value.length() % 2 == 0 ? value : value + "F");
        return ok(concat(new byte[]{0x70, (byte) (object.length + 2), (byte) tag, (byte) object.length}, object));
    }

    /** VERIFY: P1 FF ends the verified state; no data asks for the tries left (63Cx). */
    private byte[] verify(int p1, byte[] data) {
        // P2, which names the reference data in ISO 7816-4 VERIFY, is not passed on, so every
        // reference checks the one PIN and its one try counter.
        if (p1 == 0xFF) {
            verified = false;
            return sw(0x9000);
        }
        if (tries == 0) {
            return sw(0x6983);
        }
        if (data.length == 0) {
            return sw(0x63C0 | tries);
        }
        return checkPin(data);
    }

    private byte[] checkPin(byte[] given) {
        if (Arrays.equals(given, pin.getBytes())) {
            tries = maxTries;
            verified = true;
            return sw(0x9000);
        }
        tries--;
        verified = false;
        return sw(0x63C0 | tries);
    }

    private byte[] changePin(byte[] data) {
        int oldLength = data[0] & 0xFF;
        int newLength = data.length - 1 - oldLength;
        if (tries == 0) {
            return sw(0x6983);
        }
        if (newLength < PIN_MIN || newLength > PIN_MAX) {
            return sw(0x6A80);
        }
        byte[] answer = checkPin(Arrays.copyOfRange(data, 1, 1 + oldLength));
        if (verified) {
            pin = new String(data, 1 + oldLength, newLength);
        }
        return answer;
    }

    /** 80 2A 90 A0/81/80: init (alg, domain), update, final. */
    private byte[] hash(int p2, byte[] data) {
        if (p2 == 0xA0) {
            int alg = data[0] & 0xFF;
            int bit = alg == 0x10 ? 2 : alg == 0x11 ? 4 : alg == 0x12 ? 1 : 0;
            if ((abilityInfo()[2] & bit) == 0) {
                return sw(0x6A81);
            }
            hash = alg == 0x10 ? new SHA1Digest() : alg == 0x11 ? new SHA256Digest() : new SM3Digest();
            byte[] domain = appFile((data[1] & 0xFF) << 8 | (data[2] & 0xFF));
            if (domain != null) {
                hash.update(domain, 0, domain.length);
            }
            return sw(0x9000);
        }
        if (hash == null) {
            return sw(0x6985);
        }
        hash.update(data, 0, data.length);
        if (p2 == 0x81) {
            return sw(0x9000);
        }
        byte[] digest = new byte[hash.getDigestSize()];
        hash.doFinal(digest, 0);
        hash = null;
        return ok(digest);
    }

    /** 9E9A: sign with the user key (needs the PIN); 8086: the public-key operation. */
    private byte[] keyOperation(int p1p2, byte[] data) {
        if (!inContainer) {
            return sw(0x6985);
        }
        if (p1p2 == 0x9E9A) {
            if (!verified) {
                return sw(0x6982);
            }
            return ok(sm2 ? sm2Sign(data) : rsaSign(data));
        }
        if (p1p2 != 0x8086) {
            return sw(0x6A86);
        }
        if (sm2) {
            return sm2Verify(data) ? sw(0x9000) : sw(0x6988);
        }
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        BigInteger m = new BigInteger(1, data).modPow(key.getPublicExponent(), key.getModulus());
        return ok(BigIntegers.asUnsignedByteArray(128, m));
    }

    /** PKCS#1 v1.5 type 1 over the DigestInfo sent. */
    private byte[] rsaSign(byte[] digestInfo) {
        RSAPrivateKey key = (RSAPrivateKey) keyPair.getPrivate();
        byte[] block = new byte[128];
        Arrays.fill(block, (byte) 0xFF);
        block[0] = 0x00;
        block[1] = 0x01;
        block[127 - digestInfo.length] = 0x00;
        System.arraycopy(digestInfo, 0, block, 128 - digestInfo.length, digestInfo.length);
        BigInteger s = new BigInteger(1, block).modPow(key.getPrivateExponent(), key.getModulus());
        return BigIntegers.asUnsignedByteArray(128, s);
    }

    /** SM2 signature r || s of the digest e (GB/T 32918.2). */
    private byte[] sm2Sign(byte[] e) {
        BigInteger n = SM2.getN(), d = ((ECPrivateKey) keyPair.getPrivate()).getD();
        BigInteger ev = new BigInteger(1, e);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), random);
            BigInteger x1 = SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = ev.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                return concat(BigIntegers.asUnsignedByteArray(32, r), BigIntegers.asUnsignedByteArray(32, s));
            }
        }
    }

    /** Checks e || r || s. */
    private boolean sm2Verify(byte[] data) {
        if (data.length != 96) {
            return false;
        }
        BigInteger n = SM2.getN();
        BigInteger e = new BigInteger(1, Arrays.copyOfRange(data, 0, 32));
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(data, 32, 64));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(data, 64, 96));
        BigInteger t = r.add(s).mod(n);
        if (r.signum() == 0 || r.compareTo(n) >= 0 || s.signum() == 0 || s.compareTo(n) >= 0 || t.signum() == 0) {
            return false;
        }
        ECPoint q = SM2.getCurve().decodePoint(((ECPublicKey) keyPair.getPublic()).getQ().getEncoded(false));
        BigInteger x1 = SM2.getG().multiply(s).add(q.multiply(t)).normalize().getAffineXCoord().toBigInteger();
        return e.add(x1).mod(n).equals(r);
    }

    /** PSO VERIFY CERTIFICATE, parts chained with CLA 10: P1 00 the root (its own key), 01 the next. */
    private byte[] verifyCertificate(int cla, int p1, byte[] data) {
        certificateParts.write(data, 0, data.length);
        if (cla == 0x10) {
            return sw(0x9000);
        }
        byte[] der = certificateParts.toByteArray();
        certificateParts.reset();
        if (p1 != 0 && lastCertificate == null) {
            return sw(0x6985);
        }
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(der));
            cert.verify((p1 == 0 ? cert : lastCertificate).getPublicKey(), BC);
            lastCertificate = cert;
            return sw(0x9000);
        } catch (Exception e) {
            lastCertificate = null;
            return sw(0x6988);
        }
    }

    /** 80 C0: a handle for the left (P2 00) or right 16 bytes of SHA-256(secret || factor); P1 00 3DES, 01 SM4. */
    private byte[] openKey(int alg, int half, byte[] data) {
        int n = data[0] & 0xFF;
        if (!Arrays.equals(Arrays.copyOfRange(data, 1, 1 + n), containerName().getBytes())) {
            return sw(0x6A82);
        }
        SHA256Digest kdf = new SHA256Digest();
        kdf.update(secret, 0, secret.length);
        kdf.update(data, 1 + n, data.length - 1 - n);
        byte[] derived = new byte[32];
        kdf.doFinal(derived, 0);
        byte[] key = new byte[17];
        key[0] = (byte) alg;
        System.arraycopy(derived, half == 0 ? 0 : 16, key, 1, 16);
        lastHandle = lastHandle % 255 + 1;
        keys.put(lastHandle, key);
        return ok(new byte[]{(byte) lastHandle});
    }

    /** 80 C2: P1 the handle; P2 00/01 ECB encrypt/decrypt, 10/11 CBC, where the data starts with the IV. */
    private byte[] crypt(int handle, int mode, byte[] data) {
        byte[] key = keys.get(handle);
        if (key == null) {
            return sw(0x6A88);
        }
        BlockCipher cipher = key[0] == 0 ? new DESedeEngine() : new SM4Engine();
        int size = cipher.getBlockSize(), start = (mode & 0x10) != 0 ? size : 0;
        if (data.length < start || (data.length - start) % size != 0) {
            return sw(0x6700);
        }
        CipherParameters params = new KeyParameter(key, 1, 16);
        if (start > 0) {
            params = new ParametersWithIV(params, data, 0, size);
            cipher = CBCBlockCipher.newInstance(cipher);
        }
        cipher.init((mode & 1) == 0, params);
        byte[] out = new byte[data.length - start];
        for (int i = 0; i < out.length; i += size) {
            cipher.processBlock(data, start + i, out, i);
        }
        return ok(out);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static byte[] ok(byte[] data) {
        return concat(data, sw(0x9000));
    }

    private static byte[] sw(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
