package cn.telvotec.defines;

/**
 * Both bounds are 0 until filled in, so a 0 maximum means no range has been set.
 */
public class PinLenRange {
	public PinLenRange(){reset();}
	public void reset(){
		min = 0;
		max = 0;
	}

	public long min; //($out)   *pMin,/*[out] Pin的最小长度*/
	public long max;//($out)*pMax/*[out] Pin的最大长度*/
}
