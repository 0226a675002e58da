/*
 * Assembles command bytes in one byte array: four header bytes (CLA, INS, P1, P2), then data
 * bytes, written from a start offset of 2 for EID_TF, which leaves two leading zero bytes, or 0
 * for EID_SMART_CARD. The list-taking entry points copy their lists into arrays and hand off to
 * buildCommandBytes, buildCommandWithLe or buildCommandData. Each of those writes in place and
 * then trims the array to the exact command length. Because of that trim, a later build on the
 * same instance must fit in the previous command's length.
 */
package cn.telvotec.apdu;

import java.util.ArrayList;
import java.util.Arrays;

public final class ApduBuilder {
  /**
   * Capacity comes from the constructor; after each build its length equals the last command's
   * length.
   */
  private byte[] buffer;
  private long bufferSize;
  private int offset;

  public enum CardType {
    EID_TF, EID_SMART_CARD;

    /**
     * Hands back a separate array on each call, so one caller's edits do not reach another caller.
     */
    public static CardType[] copyOfValues() {
      return values().clone();
    }
  };

  public ApduBuilder(final long aSize) {
    this(aSize, CardType.EID_SMART_CARD);
  }

  public ApduBuilder(final long aSize, final CardType aType) {
    bufferSize = aSize;
    switch (aType) {
      case EID_TF:
        offset = 2;
        break;
      case EID_SMART_CARD:
        offset = 0;
        break;
      default:
        break;
    }
    // The size is narrowed to int. It must cover offset + 4 + every data byte, plus 1 for the Le
    // variant, or the writes in the build methods throw ArrayIndexOutOfBoundsException.
    buffer = new byte[(int) bufferSize];
    Arrays.fill(buffer, (byte) 0);
  }

  /**
   * Takes CLA, INS, P1 and P2 from the first four bytes of theCommand, then appends the initial
   * data followed by the update data.
   */
  public final void buildFromHeader(byte[] theCommand,
      ArrayList<Byte> theInitialData, ArrayList<Byte> theUpdateData) {
    buildCommand(theCommand[0], theCommand[1], theCommand[2], theCommand[3],
        theInitialData, theUpdateData);
  }

  public final void buildFromHeaderWithLe(byte[] theCommand,
      ArrayList<Byte> theInitialData, ArrayList<Byte> theUpdateData, byte Le) {
    buildCommandListWithLe(theCommand[0], theCommand[1], theCommand[2],
        theCommand[3], theInitialData, theUpdateData, (byte) 0);
  }

  public final void buildCommand(byte cls, byte ins, byte p1, byte p2,
      ArrayList<Byte> initialData, ArrayList<Byte> updateData) {
    byte[] initial = new byte[initialData.size()];
    for (int i = 0; i < initialData.size(); i++) {
      initial[i] = initialData.get(i);
    }
    buildCommandWithList(cls, ins, p1, p2, initial, updateData);
  }

  public final void buildCommandListWithLe(byte cls, byte ins, byte p1, byte p2,
      ArrayList<Byte> initialList, ArrayList<Byte> updateList, byte le) {
    byte[] initial = new byte[initialList.size()];
    for (int i = 0; i < initialList.size(); i++) {
      initial[i] = initialList.get(i);
    }
    buildCommandWithLe(cls, ins, p1, p2, initial, updateList, le);
  }

  public final void buildCommandWithLe(byte cls, byte ins, byte p1, byte p2,
      byte[] initialBuffer, ArrayList<Byte> updateBuffer, byte le) {
    buffer[0 + offset] = cls;
    buffer[1 + offset] = ins;
    buffer[2 + offset] = p1;
    buffer[3 + offset] = p2;
    for (int i = 0; i < initialBuffer.length; i++) {
      buffer[i + 4 + offset] = initialBuffer[i];
    }
    for (int i = 0; i < updateBuffer.size(); i++) {
      buffer[i + 4 + initialBuffer.length + offset] = updateBuffer.get(i);
    }
    // Example: offset 0 with 2 initial and 3 update bytes gives newLen 2 + 3 + 4 + 0 + 1 = 10.
    // copyOf trims or zero-pads to that length, and le lands at index 9.
    int newLen = initialBuffer.length + updateBuffer.size() + 4 + offset + 1;
    buffer = Arrays.copyOf(buffer, newLen);
    buffer[newLen - 1] = le;
  }

  public final void buildCommandWithList(byte cls, byte ins, byte p1, byte p2,
      byte[] initialBuffer, ArrayList<Byte> updateBuffer) {
    byte[] buf = new byte[updateBuffer.size()];
    for (int i = 0; i < updateBuffer.size(); i++) {
      buf[i] = updateBuffer.get(i);
    }
    buildCommandBytes(cls, ins, p1, p2, initialBuffer, buf);
  }

  /**
   * Same layout as buildCommandBytes, but with one data array and nothing after it.
   */
  public final void buildCommandData(byte cls, byte ins, byte p1, byte p2,
      byte[] completeBuffer) {
    buffer[0 + offset] = cls;
    buffer[1 + offset] = ins;
    buffer[2 + offset] = p1;
    buffer[3 + offset] = p2;
    for (int i = 0; i < completeBuffer.length; i++) {
      buffer[i + 4 + offset] = completeBuffer[i];
    }
    int newLen = completeBuffer.length + 4 + offset;
    buffer = Arrays.copyOf(buffer, newLen);
  }

  /**
   * Copies the list into an array so setBuffer can take it.
   */
  public final void setDataList(ArrayList<Byte> dataList) {
    byte[] buf = new byte[dataList.size()];
    for (int i = 0; i < dataList.size(); i++) {
      buf[i] = dataList.get(i);
    }
    setBuffer(buf);
  }

  /**
   * Writes dataBuffer after the header and the second array directly after it. With offset 2, 3
   * data bytes and 1 trailing byte, the command is 2 + 4 + 3 + 1 = 10 bytes long.
   */
  public final void buildCommandBytes(byte cls, byte ins, byte p1, byte p2,
      byte[] dataBuffer, byte[] Le) {
    buffer[0 + offset] = cls;
    buffer[1 + offset] = ins;
    buffer[2 + offset] = p1;
    buffer[3 + offset] = p2;
    for (int i = 0; i < dataBuffer.length; i++) {
      buffer[i + 4 + offset] = dataBuffer[i];
    }
    for (int i = 0; i < Le.length; i++) {
      buffer[i + 4 + dataBuffer.length + offset] = Le[i];
    }
    int newLen = dataBuffer.length + 4 + offset + Le.length;
    buffer = Arrays.copyOf(buffer, newLen);
  }

  /**
   * Replaces the whole array with a copy, with no header or offset applied; the next build writes
   * into this copy.
   */
  public final void setBuffer(final byte[] aBuffer) {
    buffer = Arrays.copyOf(aBuffer, aBuffer.length);
  }

  /**
   * Returns the internal array itself. The next build writes its header and data into this array
   * before swapping in a trimmed copy.
   */
  public final byte[] getBuffer() {
    return buffer;
  }

}
