/*
 * Maps each RTMP message type to the one-byte id used in chunk headers. parseByte scans all
 * constants in turn, so an id outside the list gives null, and handle then drops that message.
 */
package com.al.rtmp.message;

/**
 * RTMP message types with their type ids. FLV tag types 8, 9 and 18 use the same ids.
 */
public enum MessageType {
	SET_CHUNK_SIZE(1),
	ABORT(2),
	ACKNOWLEDGEMENT(3),
	USER_CONTROL(4),
	WINDOW_ACK_SIZE(5),
	SET_PEER_BANDWIDTH(6),
	AUDIO(8),
	VIDEO(9),
	DATA_AMF3(15),
	SHARED_OBJECT_AMF3(16),
	COMMAND_AMF3(17),
	DATA_AMF0(18),
	SHARED_OBJECT_AMF0(19),
	COMMAND_AMF0(20),
	AGGREGATE(22);

	private final byte id;

	private MessageType(int id) {
		this.id = (byte) id;
	}

	/**
	 * Returns null for an id that is no message type.
	 */
	public static MessageType parseByte(byte b) {
		for (MessageType type : values()) {
			if (type.id == b) {
				return type;
			}
		}
		return null;
	}

	public byte byteValue() {
		return id;
	}
}
