package com.veltefen.rsa;

import android.util.Base64;

import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;

import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

/**
 * RSA helpers for the account request. eIDRSAForHK builds a SHA256WithRSA PKCS#10 request whose
 * subject carries the name and a hex SHA-256 digest of the id. It then signs the hex string h2
 * with the same key through sign and adds both results to the caller's JSON. sign rebuilds the
 * private key from its PKCS#8 encoding and returns a Base64 signature, while hashToHex, sha256 and
 * toHexString produce the OU digest. Any failure in the two public methods is reported as
 * EidCardException with ERR_UNKNOW, without the cause.
 */
public class EidRSAEncrypt {


	/**
	 * 国徽系统：生成P10证书请求并用私钥签名
	 * @param requestParams			 请求参数
	 * @param h2					 国徽系统参数
	 * @param name					 姓名
	 * @param id					 证件号码
	 * @param keyPair 				 RSA密钥对
	 * @return 
	 * 		JSONObject prikey_sign,p10,pubkey_algorithm 属性
	 * @throws EidCardException 异常
	 */
	public static JSONObject eIDRSAForHK(JSONObject requestParams, String h2, String name, String id, KeyPair keyPair) throws EidCardException {
	
		String dn;
		String prikeySign; 			// 国徽系统需要的证书签名值
		String p10 = new String();  		// 国徽系统需要的证书请求
		int pubkeyAlgorithm = 30;   	// 公钥算法标志
		
		try {
			// OU is 64 uppercase hex characters, so the raw id does not appear in the subject.
			dn = "CN=" + name + ",O=vendor.example,OU=" + hashToHex(id) + ",C=CN";
			PublicKey pubKey = keyPair.getPublic();
		    String algorithm = "SHA256WithRSA";
		    PrivateKey priKey = keyPair.getPrivate();
		    // Registers BouncyCastle for the PKCS10 constructor. Adding a provider that is already
		    // installed is ignored, so repeated calls do not stack providers.
		    Security.addProvider(new BouncyCastleProvider());
		    PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(algorithm, new X500Principal(dn), pubKey, null, priKey);
		    p10 = Base64.encodeToString(pkcs10.getEncoded(), Base64.NO_WRAP);
		    // h2 must be a hex string, because sign hex-decodes it before hashing.
		    prikeySign = EidRSAEncrypt.sign(h2,keyPair.getPrivate().getEncoded());
		    requestParams.put("prikey_sign",prikeySign);
			requestParams.put("p10",p10);
			requestParams.put("pubkey_algorithm",pubkeyAlgorithm);
		} catch (Exception e) {
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, "");
		}

		return requestParams;
	}
	
	/**
	 * 签名操作，签名算法固定为SHA256withRSA
	 * @param data 需要签名的数据，必须为16进制字符串
	 * @return 签名后的base64字符串
	 * @throws EidCardException
	 */
	public static String sign(String data, byte[] prikey_in) throws EidCardException {

        String sign = null;
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(prikey_in);
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(priKey);
            // The hex-decoded bytes are signed, so input "0a1b" signs the two bytes 0x0A 0x1B.
            // Non-hex input ends up as ERR_UNKNOW.
            signature.update(Hex.decode(data));

            byte[] bytes = signature.sign();
            sign = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
        	throw new EidCardException(ErrorCodes.ERR_UNKNOW, "");
        }
        return sign;
    }

	/**
	 * 进行一次base64和一次sha-256运算，结果转为大写16进制字符串
	 * 
	 * @param id
	 * @return
	 */
	private static String hashToHex(String id) {
		String encode = "";
		try {
			String base64 = Base64.encodeToString(id.getBytes("UTF-8"), Base64.NO_WRAP);
			// The digest is taken over the Base64 text, not over the raw id bytes.
			byte[] sha256 = sha256(new String(base64).getBytes("UTF-8"));

			encode = toHexString(sha256);
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the method returns the empty string set above.
			e.printStackTrace();
		}
		return encode;
	}

	/**
	 * sha-256运算
	 * 
	 * @param data
	 * @return
	 */
	private static byte[] sha256(byte[] data) {
		byte[] sha256 = null;
		String algorithm = "SHA-256";
		try {
			// The provider is passed directly, so this does not depend on BouncyCastle being
			// registered.
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
			sha256 = messageDigest.digest(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("不支持的算法:" + algorithm);
		}
		return sha256;
	}

	/**
	 * byte数组转16进制的字符串
	 * 
	 * @param bytes
	 * @return
	 */
	private static String toHexString(byte bytes[]) {
		String encode = "";
		for (int i = 0; i < bytes.length; i++) {
			// Masking gives 0..255, so byte -1 becomes "ff". Byte 10 becomes "a" and is padded
			// below to "0a".
			String str = Integer.toHexString(bytes[i] & 0xFF);
			if (str.length() == 1) {
				encode = encode + "0" + str;
			} else {
				encode = encode + str;
			}
		}
		return encode.toUpperCase();
	}

}
