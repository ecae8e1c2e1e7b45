package com.video.h264;

/**
 * Pan/tilt/zoom commands sent to a camera. The ordinal travels in the PTZ packet.
 */
public enum EyeRemoteCommand {
	Stop, DirectLeft, DirectRight, DirectUp, DirectDown, ApertureInc, ApertureDec, FocusInc, FocusDec, ZoomIn, ZoomOut
}
