/*
 * Drives an eID card over NFC by wrapping an IsoDep tag in an NFCReader and a DeviceReader, then
 * mapping the reader's long status codes to booleans, strings, byte arrays or EidCardException.
 * newInstance swaps a fresh DeviceReader into one shared instance and opens it. All holders
 * therefore share that reader, the last status in ret and the PinResult from verifyPIN. Queries
 * read ability, certificate, card-number and algorithm data, while mac and sign run init, update
 * and final steps on the card. Unlike EidCardImplForBlue, no method here closes the device.
 */
package com.veltefen.sdk.impl;

import android.nfc.tech.IsoDep;
import android.util.Base64;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;
import cn.telvotec.reader.impl.NFCReader;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.entity.VelteFenSignAlg;
import cn.telvotec.apdu.ByteUtils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * eID卡操作类<br>
 * eID卡操作统一调用接口
 *
 */
public class EidCardImplForNfc implements EidCard {

    /**
     * 接口对象
     */
    private DeviceReader deviceReader;
    /**
     * PIN返回值对象
     */
    private PinResult pinResult = null;
    /**
     * 接口返回值
     */
    public long ret = -1L;
    /**
     * 对象实例
     */
    private static EidCardImplForNfc instance = new EidCardImplForNfc();

    /**
     * Each call builds a new reader for the given tag and assigns it to the shared instance, so
     * earlier holders of the returned object now talk to the new tag.
     */
    public static EidCard newInstance(IsoDep isoDep)
            throws com.veltefen.sdk.EidCardException {
        // The IsoDep tag is wrapped as a CardReader, and the new DeviceReader uses it for every
        // card call.
        CardReader cardReader = new NFCReader(isoDep);
        instance.deviceReader = new DeviceReader(cardReader);
        //打开设备
        instance.deviceReader.openDevice();
        return instance;
    }


    @Override
    public boolean isEidCard() throws com.veltefen.sdk.EidCardException {
        BoolResult code = new BoolResult();
        // The status lands in the public ret field, and the result is true exactly when iseIDCard
        // returns 0; what it writes into code is not consulted.
        this.ret = this.deviceReader.iseIDCard(code);
        if (0L != this.ret)
            return false;
        else {
            return true;
        }
    }

    @Override
    public boolean isFinancialICCard()
            throws com.veltefen.sdk.EidCardException {
        FinancialCardInfo cardType = new FinancialCardInfo();
        // A local ret shadows the field, so this call leaves the public ret unchanged.
        long ret = this.deviceReader.getFinancialCardInfo(cardType);
        if (0L != ret)
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        else {
            return cardType.isOK();
        }
    }

    @Override
    public boolean isActivated() throws com.veltefen.sdk.EidCardException {
        // True exactly when getCertInfo can read the certificate, that is, when getCert returned
        // 0.
        if (getCertInfo() == null)
            return false;
        else
            return true;
    }

