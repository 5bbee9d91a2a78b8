/*
 * Stand-in for the far side of the zx242 ad-hoc radio modem; it is not the device.
 * Its methods live in the stand-in driver, stubs/zx242/adhoc_zx242.c, which AdHocManager.instance loads:
 * they make the modem hear a frame, which the driver reports to the manager, and give back what
 * the modem was sent.
 */
package zx242;

public final class Modem {
    /** The modem's inputs: sendUserDataNative, sendDataSlipPtlNative, setPttStateNative, sendBDMsg2AdHocNative, sendExtraDataNative. */
    public static final int USER_DATA = 0;
    public static final int SLIP_PTL = 1;
    public static final int PTT_STATE = 2;
    public static final int BD_MSG = 3;
    public static final int EXTRA_DATA = 4;

    private Modem() {
    }

    public static native void hearUserData(byte[] ipPacket);

    public static native void hearNetWorkStatus(int type, byte[] data);

    public static native void hearPcmVoice(byte[] pcm, long timestamp);

    /** What the modem was last sent on this input, and forgets it; null when nothing came since. */
    public static native byte[] takeSent(int input);

    /** Takes the modem away: the driver's device is no longer open, so switching it fails until it is opened again. */
    public static native void unplug();

    /** The type that came with the last extra data. */
    public static native int extraType();

    public static native int netType();

    public static native boolean isOn();
}
