package com.cyletra.eid.sdk.idspapi.impl;

import com.cyletra.eid.sdk.card.CardApi;
import com.cyletra.eid.sdk.abstractReader.CardReader;
import com.cyletra.eid.sdk.data.BoolResult;
import com.cyletra.eid.sdk.data.ByteResult;
import com.cyletra.eid.sdk.data.CertInfo;
import com.cyletra.eid.sdk.data.FinancialCardInfo;
import com.cyletra.eid.sdk.data.eiduai.Constants;
import com.cyletra.eid.sdk.data.eiduai.KEY_HANDLE_STRUCT;
import com.cyletra.eid.sdk.data.eiduai.UaiInfo;

import java.util.ArrayList;

//interface的实现类，完成实际功能
public class IdsApi {
    /**
     * Each IdsApi owns one CardApi; since ApiHolder shares a single IdsApi, all readers use the
     * same card connection.
     */
    private CardApi cardApi = new CardApi();

    private Constants.TEID_HASH_ALG hashAlg = Constants.TEID_HASH_ALG.TEID_ALG_AUTO;
    private Constants.TEID_HASH_DATA_FROM hashDataFrom = Constants.TEID_HASH_DATA_FROM.EXTERNAL;
    // 255 表示不支持的非对称算法
    private short userAsymAlg = 255;
    private int hashItems = 0;

    /**
     * A DER prefix of 15 bytes that is prepended to a 20-byte SHA1 digest for RSA signing; it is
     * not used in this class.
     */
    static byte[] SHA1_WITH_RSA_FLAG = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /**构造函数初始化私有变量*/
    public IdsApi() {
       // These assignments repeat the field initialisers, so a new instance always starts at AUTO,
       // EXTERNAL and 255.
       hashAlg = Constants.TEID_HASH_ALG.TEID_ALG_AUTO;
       hashDataFrom = Constants.TEID_HASH_DATA_FROM.EXTERNAL;
       userAsymAlg = 255;
   }

    /**获取设备状态*/
    public final long queryState(Object cardState){
         // The cardState argument is ignored; the state comes only from the return code of
         // resetCard.
         return cardApi.resetCard();
    }
    
    /**判断是否为金融卡
     * @param isEidCard true表示金融卡, false表示非金融卡
        @return 返回结果
     */
    public final long isEidCard(BoolResult isEidCard){
        return cardApi.isEidCard(isEidCard);
    }
    
    /**获取金融卡相关信息*/
    public final long getFinancialInfo(FinancialCardInfo info){
        return cardApi.readFinancialCardInfo(info, 0);
    }
    
    /**打开调用的动态库，打卡读卡器，连接设备*/
    public final long openReader(CardReader pReader){
        return cardApi.open(pReader);
    }
    
    /**关闭读卡器*/
    public final long closeReader(){
        return cardApi.close(0);
    }


    /**设备初始化*/
    public final long initDevice(){
        return cardApi.loadContainerDirectory();
    }
    
    /**重置设备*/
    public final long resetDevice(){
        return cardApi.resetReader(0);
    }
    
    /**锁定设备*/
    public final long  lockDevice(){
        return cardApi.lockReader(0);
    }
    
    /**解锁设备*/
    public final long  unlockDevice(){
        return cardApi.unlockReader(0);
    }

    
    /**获取设备信息*/
    public final long  getDeviceInfo(){
        return cardApi.logout(0);
    }

    /**
     * 导出RSA公钥
     *
     * @param guid      卡中key容器的ID
     * @param certType  证书类型
     * @return 返回码
     */
    public final long  exportKey(byte[] guid, Constants.TEID_KEY_TYPE certType, ByteResult keyData){
        return cardApi.readCertificate(guid, certType, keyData, 0);
    }

     /**
     * 验证证书链的信任
     *
     * @param certChain  证书拓扑结构数组, 第1个是根证书,
     *                      第2个是二级证书, 最后一个是终端证书
     * @return 返回码, 返回0表示验证成功
     */
    public final long  verifyCertChain(byte[][] certChain){

        return cardApi.verifyCertChain(certChain, 0);
    }

    /**
     * 获取卡片的能力信息
     *
     * @param result    卡的能力信息
     * @return 返回码
     */
    public final long  getAbilityInfo(UaiInfo.ABILITY_INFO result){
        return cardApi.getAbility(result);
    }
    
    /**
     * 获取容器信息
     *
     * @param keyContainerGuid    容器的名称，就是证书ID
     * @param keyConatinerInfo    容器内容,公钥或加密后的encryptedPriKey
     * @return 返回码
     */
    public final long  getContainerInfo(byte[] keyContainerGuid,Constants.TEID_CONTAINER_INFO keyConatinerInfo){
        return cardApi.getContainerInfo(keyContainerGuid, keyConatinerInfo, 0);
    }
    
