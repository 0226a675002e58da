/*
 * Builds the request for opening the account on an EID card. eIDBrokerageAccountForHK signs a
 * string built from the time, sequence id, ca and pw on the card, packs the card identifiers and
 * that signature into JSON, and hands the JSON to EidRSAEncrypt.eIDRSAForHK. That call adds a
 * PKCS#10 request and a signature made with a locally generated 2048-bit RSA key pair. The key
 * pair is a static field shared by the single instance: newInstance replaces it, and
 * eIDSignCertificate uses it once and then clears it.
 */
package com.veltefen.rsa;

import android.util.Base64;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EID服务：开通电子国徽
 * 
 */
public class EidImplForRSA implements EIDBrokerageAccount {
	
	/**
	 * Single shared instance that newInstance returns every time, so all callers share the same
	 * keyPair.
	 */
	private static EidImplForRSA instance = new EidImplForRSA();
	private static KeyPair keyPair;
	
	public static EIDBrokerageAccount newInstance() throws EidCardException {
		// Each call generates a fresh pair and replaces any pair an earlier caller still relies
		// on.
		keyPair = generateKeyPair();
		return instance;
	}
	
	private static KeyPair generateKeyPair(){
		KeyPairGenerator keyPairGen = null;
		try {
			keyPairGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		SecureRandom secureRandom = new SecureRandom();
		keyPairGen.initialize(2048, secureRandom);
		return keyPairGen.generateKeyPair();
	}
	
	@Override
	public JSONObject eIDBrokerageAccountForHK(EidCard eidCard, String pwd, String pw, 
					String ca, String name, String id) throws EidCardException {
		
		
		byte data_to_sign_bs[];	// 国徽系统明文：dataToSign
		byte eidSign[];			// eidSign
		String biz_sequence_id; // 交易流水号
		String idCarrier; 		// EID卡号密文
		String eidCert;			// EID证书ID
		int eidSignAlgorithm; 	// 签名算法
		if(!eidCard.isEidCard()) {
			throw new EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "");
		}
		
		biz_sequence_id = UUID.randomUUID().toString();
		// The parts are joined with colons in the order business time, sequence id, ca, pw. The
		// same bytes are sent as dataToSign so the card signature can be checked against them.
		String data_to_sign_new = Utils.getBizTime() + ":" + biz_sequence_id + ":" + ca + ":" + pw;
		try {
			data_to_sign_bs = data_to_sign_new.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "");
		}
		
		idCarrier = eidCard.getCarrierId();
		eidCert = eidCard.getEidCertId();		
		eidCard.verifyPIN(pwd);
		// The assignment also records 20, which the EidCard docs list as SHA256withRSA, for the
		// eidSignAlgorithm field written below.
		eidSign = eidCard.sign(pwd, data_to_sign_bs, eidSignAlgorithm=20);
		if(!Utils.isAllNotNull(idCarrier, eidCert) || eidSign == null) { 
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put("sequenceId", biz_sequence_id);			// 流程流水号
			requestJsonObject.put("appId", "YOUR_APP_ID");					// 系统编号
			requestJsonObject.put("idType", "01");							// 证件类型
			requestJsonObject.put("name", name);							// 姓名
			requestJsonObject.put("idnum", id);								// 证件号码
			
			requestJsonObject.put("idCarrier", idCarrier);					// EID卡号密文
			requestJsonObject.put("dataToSign", Base64.encodeToString(data_to_sign_bs, Base64.NO_WRAP)); // 明文
			requestJsonObject.put("eidSign", Base64.encodeToString(eidSign, Base64.NO_WRAP));// EID签名值
			requestJsonObject.put("eidSignAlgorithm", String.valueOf(eidSignAlgorithm));	// EID签名算法
			requestJsonObject.put("eidCertId", eidCert);					// EID证书ID
			requestJsonObject.put("extension", "");							// 扩展字段
			
		} catch (JSONException e) {
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "");
		}
		
		return EidRSAEncrypt.eIDRSAForHK(requestJsonObject, pw, name, id, keyPair);
	}
	
	/**
	 * 使用已生成的RSA私钥签名，最后返回Base64编码后的签名值，签名后丢弃密钥对
	 * @param para	签名参数，应该是数字摘要值
	 * @return
	 * @throws EidCardException
	 */
	@Override
	public String eIDSignCertificate(String para) throws EidCardException {
		String certificate = "";
		certificate = EidRSAEncrypt.sign(para, keyPair.getPrivate().getEncoded());
		// Clearing the pair makes this a one-shot call, so a second call needs newInstance first.
		keyPair = null;
		return certificate;
	}

}
