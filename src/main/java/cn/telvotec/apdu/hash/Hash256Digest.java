/*
 * Computes a 256-bit digest over 64-byte blocks, carrying an eight-word 32-bit chaining value from
 * block to block. Call reset first, then update any number of times, then finish. update
 * compresses each completed block and buffers the remainder. finish pads that remainder with the
 * total bit length and writes the final words big-endian. Values are kept in longs whose upper
 * bits do not matter, because every rotate, mixing function and output step reads only the low 32
 * bits and addition carries only upward.
 */
package cn.telvotec.apdu.hash;

public final class Hash256Digest {
  private static int blockSize = 64; // block size in bytes = 512 bits

  /**
   * Initial chaining words. They stay zero until reset runs, and hashing never changes them.
   */
  private int state[] = new int[8];
  /**
   * Round constants: the low one, rotated by the round number, serves rounds 0 to 15, and the high
   * one serves rounds 16 to 63.
   */
  private int tConstantLow = 0x79cc4519;
  private int tConstantHigh = 0x7a879d8a;

  /**
   * Bytes not yet compressed. blockLength of them are valid, and there are always fewer than 64
   * once update returns.
   */
  private byte[] block = new byte[blockSize];
  private int blockLength = 0;

  /**
   * Chaining value after the most recently compressed block; it is read instead of state once
   * blockCount is nonzero.
   */
  private long savedState[] = new long[8];

  /**
   * Number of 64-byte blocks compressed so far; finish uses it to derive the total message length.
   */
  private int blockCount = 0;

  private static long xor3(long x, long y, long z) {
    return (x ^ y ^ z) & 0xFFFFFFFFL;
  }

  /**
   * Rotates the low 32 bits left by n mod 32. A rotation of 0 right-shifts by 32 % 32 = 0, so both
   * halves equal x and x comes back unchanged.
   */
  private long rotateLeft(long ts, long nLeft) {
    long x = ts & 0xFFFFFFFFL;
    long n = nLeft & 0xFFFFFFFFL;
    long lMod = x << (int) (n % 32L);
    lMod = lMod & 0xFFFFFFFFL;
    long rMod;
    long nShifts = (32L - n) & 0xFFFFFFFFL;
    rMod = x >>> (int) (nShifts % 32L);
    rMod = rMod & 0xFFFFFFFFL;
    return lMod | rMod;
  }

  private long permuteP0(long x) {
    long y = x & 0xFFFFFFFFL;
    return (y ^ rotateLeft(y, 9L) ^ rotateLeft(y, 17L)) & 0xFFFFFFFFL;
  }

  private long permuteP1(long x) {
    long y = x & 0xFFFFFFFFL;
    return (y ^ rotateLeft(y, 15L) ^ rotateLeft(y, 23L)) & 0xFFFFFFFFL;
  }

  /**
   * Bitwise majority, used together with choose in rounds 16 to 63; rounds 0 to 15 use plain
   * three-way XOR instead.
   */
  private static long majority(long x, long y, long z) {
    long uX = x & 0xFFFFFFFFL;
    long uY = y & 0xFFFFFFFFL;
    long uZ = z & 0xFFFFFFFFL;
    return (uX & uY) | (uX & uZ) | (uY & uZ);
  }

  private static long xor3Masked(long x, long y, long z) {
    long uX = x & 0xFFFFFFFFL;
    long uY = y & 0xFFFFFFFFL;
    long uZ = z & 0xFFFFFFFFL;
    return (uX ^ uY ^ uZ) & 0xFFFFFFFFL;
  }

  private static long choose(long x, long y, long z) {
    long uX = x & 0xFFFFFFFFL;
    long uY = y & 0xFFFFFFFFL;
    long uZ = z & 0xFFFFFFFFL;
    return ((uX & uY) | ((~uX) & uZ)) & 0xFFFFFFFFL;
  }

  /**
   * Must precede the first update. It also empties the pending block and sets blockCount to 0, so
   * savedState is ignored and one instance can hash a new message.
   */
  public final void reset() {
    state[0] = 0x7380166f;
    state[1] = 0x4914b2b9;
    state[2] = 0x172442d7;
    state[3] = 0xda8a0600;
    state[4] = 0xa96f30bc;
    state[5] = 0x163138aa;
    state[6] = 0xe38dee4d;
    state[7] = 0xb0fb0e4e;

    blockCount = 0;
    System.arraycopy(new byte[blockSize], 0, block, 0, blockSize);
    blockLength = 0;
  }

