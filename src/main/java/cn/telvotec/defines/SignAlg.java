/*
 * Signature algorithm choices, each carrying a two-character code string returned by getValue.
 */
package cn.telvotec.defines;

public enum SignAlg {
	TEID_ALG_AUTO("00"),
	TEID_ALG_SHA1_WITH_RSA("20"),
	TEID_ALG_SM3_WITH_SM2("21"),
	TEID_ALG_SHA256_WITH_RSA("22");

	private String value;
	SignAlg(String value){
		this.value = value;
	}
	public final String getValue()
	{
		return value;
	}
}
