package com.al.rtmp;

import org.jboss.netty.buffer.ChannelBuffer;

public interface RtmpMessage {
	/**
	 * Chunk size in bytes for publishing FLV data. It is larger than the RTMP default chunk size
	 * of 128.
	 */
	public static final int FLV_PUBLISH_CHUNK_SIZE=4096;
	
	/**
	 * get RTMPHeader of this message
	 * @return RTMPHeader
	 */
	public RtmpHeader getHeader();
	
	/**
	 * encode message to buffer
	 */
	public ChannelBuffer encode();
	/**
	 * decode message from buffer
	 * @param in
	 */
	public void decode(ChannelBuffer in);
}
