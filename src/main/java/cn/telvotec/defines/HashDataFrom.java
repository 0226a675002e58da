/*
 * Three data-source options, each mapped to an int code 0, 1 or 2 via getValue.
 */
package cn.telvotec.defines;

/**
 * 设定Hash哈希数据或明文的提供者．或用户的目的．
 */
public enum HashDataFrom {
	DEFAULT(0), // 默认值。
	EXTERNAL(1), //哈希/签名/加密/解密外部提供的数据，不做内部结构解析．
	EXTERNAL_AND_CARD(2);	// 外部提供内容，加密结构从交易请求文件中解析或生成．
	private int value;
	HashDataFrom(int v){
		value = v;
	}
	public final int getValue(){
		return value;
	}

}
