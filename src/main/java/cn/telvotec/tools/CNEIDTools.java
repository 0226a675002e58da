package cn.telvotec.tools;

public class CNEIDTools {
	/**
	 * 获取SDK版本号
	 * @return 版本号
	 */
	public static String getVersionInfo() {
		// Fixed SDK version string, returned unchanged on every call.
		return "1.1.2";
	}
}
