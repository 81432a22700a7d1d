/*
 * Lists video codec IDs with byte codes 1 to 7; decode maps them back and any other value to
 * INVALID. RTMPData passes the low four bits of a video descriptor, so 0x17 yields AVCVIDEOPACKET,
 * for which MediadataParser gives a start offset of 4.
 */
package com.al.rtmp.client.data;

public enum VideoCodec {
	JPEG((byte)1),
	H263VIDEOPACKET((byte)2),
	SCREENVIDEOPACKET((byte)3),
	VP6FLVVIDEOPACKET((byte)4),
	VP6FLVALPHAVIDEOPACKET((byte)5),
	SCREENV2VIDEOPACKET((byte)6),
	AVCVIDEOPACKET((byte)7),
	INVALID ((byte)55);
	private byte val;
	private VideoCodec(byte val) {
		this.val = val;
	}
	
	public static VideoCodec decode(byte literal) {
		VideoCodec ret = INVALID;
		switch (literal) {
		case 1:
			ret = JPEG;
			break;
		case 2:
			ret = H263VIDEOPACKET;
			break;
		case 3:
			ret = SCREENVIDEOPACKET;
			break;
		case 4:
			ret = VP6FLVVIDEOPACKET;
			break;
		case 5:
			ret = VP6FLVALPHAVIDEOPACKET;
			break;
		case 6:
			ret = SCREENV2VIDEOPACKET;
			break;
		case 7:
			ret = AVCVIDEOPACKET;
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
