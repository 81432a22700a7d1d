/*
 * Wraps one RTMP message payload. For audio and video, the first byte is split off as a descriptor
 * and decoded into a MetaData, and the remaining bytes become the data; other message types keep
 * every byte. Callers get the type, the payload array and the decoded MetaData, which is null
 * unless the message is a non-empty audio or video one.
 */
package com.al.rtmp.client.data;

import com.al.rtmp.RtmpHeader;
import com.al.rtmp.message.MessageType;

/**
 * Generic RTMP data; audio and video messages get their descriptor byte parsed
 */
public class RTMPData{
	private MessageType messageType;
	private MetaData metaData = null;
	private byte[] data;
	/**
	 * Held in a short so the byte's unsigned value, 0 to 255, survives.
	 */
	private short descriptorField;//unsigned
	
	public RTMPData(){
		
	}

	/**
	 * Copies len bytes starting at offset, so offset plus len must lie within b.
	 */
	@SuppressWarnings("unused")
	public RTMPData(MessageType type, byte[] b, int offset, int len, RtmpHeader header) {
		this.messageType = type;
		switch (type) {
		case AUDIO:
		case VIDEO:			
			if (len == 0) { // an empty message has no descriptor byte
				data = new byte[0];
				break;
			}
			descriptorField = (short) (b[offset] & 0xFF); // first byte unsigned		
			// For len 5, the payload is the 4 bytes that start at offset plus 1.
			data = new byte[len - 1]; 
			System.arraycopy(b, offset + 1, data, 0, data.length);
			parseByte(descriptorField);
			break;
		default:			
			data = new byte[len]; 
			System.arraycopy(b, offset, data, 0, data.length);
		}
		MetaData md = getMetaData();
		(md == null ? new MetaData() : md).setTime(header.getTime());				
	}
	
	public RTMPData(MessageType type, byte[] b, RtmpHeader header) {
		this(type, b, 0, b.length, header); 
	}
	
	@SuppressWarnings("unused")	
	private void parseByte(short b) {
		switch (messageType) {
		case AUDIO:
			metaData = new MetaData();
			byte eightBits = 0;
			byte sixteenBits = 1;
			byte mono = 0;
			byte stereo = 1;
			// Audio sample rate [10-11]
			byte cRate = (byte) ((b & 12) >> 2); // 0x0C; // 1100
			// Audio sample size [1]
			byte cSize = (byte) ((b & 2) >> 1); // 0x02; // 0010
			// Audio type (mono or stereo) [0]
			byte cType = (byte) ((b & 1) >> 0); // 0x01; // 0001
			// Audio codec [4-7]
			byte cCode = (byte) ((b & 240) >> 4); // 0xf0; // 1111 0000
			// Worked example for 0xAF: cType 1 gives stereo, cSize 1 gives 16 bits, cRate 3 gives
			// 44.0 and cCode 10 gives AAC.
			if (cType == stereo) {
				metaData.setStereo(true);
				metaData.setMono(false);
			} else if (cType == mono) {
				metaData.setStereo(false);
				metaData.setMono(true);
			}
			if (cSize == sixteenBits) {
				metaData.setSampleSizeInBits(16);
			} else if (cSize == eightBits) {
				metaData.setSampleSizeInBits(8);
			}
			switch (cRate) {
			case 0:
				metaData.setSampleRate(5.5F);
				break;
			case 1:
				metaData.setSampleRate(11.0F);
				break;
			case 2:
				metaData.setSampleRate(22.0F);
				break;
			case 3:
				metaData.setSampleRate(44.0F);
				break;
			default:
				break;
			}
			metaData.setAudioCodec(AudioCodec.decode(cCode));
			break;
		case VIDEO:
			metaData = new MetaData();
			// For 0x17, the high nibble 1 gives KEYFRAME and the low nibble 7 gives
			// AVCVIDEOPACKET.
			byte fType = (byte) ((b & 240) >> 4);// 0xf0 1111 0000
			// Frame Type [4-7]
			metaData.setFrameType(FrameType.decode(fType));
			// Codec ID [0-3]
			byte codec = (byte) (b & 15); // 0x0f 0000 1111
			metaData.setVideoCodec(VideoCodec.decode(codec));
			break;
		default:
				break;
			}					
		}

	/**
	 * Returns the internal array itself, so changes the caller makes show through.
	 */
	public byte[] getData(){
		return data;
	}
	
	public MessageType getMessageType() {
		return messageType;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
