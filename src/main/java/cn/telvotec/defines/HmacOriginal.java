/*
 * Plain holder for the HMAC source fields. The constructor stores its six string arguments in the
 * public fields in the same order. Nothing here checks or formats them, so null or empty values
 * pass through unchanged.
 */
package cn.telvotec.defines;

/**
* @Title:HmacOriginal
* @Description: HMAC原始数据；
*/
public class HmacOriginal {
	public String version;  	//权益证版本号；
	public String issuerID;   	//关联公司；
	public String idcarrier;	//证件；
	public String tradingTime;	//交易时间;
	public String districtID;
	public String branchID;

	//构造函数；
	public HmacOriginal(String version, String issuerID, String idcarrier, String tradingTime, String districtID,
						String branchID) {
		this.version = version;  	//权益证版本号；
		this.issuerID = issuerID;   //关联公司；
		this.idcarrier = idcarrier;	//证件；
		this.tradingTime = tradingTime;	//交易时间;
		this.districtID = districtID;
		this.branchID = branchID;
	}
}
