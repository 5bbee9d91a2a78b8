/*
 * Wraps a native ad hoc radio library as a process-wide singleton. Outbound, it sends user data,
 * voice, parameters and position text down to the device. User data sent to a given address is
 * first wrapped in a minimal IPv4 header built from the address set by tellLocalIpAddr. Inbound,
 * each report method reads into a shared fixed buffer under its own lock, copies the bytes into a
 * UserData, NetWorkStatus or PcmVoiceData object and posts it to a Handler, which calls every
 * registered listener of that kind. Network status is also rebroadcast as an Intent, and two
 * status types are parsed into address lists first.
 */
package com.selbenex.multimode.mmm.adhoc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selbenex.multimode.model.ManagerModel;

import java.util.ArrayList;
import java.util.List;

public class AdHocManager extends ManagerModel {
    /**
     * Values passed to initNative by openAdHocDevice; mNetType starts as NET_TYPE_ADHOC.
     */
    public static final int NET_TYPE_ADHOC = 1;
    public static final int NET_TYPE_173 = 2;

    /**
     * Capacity of each shared read buffer; each native read is given the buffer's length as its
     * size, so one read delivers at most 8192 bytes.
     */
    private static final int USER_DATA_MAX_LEN = 8192;
    private static final int NETWORK_STATUS_MAX_LEN = 8192;
    private static final int PCM_VOICE_MAX_LEN = 8192;

    /**
     * Action and extra keys of the status broadcasts; EXTRA_STATUS_BUFFER carries raw bytes for
     * most status types, while type 789 sends the IP-to-MAC list instead.
     */
    public static final String BROADCAST_ACTION = "com.selbenex.multimode.mmm.adhocstatus";
    public static final String EXTRA_STATUS_TYPE = "adhoc.status.type";
    public static final String EXTRA_STATUS_BUFFER = "adhoc.status.buffer";
    public static final String EXTRA_STATUS_IP_MAP_MAC_LIST = "adhoc.status.IpMapMac.list";

    private static final String TAG = "AdHoc";
    /**
     * Message codes that route a posted object in mAdHocHandler to the matching listener list.
     */
    private static final int HANDLER_USER_DATA_RECEIVED = 1;
    private static final int HANDLER_NETWORK_STATUS_RECEIVED = 2;
    private static final int HANDLER_PCM_VOICE_RECEIVED = 3;

    /**
     * Volatile so that the double-checked locking in instance publishes a fully constructed
     * object.
     */
    private static volatile AdHocManager mAdHocManager;
    private Context mContext = null;
    /**
     * Updated only after setEnabledNative succeeds, so it reflects the last accepted state, not
     * the last request.
     */
    private boolean mIsModemEnabled = false;
    private int mNetType = NET_TYPE_ADHOC;

    private List<DataRecvListener> mListDataRecvListener = new ArrayList<DataRecvListener>();
    private List<NetWorkStatusListener> mListNetWorkStatusListener = new ArrayList<NetWorkStatusListener>();
    private List<PcmVoiceListener> mListPcmVoiceListener = new ArrayList<PcmVoiceListener>();

    /**
     * Reused for every read; the report methods copy out the valid bytes before releasing the
     * lock, so the next read may overwrite them.
     */
    private byte[] mUserDataBuffer = new byte[USER_DATA_MAX_LEN];
    private byte[] mNetWorkStatusBuffer = new byte[NETWORK_STATUS_MAX_LEN];
    private byte[] mPcmVoiceBuffer = new byte[PCM_VOICE_MAX_LEN];

    /**
     * One lock per buffer, so reads of different kinds do not block each other.
     */
    private final Object mUserDataReadLock = new Object();
    private final Object mNetStatusReadLock = new Object();
    private final Object mPcmVoiceReadLock = new Object();

    /**
     * Source address for ipPack; it must hold four dot-separated numbers before addressed sends
     * can succeed.
     */
    private String mLocalIpAddr = "";

    private native int initNative(int flag);

