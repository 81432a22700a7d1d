/*
 * Lists audio codec identifiers, each holding a byte code, and decode maps a code back to its
 * constant. RTMPData passes the high four bits of an audio descriptor byte, so the input there is
 * always 0 to 15.
 */
package com.al.rtmp.client.data;

public enum AudioCodec {
	PCM_PLATFORM_ENDIAN ((byte)0), 
	ADPCM ((byte)1),		
	MP3 ((byte)2), 
	PCM_LITTLE_ENDIAN ((byte)3), 
	NELLYMOSER_16KHZ_MONO ((byte)4), 
	NELLYMOSER_8KHZ_MONO ((byte)5), 
	NELLYMOSER ((byte)6),
	G711_A_LAW_PCM ((byte)7), 
	G711_MU_LAW_PCM ((byte)8),
	AAC ((byte)10), 
	SPEEX ((byte)11), 
	MP3_8KHZ ((byte)14), 
	DEVICE_SPECIFIC ((byte)15),
	INVALID ((byte)55);
	
	private byte val;

	private AudioCodec(byte val){
		this.val=val;
	}

	/**
	 * Codes 9, 12 and 13 have no constant and fall to INVALID, as does 55, INVALID's own code. For
	 * example, 0xAF gives 10, which decodes to AAC.
	 */
	public static AudioCodec decode(byte literal) {
		AudioCodec ret;
		switch (literal) {
		case 0:
			ret = PCM_PLATFORM_ENDIAN;
			break;
		case 1:
			ret = ADPCM;
			break;
		case 2:
			ret = MP3;
			break;
		case 3:
			ret = PCM_LITTLE_ENDIAN ;
			break;
		case 4:
			ret = NELLYMOSER_16KHZ_MONO;
			break;
		case 5:
			ret = NELLYMOSER_8KHZ_MONO;
			break;
		case 6:
			ret = NELLYMOSER;
			break;
		case 7:
			ret = G711_A_LAW_PCM;
			break;
		case 8:
			ret = G711_MU_LAW_PCM;
			break;
		case 10:
			ret = AAC;
			break;
		case 11:
			ret = SPEEX;
			break;
		case 14:
			ret = MP3_8KHZ;
			break;
		case 15:
			ret = DEVICE_SPECIFIC;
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
