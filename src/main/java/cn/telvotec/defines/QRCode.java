package cn.telvotec.defines;

/**
* @Title:QRCode
* @Description: 表示二维码；
*/
public class QRCode {
	//HMAC长度
	public final static int LENGTH_88 = 88;
	//MAC长度;
	public final static int LENGTH_72 = 72;

	public HmacOriginal original;//HMAC原始数据；
	public String signType;//签名类型；
	public String HMAC;		//卡内签名；
	public String MAC;		// 卡外签名；
}
