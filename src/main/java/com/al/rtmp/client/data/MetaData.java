/*
 * Holds the fields that RTMPData parses from one audio or video descriptor byte. Audio messages
 * fill the sample and audio codec fields, and video messages fill the frame type and video codec;
 * the other fields keep their defaults.
 */
package com.al.rtmp.client.data;

public class MetaData implements Cloneable{
	private int time;
	//AUDIO
	private float sampleRate;
	private int sampleSizeInBits;
	private boolean mono;
	private boolean stereo;
	private AudioCodec audioCodec;
	//VIDEO
	private FrameType frameType;
	private VideoCodec videoCodec;

	public AudioCodec getAudioCodec() {
		return audioCodec;
	}

	/**
	 * Object.clone copies field by field; every field is a primitive or an enum constant, so the
	 * copy shares no mutable state with the original.
	 */
	public MetaData getCopy() {
		MetaData obj = null;
		try{
			obj = (MetaData)this.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		return obj;
	}

	public FrameType getFrameType() {
		return frameType;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public int getTime() {
		return time;
	}

	public VideoCodec getVideoCodec() {
		return videoCodec;
	}

	public boolean isMono() {
		return mono;
	}

	public boolean isStereo() {
		return stereo;
	}

	public void setAudioCodec(AudioCodec audioCodec) {
		this.audioCodec = audioCodec;
	}

	public void setFrameType(FrameType frameType) {
		this.frameType = frameType;
	}

	public void setMono(boolean mono) {
		this.mono = mono;
	}

	public void setSampleRate(float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSampleSizeInBits(int sampleSizeInBits) {
		this.sampleSizeInBits = sampleSizeInBits;
	}

	public void setStereo(boolean stereo) {
		this.stereo = stereo;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public void setVideoCodec(VideoCodec videoCodec) {
		this.videoCodec = videoCodec;
	}
}
