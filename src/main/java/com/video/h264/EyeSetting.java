package com.video.h264;

import android.content.Context;

import syririo.device.EyeDeviceInfo;
import syririo.device.EyeDeviceManager;

/**
 * The device record a view plays from, and the idents of that record's channels.
 */
public class EyeSetting {
	private Context mContext = null;
	private String mRecordName = null;

	public EyeSetting(Context context) {
		mContext = context;
	}

	public void setDeviceInfo(String recordName) {
		mRecordName = recordName;
	}

	/**
	 * The ident of the record's 0-based channel chIndex; null when no record is set, the record is
	 * unknown or the record has fewer channels.
	 */
	public SourceIdent getSettingIdent(byte chIndex) {
		if (null == mRecordName || mRecordName.length() == 0 || chIndex < 0) {
			return null;
		}

		EyeDeviceManager deviceMgr = EyeDeviceManager.getInstance();
		deviceMgr.loadStoreAll();

		EyeDeviceInfo info = deviceMgr.getDeviceInfo(mRecordName);
		if (null == info) {
			return null;
		}

		int chanTotal = info.getChanTotal();
		if (chanTotal > 0 && chIndex >= chanTotal) {
			return null;
		}

		return new SourceIdentNet(mRecordName, chIndex);
	}
}
