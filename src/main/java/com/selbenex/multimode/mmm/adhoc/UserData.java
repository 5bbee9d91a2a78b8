/*
 * Splits a received IPv4 packet: the payload after the fixed 20-byte header is copied out, and the
 * source address is read from header bytes 12 to 15 as dotted text.
 */
package com.selbenex.multimode.mmm.adhoc;

public class UserData {
    private static final int IP_HEAD_LEN = 20;
    private byte[] mDataBuffer;
    private String mSrcAddr = "";

    public UserData(byte[] dataBuffer, int dataLen) {
        // dataLen must be at least 20; a shorter length gives a negative size, and the allocation
        // throws NegativeArraySizeException.
        int vdLen = dataLen - IP_HEAD_LEN;
        mDataBuffer = new byte[vdLen];
        System.arraycopy(dataBuffer, IP_HEAD_LEN, mDataBuffer, 0, vdLen);
        mSrcAddr = parseSrcAddr(dataBuffer);
    }

    private String parseSrcAddr(byte[] dataBuffer) {
        int[] srcAddrInt = new int[4];
        // Adding 256 to a negative byte gives 0..255, e.g. byte -64 becomes 192.
        for (int i = 0; i < 4; i++) {//byte转int，将负数转换为补码
            if (dataBuffer[i + 12] < 0) {
                srcAddrInt[i] = dataBuffer[i + 12] + 256;
            } else {
                srcAddrInt[i] = dataBuffer[i + 12];
            }
        }
        StringBuilder srcAddr = new StringBuilder();
        srcAddr.append(String.valueOf(srcAddrInt[0])).append(".");
        srcAddr.append(String.valueOf(srcAddrInt[1])).append(".");
        srcAddr.append(String.valueOf(srcAddrInt[2])).append(".");
        srcAddr.append(String.valueOf(srcAddrInt[3]));
        return srcAddr.toString();
    }

    public byte[] getData() {
        return mDataBuffer;
    }

    public String getSrcAddr() {
        return mSrcAddr;
    }
}
