/*
 * Random lengths of 4, 8 or 16, read back through getValue.
 */
package cn.telvotec.defines;

public enum RandomLen {
	TEID_LENGTH_4(4),
	TEID_LENGTH_8(8),
	TEID_LENGTH_16(16);
	private int value;
	RandomLen(int v){
		value = v;
	}
	public final int getValue(){
		return value;
	}
}
