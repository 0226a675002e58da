package com.cyletra.eid.sdk.data;

/**
 * @Description: 用于存储证书信息（用于做证书校验）
 */

public class CertInfo {

    /**
     * Every field starts as an empty string through reset(), so a getter returns null only after a
     * setter has been given null.
     */
    private String issuer;                               /** 发布者 */
    private String issuerSN;                             /** 发布者序列号 */
    private String subject;                              /** 使用者，证书持有者，若是根证书是证书本人 */
    private String SN;                                   /** 证书序列号 */
    private String version;                              /** 证书版本 */
    private String beginDate;                            /** 有效期开始时间 */
    private String endDate;                              /** 有效期结束时间 */
    private String sigAlgName;                           /** 签名算法名称 */
    private String sigAlgOID;                            /** 签名算法标识 */
    private String sigAlgParams;                         /** 签名算法参数 */

    /**
     * Calls reset() so a new object holds the same empty state as a reused one.
     */
    public CertInfo(){
        reset();
    }

    /**
     * 功能描述: 重置对象数据
     */
    public void reset(){
        issuer = "";
        issuerSN = "";
        subject = "";
        SN = "";
        version = "";
        beginDate = "";
        endDate = "";
        sigAlgName = "";
        sigAlgOID = "";
        sigAlgParams = "";
    }

    /**
     * 功能描述: 获取证书使用者
     * @return 返回证书使用者
     */
    public String getSubject() {
        return subject;
    }

    /**
     * 功能描述: 设置证书使用者
     * @param subject 需要设置的证书使用者
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * 功能描述: 获取证书使用者的发布者
     * @return 返回证书使用者的发布者
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * 功能描述: 设置证书使用者的发布者
     * @param issuer 需要设置的证书使用者的发布者
     */
    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    /**
     * 功能描述: 获取证书使用者的发布者的证书序列号
     * @return 返回证书使用者的发布者的证书序列号
     */
    public String getIssuerSN() {
        return issuerSN;
    }

    /**
     * 功能描述: 设置证书使用者的发布者的证书序列号
     * @param issuerSN 需要设置的证书使用者的发布者的证书序列号
     */
    public void setIssuerSN(String issuerSN) {
        this.issuerSN = issuerSN;
    }

    /**
     * 功能描述: 获取证书序列号
     * @return 返回证书序列号
     */
    public String getSN() {
        return SN;
    }

    /**
     * 功能描述: 设置证书序列号
     * @param SN 需要设置的证书序列号
     */
    public void setSN(String SN) {
        this.SN = SN;
    }

    /**
     * 功能描述: 获取证书版本号
     * @return 返回证书版本号
     */
    public String getVersion() {
        return version;
    }

    /**
     * 功能描述: 设置证书版本号
     * @param version 需要设置的证书版本号
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 功能描述: 获取证书有效期的起始时间
     * @return 获取证书有效期的起始时间
     */
    public String getBeginDate() {
        return beginDate;
    }

    /**
     * 功能描述: 设置证书有效期的起始时间
     * @param beginDate 证书有效期的起始时间
     */
    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * 功能描述: 获取证书有效期的结束时间
     * @return 返回证书有效期的结束时间
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * 功能描述: 设置证书有效期的结束时间
     * @param endDate 需要设置的证书有效期的结束时间
     */
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * 功能描述: 获取证书的签名算法名称
     * @return 返回证书的签名算法名称
     */
    public String getSigAlgName() {
        return sigAlgName;
    }

    /**
     * 功能描述: 设置证书的签名算法名称
     * @param sigAlgName 需要设置的证书的签名算法名称
     */
    public void setSigAlgName(String sigAlgName) {
        this.sigAlgName = sigAlgName;
    }

    /**
     * 功能描述: 获取证书的签名算法标识
     * @return 返回证书的签名算法标识
     */
    public String getSigAlgOID() {
        return sigAlgOID;
    }

    /**
     * 功能描述: 设置证书的签名算法标识
     * @param sigAlgOID 需要设置的证书的签名算法标识
     */
    public void setSigAlgOID(String sigAlgOID) {
        this.sigAlgOID = sigAlgOID;
    }

    /**
     * 功能描述: 获取证书的签名算法参数
     * @return 返回证书的签名算法参数
     */
    public String getSigAlgParams() {
        return sigAlgParams;
    }

    /**
     * 功能描述: 设置证书的签名算法参数
     * @param sigAlgParams 需要设置的证书的签名算法参数
     */
    public void setSigAlgParams(String sigAlgParams) {
        this.sigAlgParams = sigAlgParams;
    }
}
