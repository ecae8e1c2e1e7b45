package com.video.h264;

/**
 * Names a video source: a device record and one of its channels (0-based), with the channel
 * group shown with it. Two idents are equal when they name the same record and channel.
 */
public abstract class SourceIdent {
	protected String mRecordName = null;
	protected byte mChanIndex = 0;
	protected byte[] mChannelGroup = null;

	protected SourceIdent(String recordName, byte chanIndex) {
		mRecordName = recordName;
		mChanIndex = chanIndex;
	}

	/**
	 * A copy of the given ident for another channel; null when there is nothing to copy.
	 */
	public static SourceIdentNet createSourceIdent(SourceIdentNet ident, byte chanIndex) {
		if (null == ident) {
			return null;
		}

		SourceIdentNet copy = new SourceIdentNet(ident.mRecordName, chanIndex);
		copy.setVersion(ident.getVersion());
		if (null != ident.mChannelGroup) {
			copy.mChannelGroup = ident.mChannelGroup.clone();
		}

		return copy;
	}

	public abstract boolean isNet();

	public String getRecordName() {
		return mRecordName;
	}

	public byte getChanIndex() {
		return mChanIndex;
	}

	public void setChannelGroupIndex(byte[] channelGroup) {
		mChannelGroup = channelGroup;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (null == o || o.getClass() != getClass()) {
			return false;
		}

		SourceIdent other = (SourceIdent) o;

		if (mChanIndex != other.mChanIndex) {
			return false;
		}
		return (null == mRecordName ? null == other.mRecordName : mRecordName
				.equals(other.mRecordName));
	}

	@Override
	public int hashCode() {
		int hash = (null == mRecordName ? 0 : mRecordName.hashCode());
		return hash * 31 + mChanIndex;
	}

	@Override
	public String toString() {
		return mRecordName + "-CH" + (mChanIndex + 1);
	}
}
