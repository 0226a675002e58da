/*
 * Wraps a CardOperator in a session API for one card. Reader, channel, PIN, random-number and
 * certificate calls pass straight to the operator. Hashing, signing and signature checks run as
 * begin, update and finish steps whose progress is kept in this object's flags. Each begin step
 * reads the card's ability info to choose a hash algorithm, stores it in the shared hashAlg field
 * and primes one of three software hashers. Update steps feed that hasher, and finish steps
 * digest, reach the card for a key operation and clear their flags. The three sequences share
 * hashAlg and the hashers, so starting one while another is open changes the state the other
 * relies on.
 */
package cn.telvotec.api2;

import cn.telvotec.apdu.ByteUtils;
import cn.telvotec.apdu.DebugLog;
import cn.telvotec.apdu.hash.Hash256Digest;
import cn.telvotec.apdu.hash.RsaCipher;
import cn.telvotec.apdu.hash.Sha1Digest;
import cn.telvotec.apdu.hash.Sha256Digest;
import cn.telvotec.api2.types.AsymAlgType;
import cn.telvotec.api2.types.FileIdentifier;
import cn.telvotec.api2.types.FileRecord;
import cn.telvotec.api2.types.FileSystemVer;
import cn.telvotec.api2.types.HashItem;
import cn.telvotec.api2.types.KeyAlgorithm;
import cn.telvotec.api2.types.PinType;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.AppInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.ErrorCode;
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
import cn.telvotec.reader.CardReader;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The session keeps no lock, so the flag and hasher state assumes one caller drives one sequence
 * at a time.
 */
public class CardSession {

    static {
        CardSession.class.getName();
    }

    /**
     * Every card-facing call goes through this operator; it is created once in the constructor and
     * never replaced.
     */
    private CardOperator core = null;

    /**
     * Hash算法
     */
    private HashAlg hashAlg = HashAlg.TEID_ALG_AUTO;
    /**
     * 数据来源
     */
    private HashDataFrom hashDataFrom = HashDataFrom.EXTERNAL;
    /**
     * 外来源数据
     */
    private byte[] externalData = null;

    /**
     * 外源hash是否准备完毕
     */
    private boolean externalHashReady = false;

    /**
     * Hash数据是否准备完毕
     */
    private boolean hashDataReady = false;

    /**
     * 签名key/算法是否准备完毕
     */
    private boolean signHashReady = false;

    /**
     * 签名数据是否准备完毕
     */
    private boolean signDataAdded = false;

    /**
     * 签名key/算法是否可验证
     */
    private boolean signReady = false;

    /**
     * 验签签名数据是否准备完毕
     */
    private boolean verifyReady = false;

    /**
     * 保存待验证的签名值
     */
    private SignResult pendingSign = null;

    /**
     * sha hasher
     */
    private Sha1Digest sha1Hasher = new Sha1Digest();
    /**
     * The hasher objects are made once and reused by every sequence; each begin step re-inits or
     * resets the one it selected rather than creating a new one.
     */
    private Sha256Digest sha256Hasher = new Sha256Digest();

    /**
     * sm3 hasher
     */
    private Hash256Digest sm3Hasher = new Hash256Digest();

    /**
     * SHA-1 prefix
     */
    private final static byte[] sha1Prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    /**
     * SHA-256 prefix
     */
    private final static byte[] sha256Prefix = {0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20};

    /**
     * Creating a session builds the operator but touches no card; card access starts with the
     * methods that delegate to core.
     */
    public CardSession() {

        core = new CardOperator();

        // Brings all three flag groups to their reset state, so a fresh session starts with no
        // hash, sign or verify sequence open.
        resetHashState();
        resetSignState();
        resetVerifyState();
    }

    /**
     * 重置Hash状态
     */
    private void resetHashState() {

        // Returns the data source to EXTERNAL and drops any chunk held back for card hashing.
        // beginHash calls this before checking its arguments, and finishHash calls it only after a
        // successful finish.
        hashDataFrom = HashDataFrom.EXTERNAL;
        externalData = null;
        externalHashReady = false;
        hashDataReady = false;
    }

    /**
     * 重置签名状态
     */
    private void resetSignState() {

        // Clears both sign flags, so updateSignData and finishSign fail until beginSignByAlg
        // succeeds again. hashAlg and the hashers are left as they are.
        signHashReady = false;
        signDataAdded = false;
    }

    /**
     * 重置签名Verify状态
     */
    private void resetVerifyState() {

        // Also drops pendingSign, so after one verification, or a failed beginVerify, a new
        // beginVerify is needed before verifySignature can run again.
        signReady = false;
        verifyReady = false;
        pendingSign = null;
    }

    /**
     * 查询布尔属性
     *
     * @param pb 返回操作是否成功
     * @return 长整形数字 返回错误码
     */
    final public long queryFlag(BoolResult pb) {

        return core.queryFlag(pb);
    }

    /**
     * 读取金融卡的信息
     *
     * @param finacialCardInfo 输出参数- 指定的金融卡信息
     * @return 返回码
     */
    final public long readFinancialCardInfo(FinancialCardInfo finacialCardInfo) {

        return core.readFinancialCardInfo(finacialCardInfo);
    }

    /**
     * 打开读卡器
     *
     * @param reader 输入参数-打开读卡器信息
     * @return 长整形数字 返回码
     */
    final public long open(CardReader reader) {

        // The operator's result code is returned unchanged, as with the other one-line delegating
        // methods.
        return core.open(reader);
    }

    /**
     * 关闭通道
     */
    final public long closeChannel() {
        // Only asks the operator to close with argument 0 and returns its code.
        return core.close(0);
    }

    /**
     * 读取芯片信息
     *
     * @return 长整形数字 返回码
     */
    final public long resetReader() {

        // Despite its javadoc, this only asks the operator to reset the reader and returns that
        // code.
        return core.resetReader(0);
    }

    /**
     * 读取芯片ID(GUID)
     *
     * @return
     */
    final public long lockReader() {
        // Only asks the operator to lock the reader and returns its code; no chip ID is read.
        return core.lockReader(0);
    }

    /**
     * 读取芯片版本
     *
     * @return
     */
    final public long unlockReader() {
        // Only asks the operator to unlock the reader and returns its code; no version is read.
        return core.unlockReader(0);
    }

    /**
     * 读取用户签名证书
     *
     * @param outResult 输出的证书数据
     * @return
     */
    final public long readSignCert(ByteResult outResult) {

        // 读取银行卡能力信息
        long rc;
        // Ability info is read first because the certificate's container name depends on the
        // user's asymmetric algorithm type and file-system version.
        AbilityInfo info = new AbilityInfo();
        if (0 != (rc = this.readAbilityInfo(info))) {
            return rc;
        } else {
            // 检测是否能读取用户签名证书
            byte[] USER_NAME = null;
            // userContainer gives null for an asymmetric type it does not know; that case becomes
            // ERR_NO_ABILITY_DATA combined with ERR_BASE_EID.
            if (null == (USER_NAME = this.userContainer(info))) {
                return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NO_ABILITY_DATA;
            } else {

                // 读取用户签名证书
                rc = core.readCertificate(USER_NAME, FileIdentifier.TEID_SIGN, outResult, 0);
                // Any nonzero code from readCertificate is returned as the method's own result.
                return rc;
            }
        }
    }

