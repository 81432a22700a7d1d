package com.al.rtmp.client.data;

public class MediadataParser {
	/**
	 * Returns 1 for AAC, whose packet type byte comes first, and 0 for every other codec.
	 */
	public static int getMediaDataStartOffset(AudioCodec codec){
		return codec == AudioCodec.AAC ? 1 : 0;
	}
	
	/**
	 * Returns 4 for AVC and 1 for every other codec, INVALID included.
	 */
	public static int getMediaDataStartOffset(VideoCodec codec){
		int start = 1;
		
		switch (codec) {		
		case AVCVIDEOPACKET:
			start = 4;
			break;
		default:
			break;
		}
		return start;
	}

}
