package com.al.rtmp.client.data;

public class MediadataParser {
	public static int getMediaDataStartOffset(AudioCodec codec){
		int start = 0;
		return start;
	}
	
	/**
	 * Returns 4 for AVC and 1 for every other codec, INVALID included. Audio always starts at 0.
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