    /**
     * 读取用户签名证书信息
     *
     * @param outInfo 输出的证书信息
     * @return
     */
    final public long readSignCertInfo(CertInfo outInfo) {

        // 读取银行卡能力信息
        long rc;
        // Same container lookup as readSignCert. beginVerify and beginSignByAlg call this to get
        // the certificate serial number used to prime SM3.
        AbilityInfo info = new AbilityInfo();
        if (0 != (rc = this.readAbilityInfo(info))) {
            return rc;
        } else {
            // 检测是否能读取用户签名证书信息
            byte[] USER_NAME = null;
            if (null == (USER_NAME = this.userContainer(info))) {
                return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NO_ABILITY_DATA;
            } else {

                // 读取用户签名证书信息
                rc = core.readCertInfo(USER_NAME, FileIdentifier.TEID_SIGN, outInfo);
                return rc;
            }
        }
    }

    /**
     * 读取银行卡能力信息
     *
     * @param outInfo 输出的能力信息
     * @return
     */
    final public long readAbilityInfo(AbilityInfo outInfo) {
        // Every algorithm listing and container lookup re-reads ability info through this method.
        // One SM3 signature can therefore read it several times: in listSignAlgs,
        // readSignCertInfo, sm2UserDigest and finishSign.
        return core.readAbilityInfo(outInfo);
    }

    /**
     * 读取银行卡应用信息
     *
     * @param outInfo 指定的银行卡信息
     * @return Return ReturnCode
     */
    final public long readAppInfo(AppInfo outInfo) {
        return core.readAppInfo(outInfo);
    }

    /**
     * 初始化hash对象参数 开始验签
     *
     * @param signature 待验证的签名值
     * @param dataFrom  计算hash的数据来源
     * @param autoHash  保留参数，未使用
     * @return 返回码
     */
    final public long beginVerify(SignResult signature, HashDataFrom dataFrom, boolean autoHash) {
        long rc;
        // Card readiness is checked before the verify state is reset, so a not-ready card leaves
        // any earlier verify state untouched.
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // reset Verify state
        this.resetVerifyState();

        // This check runs after the reset, so a bad signature argument also discards any earlier
        // pending signature.
        if (null == signature || null == signature.alg || null == signature.data || 0 >= signature.data.length) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }
        // 不支持EXTERNAL_AND_CARD方式
        if (null == dataFrom || HashDataFrom.EXTERNAL_AND_CARD == dataFrom) {
            // dataFrom is only validated here and never stored; verification always hashes in
            // software, and autoHash is ignored.
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 签名算法仅支持这三种
        boolean bSupportHash = //
                (SignAlg.TEID_ALG_SHA1_WITH_RSA == signature.alg) ||//
                        (SignAlg.TEID_ALG_SHA256_WITH_RSA == signature.alg) ||//
                        (SignAlg.TEID_ALG_SM3_WITH_SM2 == signature.alg);
        // Only SHA1/SHA256 with RSA and SM3 with SM2 signatures can be checked; TEID_ALG_AUTO or
        // any other value is rejected.
        if (!bSupportHash) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 记录待验证信息
        this.pendingSign = signature;

        long sdkRc;
        // The do/while(false) block acts as a breakable scope; outResult ends up holding exactly
        // one hash algorithm on success.
        final HashAlgList outResult = new HashAlgList();
        do {
            // 待验证签名算法
            final SignAlg alg = this.pendingSign.alg;

            // 查询硬件支持的签名算法
            final SignAlgList out = new SignAlgList();
            // listSignAlgs reports only RSA algorithms for RSA users and only SM3 with SM2 for SM2
            // users. So an SM2 signature checked on an RSA-user card ends with
            // ERR_HASH_ALG_NOT_SUPPORTED below.
            if (0 != (rc = this.listSignAlgs(out))) {
                sdkRc = rc;
                break;
            }

            // 是否存在待验证签名算法
            boolean bExistHash1WithRSA = false;
            boolean bExistHash256WithRSA = false;
            boolean bExistHashSM3WithSM2 = false;
            // 待验证的Hash算法
            HashAlg hashAlg = null;
            // Flags which of the three signature algorithms the card lists; other entries in the
            // list are ignored.
            for (SignAlg al : out.algList) {
                if (al == SignAlg.TEID_ALG_SHA1_WITH_RSA) {
                    bExistHash1WithRSA = true;
                } else if (al == SignAlg.TEID_ALG_SHA256_WITH_RSA) {
                    bExistHash256WithRSA = true;
                } else if (al == SignAlg.TEID_ALG_SM3_WITH_SM2) {
                    bExistHashSM3WithSM2 = true;
                }
            }

            // 只支持三种算法 只选择待验证算法合适的算法

            if ((alg == SignAlg.TEID_ALG_SHA1_WITH_RSA) && bExistHash1WithRSA) {
                hashAlg = HashAlg.TEID_ALG_SHA1;
            }

            if ((alg == SignAlg.TEID_ALG_SHA256_WITH_RSA) && bExistHash256WithRSA) {
                hashAlg = HashAlg.TEID_ALG_SHA256;
            }

            if ((alg == SignAlg.TEID_ALG_SM3_WITH_SM2) && bExistHashSM3WithSM2) {
                hashAlg = HashAlg.TEID_ALG_SM3;
            }

            // 硬件不支持待验证算法
            if (hashAlg == null) {
                // The signature's algorithm is valid, but the card does not list it.
                sdkRc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_HASH_ALG_NOT_SUPPORTED;
                break;
            } else {
                // 能校验当前签名

                if (null == outResult.algList) {
                    outResult.algList = new ArrayList<>();
                }
                outResult.algList.add(hashAlg);

                sdkRc = 0;
            }

        } while (false);
        if (0 != sdkRc) {
            return sdkRc;
        }

        // get(0) cannot fail here, because sdkRc is 0 only after an algorithm was added.
        this.hashAlg = outResult.algList.get(0);

        // For SHA the hasher's init result becomes signReady; if init returns false,
        // updateVerifyData refuses data.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.signReady = this.sha1Hasher.init();
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.signReady = this.sha256Hasher.init();
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            // SM3 is reset and then primed with the bytes sm2UserDigest builds from the sign
            // certificate's serial number. An SM3 check therefore needs a readable certificate and
            // public key, and either failure returns with signReady still false.
            this.sm3Hasher.reset();
            // 以证书SN计算预置数据
            ByteResult result = new ByteResult();
            CertInfo out1 = new CertInfo();
            if (0 != (rc = this.readSignCertInfo(out1))) {
                return rc;
            } else if (0 != (rc = this.sm2UserDigest(ByteUtils.hexToBytes(out1.getSN()), result))) {
                return rc;
            } else {
                this.sm3Hasher.update(result.data);
                this.signReady = true;
            }
        }