    /**
     * Loads the native library before any native method can be called; the context is kept for
     * sending broadcasts.
     */
    private AdHocManager(Context context) {
        Log.d(TAG, "AdHocManager:Create, v1.3");
        System.loadLibrary("adhoc.zx242");
        Log.d(TAG, "loadLibrary:adhoc.zx242");
        mContext = context;
    }

    /**
     * Passes the current net type to the native init, so setNetType must come before this call to
     * take effect.
     */
    public int openAdHocDevice() {
        return initNative(mNetType);
    }

    public int getNetType() {
        return mNetType;
    }

    public void setNetType(int netType) {
        mNetType = netType;
    }

    /**
     * The context of the first call is the one kept; later arguments are ignored once the instance
     * exists.
     */
    public static AdHocManager instance(Context context) {
        if (mAdHocManager == null) {
            synchronized (AdHocManager.class) {
                if (mAdHocManager == null) {
                    mAdHocManager = new AdHocManager(context);
                }
            }
        }

        return mAdHocManager;
    }

    private native int setEnabledNative(boolean isOn);

    private native int sendUserDataNative(byte[] buffer);

    private native int sendDataSlipPtlNative(byte[] buffer);

    private native int setPttStateNative(byte[] buffer);

    private native int sendBDMsg2AdHocNative(String gga);

    private native int sendExtraDataNative(int type, byte[] data);

    private native int readUserDataNative(byte[] buffer,
                                          int size);

    private native int readNetWorkStatusNative(byte[] buffer,
                                               int size);

    private native int readPcmVoiceNative(byte[] buffer,
                                          int size);

    private native int setEthernetIPNative(String ethernetIP);
    private native String getEthernetIPNative();

    /**
     * Parameters go through the same native send path as setParameters.
     */
    @Override
    public void init(byte[] paras) {
        setParameters(paras);
    }

    /**
     * Only a non-negative native result changes mIsModemEnabled; on failure the old state stays.
     */
    @Override
    public void setEnabled(boolean isOn) {
        mTestBool = isOn;
        if (setEnabledNative(isOn) >= 0) {
            mIsModemEnabled = isOn;
        }
    }

    @Override
    public boolean isEnabled() {
        return mIsModemEnabled;
    }

    /**
     * Availability is reported as the same value as the enabled flag.
     */
    @Override
    public boolean isNetWorkAvailable() {
        mTestBool = true;
        return isEnabled();
    }

    @Override
    public int sendData(byte[] buffer) {
        return sendUserDataNative(buffer);
    }

    /**
     * Returns -1 without sending when ipPack cannot build a header, otherwise the native result.
     */
    @Override
    public int sendData(String desAddr, byte[] buffer) {
        byte[] ipPackage = ipPack(desAddr, buffer);
        if (null == ipPackage) {
            return -1;
        } else {
            return sendUserDataNative(ipPackage);
        }
    }

    public void tellLocalIpAddr(String ipAddr) {
        mLocalIpAddr = ipAddr;
    }

