/*
 * Provides static conversions between byte arrays, Byte lists, hex text and integers. intToBytes
 * and bytesToIntLittle use little-endian order, while intToList, bytesToIntBig and bytesToShort
 * use big-endian order, so callers must pair matching methods. For null input, bytesToHex and
 * bytesToHexN return an empty string and bytesToList returns null.
 */
package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Locale;

public final class ByteUtils {
  private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  /**
   * Emits two uppercase hex digits for each of the first N bytes: {0x1F, 0xA0} with N = 1 gives
   * "1F".
   */
  public static String bytesToHexN(final byte[] src, final int N) {
    if (src == null || src.length <= 0) {
      return "";
    }
    int count = 0;
    byte[] out = new byte[N * 2];
    int outIndex = 0;
    for (byte b : src) {
      if (count >= N) {
        break;
      }
      count++;
      int bb = (b & 0xff);
      out[outIndex++] = HEX_DIGITS[bb >>> 4];
      out[outIndex++] = HEX_DIGITS[bb & 0xF];
    }
    return new String(out);
  }

  public static String bytesToHex(final byte[] src) {
    if (src != null && src.length > 0) {
      return bytesToHexN(src, src.length);
    } else {
      return "";
    }
  }

  /**
   * Stores the least significant byte first: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}.
   */
  public static byte[] intToBytes(final int aValue) {
    int value = aValue;
    byte[] src = new byte[4];
    for (int i = 0; i < 4; i++) {
      src[i] = new Integer(value & 0xFF).byteValue();
      value >>= 8;
    }
    return src;
  }

  /**
   * Shifts byte i left by 8 * i, so {0x04, 0x03, 0x02, 0x01} gives back 0x01020304.
   */
  public static int bytesToIntLittle(final byte[] b) {
    if (b == null) {
      throw new IllegalArgumentException("parameter b is null");
    }
    int value = 0;
    for (int i = 0; i < b.length; i++) {
      int shift = i << 3;
      value |= ((b[i] & 0xff) << shift);
    }
    return value;
  }

  /**
   * Reads only src[0] and src[1] as an unsigned big-endian value: {0x12, 0x34} gives 0x1234 and
   * {0xFF, 0xFF} gives 65535.
   */
  public static int bytesToIntBig(final byte[] src) {
    int value;
    value = ((src[1] < 0 ? src[1] + 256 : src[1])) << (1 - 1) * 8;
    value = value + (((src[0] < 0 ? src[0] + 256 : src[0])) << ((1 - 0) * 8));
    return value;
  }

  /**
   * Reads the same two bytes as bytesToIntBig but casts the result to short, so {0xFF, 0xFF} gives
   * -1.
   */
  public static short bytesToShort(final byte[] src) {
    return (short) (src[1] & 0xFF | (src[0] & 0xFF) << 8);
  }

  public static ArrayList<Byte> bytesToList(final byte[] src) {
    if (src == null) {
      return null;
    }
    ArrayList<Byte> result = new ArrayList<Byte>();
    for (int i = 0; i < src.length; i++) {
      result.add(src[i]);
    }
    return result;
  }

  /**
   * A null element leaves a zero byte in its slot.
   */
  public static byte[] listToBytes(final ArrayList<Byte> list) {
    byte[] bytes = new byte[list.size()];
    int i = 0;
    int size = list.size();
    for (i = 0; i < size; i++) {
      Byte element;
      element = list.get(i);
      if (element != null) {
        bytes[i] = element;
      }
    }
    return bytes;
  }

  /**
   * Upper-cases the text, then decodes two characters per byte, so "0a1B" gives {0x0A, 0x1B}. A
   * trailing odd character is ignored.
   */
  public static byte[] hexToBytes(final String hexString) {
    String hex = "0123456789ABCDEF";
    char[] hexCharArray = hexString.toUpperCase(Locale.US).toCharArray();
    byte[] data = new byte[hexCharArray.length / 2];
    for (int i = 0; i < data.length; i++) {
      data[i] = (byte) (hex.indexOf(hexCharArray[i * 2]) * 16
          + hex.indexOf(hexCharArray[i * 2 + 1]));
    }
    return data;
  }

  // Always reverses the first two bytes; the size argument is not used.
  public static ArrayList<Byte> shortBytesToList(final byte[] data,
      final int size) {
    ArrayList<Byte> theArrayList = new ArrayList<Byte>();
    byte[] aData = new byte[2];
    for (int i = 0; i < 2; i++) {
      aData[1 - i] = data[i];
    }
    for (int i = 0; i < 2; i++) {
      theArrayList.add(new Byte(aData[i]));
    }
    return theArrayList;
  }

  /**
   * Writes the low size bytes of value, most significant first: 0x1234 with size 3 gives {0x00,
   * 0x12, 0x34}.
   */
  public static ArrayList<Byte> intToList(final int value, int size) {
    ArrayList<Byte> result = new ArrayList<Byte>();
    for (int i = 0; i < size; i++) {
      result.add((byte) (value >> (8 * (size - i - 1))));
    }
    return result;
  }

  /**
   * Compares at most the shorter array length and the given length; a zero or negative length
   * returns true.
   */
  public static boolean prefixEquals(final byte[] match, final byte[] input,
      int length) {
    // Example: match {1, 2, 3}, input {1, 2} and length 5 compare two bytes and return true.
    boolean result = true;
    int shorterLength = match.length >= input.length ? input.length : match.length;
    int compareLength = length >= shorterLength ? shorterLength : length;
    for (int i = 0; i < compareLength; i++) {
      if (match[i] != input[i]) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * An empty string returns true; Character.isDigit also accepts non-ASCII digit characters.
   */
  public static boolean isDigits(final String s) {
    boolean result = true;
    for (int index = 0; index < s.length(); index++) {
      if (!Character.isDigit(s.charAt(index))) {
        result = false;
        break;
      }
    }
    return result;
  }

  /**
   * The index of the first occurrence of tag in hex text that starts at a byte boundary, or -1.
   */
  public static int hexIndexOf(final String hex, final String tag) {
    int index = hex.indexOf(tag);
    // Skips hits at odd character positions, which would straddle two bytes. A miss gives -1,
    // whose remainder is -1, so the loop ends. For "0ABC" and tag "AB", the hit at 1 is skipped
    // and the result is -1.
    while (index % 2 == 1) {
      index = hex.indexOf(tag, index + 1);
    }
    return index;
  }
}
