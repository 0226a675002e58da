/*
 * Holds one key-file entry: 40 key bytes, two key algorithms and six 16-bit sizes. The constructor
 * calls reset, which zeroes the bytes and sizes and nulls both algorithms. load overwrites the
 * entry from a 60-byte block of a byte list, mapping each algorithm byte through a fixed switch
 * and joining each pair of size bytes with CardChannel.joinBytes.
 */
package cn.telvotec.api2;

import cn.telvotec.api2.types.KeyAlgorithm;

import java.util.ArrayList;
import java.util.Arrays;

public final class KeyFileEntry {
	/**
	 * Fixed at 40 bytes, matching the 40 bytes load copies; reset refills it with zeros in place.
	 */
	public byte[] keyData = new byte[40];
	public KeyAlgorithm primaryAlg;
	public KeyAlgorithm secondaryAlg;
	public short sizeA;
	public short sizeB;
	public short sizeC;
	public short sizeD;
	public short sizeE;
	public short sizeF;

	// 构造函数
	KeyFileEntry() {
		this.reset();
    }

    public final void reset() {
        java.util.Arrays.fill(this.keyData, (byte) 0x00);
        this.primaryAlg = null;
        this.secondaryAlg = null;
        this.sizeA = 0;
        this.sizeB = 0;
        this.sizeC = 0;
        this.sizeD = 0;
        this.sizeE = 0;
        this.sizeF = 0;
    }

    /**
     * Reads one 60-byte block starting at offset: 40 key bytes, two algorithm bytes, six
     * big-endian 16-bit sizes, then six reserved bytes, of which the last four (base+1..base+4)
     * are read. The list must hold at least offset+60 entries, or get throws.
     */
    public final void load(ArrayList<Byte> output, int offset) {
        // Fields are written as the block is read, so a list shorter than offset+60 leaves the
        // entry partly overwritten when get throws.
        for (int i = 0; i < 40; i++) {
            this.keyData[i] = output.get(offset + i);
        }
        int base = offset + 40;
        // The byte codes 0x01, 0x02, 0x04 and 0x20 give RSA1024, RSA2048, SM2 and RSA1280; 0, 0x08
        // and every other value give null. The second algorithm byte uses the same mapping.
        switch (output.get(base)) {
            case 0x01:
                this.primaryAlg = KeyAlgorithm.TEID_ALG_RSA1024;
                break;
            case 0x02:
                this.primaryAlg = KeyAlgorithm.TEID_ALG_RSA2048;
                break;
            case 0x04:
                this.primaryAlg = KeyAlgorithm.TEID_ALG_SM2;
                break;
            case 0x01 << 5:
                this.primaryAlg = KeyAlgorithm.TEID_ALG_RSA1280;
                break;
            case 0:
            case 0x08:
            default:
                this.primaryAlg = null;
                break;
        }
        base++;
        switch (output.get(base)) {
            case 0x01:
                this.secondaryAlg = KeyAlgorithm.TEID_ALG_RSA1024;
                break;
            case 0x02:
                this.secondaryAlg = KeyAlgorithm.TEID_ALG_RSA2048;
                break;
            case 0x04:
                this.secondaryAlg = KeyAlgorithm.TEID_ALG_SM2;
                break;
            case 0x01 << 5:
                this.secondaryAlg = KeyAlgorithm.TEID_ALG_RSA1280;
                break;
            case 0:
            case 0x08:
            default:
                this.secondaryAlg = null;
                break;
        }
        base++;
        // Each size is two bytes, high first; sizeA comes from offset+42 and +43, and sizeF from
        // offset+52 and +53.
        byte high = output.get(base), low;
        base++;
        low = output.get(base);
        this.sizeA = CardChannel.joinBytes(high, low);
        base++;
        high = output.get(base);
        base++;
        low = output.get(base);
        this.sizeB = CardChannel.joinBytes(high, low);
        base++;
        high = output.get(base);
        base++;
        low = output.get(base);
        this.sizeC = CardChannel.joinBytes(high, low);
        base++;
        high = output.get(base);
        base++;
        low = output.get(base);
        this.sizeD = CardChannel.joinBytes(high, low);
        base++;
        high = output.get(base);
        base++;
        low = output.get(base);
        this.sizeE = CardChannel.joinBytes(high, low);
        base++;
        high = output.get(base);
        base++;
        low = output.get(base);
        this.sizeF = CardChannel.joinBytes(high, low);
        // base ends at offset+55, so the reads below touch offset+56 to offset+59, the last bytes
        // of the block; offset+54 and +55 are skipped.
        base++;
        base++;
        // 保留字节，读取但不使用
        output.get(base + 4);
        output.get(base + 3);
        output.get(base + 2);
        output.get(base + 1);
    }

}