    /**
     * Builds a 20-byte IPv4 header in front of data. Byte 0 holds version 4 and a header length of
     * 5 words, bytes 2 and 3 the total length big-endian, bytes 12 to 15 the source address and
     * bytes 16 to 19 the destination; other header bytes stay 0. Returns null unless both
     * addresses split into exactly four parts; a part that is not a number makes parseInt throw
     * NumberFormatException.
     */
    private byte[] ipPack(String desAddr, byte[] data) {
        byte ipVer = 4;
        byte ipDwordNum = 5;
        int ipHeadLen = ipDwordNum * 4;// ip报头长度
        int ipPkLen = ipHeadLen + data.length;// ip包长度

        int[] ipPkHeadInt = new int[ipHeadLen];
        byte[] ipPackageByte = new byte[ipPkLen];

        ipPkHeadInt[0] = ipVer;
        // 4 shifted left four bits and ORed with 5 gives 0x45, i.e. 69.
        ipPkHeadInt[0] = (ipPkHeadInt[0] << 4) | ipDwordNum;
        ipPkHeadInt[1] = 0;// tos网络服务参数
        // Example: 10 bytes of data give a total length of 30, so byte 2 is 0 and byte 3 is 30.
        ipPkHeadInt[2] = (ipPkLen >> 8) & 0xff;// ip包长度，其中ipPkHeadInt[2]为高8位、ipPkHeadInt[3]为低8位
        ipPkHeadInt[3] = ipPkLen & 0xff;
        ipPkHeadInt[4] = 0;// 标识
        ipPkHeadInt[5] = 0;
        ipPkHeadInt[6] = 0;// 标志位和片偏移
        ipPkHeadInt[7] = 0;
        ipPkHeadInt[8] = 0;// 生存时间
        ipPkHeadInt[9] = 0;// 高层协议
        ipPkHeadInt[10] = 0;// 头部校验
        ipPkHeadInt[11] = 0;
        String[] srcAddrStBt = mLocalIpAddr.split("\\.");
        String[] desAddrStBt = desAddr.split("\\.");
        if ((4 == srcAddrStBt.length) && (4 == desAddrStBt.length)) {
            ipPkHeadInt[12] = Integer.parseInt(srcAddrStBt[0]);// 源地址
            ipPkHeadInt[13] = Integer.parseInt(srcAddrStBt[1]);
            ipPkHeadInt[14] = Integer.parseInt(srcAddrStBt[2]);
            ipPkHeadInt[15] = Integer.parseInt(srcAddrStBt[3]);
            ipPkHeadInt[16] = Integer.parseInt(desAddrStBt[0]);// 目的地址
            ipPkHeadInt[17] = Integer.parseInt(desAddrStBt[1]);
            ipPkHeadInt[18] = Integer.parseInt(desAddrStBt[2]);
            ipPkHeadInt[19] = Integer.parseInt(desAddrStBt[3]);

            // Values above 127 wrap to negative bytes, e.g. address part 192 is stored as -64,
            // which has the same bit pattern 0xC0.
            for (int i = 0; i < ipHeadLen; i++) { // int转byte，若大于127则存储其补码
                if (ipPkHeadInt[i] > 127) {
                    ipPackageByte[i] = (byte) (ipPkHeadInt[i] - 256);
                } else {
                    ipPackageByte[i] = (byte) ipPkHeadInt[i];
                }
            }
            // The payload follows the header unchanged at offset 20.
            System.arraycopy(data, 0, ipPackageByte, ipHeadLen, data.length);

            return ipPackageByte;
        }
        return null;
    }

    /**
     * Query, voice and parameter sends all share sendDataSlipPtlNative; here the native result is
     * discarded.
     */
    @Override
    public void queryNetWorkStatus(byte[] buffer) {
        sendDataSlipPtlNative(buffer);
    }

    public int sendPcmVoice(byte[] buffer) {
        return sendDataSlipPtlNative(buffer);
    }

    public void setParameters(byte[] paras) {
        sendDataSlipPtlNative(paras);
    }

    public void setPttState(byte[] paras) {
        setPttStateNative(paras);
    }

    public void sendBDMsg2AdHoc(String gga) {
        sendBDMsg2AdHocNative(gga);
    }

    public void sendExtraData(int type, byte[] data) {
        sendExtraDataNative(type, data);
    }

    /**
     * Compares by reference, so the same listener object is added once; equal but distinct objects
     * are both kept.
     */
    @Override
    public void addDataRecvListener(DataRecvListener l) {
        int lenList = mListDataRecvListener.size();
        for (int i = 0; i < lenList; i++) {
            if (mListDataRecvListener.get(i) == l) {
                return;
            }
        }
        mListDataRecvListener.add(l);
    }

    @Override
    public void addNetWorkStatusListener(NetWorkStatusListener l) {
        int lenList = mListNetWorkStatusListener.size();
        for (int i = 0; i < lenList; i++) {
            if (mListNetWorkStatusListener.get(i) == l) {
                return;
            }
        }
        mListNetWorkStatusListener.add(l);
    }

    @Override
    public void addPcmVoiceListener(PcmVoiceListener l) {
        int lenList = mListPcmVoiceListener.size();
        for (int i = 0; i < lenList; i++) {
            if (mListPcmVoiceListener.get(i) == l) {
                return;
            }
        }
        mListPcmVoiceListener.add(l);
    }