  public final void update(final byte[] input) {
    if (input == null) {
      return;
    }

    final long t[] = new long[8];

    int inputLen = input.length;
    int i = 0;
    // If the input still leaves only a partial block, it is buffered and nothing is compressed.
    int currentInputLen = blockLength + inputLen;
    if (currentInputLen < blockSize) {
      System.arraycopy(input, 0, block, blockLength, inputLen);
      blockLength += inputLen;
      return;
    } else {
      // Counts the bytes in whole blocks, pending ones included. Example: blockLength 10 plus 100
      // new bytes gives 110 / 64 << 6 = 64, so 54 input bytes complete one block and the last 46
      // become the new pending block.
      int inputSizefull = currentInputLen / blockSize << 6;
      byte msg[] = new byte[inputSizefull + 1];
      System.arraycopy(block, 0, msg, 0, blockLength);
      System.arraycopy(input, 0, msg, blockLength, inputSizefull - blockLength);
      System.arraycopy(new byte[blockSize], 0, block, 0, blockSize);
      System.arraycopy(input, inputSizefull - blockLength, block, 0,
          currentInputLen % blockSize);

      blockLength = currentInputLen % blockSize;
      // Continues from the previous block's chaining value, or from the initial words when nothing
      // has been compressed yet.
      if (blockCount != 0) {
        for (i = 0; i < 8; i++) {
          t[i] = savedState[i];
        }
      } else {
        for (i = 0; i < 8; i++) {
          t[i] = state[i];
        }
      }

      // Process message (whole blocks only)
      long[] x = null;
      long[] xExd = null;
      int msgOffset = 0;
      int msgLen = inputSizefull;
      while (msgOffset < msgLen) {
        int ii;
        x = new long[68];
        xExd = new long[64];
        // Message Expansion
        for (ii = 0; ii < 16; ii++) {
          // Loads 16 big-endian words from the current 64 bytes.
          x[ii] = ((long) (msg[msgOffset] & 0xFF) << 24)
              | ((long) (msg[msgOffset + 1] & 0xFF) << 16)
              | ((long) (msg[msgOffset + 2] & 0xFF) << 8)
              | ((long) (msg[msgOffset + 3] & 0xFF));
          msgOffset += 4;
        }

        // Extends the schedule to 68 words, each built from five earlier words through permuteP1
        // and rotations. xExd then pairs word i with word i + 4 for the 64 rounds.
        for (ii = 16; ii < 68; ii++) {
          long t0 = x[ii - 16] ^ x[ii - 9]
              ^ rotateLeft(x[ii - 3], 15);
          long x3 = permuteP1(t0);
          long part2 = rotateLeft(x[ii - 13], 7L);

          x[ii] = x3 ^ part2 ^ x[ii - 6];
          x[ii] = x[ii] & 0xFFFFFFFFL;
        }
        for (ii = 0; ii < 64; ii++) {
          xExd[ii] = x[ii] ^ x[ii + 4];
          xExd[ii] = xExd[ii] & 0xFFFFFFFFL;
        }

        // Compression function
        long a, b, c, d, e, f, g, h;
        a = t[0];
        b = t[1];
        c = t[2];
        d = t[3];
        e = t[4];
        f = t[5];
        g = t[6];
        h = t[7];

        long ss1, ss2, tt1, tt2;

        for (ii = 0; ii < 16; ii++) {
          ss1 = rotateLeft(a, 12L);
          long t1 = rotateLeft(tConstantLow, ii);
          ss1 = ss1 + t1 + e;
          ss1 = rotateLeft(ss1, 7L);
          ss2 = ss1 ^ rotateLeft(a, 12L);
          tt1 = xor3(a, b, c) + d + ss2 + xExd[ii];
          tt2 = xor3Masked(e, f, g) + h + ss1 + x[ii];
          d = c;
          c = rotateLeft(b, 9L);
          b = a;
          a = tt1;
          h = g;
          g = rotateLeft(f, 19L);
          f = e;
          e = permuteP0(tt2);
        }

        for (ii = 16; ii < 64; ii++) {
          ss1 = rotateLeft(a, 12L);
          // The rotation wraps at 32, so round 40 rotates the high constant by 8 and round 32
          // leaves it unrotated.
          int rotation = ii & (32 - 1);
          long tConst = rotateLeft(tConstantHigh, rotation);
          ss1 = ss1 + e + tConst;

          ss1 = rotateLeft(ss1, 7L);
          ss2 = ss1 ^ rotateLeft(a, 12L);
          tt1 = majority(a, b, c) + d + ss2 + xExd[ii];
          tt2 = choose(e, f, g) + h + ss1 + x[ii];
          d = c;
          c = rotateLeft(b, 9L);
          b = a;
          a = tt1;
          h = g;
          g = rotateLeft(f, 19L);
          f = e;
          e = permuteP0(tt2);
        }
        // Feeds forward by XOR with the chaining value from before this block.
        t[0] = t[0] ^ a;
        t[0] = t[0] & 0xFFFFFFFFL;
        t[1] = t[1] ^ b;
        t[2] = t[2] ^ c;
        t[3] = t[3] ^ d;
        t[4] = t[4] ^ e;
        t[5] = t[5] ^ f;
        t[6] = t[6] ^ g;
        t[7] = t[7] ^ h;
        ++blockCount;

      }

      // Keeps the chaining value for the next update or for finish.
      for (i = 0; i < 8; i++) {
        savedState[i] = t[i];
      }

      return;
    }
  }