    @Override
    public void verifyPIN(String pin)
            throws com.veltefen.sdk.EidCardException {
        // Replaced on every call, so getPinNum reports this login's retry count even when the
        // login fails.
        this.pinResult = new PinResult();

        this.ret = this.deviceReader.login(pin, this.pinResult);

        // Read before the status test; on a nonzero code, a set lock flag yields ERR_PIN_ISLOCK
        // and otherwise ERR_PIN.
        boolean pinbl = this.pinResult.isLock;
        if (0L != this.ret)
            if (pinbl)
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_PIN_ISLOCK, "");
            else
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_PIN, "");
    }

    @Override
    public String getCarrierNumber()
            throws com.veltefen.sdk.EidCardException {
        StringResult strRes = new StringResult();
        this.ret = this.deviceReader.getCardBankNO(strRes);
        // A failure uses ERR_CARD_NOT_NUB with a message rather than ERR_CARD_CALL.
        if (0L != this.ret)
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_NOT_NUB, "获取卡号失败");
        else {
            return strRes.data;
        }
    }

    @Override
    public String getCarrierId() throws com.veltefen.sdk.EidCardException {
        try {
            // Non-eID cards are rejected before the ability data is read, and the isEidCard call
            // also updates ret.
            if (!isEidCard()) {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "非eID卡");
            }

            AbilityInfo info = new AbilityInfo();
            this.ret = this.deviceReader.getAbilityInfo(info);
            if (0L != this.ret)
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
            else {
                return getBASE64(info.idCarrier);
            }
        } catch (com.veltefen.sdk.EidCardException e) {
            // Coded exceptions pass through unchanged; anything else is wrapped as ERR_UNKNOW with
            // its message.
            throw e;
        } catch (Throwable e) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_UNKNOW, e.getMessage());
        }
    }

    /**
     * Encodes like getCarrierId but without the eID check or exceptions: a nonzero status or a
     * null idCarrier both give null.
     */
    public String getIdCarrier() {
        AbilityInfo info = new AbilityInfo();
        this.ret = this.deviceReader.getAbilityInfo(info);
        if (0L != this.ret)
            return null;
        else {
            return getBASE64(info.idCarrier);
        }
    }

    @Override
    public String getEidCertId()
            throws com.veltefen.sdk.EidCardException {
        try {
            // A null certificate makes the concatenation below throw NullPointerException, which
            // the catch reports as ERR_UNKNOW.
            CertInfo certInfo = getCertInfo();

            // Values are concatenated as they are: issuer CA, SN 01 and issuer SN 02 give
            // {"eid_issuer":"CA","eid_sn":"01","eid_issuer_sn":"02"}.
            String result = "{\"eid_issuer\":\"" + certInfo.getIssuer()
                    + "\",\"eid_sn\":" + "\"" + certInfo.getSN()
                    + "\",\"eid_issuer_sn\":" + "\"" + certInfo.getIssuerSN()
                    + "\"}";
            return result;
        } catch (Throwable e) {
            if ((e instanceof com.veltefen.sdk.EidCardException)) {
                throw ((com.veltefen.sdk.EidCardException) e);
            }
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_UNKNOW, e.getMessage());
        }
    }

    @Override
    public byte[] mac(byte[] authData, int alg)
            throws com.veltefen.sdk.EidCardException {
        // Only algorithm code 10 is accepted, and the check runs before any card call.
        if (10 != alg)
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
        //摘要初始化
        this.ret = this.deviceReader.hashInit(HashAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL_AND_CARD);
        // Failing steps throw ERR_CARD_CALL and leave the device open, since no step here closes
        // it.
        if (0L != this.ret)
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        //提供待摘要数据
        this.ret = this.deviceReader.hashUpdate(authData);

        if (0L != this.ret)
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        //生成数字摘要
        HashResult hashResult = new HashResult();
        this.ret = this.deviceReader.hashFinal(hashResult);
        if (0L != this.ret)
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        return hashResult.data;
    }

    @Override
    public byte[] sign(String pin, byte[] transdata, int alg)
            throws com.veltefen.sdk.EidCardException {
        // Only 20 and 21 are accepted; the branch below maps 20 to SHA1 with RSA and 21 to SM3
        // with SM2.
        if ((20 != alg) && (21 != alg)) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
        }
        // A local PinResult is used, so signing does not change what getPinNum reports.
        PinResult pinResult = new PinResult();
        this.ret = this.deviceReader.login(pin, pinResult);
        boolean pinbl = pinResult.isLock;
        if (0L != this.ret) {
            if (pinbl) {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_PIN_ISLOCK, "");
            } else {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_PIN, "");
            }
        }
        SignAlg enumAlg = null;

        if (20 == alg) {
            enumAlg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
        } else if (21 == alg) {
            enumAlg = SignAlg.TEID_ALG_SM3_WITH_SM2;
        } else {
            enumAlg = SignAlg.TEID_ALG_AUTO;
        }

        // The hash data source is DEFAULT here, whereas mac uses EXTERNAL_AND_CARD.
        this.ret = this.deviceReader.signInit(enumAlg, HashDataFrom.DEFAULT);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }

        this.ret = this.deviceReader.signUpdate(transdata);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }

        SignResult signResult = new SignResult();
        this.ret = this.deviceReader.signFinal(signResult);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }

        // Logout runs only after signFinal has succeeded; if it fails, the signature already in
        // signResult is dropped and ERR_CARD_CALL is thrown.
        this.ret = this.deviceReader.logout();
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }

        return signResult.data;
    }

    /**
     * Returns null on a nonzero getCert status instead of throwing, and isActivated and
     * getEidCertId depend on that null.
     */
    public CertInfo getCertInfo() {
        CertInfo certInfo = new CertInfo();
        this.ret = this.deviceReader.getCert(certInfo);
        if (0L != this.ret)
            return null;
        return certInfo;
    }

    /**
     * Computes SHA-1 with the platform provider, without using the card, and returns null when no
     * SHA-1 provider exists.
     */
    public static byte[] SHA1(byte[] source) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(source);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Null stays null; NO_WRAP gives single-line Base64 with no trailing newline.
     */
    public String getBASE64(byte[] source) {
        if (source == null)
            return null;
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * 获取SP定位符
     *
     * @return 返回SP定位符
     * @throws com.veltefen.sdk.EidCardException 系统错误
     */
    @Override
    public String getCarrierIdTen()
            throws EidCardException {
        // Unlike getCarrierId, no eID check is made first, and unexpected throwables are not
        // wrapped.
        AbilityInfo info = new AbilityInfo();
        this.ret = this.deviceReader.getAbilityInfo(info);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        byte[] idLocal = info.issuerOrg;

        byte[] idCarrier = info.idCarrier;

        // The buffer is sized exactly to both arrays, so array() returns just issuerOrg followed
        // by idCarrier; for example, {01,02} plus {03,04,05} encodes to AQIDBAU=.
        ByteBuffer byteBuffer = ByteBuffer.allocate(idLocal.length + idCarrier.length);
        byteBuffer.put(idLocal, 0, idLocal.length);
        byteBuffer.put(idCarrier, 0, idCarrier.length);

        return getBASE64(byteBuffer.array());
    }

    /**
     * 解析SP机构代码证书
     * @return sp机构代码证书
     * @throws EidCardException 抛出接口调用异常
     */
    @Override
    public String getIssuerOrg()
            throws EidCardException {
        AbilityInfo info = new AbilityInfo();
        this.ret = this.deviceReader.getAbilityInfo(info);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        // The whole issuerOrg array is converted, because its length is passed as the count.
        return ByteUtils.bytesToHexN(info.issuerOrg, info.issuerOrg.length);
    }
    /**
     * 获取PIN验证剩余次数
     * @return 返回剩余次数，未校验过PIN时为null
     */
    @Override
    public String getPinNum(){
       // Null until verifyPIN has run once; a stored retryNum of 3 returns the string 3.
       if(this.pinResult==null){
            return null;
       }else {
           int retryNum=this.pinResult.retryNum;
           return  retryNum+"";
       }

    }

    /**
     * 获取签名算法列表
     * @return 签名算法列表
     * @throws com.veltefen.sdk.EidCardException 系统错误
     */
    @Override
    public List<com.veltefen.sdk.entity.VelteFenSignAlg> getSignList() throws com.veltefen.sdk.EidCardException {
        SignAlgList sl = new SignAlgList();
        this.ret = this.deviceReader.getSignAlgs(sl);
        // A failing call throws ERR_CARD_CALL, so an empty list only comes from a card that
        // reports no algorithms.
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        List<com.veltefen.sdk.entity.VelteFenSignAlg> signList = new ArrayList<com.veltefen.sdk.entity.VelteFenSignAlg>();
        for (int i = 0; i < sl.algList.size(); i++) {
            com.veltefen.sdk.entity.VelteFenSignAlg esa = new com.veltefen.sdk.entity.VelteFenSignAlg();
            esa.setSignAlgName(sl.algList.get(i).name());
            // The value string is parsed as a decimal int, so 21 gives 21; a non-numeric value
            // throws an unchecked NumberFormatException, not EidCardException.
            esa.setSignAlgValue(Integer.parseInt(sl.algList.get(i).getValue()));
            signList.add(esa);
        }
        return signList;
    }
}
