package com.al.rtmp.client;

import yes.x;

public class RtmpStreamFactory {
	/**
	 * Returns a new x on every call, so no instance is shared between callers.
	 */
	public static RtmpStream getRtmpStream(){
		return new x();
	}
}
