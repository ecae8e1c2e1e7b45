package com.video.h264;

/**
 * A source reached over the network: the device record (host, port, user) is looked up by the
 * record name.
 */
public class SourceIdentNet extends SourceIdent {
	private int mVersion = 1;

	public SourceIdentNet(String recordName, byte chanIndex) {
		super(recordName, chanIndex);
	}

	@Override
	public boolean isNet() {
		return true;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public void setChanIndex(byte chanIndex) {
		mChanIndex = chanIndex;
	}
}
