/*
 * Byte array holder filled by a call; data stays null until then.
 */
package cn.telvotec.defines;

public class ByteResult {
	
	public byte[] data;
	
	public ByteResult()
	{
		data = null;
	}
}