    /**
     * Reads and builds UserData inside the lock, since UserData copies the payload out of the
     * shared buffer; the timestamp is not used here. The object then goes to the handler, so
     * listeners run on its thread, not the caller's.
     */
    private void reportUserData(long timeStamp) {
        int length = 0;
        UserData userData = null;
        Message msg = null;

        synchronized (mUserDataReadLock) {
            length = readUserDataNative(mUserDataBuffer, mUserDataBuffer.length);
            userData = new UserData(mUserDataBuffer, length);
        }

        msg = new Message();
        msg.obj = userData;
        msg.what = HANDLER_USER_DATA_RECEIVED;
        mAdHocHandler.sendMessage(msg);
    }

    /**
     * Same pattern as reportUserData; statusType travels with the copied bytes.
     */
    private void reportNetWorkStatus(int statusType) {
        int length = 0;
        NetWorkStatus netWorkStatus = null;
        Message msg = null;

        synchronized (mNetStatusReadLock) {
            length = readNetWorkStatusNative(mNetWorkStatusBuffer, mNetWorkStatusBuffer.length);
            netWorkStatus = new NetWorkStatus(statusType, mNetWorkStatusBuffer, length);
        }

        msg = new Message();
        msg.obj = netWorkStatus;
        msg.what = HANDLER_NETWORK_STATUS_RECEIVED;
        mAdHocHandler.sendMessage(msg);
    }

    /**
     * Same pattern, with timeStamp kept in the PcmVoiceData for the listener.
     */
    private void reportPcmVoice(long timeStamp) {
        int length = 0;
        PcmVoiceData pcmVoiceData = null;
        Message msg = null;

        synchronized (mPcmVoiceReadLock) {
            length = readPcmVoiceNative(mPcmVoiceBuffer, mPcmVoiceBuffer.length);
            pcmVoiceData = new PcmVoiceData(mPcmVoiceBuffer, length, timeStamp);
        }

        msg = new Message();
        msg.obj = pcmVoiceData;
        msg.what = HANDLER_PCM_VOICE_RECEIVED;
        mAdHocHandler.sendMessage(msg);
    }

    /**
     * Built with no explicit Looper, so it binds to the Looper of the thread that first creates
     * the instance, and all listener callbacks run there.
     */
    private final Handler mAdHocHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (HANDLER_USER_DATA_RECEIVED == msg.what) {
                UserData userData = (UserData) msg.obj;
                int lenList = mListDataRecvListener.size();
                for (int i = 0; i < lenList; i++) {
                    mListDataRecvListener.get(i).onDataReceived(userData.getSrcAddr(), userData.getData());
                }
            } else if (HANDLER_NETWORK_STATUS_RECEIVED == msg.what) {
                NetWorkStatus netWorkStatus = (NetWorkStatus) msg.obj;
                int lenList = mListNetWorkStatusListener.size();
                for (int i = 0; i < lenList; i++) {
                    mListNetWorkStatusListener.get(i).onNetWorkStatusReceived(
                            netWorkStatus.getStatusType(), netWorkStatus.getData());
                }

                // Broadcasts only after the listeners have seen the status.
                sendNetWorkStatusBroadcast(netWorkStatus);
            } else if (HANDLER_PCM_VOICE_RECEIVED == msg.what) {
                PcmVoiceData pcmVoiceData = (PcmVoiceData) msg.obj;
                int lenList = mListPcmVoiceListener.size();
                for (int i = 0; i < lenList; i++) {
                    mListPcmVoiceListener.get(i).onPcmVoiceReceived(pcmVoiceData.getData(), pcmVoiceData.getTimestamp());
                }
            }

