/*
 * Holds one signature algorithm; the constructor calls reset, leaving it null.
 */
package cn.telvotec.defines;

public class SignAlgInfo {
	public SignAlgInfo(){
		reset();
	}
	public void reset(){
		alg = null;
	}

	public SignAlg alg;//($out) SIGN_ALG *pAlg：
}
