package com.al.rtmp.client;

import yes.RtmpStreamImpl;

public class RtmpStreamFactory {
	/**
	 * Returns a new RtmpStreamImpl on every call, so no instance is shared between callers.
	 */
	public static RtmpStream getRtmpStream(){
		return new RtmpStreamImpl();
	}
}
