package com.cyletra.eid.sdk.data.eiduai;

/**
 * @Description: 对称密钥句柄: initKeyHandle 填写密钥参数, loadKeyHandle 填写卡片返回的句柄
 */

public class KEY_HANDLE_STRUCT {
    /**
     * The card reads the ordinal of this value as its algorithm code, so the constants must keep
     * their order.
     */
    public Constants.TEID_SYMMERTIC_ALG alg;    /** 对称算法 */
    public byte[] container;                    /** 容器名称 */
    public byte[] factor;                       /** 密钥派生因子 */
    public Constants.TEID_END_ORDER order;      /** 取派生密钥的哪一半 */
    /**
     * Java bytes are signed, so a card handle above 0x7F reads as negative unless it is masked
     * with 0xFF.
     */
    public byte handle;                         /** 卡片中的密钥句柄 */
}
