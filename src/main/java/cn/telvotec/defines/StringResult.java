/*
 * Holds one public string field, initialised to empty rather than null.
 */
package cn.telvotec.defines;

public class StringResult {
	public String data = "";
}
