package com.veltefen.sdk;

/**
 * EID互联SDK信息
 * @ClassName: VelteFenSDK 
 * 
 */
public class VelteFenSDK {

	/**
	 * @Description: 获取SDK版本信息
	 * @return
	 * 		  SDK版本信息
	 */
	public static String getSDKVersion() {
		// Fixed string; it has to be updated by hand when releasing.
		return "2.1.0";
	}
}
