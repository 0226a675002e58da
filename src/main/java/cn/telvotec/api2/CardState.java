/*
 * Holds per-card state that the constructor fills at once: a Placeholder, a ShortRecord, eight
 * reset KeyFileEntry slots and a zero lastError.
 */
package cn.telvotec.api2;

public final class CardState {
	public Placeholder stateInfo;
	public KeyFileEntry[] keyFiles = new KeyFileEntry[8];
	public ShortRecord flagsHolder;
	public long lastError = 0L;

	// 构造函数
	public CardState() {
		this.stateInfo = new Placeholder();
		this.flagsHolder = new ShortRecord();
		for (int i = 0; i < 8; ++i) {
			this.keyFiles[i] = new KeyFileEntry();
		}
		this.lastError = 0L;
	}

}
