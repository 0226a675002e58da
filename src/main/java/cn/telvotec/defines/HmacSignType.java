/*
 * HMAC signature types, each tied to a one-character code string from getValue.
 */
package cn.telvotec.defines;

public enum HmacSignType {
	TEID_ALG_SHA1("1"),
	TEID_ALG_SHA256("2"),
	TEID_ALG_SM3("3");
	private String value;
	HmacSignType(String value)
	{
		this.value = value;
	}

	public final String getValue()
	{
		return value;
	}
}