  public final void finish(final byte[] out) {
    // If update was never given any data, out is left untouched.
    if (blockCount == 0 && blockLength == 0) {
      return;
    }

    byte[] buffer = out;
    // An out shorter than 32 bytes is swapped for a local 32-byte array.
    if (buffer == null || buffer.length < 32) {
      buffer = new byte[32];
    }

    if (blockCount == 0 && blockLength != 0) {
      finalizeBlock(block, blockLength, buffer);
    } else if (blockLength == 0) {
      finalizeBlock(null, 0, buffer);
    } else {
      finalizeBlock(block, blockLength, buffer);
    }
  }

  /**
   * Builds the final one or two blocks from the pending bytes, the padding and the length. It
   * compresses them from the current chaining value and writes 32 bytes into out.
   */
  private boolean finalizeBlock(final byte in[], final int inLen,
      byte[] out) {

    if (in == null && inLen != 0) {
      return false;
    }

    // Total message length in bytes: 2 compressed blocks plus 5 pending bytes gives 2 * 64 + 5 =
    // 133.
    final int byteCount = (blockCount << 6) + inLen;

    final long t[] = new long[8];

    byte[] block = null;
    // padding is always binary 1 followed by binary 0s
    // data length is bits size
    byte padding[] = null;
    final long bits = byteCount << 3;
    byte length[] = new byte[8];

    // k counts the 0x80 byte plus the zero bytes, chosen so that inLen + k + 8 is a multiple of
    // 64. It is always at least 1, so padding[0] exists. Example: 3 pending bytes with no earlier
    // block give bits 24 and k = (448 - 24) / 8 = 53, which fills one 64-byte block. Example: 60
    // pending bytes give bits 480 and k = (512 - 480 + 448) / 8 = 60, which makes 128 bytes.
    int k = 0;
    if (bits >= 448L) {
      if (bits <= 512L) {
        k = (int) ((512L - bits + 448L) >> 3);
      } else {
        long currentBits = 0L;
        currentBits = (bits % 512L);
        if (currentBits >= 448L) {
          k = (int) ((512L - currentBits + 448L) >> 3);
        } else {
          k = (int) ((448L - currentBits) >> 3);
        }
      }
    } else {
      k = (int) ((448L - bits) >> 3);
    }

    padding = new byte[k];
    block = new byte[inLen + padding.length + 8];

    padding[0] = (byte) 0x80;

    // Appends the bit count as a 64-bit big-endian value.
    length[0] = (byte) ((bits >> 56) & 0xFF);
    length[1] = (byte) ((bits >> 48) & 0xFF);
    length[2] = (byte) ((bits >> 40) & 0xFF);
    length[3] = (byte) ((bits >> 32) & 0xFF);
    length[4] = (byte) ((bits >> 24) & 0xFF);
    length[5] = (byte) ((bits >> 16) & 0xFF);
    length[6] = (byte) ((bits >> 8) & 0xFF);
    length[7] = (byte) ((bits) & 0xFF);

    if (inLen != 0) {
      System.arraycopy(in, 0, block, 0, inLen);
    }
    System.arraycopy(padding, 0, block, inLen, padding.length);
    System.arraycopy(length, 0, block, inLen + padding.length, 8);

    // Chains from savedState once update has compressed any block.
    if (blockCount != 0) {
      for (int i = 0; i < 8; i++) {
        t[i] = savedState[i];
      }
    } else {
      for (int i = 0; i < 8; i++) {
        t[i] = state[i];
      }
    }

    // Process message
    int ii;
    int msgOffset = 0;
    int msgLen = block.length;
    long[] x = null;
    long[] xExd = null;
    // Runs once or twice, since block is 64 or 128 bytes long.
    while (msgOffset < msgLen) {
      x = new long[68];
      xExd = new long[64];

      for (ii = 0; ii < 16; ii++) {
        x[ii] = ((long) (block[msgOffset] & 0xFF) << 24)
            | ((long) (block[msgOffset + 1] & 0xFF) << 16)
            | ((long) (block[msgOffset + 2] & 0xFF) << 8)
            | ((long) (block[msgOffset + 3] & 0xFF));
        msgOffset += 4;
      }

      for (ii = 16; ii < 68; ii++) {
        long t0 = x[ii - 16] ^ x[ii - 9]
            ^ rotateLeft(x[ii - 3], 15L);
        long x3 = permuteP1(t0);
        long part2 = rotateLeft(x[ii - 13], 7L);

        x[ii] = x3 ^ part2 ^ x[ii - 6];
        x[ii] = x[ii] & 0xFFFFFFFFL;
      }

      for (ii = 0; ii < 64; ii++) {
        xExd[ii] = x[ii] ^ x[ii + 4];
      }

      // Hash compression function
      long a, b, c, d, e, f, g, h;

      a = t[0];
      b = t[1];
      c = t[2];
      d = t[3];
      e = t[4];
      f = t[5];
      g = t[6];
      h = t[7];

      long ss1, ss2, tt1, tt2;

      for (ii = 0; ii < 16; ii++) {
        ss1 = rotateLeft(a, 12L);

        ss1 = rotateLeft(ss1 + e + rotateLeft(tConstantLow, ii), 7L);
        ss2 = ss1 ^ rotateLeft(a, 12L);
        tt1 = xor3(a, b, c) + d + ss2 + xExd[ii];
        tt2 = xor3Masked(e, f, g) + h + ss1 + x[ii];
        d = c;
        c = rotateLeft(b, 9L);
        b = a;
        a = tt1;
        h = g;
        g = rotateLeft(f, 19L);
        f = e;
        e = permuteP0(tt2);
      }

      for (ii = 16; ii < 64; ii++) {
        ss1 = rotateLeft(a, 12L);

        int rotation = ii & (32 - 1);
        long tConst = rotateLeft(tConstantHigh, rotation);
        ss1 = ss1 + e + tConst;

        ss1 = rotateLeft(ss1, 7L);
        ss2 = ss1 ^ rotateLeft(a, 12L);
        tt1 = majority(a, b, c) + d + ss2 + xExd[ii];
        tt2 = choose(e, f, g) + h + ss1 + x[ii];
        d = c;
        c = rotateLeft(b, 9L);
        b = a;
        a = tt1;
        h = g;
        g = rotateLeft(f, 19L);
        f = e;
        e = permuteP0(tt2);
      }

      t[0] ^= a;
      t[1] ^= b;
      t[2] ^= c;
      t[3] ^= d;
      t[4] ^= e;
      t[5] ^= f;
      t[6] ^= g;
      t[7] ^= h;

    }
    int ii2;
    // Writes each chaining word most significant byte first: word 0 fills out[0..3] and word 7
    // fills out[28..31].
    for (ii2 = 0; ii2 < 32; ii2 += 4) {
      out[ii2] = (byte) ((t[ii2 / 4] & 0xFF000000L) >> 24);
      out[ii2 + 1] = (byte) ((t[ii2 / 4] & 0xFF0000L) >> 16);
      out[ii2 + 2] = (byte) ((t[ii2 / 4] & 0xFF00L) >> 8);
      out[ii2 + 3] = (byte) ((t[ii2 / 4] & 0xFFL));
    }

    return true;
  }

}
