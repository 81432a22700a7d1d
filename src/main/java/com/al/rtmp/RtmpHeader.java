/*
 * An immutable value built for each received audio, video or data message and by outgoing messages
 * such as Metadata; triggerUpload takes the type and time from it when sending, and toString shows
 * all three fields.
 */
package com.al.rtmp;

import com.al.rtmp.message.MessageType;

/**
 * Type, timestamp in ms and payload size of one message.
 */
public class RtmpHeader {
	private final MessageType messageType;
	private final int time;
	private final int size;

	public RtmpHeader(MessageType messageType, int time, int size) {
		this.messageType = messageType;
		this.time = time;
		this.size = size;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public int getTime() {
		return time;
	}

	public int getSize() {
		return size;
	}

	@Override
	public String toString() {
		return "[" + messageType + " time: " + time + " size: " + size + "]";
	}
}
