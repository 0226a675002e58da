/*
 * Holder for a list of hash algorithms; reset sets it to null.
 */
package cn.telvotec.defines;

import java.util.List;

public class HashAlgList {
	public HashAlgList(){
		reset();
	}

	public void reset(){
		algList = null;

	}

	public List<HashAlg> algList;//($in out) List<HashAlg> *pLHL
}
