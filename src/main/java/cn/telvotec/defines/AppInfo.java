/*
 * Application details; reset() sets version 0100, empty strings, and null apa and asymAlg.
 */
package cn.telvotec.defines;

public class AppInfo {
	public AppStandardVer version;
	public ApaInfo apa;
	public AsymAlgTag asymAlg;
	public String developer;
	public String cosVer;
	public String appletVer;

	public AppInfo()
	{
		reset();
	}
	
	public void reset()
	{
		version = new AppStandardVer();
		apa = null;
		asymAlg = null;
		developer = "";
		appletVer = "";
		cosVer = "";
	}
	
}
