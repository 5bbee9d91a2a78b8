/*
 * Abstract base for a communication backend: subclasses must implement init, enabling,
 * availability checks and data sending. SMS, calls, status queries and listener registration
 * default to no-ops. Callbacks use the nested listener interfaces.
 */
package com.selbenex.multimode.model;

public abstract class ManagerModel {

	public abstract void init(byte[] bytes);

	public abstract int sendData(byte[] bytes);

	public abstract int sendData(String number, byte[] bytes);

	/**
	 * Returns 0 unless overridden; makeCall has the same default.
	 */
	public int sendSms(byte[] bytes) {
		return 0;
	}

	public int makeCall(String number) {
		return 0;
	}

	public abstract boolean isEnabled();

	public abstract boolean isNetWorkAvailable();

	public abstract void setEnabled(boolean isOn);

	public void queryNetWorkStatus(byte[] data) {
	}

	/**
	 * Registration does nothing here, so callbacks fire only in subclasses that override it.
	 */
	public void addPcmVoiceListener(final PcmVoiceListener recvVoicedataListener) {
    }

	public void addDataRecvListener(final DataRecvListener dataRecvListener) {

	}

	public void addNetWorkStatusListener(final NetWorkStatusListener netWorkStatusListener) {

	}
	
	public boolean getTestBool() {
		return mTestBool;
	}
	
	public void clearTestBool() {
		mTestBool = false;
	}
	
	protected boolean checkObjectNotNull(Object object) {
		boolean ret = false;
		if (null != object) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Starts false; nothing here sets it true, so only subclasses can.
	 */
	protected boolean mTestBool = false;

	public interface PcmVoiceListener {
		void onPcmVoiceReceived(byte[] data, long dataTimestamp);
	}

	public interface DataRecvListener {
		void onDataReceived(String sender, byte[] data);
	}

	public interface NetWorkStatusListener {
		void onNetWorkStatusReceived(int status, byte[] data);
	}
}
