/*
 * Standard version held as two-character major and free-length minor strings.
 */
package cn.telvotec.defines;

public class AppStandardVer {
	public static final String MAJOR_VER_01 = "01";
	
	/**
	 * 大于等于标准版本号2.0
	 */
	public static final String MAJOR_VER_02 = "02";
	
	public String major;
	public String minor;

	public AppStandardVer()
	{
		reset();
	}
	
	/**
	 * The first two characters become major and the rest minor: "0201" gives "02" and "01", so
	 * isVer2_0() is true.
	 */
	public AppStandardVer(String vals)
	{
		major = vals.substring(0, 2);
		minor = vals.substring(2, vals.length());
	}
	
	public void reset()
	{
		major = MAJOR_VER_01;
		minor = "00";
	}
	
	@Override
	public String toString()
	{
		return major + minor;
	}
	
	public boolean isVer2_0()
	{
		return major.equals(MAJOR_VER_02);
	}
}
