/*
 * Holds a device's capability counts, issuer and carrier byte fields, and version and state
 * numbers, all zeroed by reset().
 */
package cn.telvotec.defines;

import java.util.Arrays;

public class AbilityInfo {
	public int symmetricItems;  /* 支持的对称运算的个数*/
	public int asymmetricItems; /* 支持的非对称运算的个数*/
	public int hashItems;       /* 支持的哈希算法个数*/
	public byte[] issuerOrg;       /* 发卡机构*/
	public byte[] idCarrier;
	public short  shDllVer;         /* DLL 版本号*/
	public short  shCosVer;         /* COS 版本号*/
	public short  shChipVer;        /* 芯片版本号*/
	public short  shJavaVer;        /* Java 卡版本号*/
	public short  shOfflineFlag;
	public short  shFileSystemVer;  /* 文件系统版本*/
	public short  shUserAsymAlgType;/* 用户证书的非对称算法类型*/
	public short  shState;
	/**
	 * Private with no accessor, so it is only ever set by reset().
	 */
	private byte[]    reserved;

	public AbilityInfo()
	{
		reset();
	}
	
	public void reset()
	{
		symmetricItems = 0;
		asymmetricItems = 0;
		hashItems = 0;
		
		// reset() allocates fresh arrays of 2, 8 and 36 bytes, so an array reference taken before
		// reset keeps its old contents.
		issuerOrg = new byte[2];
		Arrays.fill(issuerOrg, (byte)0);
		
		idCarrier = new byte[8];
		Arrays.fill(idCarrier, (byte)0);
		
		shDllVer = 0;
		shCosVer = 0;
		shChipVer = 0;
		shJavaVer = 0;
		shOfflineFlag = 0;
		shFileSystemVer = 0;
		shUserAsymAlgType = 0;
		shState = 0;
		
		reserved = new byte[36];
		Arrays.fill(reserved, (byte)0);
	}
}
