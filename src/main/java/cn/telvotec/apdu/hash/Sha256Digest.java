/*
 * Wraps a platform MessageDigest looked up by the name SHA256. Until init succeeds, update ignores
 * its input and finish returns null. init returns false when no provider offers that name. finish
 * returns the digest and resets the MessageDigest for further use.
 */
package cn.telvotec.apdu.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Sha256Digest {
  private MessageDigest digest = null;

  public Sha256Digest() {
    digest = null;
  }

  /**
   * Each call starts a fresh digest; data pending from an unfinished hash is dropped.
   */
  public final boolean init() {
    boolean resultCode = true;
    try {
      digest = MessageDigest.getInstance("SHA256");
    } catch (NoSuchAlgorithmException exception) {
      resultCode = false;
    }
    return resultCode;
  }

  public final void update(byte[] msg) {
    if (digest != null) {
      digest.update(msg);
    }
  }

  public final byte[] finish() {
    if (digest != null) {
      return digest.digest();
    } else {
      return null;
    }
  }

}