    /**
     * 提供访问权限才能导入对称密钥
     * left:待写入的key左半部分
     * right:待写入的key右半部分
     * pin:需要管理员PIN码的验证
     * @return 返回0，成功，返回非0，失败
     */
    public final long  importKey(byte[] left, boolean isLeaf, Constants.TEID_KEY_TYPE type, byte[] right, byte[] pin){
        // Despite its name, this method forwards its arguments unchanged to signData.
        return cardApi.signData(left, isLeaf, type, right, pin, 0);
    }

    /**importKeyPair,写RSA密钥
     * left:待写入卡的数据
     * isPublic:对左边数据的描述，是公钥还是加解密的encryptedPriKey
     * right:对右边数据的描述，是公钥还是加解密的encryptedPriKey
     * pin:需要管理员PIN码的验证
     * return 返回0，成功，返回非0，失败
     */
    public final long importKeyPair(byte[] left, boolean isPublic, Constants.TEID_KEY_TYPE leftType, byte[] right, byte[] pin){
        // Despite its name, this method forwards its arguments unchanged to encryptData.
        return cardApi.encryptData(left, isPublic, leftType, right, pin, 0);
    }
    
    /**获取卡片PIN限制信息，返回应该输入的pin长度说明
     * pinLimits:返回的限制信息
     * return 返回0，成功，返回非0，失败
     */
    public final long getPinLimits(UaiInfo.PinMinMaxLen pinLimits){
      return  cardApi.getPinPolicy(pinLimits, 0);
    }
    /**验证pin码是否正确，返回验证次数和错误码
     * pin:输入的pin信息
     * pPinResult:返回的验证次数和错误码
     * return 返回0，成功，返回非0，失败
     */
    public final long  verifyPin(String pin, UaiInfo.PinResult pPinResult){
        // The role is always the user role; this wrapper offers no way to verify an administrator
        // PIN.
        return cardApi.verifyPin(Constants.TEID_ROLE.TEID_ROLE_USER, pin, pPinResult, 0);
    }
   
    /**修改pin码
     * PinResult:返回的原有pin码错误的次数
     * pOldPin:原有pin码信息
     * pNewPin:新的pin码信息
     * return:0=成功
     */
    public final long  changePin(String pOldPin,String pNewPin,UaiInfo.PinResult PinResult){
        // As with verifyPin, only the user PIN can be changed through this method.
        return cardApi.changePin(Constants.TEID_ROLE.TEID_ROLE_USER, pOldPin, pNewPin, PinResult, 0);
    }
    /**读len长度的文件内容
     */
    public final long readFile(int len,byte[] BitMap){
        return cardApi.readRandom(len, BitMap, 0);
    }
    
    

    //获取签名算法，获取到的签名算法只支持两种，一种是SHA1的rsa;另一种是sm3+SM2
    //WARNING：这里输入和输出是利用传入参数来实现的
    /**
     * 选择签名算法
     *
     * @param algInfo    使用算法的说明，签名算法
     * @return 返回码
     */
    public final long  selectSignAlg(Constants.SignAlgInfo algInfo){

        
        // A null argument returns the error code 0xE0140005 without touching the card; every other
        // outcome of this method returns 0 or the card layer's code.
        if(algInfo == null)
            return 0xE0140005L;
        
        long rv = 0L;
        UaiInfo.ABILITY_INFO abilityInfo = new UaiInfo.ABILITY_INFO();

        // Any nonzero code from the ability query is returned as is, and userAsymAlg and hashItems
        // keep their previous values.
        rv = getAbilityInfo(abilityInfo);
        if(0L != rv){
            return rv;
        }

        // Both fields are overwritten on each successful call, so they always reflect the most
        // recent ability query on this shared instance.
        userAsymAlg = abilityInfo.shUserAsymAlgType;
        hashItems = abilityInfo.hashItems;
        //非对称算法 0、1 为 RSA，2 为 SM2；hashItems 位 2 表示 SHA1，位 1 表示 SM3
        if(0 == userAsymAlg || 1 == userAsymAlg){
            if((hashItems & 2) == 2)
            {
                algInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_SHA1_WITH_RSA;
                return 0L;
            }
        }else if(2 == userAsymAlg){
           if((hashItems & 1) == 1)
           {
               algInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_SM3_WITH_SM2;
               return 0L;
           }
        }else{
            // An unknown algorithm type still returns 0, so callers must check algInfo.alg rather
            // than the return code.
            algInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_UNSUPPORTED;
            return 0L;
        }

        // Reached when the algorithm is known but its matching hash bit is not set; the result is
        // likewise unsupported with return code 0.
        algInfo.alg = Constants.TEID_SIGN_ALG.TEID_ALG_UNSUPPORTED;
        return 0L;
    }

