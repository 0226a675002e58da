/*
 * Drives an eID card through a DeviceReader supplied by the caller, turning the reader's long
 * status codes into booleans, strings, byte arrays or EidCardException. newInstance stores the
 * reader in a static field, closes and then opens it, and hands back one shared instance. Every
 * holder therefore sees the same reader, the same last status in the public ret field and the same
 * PIN result. Query methods read ability, certificate, card-number and algorithm data, while mac
 * and sign run init, update and final sequences on the card and then close the device. verifyPIN
 * records its PinResult for getPinNum, but sign logs in with a PinResult of its own.
 */
package com.veltefen.sdk.impl;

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

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.entity.VelteFenSignAlg;
import cn.telvotec.apdu.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * eID卡操作类<br>
 * eID卡操作统一调用接口
 *
 */

public class EidCardImplForBlue implements EidCard {

    /**
     * 对象实例
     */
    private static EidCardImplForBlue instance = new EidCardImplForBlue();

    /**
     * 读卡器开发接口类实例
     */
    private static DeviceReader deviceReader = null;
    /**
     * PIN返回值对象
     */
    private PinResult pinResult = null;
    /**
     * 接口返回值
     */
    public long ret = -1L;

    /**
     * @param deviceReader 读卡器
     * @return EidCard
     * @throws EidCardException Failed to initialize the execption
     */
    public static EidCard newInstance(DeviceReader deviceReader)
            throws com.veltefen.sdk.EidCardException {
        // Each call rebinds the static reader, so an earlier caller holding this same instance now
        // works through the new reader too.
        EidCardImplForBlue.instance.openDevice(deviceReader);

        return EidCardImplForBlue.instance;
    }

