/*
 * Hash algorithm choices, each carrying a two-character code string returned by getValue.
 */
package cn.telvotec.defines;

public enum HashAlg {
	TEID_ALG_AUTO("00"),
	TEID_ALG_SM3("12"),
	TEID_ALG_SHA1("10"),
	TEID_ALG_SHA256("11"),
	TEID_ALG_MD5("01");

	private String value;
	HashAlg(String value)
	{
		this.value = value;
	}

	public final String getValue()
	{
		return value;
	}
}
