/*
 * Wraps a two-character symmetric algorithm code, normally one of the constants below, stored as
 * given.
 */
package cn.telvotec.defines;

public class ApaInfo
{
	/**
	 * 3DES算法
	 */
	public static final String TEID_ALG_3DES = "00";
	
	/**
	 * 国标SM4算法
	 */
	public static final String TEID_ALG_SM4 = "01";

	
	private String value;
	
	/*
	 * value: 
	 * 		TEID_ALG_3DES, TEID_ALG_SM4
	 * 
	 */
	public ApaInfo(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}

}
