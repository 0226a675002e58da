/*
 * Mutable int holder, starting at zero, for returning an int result.
 */
package cn.telvotec.defines;

public class IntResult {
	public int result;
	public IntResult(){
		result = 0;
	}
}
