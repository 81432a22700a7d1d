/*
 * Lists video frame types by byte code. Decode maps 1 to 5 to their constants and anything else, 0
 * included, to INVALID. RTMPData passes it the high four bits of the video descriptor byte.
 */
package com.al.rtmp.client.data;

public enum FrameType{
	//VIDEO
	KEYFRAME ((byte)1),
	INTERFRAME ((byte)2),
	DISPOSABLE_INTERFRAME ((byte)3),
	GENERATED_KEYFRAME ((byte)4),
	VIDEO_INFO ((byte)5),
	INVALID ((byte)55);
	private byte val;
	private FrameType(byte val) {
		this.val = val;
	}
	
	public static FrameType decode(byte literal) {
		FrameType ret = INVALID;
		switch (literal) {
		case 1:
			ret = KEYFRAME;
			break;
		case 2:
			ret = INTERFRAME;
			break;
		case 3:
			ret = DISPOSABLE_INTERFRAME;
			break;
		case 4:
			ret = GENERATED_KEYFRAME;
			break;
		case 5:
			ret = VIDEO_INFO;
			break;
		default:
			ret = INVALID;
			break;
		}
		return ret;
	}

	public byte getVal() {
		return val;
	}

}
