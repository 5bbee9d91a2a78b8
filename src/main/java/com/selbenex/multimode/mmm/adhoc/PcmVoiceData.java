/*
 * Pairs a timestamp with a private copy of the first dataLen bytes, detaching the voice data from
 * the reused read buffer.
 */
package com.selbenex.multimode.mmm.adhoc;

public class PcmVoiceData {
  private long mTimestamp;
  private byte[] mBuffer;

  public PcmVoiceData(byte[] buffer, int dataLen, long timestamp) {
    mTimestamp = timestamp;
    mBuffer = new byte[dataLen];
    System.arraycopy(buffer, 0, mBuffer, 0, dataLen);
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  public byte[] getData() {
    return mBuffer;
  }
}
