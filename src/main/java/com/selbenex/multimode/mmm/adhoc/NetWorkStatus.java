/*
 * Holds a status type with its own copy of the first dataLen bytes, so the shared read buffer can
 * be reused.
 */
package com.selbenex.multimode.mmm.adhoc;

public class NetWorkStatus {
    private int mStatusType;
    private byte[] mBuffer;

    public NetWorkStatus(int statusType, byte[] buffer, int dataLen) {
        mStatusType = statusType;
        mBuffer = new byte[dataLen];
        System.arraycopy(buffer, 0, mBuffer, 0, dataLen);
    }

    public int getStatusType() {
        return mStatusType;
    }

    public byte[] getData() {
        return mBuffer;
    }
}