        // The success code is 0; every error path above returns before this point.
        return 0L;
    }

    /**
     * 计算外源数据的hash
     *
     * @param externalData 外源数据
     * @return 返回码
     */
    final public long updateVerifyData(byte[] externalData) {
        long rc;
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // signReady is set only by a successful beginVerify, so data sent before that, or after
        // verifySignature, is refused.
        if (!this.signReady) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_VERIFY_NOT_INIT;
        }

        // Null and zero-length chunks are errors, not no-ops, so callers must skip empty pieces
        // themselves.
        if ((null == externalData) || (0 >= externalData.length)) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // Repeated calls add to the same running hash; verifyReady becomes true after the first
        // accepted chunk.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hasher.update(externalData);
            this.verifyReady = true;
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hasher.update(externalData);
            this.verifyReady = true;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hasher.update(externalData);
            this.verifyReady = true;
        }
        return 0L;
    }

    /**
     * 验证签名值的数据
     *
     * @param verify true表示验签成功,false表示验签失败
     * @return 返回码
     */
    final public long verifySignature(BoolResult verify) {
        long rc;

        if (0 != (rc = this.core.verifyCardReady())) {
            return rc;
        }

        // At least one updateVerifyData call must have succeeded since beginVerify; otherwise
        // ERR_VERIFY_NOT_UPDATE is returned and the verify state is kept.
        if (!this.verifyReady) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_VERIFY_NOT_UPDATE;
        }

        final HashResult hashResult = new HashResult();
        // 得到hash数据
        do {
            // SHA1: the 20-byte digest is placed after the 15-byte sha1Prefix, giving 35 bytes,
            // the length checked below.
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                final byte[] result = this.sha1Hasher.finish();
                if (null == result) {
                    // This return, like the other early returns before the parameter check, skips
                    // the final resetVerifyState.
                    return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_BAD_LEN;
                }
                // 填hash参数
                // OID hash算法签名前需要在hash前加前缀
                final byte[] tmpbuf = new byte[15 + result.length];
                System.arraycopy(sha1Prefix, 0, tmpbuf, 0, 15);
                System.arraycopy(result, 0, tmpbuf, 15, result.length);
                hashResult.alg = HashAlg.TEID_ALG_SHA1;
                hashResult.data = new byte[tmpbuf.length];
                System.arraycopy(tmpbuf, 0, hashResult.data, 0, tmpbuf.length);
                rc = 0L;
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                // SHA256: 19-byte sha256Prefix plus the 32-byte digest gives 51 bytes.
                final byte[] result = this.sha256Hasher.finish();
                if (null == result) {
                    return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_BAD_LEN;
                }
                // 填hash参数
                // OID hash算法签名前需要在hash前加前缀
                final byte[] tmpbuf = new byte[19 + result.length];
                System.arraycopy(sha256Prefix, 0, tmpbuf, 0, 19);
                System.arraycopy(result, 0, tmpbuf, 19, result.length);
                hashResult.alg = HashAlg.TEID_ALG_SHA256;
                hashResult.data = new byte[tmpbuf.length];
                System.arraycopy(tmpbuf, 0, hashResult.data, 0, tmpbuf.length);
                rc = 0L;
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {

                // 填hash参数
                final int dataLen = hashLength(this.hashAlg);
                // SM3 gets no prefix. The buffer is sized by hashLength (32), and finish writes
                // the digest into it.
                hashResult.alg = HashAlg.TEID_ALG_SM3;
                hashResult.data = new byte[dataLen];
                this.sm3Hasher.finish(hashResult.data);

                rc = 0L;
            }
        } while (false);

        final SignResult signResult = this.pendingSign;
        // Expected sizes are 35 hash and 128 signature bytes for SHA1, 51 and 128 for SHA256, and
        // 32 and 64 for SM3. The signature sizes match signLength. Any mismatch breaks out with
        // ERR_INVALID_PARAM, and resetVerifyState below still runs.
        do {
            // 验证参数是否合法
            if (null == hashResult || null == hashResult.data || 0 >= hashResult.data.length || null == hashResult.alg || null == signResult
                    || null == signResult.data || 0 >= signResult.data.length || null == verify) {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                break;
            }

            // 验证二个参数的lengh是否合法
            if (this.hashAlg == HashAlg.TEID_ALG_SHA1) {
                if (hashResult.data.length != 35) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }
                if (signResult.data.length != 128) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }
            } else if (this.hashAlg == HashAlg.TEID_ALG_SHA256) {
                if (hashResult.data.length != 51) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }
                if (signResult.data.length != 128) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }
            } else if (this.hashAlg == HashAlg.TEID_ALG_SM3) {
                if (hashResult.data.length != 32) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }
                if (signResult.data.length != 64) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }
            }

            // 获取签名文件
            AbilityInfo info = new AbilityInfo();
            // Ability info is read again to find the container holding the sign key.
            if (0 != (rc = this.readAbilityInfo(info))) {
                break;
            } else {
                // 检测是否能读取用户签名证书
                final byte[] USER_NAME;
                if (null == (USER_NAME = userContainer(info))) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NO_ABILITY_DATA;
                    break;
                } else {
                    // 进行hash_result和signResult签名校验
                    if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                        // 公钥运算
                        DebugLog.logBytes("hashResult", hashResult.data);
                        DebugLog.logBytes("signResult", signResult.data);
                        long publicKeyCalc1;
                        // SM3: the card receives digest and signature joined end to end, 32 + 64 =
                        // 96 bytes. The verdict comes from the card's return code, not from
                        // comparing bytes here.
                        final int publicKeyCalcLen = hashResult.data.length + signResult.data.length;
                        final byte[] publicKeyCalcBuf = new byte[publicKeyCalcLen];
                        System.arraycopy(hashResult.data, 0, publicKeyCalcBuf, 0, hashResult.data.length);
                        System.arraycopy(signResult.data, 0, publicKeyCalcBuf, hashResult.data.length, signResult.data.length);
                        DebugLog.logBytes("total", publicKeyCalcBuf);
                        publicKeyCalc1 = core.publicKeyOperation(USER_NAME, false, FileIdentifier.TEID_SIGN, publicKeyCalcBuf, signResult.data, 0);
                        DebugLog.logLong("publicKeyCalc", publicKeyCalc1);
                        // Only the low 16 bits are compared. ERR_SAFE_MSG_WRONG or
                        // ERR_NODATA_OR_INVALID count as a signature that does not match, with rc
                        // 0. Any other nonzero code is returned as an error with result false, and
                        // zero means the signature matched.
                        if (0 != publicKeyCalc1) {
                            if ((0xffffL & publicKeyCalc1) == ErrorCode.ERR_SAFE_MSG_WRONG ||
                                    (0xffffL & publicKeyCalc1) == ErrorCode.ERR_NODATA_OR_INVALID) {
                                verify.result = false;
                                rc = 0L;
                            } else {
                                verify.result = false;
                                rc = publicKeyCalc1;
                            }
                        } else {
                            verify.result = true;
                        }

                    } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                        // 公钥运算
                        final int publicKeyCalcLen = 35;
                        // SHA1: the public key operation turns the 128-byte signature into 35
                        // bytes in publicKeyCalcBuf. A low-16-bit ERR_BAD_PADDING is reported as a
                        // mismatch with rc 0, and other failures are returned as errors.
                        final byte[] publicKeyCalcBuf = new byte[publicKeyCalcLen];
                        long publicKeyCalc;
                        if (0 !=
                                (publicKeyCalc =
                                        core.publicKeyOperation(USER_NAME, false, FileIdentifier.TEID_SIGN, signResult.data, publicKeyCalcBuf, 0))) {
                            // 解密失败
                            if ((0xffffL & publicKeyCalc) == ErrorCode.ERR_BAD_PADDING) {
                                verify.result = false;
                                rc = 0;
                            } else {
                                rc = publicKeyCalc;
                            }
                            break;
                        }
                        // 比较前15个字节 是否相同
                        final byte[] SHA1_OID_out = new byte[15];
                        // The recovered 35 bytes are split into a prefix (bytes 0 to 14) and a
                        // digest (bytes 15 to 34). These are compared with sha1Prefix and with
                        // bytes 15 to 34 of the locally computed value, and both must match for
                        // result true.
                        System.arraycopy(publicKeyCalcBuf, 0, SHA1_OID_out, 0, 15);
                        final boolean bEqualSHA1_OID = Arrays.equals(SHA1_OID_out, sha1Prefix);

                        final byte[] hashResultOut = new byte[20];
                        System.arraycopy(publicKeyCalcBuf, 15, hashResultOut, 0, 20);

                        byte[] hashResultOld = new byte[20];
                        System.arraycopy(hashResult.data, 15, hashResultOld, 0, 20);
                        // 待校验数据的hash 与 解密后签名的hash 比较
                        final boolean bEqualHash = Arrays.equals(hashResultOld, hashResultOut);

                        // 前15个字节相同且hash值相等 校验成功
                        verify.result = (bEqualSHA1_OID && bEqualHash);
                        rc = 0L;
                    } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                        // 公钥运算
                        final int publicKeyCalcLen = 51;
                        // SHA256 follows the same path as SHA1, with a 51-byte recovered block
                        // split 19/32 against sha256Prefix and the local digest.
                        final byte[] publicKeyCalcBuf = new byte[publicKeyCalcLen];
                        DebugLog.logBytes("", signResult.data);
                        long publicKeyCalc =
                                core.publicKeyOperation(USER_NAME, false, FileIdentifier.TEID_SIGN, signResult.data, publicKeyCalcBuf, 0);
                        DebugLog.logLong("publicKeyCalc", publicKeyCalc);
                        if (0 != publicKeyCalc) {
                            // 解密失败
                            if ((0xffffL & publicKeyCalc) == ErrorCode.ERR_BAD_PADDING) {
                                verify.result = false;
                                rc = 0;
                            } else {
                                rc = publicKeyCalc;
                            }
                            break;
                        }
                        // 比较前19个字节 是否相同
                        DebugLog.logBytes("", publicKeyCalcBuf);
                        final byte[] SHA256_OID_out = new byte[19];
                        // Bytes 0 to 18 are the recovered prefix, compared with sha256Prefix.
                        System.arraycopy(publicKeyCalcBuf, 0, SHA256_OID_out, 0, 19);
                        DebugLog.logBytes("", sha256Prefix);
                        DebugLog.logBytes("SHA256_OID_out", SHA256_OID_out);
                        final boolean bEqualSHA256_OID = Arrays.equals(SHA256_OID_out, sha256Prefix);

                        final byte[] hashResultOut = new byte[32];
                        // Bytes 19 to 50 are the recovered digest.
                        System.arraycopy(publicKeyCalcBuf, 19, hashResultOut, 0, 32);
                        DebugLog.logBytes("", hashResultOut);

                        // 待校验数据的hash 与 解密后签名的hash 比较
                        DebugLog.logBytes("", hashResult.data);
                        byte[] hashResultOld = new byte[32];
                        // The locally computed digest also sits at offset 19 of hashResult.data,
                        // after its own prefix.
                        System.arraycopy(hashResult.data, 19, hashResultOld, 0, 32);
                        DebugLog.logBytes("", hashResultOld);
                        final boolean bEqualHash = Arrays.equals(hashResultOld, hashResultOut);
                        // 前19个字节相同且hash值相等 校验成功
                        verify.result = (bEqualSHA256_OID && bEqualHash);
                        rc = 0L;
                    }
                }
            }
        } while (false);
        // Runs on every path through the block above, including card errors, so each check needs a
        // fresh beginVerify.
        this.resetVerifyState();
        return rc;
    }

    /**
     * 由用户标识、曲线参数和卡内公钥计算摘要
     *
     * @param rawData 用户标识
     * @param outInfo 输出的摘要
     * @return 返回码
     */
    private long sm2UserDigest(byte[] rawData, ByteResult outInfo) {
        // 验证输入参数
        if (null == rawData || 0 >= rawData.length)
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        // 曲线参数
        final byte[] curveParamA =
                {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFC};
        // Each of the four curve constants is 32 bytes; the offsets below depend on that length.
        final byte[] curveParamB = ByteUtils.hexToBytes("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93");
        final byte[] basePointX = ByteUtils.hexToBytes("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7");
        final byte[] basePointY = ByteUtils.hexToBytes("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0");
        // 拼接: 标识位长度 + 标识 + 曲线参数 + 公钥
        final int rawLen = rawData.length;
        // Layout is 2 length bytes, the identifier, four 32-byte constants and a 64-byte public
        // key: rawLen + 2 + 128 + 64 = rawLen + 194. For an 8-byte serial number that gives 202
        // bytes.
        final byte[] encodedMessage = new byte[rawLen + 194];
        Arrays.fill(encodedMessage, (byte) 0);
        // The identifier length is stored in bits as two big-endian bytes: 8 bytes gives 64,
        // written as 0x00 0x40. Only identifiers of up to 8191 bytes fit in 16 bits; higher bits
        // are dropped.
        final int messageLen = rawLen << 3;
        encodedMessage[0] = (byte) (messageLen >> 8);
        encodedMessage[1] = (byte) messageLen;
        System.arraycopy(rawData, 0, encodedMessage, 2, rawLen);
        // After the four constants, offset is rawLen + 130, leaving exactly 64 bytes at the end
        // for the public key.
        int offset = rawLen + 2;
        System.arraycopy(curveParamA, 0, encodedMessage, offset, 32);
        offset += 32;
        System.arraycopy(curveParamB, 0, encodedMessage, offset, 32);
        offset += 32;
        System.arraycopy(basePointX, 0, encodedMessage, offset, 32);
        offset += 32;
        System.arraycopy(basePointY, 0, encodedMessage, offset, 32);
        offset += 32;
        // 从卡片读取公钥信息
        long rc;
        final FileRecord record = new FileRecord();
        do {
            // 检查用户签名证书
            final byte[] USER_NAME;
            AbilityInfo info = new AbilityInfo();
            if (0 != (rc = this.readAbilityInfo(info))) {
                break;
            } else if (null == (USER_NAME = userContainer(info))) {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NO_ABILITY_DATA;
                break;
            } else if (0 != (rc = core.readPublicKey(USER_NAME, FileIdentifier.TEID_SIGN, record, 0))) {
                break;
            } else { // 公钥写入待计算数据
                // Only the first 64 bytes of keyData are used; a shorter keyData makes
                // System.arraycopy throw.
                System.arraycopy(record.keyData, 0, encodedMessage, offset, 64);
            }
        } while (false);
        if (0 != rc) {
            return rc;
        } else {
            final byte[] publicKey = new byte[64];
            Arrays.fill(publicKey, (byte) 0);
            System.arraycopy(record.keyData, 0, publicKey, 0, 64);
            ByteUtils.bytesToHex(publicKey);
            try {
                // The bytes RsaCipher.encrypt returns for the buffer become outInfo.data. Any
                // exception it throws is reported as ERR_INVALID_PARAM.
                outInfo.data = RsaCipher.encrypt(encodedMessage);
            } catch (Exception localException) {
                return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
            }
            return 0L;
        }
    }

    /**
     * 开始签名：初始化hash对象并设置参数
     *
     * @param alg       待签名的signAlg
     * @param dataFrom  数据来源
     * @param autoHash  保留参数，未使用
     * @return  0表示成功 非0表示具体错误码
     */
    final public long beginSignByAlg(SignAlg alg, HashDataFrom dataFrom, boolean autoHash) {
        long rc;
        // Readiness is checked before the sign state is reset, matching beginVerify.
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // Resetting before validation means a rejected call also cancels any sign sequence already
        // in progress.
        this.resetSignState();

        // 不支持EXTERNAL_AND_CARD方式
        if (null == alg || null == dataFrom || HashDataFrom.EXTERNAL_AND_CARD == dataFrom) {
            // Only software hashing is used for signing, so EXTERNAL_AND_CARD is refused;
            // otherwise dataFrom is not stored, and autoHash is ignored.
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        final HashAlgList outResult = new HashAlgList();
        do {

            // 查询硬件支持的签名算法
            final SignAlgList out = new SignAlgList();
            // A card whose ability info yields no signature algorithm fails here with
            // listSignAlgs' error code.
            if (0 != (rc = this.listSignAlgs(out))) {
                break;
            }

            // 是否存在待验证签名算法
            boolean bExistHash1WithRSA = false;
            boolean bExistHash256WithRSA = false;
            boolean bExistHashSM3WithSM2 = false;

            // 待签名的Hash算法
            HashAlg hashAlg = null;
            // Independent ifs, unlike beginVerify's else-if chain, but the outcome is the same:
            // one flag per listed algorithm.
            for (SignAlg al : out.algList) {
                if (al == SignAlg.TEID_ALG_SHA1_WITH_RSA) {
                    bExistHash1WithRSA = true;
                }
                if (al == SignAlg.TEID_ALG_SHA256_WITH_RSA) {
                    bExistHash256WithRSA = true;
                }
                if (al == SignAlg.TEID_ALG_SM3_WITH_SM2) {
                    bExistHashSM3WithSM2 = true;
                }
            }

            // init hashResult
            if (null == outResult.algList) {
                outResult.algList = new ArrayList<>();
            }

            // 只支持三种算法 只选择待验证算法合适的算法
            if (alg == SignAlg.TEID_ALG_AUTO) {
                // AUTO picks SM3 with SM2 when listed, which happens only for SM2 users. Otherwise
                // SHA1 alone gives SHA1, SHA256 alone gives SHA256, and both give SHA1. For
                // example, an RSA card listing both signs with SHA1.
                if (bExistHashSM3WithSM2) {
                    outResult.algList.add(HashAlg.TEID_ALG_SM3);
                } else if (bExistHash1WithRSA && !bExistHash256WithRSA) {
                    outResult.algList.add(HashAlg.TEID_ALG_SHA1);
                } else if (!bExistHash1WithRSA && bExistHash256WithRSA) {
                    outResult.algList.add(HashAlg.TEID_ALG_SHA256);
                } else {
                    // default SHA1
                    outResult.algList.add(HashAlg.TEID_ALG_SHA1);
                }
                rc = 0;
            } else if (alg == SignAlg.TEID_ALG_SHA1_WITH_RSA && bExistHash1WithRSA) {
                hashAlg = HashAlg.TEID_ALG_SHA1;
                outResult.algList.add(hashAlg);
                rc = 0;
            } else if (alg == SignAlg.TEID_ALG_SHA256_WITH_RSA && bExistHash256WithRSA) {
                hashAlg = HashAlg.TEID_ALG_SHA256;
                outResult.algList.add(hashAlg);
                rc = 0;
            } else if (alg == SignAlg.TEID_ALG_SM3_WITH_SM2 && bExistHashSM3WithSM2) {
                hashAlg = HashAlg.TEID_ALG_SM3;
                outResult.algList.add(hashAlg);
                rc = 0;
            } else {
                // A named algorithm the card does not list ends the call with
                // ERR_NOT_FOUND_SUPPORTED_SIGN_ALG.
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
                break;
            }
        } while (false);
        if (0 != rc) {
            return rc;
        } else {
            // The list holds exactly one entry when rc is 0, so get(0) is the chosen hash.
            this.hashAlg = outResult.algList.get(0);

            // SM3 signing is primed the same way as SM3 verification, from the certificate serial
            // number through sm2UserDigest. Errors return with signHashReady false.
            if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                this.sm3Hasher.reset();
                // 以证书SN计算预置数据
                final ByteResult result = new ByteResult();
                final CertInfo out1 = new CertInfo();
                if (0 != (rc = this.readSignCertInfo(out1))) {
                    return rc;
                } else if (0 != (rc = this.sm2UserDigest(ByteUtils.hexToBytes(out1.getSN()), result))) {
                    return rc;
                } else {
                    this.sm3Hasher.update(result.data);
                    this.signHashReady = true;
                }
            } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                // For SHA the hasher's init result becomes the ready flag; false blocks
                // updateSignData.
                this.signHashReady = this.sha1Hasher.init();
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                this.signHashReady = this.sha256Hasher.init();
            }

        }

        return 0L;
    }

    /**
     * 计算外源数据的hash: 如果没有调用beginSignByAlg返回错误
     *
     * @param externalData 待签名数据
     * @return 0表示成功 非0表示具体错误码
     */
    final public long updateSignData(byte[] externalData) {
        long rc;
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // signHashReady comes only from a successful beginSignByAlg and is cleared by finishSign.
        if (!this.signHashReady) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_SIGN_NOT_INIT;
        }

        // Empty or null chunks are rejected; they do not count as added data.
        if ((null == externalData) || (0 >= externalData.length)) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // Chunks add to one running hash, and signDataAdded marks that at least one was accepted.
        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            this.sha1Hasher.update(externalData);
            this.signDataAdded = true;
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hasher.update(externalData);
            this.signDataAdded = true;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hasher.update(externalData);
            this.signDataAdded = true;
        }

        return 0L;
    }

    /***
     * 完成签名
     *
     * @param sign 签名信息返回
     * @return
     */
    final public long finishSign(SignResult sign) {
        long rc;
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // finishSign needs at least one accepted chunk; signing an empty message is not possible
        // through this path.
        if (!this.signDataAdded) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_SIGN_NOT_UPDATE;
        }
        // This and the readiness check above return before resetSignState, so the sequence can
        // still be finished with a valid argument.
        if (null == sign) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // hashKeyAlg is set per branch and only checked for null before signing; it is not passed
        // to the card.
        KeyAlgorithm hashKeyAlg = null;
        final HashResult hashResult = new HashResult(); // 仅保存待签名信息的hash摘要

        // 得到hash数据
        do {
            // SHA1: the 20-byte digest is prefixed with the 15 bytes of sha1Prefix, giving the 35
            // bytes the card signs.
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                final byte[] result = this.sha1Hasher.finish();
                DebugLog.logBytes("signFinal - hashResultDataSHA1", result);
                if (null == result) {
                    return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_BAD_LEN;
                } else {
                    // 填hash参数
                    // OID hash算法签名前需要在hash前加前缀
                    final byte[] tmpbuf = new byte[15 + result.length];
                    System.arraycopy(sha1Prefix, 0, tmpbuf, 0, 15);
                    System.arraycopy(result, 0, tmpbuf, 15, result.length);
                    hashResult.alg = HashAlg.TEID_ALG_SHA1;
                    hashResult.data = new byte[tmpbuf.length];
                    // 按SHA1_OID+摘要进行填充
                    System.arraycopy(tmpbuf, 0, hashResult.data, 0, tmpbuf.length);
                    rc = 0L;
                    hashKeyAlg = KeyAlgorithm.TEID_ALG_RSA1024;
                }
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                // SHA256: 19 prefix bytes plus the 32-byte digest give 51 bytes.
                final byte[] result = this.sha256Hasher.finish();
                DebugLog.logBytes("signFinal - hashResultDataSHA256", result);
                if (null == result) {
                    return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_BAD_LEN;
                } else {
                    // 填hash参数
                    // OID hash算法签名前需要在hash前加前缀
                    final byte[] tmpbuf = new byte[19 + result.length];
                    System.arraycopy(sha256Prefix, 0, tmpbuf, 0, 19);
                    System.arraycopy(result, 0, tmpbuf, 19, result.length);
                    hashResult.alg = HashAlg.TEID_ALG_SHA256;
                    hashResult.data = new byte[tmpbuf.length];
                    // 按SHA256_OID+摘要进行填充
                    System.arraycopy(tmpbuf, 0, hashResult.data, 0, tmpbuf.length);
                    rc = 0L;
                    hashKeyAlg = KeyAlgorithm.TEID_ALG_RSA1024;
                }
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                // 填hash参数
                final int dataLen = hashLength(this.hashAlg);
                // SM3: the raw 32-byte digest is signed with no prefix.
                hashResult.alg = HashAlg.TEID_ALG_SM3;
                hashResult.data = new byte[dataLen];
                this.sm3Hasher.finish(hashResult.data);

                rc = 0L;
                hashKeyAlg = KeyAlgorithm.TEID_ALG_SM2;
            }

        } while (false);
        // rc is 0 after any branch that set a digest.
        if (0 == rc) {
            // 进行签名
            do {
                if (null == hashKeyAlg || null == hashResult || null == hashResult.data || 0 >= hashResult.data.length || null == hashResult.alg || null == sign) {
                    rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                    break;
                }

                // 验证参数的lengh是否合法
                if (this.hashAlg == HashAlg.TEID_ALG_SHA1) {
                    // Same length rules as verifySignature: 35, 51 or 32 bytes, depending on
                    // hashAlg.
                    if (hashResult.data.length != 35) {
                        rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                        break;
                    }
                } else if (this.hashAlg == HashAlg.TEID_ALG_SHA256) {
                    if (hashResult.data.length != 51) {
                        rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                        break;
                    }
                } else if (this.hashAlg == HashAlg.TEID_ALG_SM3) {
                    if (hashResult.data.length != 32) {
                        rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
                        break;
                    }
                }

                // 获取签名文件
                AbilityInfo info = new AbilityInfo();
                // The container is looked up again, so a change of ability info between begin and
                // finish affects which key signs.
                if (0 != (rc = this.readAbilityInfo(info))) {
                    break;
                } else {
                    // 检测是否能读取用户签名证书
                    final byte[] USER_NAME;
                    if (null == (USER_NAME = userContainer(info))) {
                        rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NO_ABILITY_DATA;
                        break;
                    } else {
                        // 填充签名数据结构
                        if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                            // sign.alg is set from hashAlg, and sign.data is allocated at
                            // signLength size: 128 for the RSA algorithms, 64 for SM3 with SM2.
                            // That array is passed to privateKeySign as its output buffer.
                            sign.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
                            sign.data = new byte[signLength(sign.alg)];
                        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                            sign.alg = SignAlg.TEID_ALG_SHA256_WITH_RSA;
                            sign.data = new byte[signLength(sign.alg)];
                        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                            sign.alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
                            sign.data = new byte[signLength(sign.alg)];
                        }

                        // 签名数据
                        DebugLog.logBytes("privateKeySign - container", USER_NAME);
                        DebugLog.logBytes("privateKeySign - hashResult", hashResult.data);
                        DebugLog.logBytes("privateKeySign - signResult", sign.data);

                        // Whatever code privateKeySign returns becomes the method's result; sign
                        // keeps its alg and buffer even when that code is nonzero.
                        rc = core.privateKeySign(USER_NAME, true, FileIdentifier.TEID_SIGN, hashResult.data, sign.data, 0);

                    }
                }

            } while (false);
        }

        // 重置状态
        this.resetSignState();
        // Sign flags are cleared on every path that reaches here, success or card error, so each
        // signature needs a new beginSignByAlg.
        return rc;
    }

    /**
     * 设置PIN码长度范围
     *
     * @param len 输入参数 - 指定的最大长度和最小长度
     * @return 返回错误码
     */
    final public long readPinLenRange(PinLenRange len) {
        // Despite the javadoc saying it sets the range, this reads the PIN length range into len
        // through the operator.
        return core.readPinLenRange(len, 0);
    }

    /**
     * 验证PIN码的合法性
     *
     * @param pin       输入参数-指定的PIN码
     * @param pinResult 输出参数- 指定的PIN码和重试次数
     * @return 返回错误码
     */
    final public long verifyPin(String pin, PinResult pinResult) {
        // Always verifies the user-role PIN; no other PinType is reachable through this session.
        return core.verifyPin(PinType.TEID_ROLE_USER, pin, pinResult, 0);
    }

    /**
     * 查询PIN码的重试次数
     *
     * @return 返回PIN码重试次数
     */
    final public long logout() {
        // Despite the javadoc, this only asks the operator to log out and returns its code; no
        // retry count is read.
        return core.logout(0);
    }

    /**
     * 修改原PIN码为新的PIN码
     *
     * @param oldPin             输入参数-原始PIN码
     * @param newPin             输入参数-新修改的PIN码
     * @param outChangePinResult 输出参数- 返回是否修改成功
     * @return 返回错误码
     */
    final public long changePin(String oldPin, String newPin, PinResult outChangePinResult) {
        // Changes the user-role PIN only; the outcome goes into outChangePinResult through the
        // operator.
        return core.changePin(PinType.TEID_ROLE_USER, oldPin, newPin, outChangePinResult, 0);
    }

    /**
     * 产生安全随机数
     *
     * @param len            输入参数-指定的最大长度
     * @param outBytesResult 输出的随机数
     * @return 返回错误码
     */
    final public long generateRandom(RandomLen len, ByteResult outBytesResult) {
        // The length choice and output buffer pass straight to the operator.
        return core.generateRandom(len, outBytesResult, 0);
    }

    /**
     * 罗列出卡片的hash算法列表
     *
     * @param out 输出的hash算法列表
     * @return 返回码
     */
    final public long listHashAlgs(HashAlgList out) {
        // The check comes before any card access, so a null list costs no card round trip.
        if (null == out) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 读取银行卡能力信息
        long rc;
        AbilityInfo abilityInfo = new AbilityInfo();
        if (0 != (rc = this.readAbilityInfo(abilityInfo))) {
            return rc;
        }

        // hash算法仅支持这三种
        if (null != out.algList) {
            // A caller's list is cleared and reused, so old entries never survive the call.
            out.algList.clear();
        } else {
            out.algList = new ArrayList<>();
        }

        // Each test needs every bit of the HashItem value to be set in hashItems. The list order
        // is always SHA1, SHA256, SM3, and the user's asymmetric type is not considered.
        if ((abilityInfo.hashItems & HashItem.TEID_SHA1.value()) == HashItem.TEID_SHA1.value()) {
            out.algList.add(HashAlg.TEID_ALG_SHA1);
        }

        if ((abilityInfo.hashItems & HashItem.TEID_SHA256.value()) == HashItem.TEID_SHA256.value()) {
            out.algList.add(HashAlg.TEID_ALG_SHA256);
        }

        if ((abilityInfo.hashItems & HashItem.TEID_SM3.value()) == HashItem.TEID_SM3.value()) {
            out.algList.add(HashAlg.TEID_ALG_SM3);
        }

        // When no bit matches, the method returns ERR_NOT_FOUND_SUPPORTED_HASH_ALG and leaves the
        // list empty.
        rc = (0 < out.algList.size()) ? 0 : ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_HASH_ALG;
        return rc;
    }

    /**
     * 获取卡片的signAlg算法
     *
     * @param out 输出的signAlg算法
     * @return 返回码
     */
    final public long getSignAlg(SignAlgInfo out) {
        if (null == out) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 读取银行卡能力信息
        long rc;
        AbilityInfo outAbilityInfo = new AbilityInfo();
        if (0 != (rc = this.readAbilityInfo(outAbilityInfo))) {
            return rc;
        }

        // 用户是RSA则只支持RSA算法 用户是SM2则只支持SM3算法

        boolean bRsaAlgo =
                (AsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.value() == outAbilityInfo.shUserAsymAlgType) || (AsymAlgType.TEID_USER_ASYM_ALG_RSA.value() == outAbilityInfo.shUserAsymAlgType);
        // The DEFAULT type is grouped with RSA here, in listSignAlgs and in userContainer.
        boolean bSm2Algo = AsymAlgType.TEID_USER_ASYM_ALG_SM2.value() == outAbilityInfo.shUserAsymAlgType;

        // Returns one algorithm, preferring SHA1 over SHA256 when both hash bits are set. This can
        // differ from beginSignByAlg's AUTO choice only for SM2 users lacking the SM3 bit, where
        // both fail.
        if (bRsaAlgo) {
            if ((outAbilityInfo.hashItems & HashItem.TEID_SHA1.value()) == HashItem.TEID_SHA1.value()) {
                out.alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
                rc = 0L;
            } else if ((outAbilityInfo.hashItems & HashItem.TEID_SHA256.value()) == HashItem.TEID_SHA256.value()) {
                out.alg = SignAlg.TEID_ALG_SHA256_WITH_RSA;
                rc = 0L;
            } else {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
            }
        } else if (bSm2Algo) {
            if ((outAbilityInfo.hashItems & HashItem.TEID_SM3.value()) == HashItem.TEID_SM3.value()) {
                out.alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
                rc = 0L;
            } else {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
            }
        } else {
            rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
        }
        return rc;
    }

    /**
     * 罗列出卡片的signAlg算法列表
     *
     * @param out 输出的signAlg算法列表
     * @return 返回码
     */
    final public long listSignAlgs(SignAlgList out) {
        // Same validation and ability read as getSignAlg, but this builds the full list instead of
        // one choice.
        if (null == out) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 读取银行卡能力信息
        long rc;
        final AbilityInfo outAbilityInfo = new AbilityInfo();
        if (0 != (rc = this.readAbilityInfo(outAbilityInfo))) {
            return rc;
        }

        // Hash签名算法算法支持
        if (null != out.algList) {
            // The list is cleared and reused as in listHashAlgs.
            out.algList.clear();
        } else {
            out.algList = new ArrayList<>();
        }

        // 用户是RSA则只支持RSA算法 用户是SM2则只支持SM3算法

        boolean bRsaAlgo =
                (AsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.value() == outAbilityInfo.shUserAsymAlgType) || (AsymAlgType.TEID_USER_ASYM_ALG_RSA.value() == outAbilityInfo.shUserAsymAlgType);
        boolean bSm2Algo = AsymAlgType.TEID_USER_ASYM_ALG_SM2.value() == outAbilityInfo.shUserAsymAlgType;

        // RSA users may get SHA1 then SHA256 with RSA, in that order. SM3 bits are ignored for
        // them, just as SHA bits are ignored for SM2 users.
        if (bRsaAlgo) {
            if ((outAbilityInfo.hashItems & HashItem.TEID_SHA1.value()) == HashItem.TEID_SHA1.value()) {
                out.algList.add(SignAlg.TEID_ALG_SHA1_WITH_RSA);
            }

            if ((outAbilityInfo.hashItems & HashItem.TEID_SHA256.value()) == HashItem.TEID_SHA256.value()) {
                out.algList.add(SignAlg.TEID_ALG_SHA256_WITH_RSA);
            }

            rc = (0 < out.algList.size()) ? 0 : ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
        } else if (bSm2Algo) {
            if ((outAbilityInfo.hashItems & HashItem.TEID_SM3.value()) == HashItem.TEID_SM3.value()) {
                out.algList.add(SignAlg.TEID_ALG_SM3_WITH_SM2);
                rc = 0L;
            } else {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
            }
        } else {
            // An asymmetric type that is neither RSA, DEFAULT nor SM2 yields an empty list and
            // ERR_NOT_FOUND_SUPPORTED_SIGN_ALG.
            rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_NOT_FOUND_SUPPORTED_SIGN_ALG;
        }
        return rc;
    }

    /**
     * 开始Hash
     *
     * @param hashAlg hash算法
     * @param dataFrom 数据来源
     * @return 返回码
     */
    final public long beginHash(HashAlg hashAlg, HashDataFrom dataFrom) {
        long rc;
        // As in the other begin methods, readiness is checked before the state reset.
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // Resetting first means a rejected call still cancels a hash sequence in progress.
        this.resetHashState();

        // 参数不能为空
        if (null == hashAlg || null == dataFrom) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // 先简单支持一下三种hash算法
        boolean bValidate = //
                (hashAlg == HashAlg.TEID_ALG_AUTO) //
                        || (hashAlg == HashAlg.TEID_ALG_SHA1) //
                        || (hashAlg == HashAlg.TEID_ALG_SHA256) //
                        || (hashAlg == HashAlg.TEID_ALG_SM3);
        // AUTO and the three concrete algorithms are accepted; any other HashAlg value is refused.
        if (!bValidate) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        final HashAlgList out = new HashAlgList();
        do {
            // 查询硬件支持的hash算法
            final HashAlgList cardSupport = new HashAlgList();
            // Unlike signing, this uses only the hash bits, so an RSA-user card whose SM3 bit is
            // set can hash with SM3 here.
            if (0 != (rc = this.listHashAlgs(cardSupport))) {
                break;
            }

            // 是否支持对应hash算法
            boolean bExistHashSHA1 = false;
            boolean bExistHashSHA256 = false;
            boolean bExistHashSM3 = false;

            for (HashAlg al : cardSupport.algList) {
                if (al == HashAlg.TEID_ALG_SHA1) {
                    bExistHashSHA1 = true;
                }
                if (al == HashAlg.TEID_ALG_SHA256) {
                    bExistHashSHA256 = true;
                }
                if (al == HashAlg.TEID_ALG_SM3) {
                    bExistHashSM3 = true;
                }
            }

            // 不支持任何hash
            if (!bExistHashSHA1 && !bExistHashSHA256 && !bExistHashSM3) {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_HASH_ALG_NOT_SUPPORTED;
                break;
            }
            if (null == out.algList) {
                out.algList = new ArrayList<>();
            }

            //自动选择合适的算法 默认SHA1
            if (hashAlg == HashAlg.TEID_ALG_AUTO) {
                // AUTO follows the same rule as beginSignByAlg: SM3 if present, otherwise a single
                // SHA algorithm if only one is listed, otherwise SHA1.
                if (bExistHashSM3) {
                    out.algList.add(HashAlg.TEID_ALG_SM3);
                } else if (bExistHashSHA1 && !bExistHashSHA256) {
                    out.algList.add(HashAlg.TEID_ALG_SHA1);
                } else if (!bExistHashSHA1 && bExistHashSHA256) {
                    out.algList.add(HashAlg.TEID_ALG_SHA256);
                } else {
                    // default SHA1
                    out.algList.add(HashAlg.TEID_ALG_SHA1);
                }
                rc = 0;
            } else if (hashAlg == HashAlg.TEID_ALG_SHA1 && bExistHashSHA1) {
                out.algList.add(HashAlg.TEID_ALG_SHA1);
                rc = 0;
            } else if (hashAlg == HashAlg.TEID_ALG_SHA256 && bExistHashSHA256) {
                out.algList.add(HashAlg.TEID_ALG_SHA256);
                rc = 0;
            } else if (hashAlg == HashAlg.TEID_ALG_SM3 && bExistHashSM3) {
                out.algList.add(HashAlg.TEID_ALG_SM3);
                rc = 0;
            } else {
                rc = ErrorCode.ERR_BASE_EID | ErrorCode.ERR_HASH_ALG_NOT_SUPPORTED;
                break;
            }
        } while (false);
        if (0 != rc) {
            return rc;
        }
        // hashAlg is shared with the sign and verify sequences; setting it here changes which
        // hasher their update steps use.
        this.hashAlg = out.algList.get(0);

        // Only the hash sequence keeps its data source; EXTERNAL_AND_CARD is accepted here and
        // sends the hashing to the card.
        this.hashDataFrom = dataFrom;

        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {

            this.externalData = null;
            // In card mode no software hasher is primed. The algorithm is handed to the operator
            // together with the constant 12288, and readiness depends only on that call.
            if (0 != (rc = core.setHashAlgorithm(this.hashAlg, 12288))) {
                return rc;
            } else {
                this.externalHashReady = true;
            }
        } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // For EXTERNAL mode the SHA hashers' init result becomes externalHashReady; SM3 is
            // reset and always counts as ready.
            this.externalHashReady = this.sha1Hasher.init();
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.externalHashReady = this.sha256Hasher.init();
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hasher.reset();
            this.externalHashReady = true;
        }

        return 0L;
    }

    /**
     * 继续Hash
     *
     * @param externalData 待hash的数据
     * @return 返回码
     */
    final public long updateHashData(byte[] externalData) {
        long rc;
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }
        // externalHashReady is set only by a successful beginHash and is cleared by finishHash.
        if (!this.externalHashReady) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_HASH_NOT_INIT;
        }

        // Null and empty chunks are rejected in both modes.
        if ((null == externalData) || (0 >= externalData.length)) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }

        // Card mode holds back the latest chunk. For chunks A, B and C: update A stores A; update
        // B sends A and stores B; update C sends B and stores C; finishHash sends C through
        // hashDataInto. If sending fails, the new chunk is not stored.
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            if (null != this.externalData) {
                if (0 != (rc = core.hashData(this.hashAlg, this.externalData))) {
                    return rc;
                }
            }
            // A copy is stored, so the caller may reuse its array after this call.
            this.externalData = new byte[externalData.length];
            System.arraycopy(externalData, 0, this.externalData, 0, externalData.length);
            this.hashDataReady = true;
        } else if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
            // In EXTERNAL mode each chunk goes straight into the selected software hasher.
            this.sha1Hasher.update(externalData);
            this.hashDataReady = true;
        } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
            this.sha256Hasher.update(externalData);
            this.hashDataReady = true;
        } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
            this.sm3Hasher.update(externalData);
            this.hashDataReady = true;
        }
        return 0L;
    }

    /**
     * 完成Hash
     *
     * @param hashResult 输出的hash结果
     * @return 返回码
     */
    final public long finishHash(HashResult hashResult) {

        long rc;
        if (0 != (rc = core.verifyCardReady())) {
            return rc;
        }

        // At least one chunk must have been accepted; an empty message cannot be hashed through
        // this sequence.
        if (!this.hashDataReady) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_HASH_NOT_UPDATE;
        }
        // This and the early returns above leave the hash state in place, so the sequence can be
        // finished later.
        if (null == hashResult) {
            return ErrorCode.ERR_BASE_EID | ErrorCode.ERR_INVALID_PARAM;
        }
        // 20 bytes for SHA1 and 32 bytes for SHA256 or SM3.
        final int dataLen = hashLength(this.hashAlg);

        hashResult.alg = this.hashAlg;
        if (HashDataFrom.EXTERNAL_AND_CARD == this.hashDataFrom) {
            // adjust hash result
            final ByteResult dataResult = new ByteResult();
            dataResult.data = new byte[dataLen];
            // The held-back last chunk is sent with a result buffer pre-sized to dataLen, and the
            // first dataLen bytes are copied out. A failure returns without reset.
            if (0 != (rc = core.hashDataInto(this.hashAlg, this.externalData, dataResult))) {
                return rc;
            }
            hashResult.data = new byte[dataLen];
            System.arraycopy(dataResult.data, 0, hashResult.data, 0, dataLen);
        } else {
            // Software SHA results are copied at their own length into the dataLen buffer; SM3
            // writes straight into it.
            hashResult.data = new byte[dataLen];
            if (HashAlg.TEID_ALG_SHA1 == this.hashAlg) {
                final byte[] result = this.sha1Hasher.finish();
                System.arraycopy(result, 0, hashResult.data, 0, result.length);
            } else if (HashAlg.TEID_ALG_SHA256 == this.hashAlg) {
                final byte[] result = this.sha256Hasher.finish();
                System.arraycopy(result, 0, hashResult.data, 0, result.length);
            } else if (HashAlg.TEID_ALG_SM3 == this.hashAlg) {
                this.sm3Hasher.finish(hashResult.data);
            }
        }
        // The state is reset only after a successful finish, so the next hash needs a new
        // beginHash.
        this.resetHashState();
        return 0L;
    }

    /**
     * 数据摘要长度
     *
     * @param alg 算法
     * @return 返回长度
     */
    private static int hashLength(HashAlg alg) {

        // Values not listed, such as TEID_ALG_AUTO, give 0; callers reach this only after hashAlg
        // was resolved to a concrete algorithm.
        int dataLen = 0;
        switch (alg) {
            case TEID_ALG_SHA1:
                dataLen = 20;
                break;
            case TEID_ALG_SHA256:
                dataLen = 32;
                break;
            case TEID_ALG_SM3:
                dataLen = 32;
                break;
            default:
                break;
        }
        return dataLen;
    }

    /**
     * 签名长度
     *
     * @param alg 算法
     * @return 返回长度
     */
    private static int signLength(SignAlg alg) {
        // Both RSA algorithms, and any unlisted value, give 128 bytes; only SM3 with SM2 gives 64.
        int signLen = 128;
        switch (alg) {
            case TEID_ALG_SHA1_WITH_RSA: // 128
            case TEID_ALG_SHA256_WITH_RSA:
                signLen = 128;
                break;
            case TEID_ALG_SM3_WITH_SM2:
                signLen = 64;
                break;
            default:
                break;
        }
        return signLen;
    }

    /**
     * 读取卡片信息
     * @return
     */
    final public long loadContainerDirectory() {
        // Passes through to the operator with no arguments and returns its code.
        return core.loadContainerDirectory();
    }

    /**
     * 重置当前信道
     *
     * @return
     */
    final public long resetChannel() {

        // Resets the channel through the operator with argument 0.
        return core.resetChannel(0);
    }

    /**
     * 读取持卡人姓名
     *
     * @param name 指定名字
     * @return
     */
    final public long readCardNumber(StringResult name) {
        // Despite the javadoc, this reads the card number through the operator into the given
        // StringResult.
        return core.readCardNumber(name, 0);
    }

    /**
     * 获取用户标识
     * @param info
     * @return
     */
    private static byte[] userContainer(AbilityInfo info) {
        // DEFAULT and RSA users map to "RSA_USER". SM2 users map to "SM2_USER" on file-system
        // version TEID_FS_101 and to "SM2_USER2" on any other version. Other types return null,
        // which every caller turns into ERR_NO_ABILITY_DATA.
        byte[] USER_NAME = null;
        if (AsymAlgType.TEID_USER_ASYM_ALG_DEFAULT.value() == info.shUserAsymAlgType
                || AsymAlgType.TEID_USER_ASYM_ALG_RSA.value() == info.shUserAsymAlgType) {
            USER_NAME = "RSA_USER".getBytes();
        } else if (AsymAlgType.TEID_USER_ASYM_ALG_SM2.value() == info.shUserAsymAlgType) {
            if (FileSystemVer.TEID_FS_101.value() == info.shFileSystemVer) {
                USER_NAME = "SM2_USER".getBytes();
            } else {
                USER_NAME = "SM2_USER2".getBytes();
            }
        }
        return USER_NAME;
    }
}
