/*
 * Pairs a SignAlg with a byte array; construction and reset null both.
 */
package cn.telvotec.defines;

public class SignResult {
	public SignAlg alg;
	public byte[] data;

	public SignResult() {
		reset();
	}

	public void reset() {
		alg = null;
		data = null;
	}
}
