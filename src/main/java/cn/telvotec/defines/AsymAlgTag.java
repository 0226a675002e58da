/*
 * Wraps a two-character code naming which asymmetric algorithms are present, normally one of the
 * constants below.
 */
package cn.telvotec.defines;

public class AsymAlgTag
{
	/**
	 * 同时包含RSA算法和国标SM2算法
	 */
	public static final String TEID_ALG_RSA_AND_SM2 = "00"; 
	
	/**
	 * 只包含RSA算法
	 */
	public static final String TEID_ALG_RSA = "01"; 
	
	/**
	 * 只包含国标SM2算法
	 */
	public static final String TEID_ALG_SM2 = "02";

	
	private String value;
	
	/**
	 * value:
	 * 		TEID_ALG_RSA_AND_SM2, TEID_ALG_RSA, TEID_ALG_SM2
	 * 
	 */
	public AsymAlgTag(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}

}
