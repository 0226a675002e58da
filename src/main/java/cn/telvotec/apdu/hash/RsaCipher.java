package cn.telvotec.apdu.hash;

/**
 * Digest of the SM2 user data (ENTL || ID || a || b || Gx || Gy || xA || yA): the user digest Z,
 * computed with SM3 (Hash256Digest).
 */
public final class RsaCipher {

  /**
   * Returns the 32-byte SM3 digest of data, with a fresh digest object per call.
   */
  public static byte[] encrypt(final byte[] data) {
    Hash256Digest sm3 = new Hash256Digest();
    sm3.reset();
    sm3.update(data);
    byte[] out = new byte[32];
    sm3.finish(out);
    return out;
  }
}
