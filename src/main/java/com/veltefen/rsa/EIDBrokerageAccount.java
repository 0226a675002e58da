package com.veltefen.rsa;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;

import org.json.JSONObject;

/**
 * @Description: EID服务：开通国徽账户
 */
public interface EIDBrokerageAccount {

	/**
	 * EID服务参数：开通电子国徽
	 * @param eidCard			 EidCard实例
	 * @param pwd				 EID卡PIN码
	 * @param pw				 国徽系统参数
	 * @param ca				 国徽系统参数
	 * @param name 				 姓名
	 * @param id 				 证件号码
	 * @return
	 * 		 JSONObject 请求参数，含 prikey_sign、p10、pubkey_algorithm 属性
	 * @throws EidCardException 国徽系统异常
	 */
	JSONObject eIDBrokerageAccountForHK(EidCard eidCard, String pwd, String pw, String ca, String name, String id) throws EidCardException;
	
	/**
	 * 使用已生成的RSA私钥签名，最后返回Base64编码后的签名值
	 * @param para	签名参数，应该是数字摘要值
	 * @return
	 * @throws EidCardException
	 */
	String eIDSignCertificate(String para) throws EidCardException;
}
