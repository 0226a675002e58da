package cn.telvotec.defines;

/**
 * Both fields are null until a hash result is filled in, and again after reset.
 */
public class HashResult {
	public HashResult(){reset();}
	public void reset(){
		alg = null;
		data = null;
	}
	public HashAlg alg;//($out) HASH_ALG *pAlg：参与hash运算的算法
	public byte[] data;//($out) ByteArray *pBA：hash结果
}
