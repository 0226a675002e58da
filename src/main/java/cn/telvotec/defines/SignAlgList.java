/*
 * Wraps a SignAlg list; construction and reset both leave it null.
 */
package cn.telvotec.defines;

import java.util.List;

public class SignAlgList {
	public List<SignAlg> algList;

	public SignAlgList() {
		reset();
	}
	public void reset() {
		algList = null;
	}
}
