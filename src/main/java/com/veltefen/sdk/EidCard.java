package com.veltefen.sdk;

import com.veltefen.sdk.entity.VelteFenSignAlg;

import java.util.List;

/**
 * Eid卡接口
 * @ClassName: EidCard 
 *
 */
public interface EidCard {

	/**
	 * 判断是否是EID卡
	 * @return 
	 * 		布尔值 TRUE-是EID卡；FALSE-非EID卡
	 */
	boolean isEidCard() throws EidCardException;
	
	/**
	 * 判断是否是金融IC卡
	 * @return
	 * 		  同isEidCard();
	 */
	boolean isFinancialICCard() throws EidCardException ;

	/**
	 * 判断eid卡是否激活
	 * @return 
	 * 		布尔值 TRUE-已激活；FALSE-未激活
	 */
	boolean isActivated() throws EidCardException;
	
	/**
	 * 用户进行PIN验证
	 * 
	 * @param pwd
	 *         eid卡pin码
	 * @throws EidCardException 
	 */
	void verifyPIN(String pwd) throws EidCardException;
	
	
	/**
	 * 获取运营商号码（明文）
	 * @return
	 * 		  运营商号码
	 */
	String getCarrierNumber() throws EidCardException;

	/**
	 * 获取EID卡号密文，安全模块进行签名加密
	 * @return
	 * 		  EID卡号密文
	 * @throws EidCardException 
	 */
	String getCarrierId() throws EidCardException;

	/**
	 * 获取EID证书ID
	 * @return EID证书ID
	 * @throws EidCardException 
	 */
	String getEidCertId() throws EidCardException ;

	/**
	 * 生成mac
	 * 
	 * @param dataToMac
	 *            需要计算mac的数据原文
	 * @param mac_algorithm
	 *            算法，11=MD5，12=SHA1,20=SHA256withRSA,21=SHA256withRSAPSS
	 * @return
	 *         mac计算结果
	 * @throws EidCardException 
	 */
	byte[] mac(byte[] dataToMac, int mac_algorithm) throws EidCardException ;

	/**
	 * 使用NUB私钥签数据
	 * 
	 * @param strPin
	 *            PIN码
	 * @param dataToSign
	 *            需要计算签名的数据原文
	 * @param sign_algorithm
	 *            算法，11=MD5，12=SHA1,20=SHA256withRSA,21=SHA256withRSAPSS
	 * @return
	 *         签名结果
	 * @throws EidCardException 
	 */
	byte[] sign(String strPin, byte[] dataToSign, int sign_algorithm) throws EidCardException ;

	/**
	 * 获取运营商卡号，明文，数字格式
	 * 
	 * @return
	 * 		  运营商卡号
	 * @throws EidCardException 
	 */
	String getCarrierIdTen() throws EidCardException ;

	/**
	 * 若为金融IC卡，获取发卡行编号，去除左填0（8位32进制数字（如“507D2021”），去除左填0,转化为24位16进制即为“7D2021”），发卡行编号为数字格式，去左填0，若非数字则不处理。
	 * 
	 * @return
	 * 		  发卡行编号
	 * @throws EidCardException 
	 */
	String getIssuerOrg() throws EidCardException ;

	/**
	 * 获取PIN次数
	 * 
	 * @return
	 * 		  PIN码次数
	 */
	String getPinNum();
	
    /**
     * 获取电子证书支持的验证签名算法列表
     * @return
     * 		List<VelteFenSignAlg>
     * @throws EidCardException
     * @throws Exception
     */
    List<VelteFenSignAlg> getSignList() throws EidCardException, Exception;
}