            msg = null;
        }
    };

    /**
     * Status types 789 and 790 are parsed into address lists; every other type is broadcast as raw
     * bytes with its type.
     */
    private void sendNetWorkStatusBroadcast(NetWorkStatus netWorkStatus) {
        if (!checkObjectNotNull(mContext)) {
            Log.e(TAG, "Context is not initialized!");
            return;
        }

        Log.d(TAG, "sendNetWorkStatusBroadcast!");

        int statusType = netWorkStatus.getStatusType();
        if ((789 == statusType) || (790 == statusType)) {
            byte[] dataBuf = netWorkStatus.getData();
            int dataLen = netWorkStatus.getData().length;
            short[] dataBufShort = new short[dataLen];

            // Makes each byte unsigned 0..255, e.g. -1 becomes 255, so the later shifts and dotted
            // text are never negative.
            for (int i = 0; i < dataLen; i++) {//byte转short，若小于0则存储其正数补码
                if (dataBuf[i] < 0) {
                    dataBufShort[i] = (short) (dataBuf[i] + 256);
                } else {
                    dataBufShort[i] = dataBuf[i];
                }
            }

            if (789 == statusType) {
                sendBroadcastOfIpMapMac(statusType, dataBufShort);
            } else if (790 == statusType) {
                sendBroadcastOfGroupPlanTable(statusType, dataBufShort);
            }

            return;
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra(EXTRA_STATUS_BUFFER, netWorkStatus.getData());
        intent.putExtra(EXTRA_STATUS_TYPE, netWorkStatus.getStatusType());
        mContext.sendBroadcast(intent);
    }

    /**
     * Layout: two leading values are skipped, then come 6-value records, each a 2-value MAC and a
     * 4-value IP. The length must exceed 2 and leave a multiple of 6; otherwise it logs and
     * returns without broadcasting.
     */
    private void sendBroadcastOfIpMapMac(int statusType, short[] dataBufShort) {
        int dataLen = dataBufShort.length;
        if (dataLen <= 2) {
            Log.e(TAG, "data Error - POS.1 !");
            return;
        } else if (((dataLen - 2) % 6) != 0) {
            Log.e(TAG, "data Error - POS.2 !");
            return;
        }

        ArrayList<String> ipMapMacList = new ArrayList<String>();
        ipMapMacList.clear();
        int n = (dataLen - 2) / 6;
        for (int i = 0; i < n; i++) {
            int macInt = dataBufShort[2 + 6 * i];      //const: IpMapMac = 6n + 2
            macInt = macInt << 8 | dataBufShort[3 + 6 * i];
            String macStr = String.valueOf(macInt);
            StringBuilder sbIp = new StringBuilder();
            sbIp.append(String.valueOf(dataBufShort[4 + 6 * i])).append(".");
            sbIp.append(String.valueOf(dataBufShort[5 + 6 * i])).append(".");
            sbIp.append(String.valueOf(dataBufShort[6 + 6 * i])).append(".");
            sbIp.append(String.valueOf(dataBufShort[7 + 6 * i]));
            ipMapMacList.add(macStr);
            ipMapMacList.add(sbIp.toString());
        }
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra(EXTRA_STATUS_TYPE, statusType);
        intent.putStringArrayListExtra(EXTRA_STATUS_IP_MAP_MAC_LIST, ipMapMacList);
        mContext.sendBroadcast(intent);
    }

    /**
     * Layout: value 0 is the group count; each group holds 4 IP values, 2 MAC values, a member
     * count m, then m member MACs of 2 values each. If any length check fails, it logs and returns
     * with nothing broadcast.
     */
    private void sendBroadcastOfGroupPlanTable(int statusType, short[] dataBufShort) {
        int dataLen = dataBufShort.length;
        if (dataLen < 8) {
            Log.e(TAG, "data Error - POS.3 !");
            return;
        }
        int groupNum = dataBufShort[0];             //const: 组数 = dataBufShort[0]
        if (groupNum < 1) {
            Log.e(TAG, "data Error - POS.4 !");
            return;
        }
        String[] ipAddr = new String[groupNum];
        String[] macAddr = new String[groupNum];
        ArrayList<String> memMacAddrList = new ArrayList<String>();
        int index = 0;
        int macTemp = 0;
        int memNumTotal = 0;
        int[] memberNum = new int[groupNum];
        StringBuilder sbIp = new StringBuilder();
        sbIp.append(String.valueOf(dataBufShort[1])).append(".");  //const: ipAddr = dataBufShort[1-4]
        sbIp.append(String.valueOf(dataBufShort[2])).append(".");
        sbIp.append(String.valueOf(dataBufShort[3])).append(".");
        sbIp.append(String.valueOf(dataBufShort[4]));
        macTemp = dataBufShort[5];                        //const: macAddr = dataBufShort[5-6]
        macTemp = (macTemp << 8) | dataBufShort[6];
        ipAddr[0] = sbIp.toString();
        macAddr[0] = String.valueOf(macTemp);
        memberNum[0] = dataBufShort[7];          //const: 人数 = dataBufShort[7]
        memNumTotal = memberNum[0];
        // The first group with m members ends at 8 + 2m; a larger m than the data allows aborts.
        if (8 + 2 * memberNum[0] > dataLen) {
            Log.e(TAG, "data Error - POS.5 !");
            return;
        }
        StringBuilder sbMemMacAddr = new StringBuilder();  //const: memMacAddr = dataBufShort[8+2n - (9+2n)]
        for (int n = 0; n < memberNum[0]; n++) {
            int memMacAddrTemp = dataBufShort[8 + 2 * n];
            memMacAddrTemp = (memMacAddrTemp << 8) | dataBufShort[8 + 2 * n + 1];
            // Each member value is followed by a comma, so one member gives e.g. "4660," and no
            // members give an empty string.
            sbMemMacAddr.append(String.valueOf(memMacAddrTemp)).append(",");
        }
        memMacAddrList.add(sbMemMacAddr.toString());
        for (int i = 1; i < groupNum; i++) {
            // Group i starts after the count, i fixed 7-value blocks and 2 values per member so
            // far; with groupNum 2 and 1 member in group 0, group 1 starts at 2*1 + 7 + 1 = 10.
            index = memNumTotal * 2 + 7 * i + 1;
            if (index + 7 > dataLen) {
                Log.e(TAG, "data Error - POS.6 !");
                return;
            }
            StringBuilder sbIpAddr = new StringBuilder();  //const: ipAddr = dataBufShort[index+0 - index+3]
            sbIpAddr.append(String.valueOf(dataBufShort[index])).append(".");
            sbIpAddr.append(String.valueOf(dataBufShort[index + 1])).append(".");
            sbIpAddr.append(String.valueOf(dataBufShort[index + 2])).append(".");
            sbIpAddr.append(String.valueOf(dataBufShort[index + 3]));
            macTemp = dataBufShort[index + 4];             //const: macAddr = dataBufShort[index+4 - index+5]
            macTemp = (macTemp << 8) | dataBufShort[index + 5];
            ipAddr[i] = sbIpAddr.toString();
            macAddr[i] = String.valueOf(macTemp);
            memberNum[i] = dataBufShort[index + 6];   //const: 人数 = dataBufShort[index+6]
            if (index + 7 + 2 * memberNum[i] > dataLen) {
                Log.e(TAG, "data Error - POS.7 !");
                return;
            }
            sbMemMacAddr = new StringBuilder();
            for (int n = 0; n < memberNum[i]; n++) {//const: memMacAddr = dataBufShort[index+7+2n - (index+7+2n+1)]
                int memMacAddrTemp = dataBufShort[index + 7 + 2 * n];
                memMacAddrTemp = (memMacAddrTemp << 8) | dataBufShort[index + 7 + 2 * n + 1];
                sbMemMacAddr.append(String.valueOf(memMacAddrTemp)).append(",");
            }
            memMacAddrList.add(sbMemMacAddr.toString());
            memNumTotal += memberNum[i];
        }
        // The three collections hold one entry per group in order: IP text, MAC value text and
        // member MAC list.
        Bundle bundle = new Bundle();
        bundle.putStringArray("groupIpAddr", ipAddr);
        bundle.putStringArray("groupMacAddr", macAddr);
        bundle.putStringArrayList("allMemMacAddr", memMacAddrList);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION);
        intent.putExtra(EXTRA_STATUS_TYPE, statusType);
        intent.putExtras(bundle);
        mContext.sendBroadcast(intent);
    }

    /**
     * Both pass straight through to the native layer and return its result.
     */
    public int setEthernetIP(String ipAddr) {
        return setEthernetIPNative(ipAddr);
    }

    public String getEthernetIP() {
        return getEthernetIPNative();
    }
}
