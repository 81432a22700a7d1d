/*
 * Turns a property map into an RTMP data message and back. getHeader encodes the whole body only
 * to learn its size and always reports time 0. decode keeps the last map among the decoded values,
 * whatever comes before it.
 */
package com.al.rtmp.message;

import com.al.rtmp.RtmpHeader;
import com.al.rtmp.RtmpMessage;

import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The metadata a publisher sends before its media: an AMF0 data message "@setDataFrame",
 * "onMetaData" and an ECMA array of values such as duration (in seconds), width and height.
 */
public class Metadata implements RtmpMessage {
	private Map<String, Object> data;

	public Metadata(Map<String, Object> data) {
		this.data = data;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public RtmpHeader getHeader() {
		return new RtmpHeader(MessageType.DATA_AMF0, 0, encode().readableBytes());
	}

	public ChannelBuffer encode() {
		ChannelBuffer out = ChannelBuffers.dynamicBuffer();
		Amf0.write(out, "@setDataFrame", "onMetaData");
		// Amf0.write has no Java type for marker 8, an ECMA array, so the marker and the entry
		// count are written here.
		out.writeByte(8);
		out.writeInt(data.size());
		Amf0.writeProperties(out, data);
		return out;
	}

	@SuppressWarnings("unchecked")
	public void decode(ChannelBuffer in) {
		for (Object value : Amf0.readAll(in)) {
			if (value instanceof Map) {
				data = (Map<String, Object>) value;
			}
		}
	}
}