    /**获取哈希值，签名就可以进行hash操作
     * WARNING：这部分需要考虑的地方很多，比如
     * 原始数据，卡内数据，算法类型，返回类型等等
     */
    public final long hashData(Constants.TEID_HASH_ALG hashAlg, byte[] sourceData, ByteResult hashResult){
        // The last argument 12288 is passed straight to the card layer; unlike the other calls,
        // which pass 0.
        return cardApi.hashData(hashAlg, sourceData, hashResult, 12288);
    }

    //******************************对称密钥相关接口****************************************************
    
    /** 
     * 结束会话
     * @return 返回码
     */
    public final long finishSession(){
        return cardApi.powerOff(0);
    }

    /**
     * 对称密钥加密
     *
     * @param algType 加密算法
     * @param iv      初始向量
     * @return 返回码
     */
    public final long symmetricEncrypt(Constants.TEID_SYMMERTIC_ALG algType, byte[] szUserGUID, byte[] iv, Constants.TEID_KEY_TYPE keyType, Constants.TEID_END_ORDER order, KEY_HANDLE_STRUCT keyHandle){

        return cardApi.initKeyHandle(algType, szUserGUID, iv, keyType, order, keyHandle, 0);
    }

    /**
     * 根据卡中的用户ID获取密钥句柄
     *
     * @param keyHandleStruct  密钥句柄信息
     * @param szHandle         返回的密钥句柄
     * @return 返回码
     */
    public final long  getKeyHandleData(KEY_HANDLE_STRUCT keyHandleStruct, ArrayList<Byte> szHandle){

        return cardApi.loadKeyHandle(keyHandleStruct, szHandle, 0);
    }

    /**
     * 关闭密钥句柄
     *
     * @param keyHandleStruct    密钥句柄
     * @return 返回码
     */
    public final long  closeKeyHandle(KEY_HANDLE_STRUCT keyHandleStruct){

        return cardApi.releaseKeyHandle(keyHandleStruct);
    }

    /**
     * 使用密钥句柄进行数据加密
     *
     * @param keyHandleStruct    密钥句柄
     * @param szIV      初始向量
     * @param inData    明文数据
     * @param outData   密文数据
     * @return 返回码
     */
    public final long  symmetricCrypt(KEY_HANDLE_STRUCT keyHandleStruct, Constants.TEID_SYMMERTIC_MODE lgMode, byte[] szIV, byte[] inData, ArrayList<Byte> outData){

        return cardApi.encryptWithKey(keyHandleStruct, lgMode, szIV, inData, outData, 0);
    }

    /**
     * 使用密钥句柄进行数据解密
     *
     * @param keyHandleStruct    密钥句柄
     * @param szIV      初始向量
     * @param inData    密文数据
     * @param outData   解密后的明文数据
     * @return 返回码
     */
    public final long symmetricDecrypt(KEY_HANDLE_STRUCT keyHandleStruct, 
        Constants.TEID_SYMMERTIC_MODE szMode, byte[] szIV, byte[] inData, 
        ArrayList<Byte> outData){
        
          return cardApi.decryptWithKey(keyHandleStruct, szMode, szIV, inData, outData, 0);
    }

    /**
     * 获取卡序列号
     *
     * @param result    卡序列号
     * @return 返回码
     */
    public final long  getStringInfo(UaiInfo.StringResult result){
        return cardApi.readCardNumber(result, 0);
    }
    
     /**
     * 解析证书详细数据
     *
     * @param cert_bin   证书
     * @param certType   证书类型
     * @param pXchInfo   解析后的数据结构, 内部字段根据证书类型自适应
     * @return 返回码
     */
    public final long  getCertInfo(byte[] cert_bin, Constants.TEID_KEY_TYPE certType,CertInfo pXchInfo){
        return cardApi.parseCertificate(cert_bin, certType, pXchInfo);
    }

    
    /**
     * 将pKeyIn的公钥转成java平台的公钥结构
     *
     * @param pKeyIn   传入的key
     * @param certType 公钥类型
     * @param pKeyOut  输出的公钥结构
     * @return 返回码
     */
    public final long  getPublicKey(byte[] pKeyIn, Constants.TEID_KEY_TYPE certType,Constants.TEID_PUBLIC_KEY pKeyOut){

        return cardApi.importPublicKey(pKeyIn, certType, pKeyOut, 0);
    }
    
}
