package com.cyletra.eid.sdk.data.eiduai;

import cn.telvotec.api2.types.KeyAlgorithm;

import java.security.PublicKey;

/**
 * @Description: 统一应用接口的常量与数据结构
 */

public class Constants {

    /** 哈希算法, 名称与 cn.telvotec.defines.HashAlg 相同 */
    public enum TEID_HASH_ALG { TEID_ALG_AUTO, TEID_ALG_SM3, TEID_ALG_SHA1, TEID_ALG_SHA256 }

    /** 哈希数据来源 */
    public enum TEID_HASH_DATA_FROM { EXTERNAL }

    /** 密钥类型, 名称与 cn.telvotec.api2.types.FileIdentifier 相同 */
    public enum TEID_KEY_TYPE { TEID_SIGN }

    /** 角色, 名称与 cn.telvotec.api2.types.PinType 相同 */
    public enum TEID_ROLE { TEID_ROLE_USER }

    /** 签名算法 */
    public enum TEID_SIGN_ALG { TEID_ALG_SHA1_WITH_RSA, TEID_ALG_SM3_WITH_SM2, TEID_ALG_UNSUPPORTED }

    /** 对称算法, 序号为卡片的算法码 (00 3DES, 01 SM4) */
    public enum TEID_SYMMERTIC_ALG { TEID_ALG_3DES, TEID_ALG_SM4 }

    /** 对称算法模式 */
    public enum TEID_SYMMERTIC_MODE { TEID_MODE_ECB, TEID_MODE_CBC }

    /** 取派生密钥的左半部分或右半部分 */
    public enum TEID_END_ORDER { TEID_LEFT, TEID_RIGHT }

    /** 签名算法信息 */
    public static class SignAlgInfo {
        /**
         * Never set by this class; it is null until a caller fills it.
         */
        public TEID_SIGN_ALG alg;
    }

    /** 容器信息, 取自卡片的容器目录 */
    public static class TEID_CONTAINER_INFO {
        public KeyAlgorithm signKeyAlg;     /** 签名密钥算法 */
        public KeyAlgorithm exchKeyAlg;     /** 交换密钥算法, null 表示无 */
        public int signCertLen;             /** 签名证书长度 */
        public int signKeyLen;              /** 签名公钥长度 */
    }

    /** java平台的公钥 */
    public static class TEID_PUBLIC_KEY {
        public PublicKey key;
    }
}
