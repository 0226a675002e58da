/*
 * Boolean holder that a call writes its answer into; false until set.
 */
package cn.telvotec.defines;

public class BoolResult {

	public boolean result;
	
	public BoolResult()
	{
		result = false;
	}
}