    /**
     * Closes the reader first so that it is opened from a closed state, then opens it and reports
     * true exactly when openDevice returns 0.
     */
    protected boolean openDevice(DeviceReader devReader) {
        EidCardImplForBlue.deviceReader = devReader;
        //设备预初始化
        deviceReader.closeDevice();
        //打开设备
        long code = deviceReader.openDevice();

        if (0L == code) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps status codes the same way as openDevice: 0 means success. mac and sign call
     * deviceReader.closeDevice directly rather than this method.
     */
    @Deprecated
    protected boolean closeDevice() {
        //关闭设备
        long code = deviceReader.closeDevice();

        if (0L == code) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isEidCard() throws com.veltefen.sdk.EidCardException {
        //判断是否IEID卡
        BoolResult code = new BoolResult();
        // The status is kept in the public ret field, and the answer depends only on whether it is
        // 0; whatever iseIDCard writes into code is not read here.
        this.ret = deviceReader.iseIDCard(code);
        if (0L != this.ret) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean isFinancialICCard()
            throws com.veltefen.sdk.EidCardException {
        //判断金融IC卡
        FinancialCardInfo cardType = new FinancialCardInfo();
        // This status goes into a local variable, so unlike the other card calls it leaves the
        // public ret field unchanged. A nonzero code becomes ERR_CARD_CALL; on 0 the answer comes
        // from cardType.isOK().
        long ret = deviceReader.getFinancialCardInfo(cardType);
        if (0L != ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        } else {
            return cardType.isOK();
        }
    }

    @Override
    public boolean isActivated() throws com.veltefen.sdk.EidCardException {
        //判断IeID卡是否激活
        // A card counts as activated exactly when its certificate can be read.
        if (getCertInfo() == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void verifyPIN(String pin)
            throws com.veltefen.sdk.EidCardException {
        //校验PIN
        this.pinResult = new PinResult();
        // Each call replaces the stored PinResult, so getPinNum afterwards reports the retry count
        // from this latest login, whether or not it succeeded.
        this.ret = deviceReader.login(pin, this.pinResult);

        // The lock flag is read before the status check. On a nonzero code it picks ERR_PIN_ISLOCK
        // for a locked PIN or ERR_PIN otherwise, and it has no effect when login returned 0.
        boolean pinbl = this.pinResult.isLock;
        if (0L != this.ret) {
            if (pinbl) {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_PIN_ISLOCK, "");
            } else {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_PIN, "");
            }
        }
    }

    @Override
    public String getCarrierNumber()
            throws com.veltefen.sdk.EidCardException {
        //获取运营商包数据cardNo
        StringResult strRes = new StringResult();
        // A nonzero status becomes ERR_CARD_NOT_NUB with its own message, not the generic
        // ERR_CARD_CALL used elsewhere.
        this.ret = deviceReader.getCardBankNO(strRes);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_NOT_NUB, "获取卡号失败");
        } else {
            return strRes.data;
        }
    }

    @Override
    public String getCarrierId() throws com.veltefen.sdk.EidCardException {
        try {
            // isEidCard overwrites ret and getAbilityInfo then overwrites it again, so after this
            // method ret holds the last card call's code.
            if (!isEidCard()) {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "非eID卡");
            }
            //获取SP定位符-运营商证书
            AbilityInfo info = new AbilityInfo();
            this.ret = deviceReader.getAbilityInfo(info);
            // On success the idCarrier bytes are Base64-encoded by getBASE64, and a null idCarrier
            // gives null.
            if (0L != this.ret) {
                throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
            } else {
                //通过IdCarrier用BASE64算法返回认证ID
                return getBASE64(info.idCarrier);
            }
        } catch (com.veltefen.sdk.EidCardException e) {
            // Exceptions that already carry an error code pass through unchanged; any other
            // throwable is wrapped as ERR_UNKNOW with its message.
            throw e;
        } catch (Throwable e) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_UNKNOW, e.getMessage());
        }
    }

    @Override
    public String getEidCertId()
            throws com.veltefen.sdk.EidCardException {
        // getCertInfo returns null when the certificate cannot be read. Dereferencing it below
        // then throws NullPointerException, which the catch reports as ERR_UNKNOW.
        try {
            //获取CA证书
            CertInfo certInfo = getCertInfo();

            //将颁发者、序列号和颁发者序列号拼接为JSON
            String result = "{\"eid_issuer\":\"" + certInfo.getIssuer()
                    + "\",\"eid_sn\":" + "\"" + certInfo.getSN()
                    + "\",\"eid_issuer_sn\":" + "\"" + certInfo.getIssuerSN()
                    + "\"}";
            // Values are concatenated as they are: issuer CA, SN 01 and issuer SN 02 give
            // {"eid_issuer":"CA","eid_sn":"01","eid_issuer_sn":"02"}.
            return result;
        } catch (Throwable e) {
            // EidCardException is rethrown unchanged; any other throwable becomes ERR_UNKNOW
            // carrying its message.
            if ((e instanceof com.veltefen.sdk.EidCardException)) {
                throw ((com.veltefen.sdk.EidCardException) e);
            }
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_UNKNOW, e.getMessage());
        }
    }

    @Override
    public byte[] mac(byte[] authData, int alg)
            throws com.veltefen.sdk.EidCardException {
        // Only algorithm code 10 is accepted, and any other value fails before the card is
        // touched.
        if (10 != alg) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
        }
        //摘要初始化
        this.ret = deviceReader.hashInit(HashAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL_AND_CARD);
        // Each failing step closes the device before throwing, as the success path does, so the
        // device ends closed however mac exits after the algorithm check.
        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        //提供待摘要数据
        this.ret = deviceReader.hashUpdate(authData);

        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        //生成数字摘要
        HashResult hashResult = new HashResult();
        this.ret = deviceReader.hashFinal(hashResult);
        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        // The digest comes from hashResult after the close. newInstance is the only shown path
        // that calls openDevice again.
        deviceReader.closeDevice();
        return hashResult.data;
    }

    @Override
    public byte[] sign(String pin, byte[] transdata, int alg)
            throws com.veltefen.sdk.EidCardException {
        // Only 20 and 21 pass; the branch below maps 20 to SHA1 with RSA and 21 to SM3 with SM2.
        if ((20 != alg) && (21 != alg)) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
        }
        // A local PinResult is used, so this login does not change what getPinNum reports. The
        // lock flag chooses ERR_PIN_ISLOCK or ERR_PIN just as in verifyPIN.
        PinResult pinResult = new PinResult();
        this.ret = deviceReader.login(pin, pinResult);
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

        // The hash data source is DEFAULT here, not the EXTERNAL_AND_CARD used in mac. From this
        // step on, each failure closes the device before throwing.
        this.ret = deviceReader.signInit(enumAlg, HashDataFrom.DEFAULT);
        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }

        this.ret = deviceReader.signUpdate(transdata);
        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        SignResult signResult = new SignResult();
        this.ret = deviceReader.signFinal(signResult);
        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        // Logout runs after signFinal, so signResult already holds the signature; if logout fails,
        // ERR_CARD_CALL is thrown and that signature is not returned.
        this.ret = deviceReader.logout();
        if (0L != this.ret) {
            deviceReader.closeDevice();
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        deviceReader.closeDevice();
        return signResult.data;
    }

    @Override
    public String getIssuerOrg()
            throws com.veltefen.sdk.EidCardException {
        //解析SP机构代码证书
        AbilityInfo info = new AbilityInfo();
        // Reads the same AbilityInfo as getCarrierId and getCarrierIdTen. The whole issuerOrg
        // array is converted, because its own length is passed as the count.
        this.ret = deviceReader.getAbilityInfo(info);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        //将issuerOrg转换成16进制的字符串
        return ByteUtils.bytesToHexN(info.issuerOrg, info.issuerOrg.length);
    }

    /**
     * 获取用户CA证书
     */
    public CertInfo getCertInfo() {
        // Returns null instead of throwing when getCert fails, leaving the failing code in ret.
        // isActivated and getEidCertId both rely on this null.
        CertInfo certInfo = new CertInfo();
        this.ret = deviceReader.getCert(certInfo);
        if (0L != this.ret) {
            return null;
        }
        return certInfo;
    }

    /**
     * Computes SHA-1 over the given bytes with the platform provider, without using the card, and
     * returns null when no SHA-1 provider is available.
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

    public String getBASE64(byte[] source) {
        // Null input gives null; otherwise NO_WRAP keeps the Base64 text on one line with no
        // trailing newline.
        if (source == null) {
            return null;
        }
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    /**
     * 获取SP定位符
     * issuerOrg + idCarrier 的BASE64编码
     *
     * @return 返回SP定位符
     * @throws com.veltefen.sdk.EidCardException 系统错误
     */
    @Override
    public String getCarrierIdTen()
            throws EidCardException {
        //获取SP定位符-运营商证书
        AbilityInfo info = new AbilityInfo();
        // Unlike getCarrierId, this skips the isEidCard check and does not wrap unexpected
        // throwables.
        this.ret = deviceReader.getAbilityInfo(info);
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        //issuerOrg作为ID前半段
        byte[] idLocal = info.issuerOrg;

        //idCarrier作为ID后半段
        byte[] idCarrier = info.idCarrier;

        //合并二进制编码
        byte[] idByte = new byte[idLocal.length + idCarrier.length];
        // issuerOrg fills the front of the buffer and idCarrier starts right at idLocal.length.
        // For example, {01,02} and {03,04,05} give 01 02 03 04 05, which encodes as AQIDBAU=.
        System.arraycopy(idLocal, 0, idByte, 0, idLocal.length);
        System.arraycopy(idCarrier, 0, idByte, idLocal.length, idCarrier.length);

        //进行BASE64编码

        return getBASE64(idByte);
    }
    /**
     * 获取PIN验证剩余次数
     * @return 返回剩余次数，未校验过PIN时为null
     */
    @Override
    public String getPinNum(){
       // pinResult stays null until verifyPIN has run; after a login that reports retryNum 3, this
       // returns the string 3.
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
        this.ret = deviceReader.getSignAlgs(sl);
        // A failing getSignAlgs throws ERR_CARD_CALL, so an empty list can only mean the card
        // reported no algorithms.
        if (0L != this.ret) {
            throw new com.veltefen.sdk.EidCardException(ErrorCodes.ERR_CARD_CALL, "");
        }
        List<com.veltefen.sdk.entity.VelteFenSignAlg> signList = new ArrayList<com.veltefen.sdk.entity.VelteFenSignAlg>();
        for (int i = 0; i < sl.algList.size(); i++) {
            com.veltefen.sdk.entity.VelteFenSignAlg esa = new com.veltefen.sdk.entity.VelteFenSignAlg();
            esa.setSignAlgName(sl.algList.get(i).name());
            // Each entry's value string is parsed as a decimal int, so 21 gives 21. A value that
            // is not numeric throws an unchecked NumberFormatException, not EidCardException.
            esa.setSignAlgValue(Integer.parseInt(sl.algList.get(i).getValue()));
            signList.add(esa);
        }
        return signList;
    }
}
