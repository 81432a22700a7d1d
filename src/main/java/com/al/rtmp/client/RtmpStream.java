/*
 * Declares the contract of one RTMP stream. It covers connection settings (host, port, app, play
 * name, tcUrl, save-as name and extra args), several connect overloads, and play, publish, pause,
 * seek and close. It also covers queries on connection, stream and playback state.
 * RtmpStreamFactory returns RtmpStreamImpl instances for this type, and setClient attaches the
 * RtmpClient that pairs with it.
 */
package com.al.rtmp.client;

import com.al.rtmp.message.Metadata;

import java.nio.channels.FileChannel;

public interface RtmpStream {
	public void setHost(String val);

	/**
	 * @return host
	 */
	public String getHost();

	public void setPort(int val);

	/**
	 * @return port
	 */
	public int getPort();

	/**
	 * @return app
	 */
	public String getApp();

	/**
	 * @return playName 
	 */
	public String getPlayName();

	public void connect(String host);

	/**
	 * The widest connect overload carries every connection setting, including an RTMPE flag and
	 * the SWF and page URLs; the other three overloads take subsets of these.
	 */
	public void connect(String host, int port, String app,
			String playName, String tcUrl, boolean rtmpe,
			String swfurl, String pageurl);

	public void connect(String host, String app, String playName);

	public void connect(String host, String app, String tcUrl,
			String playName, String swfUrl);

	public void setPlayName(String playName);

	/**
	 * @return tcUrl
	 */
	public String getTcUrl();

	public void setSaveAs(String saveAs);

	/**
	 * @return saveAs
	 */
	public String getSaveAs();

	public abstract void setClient(RtmpClient rtmpClient);

	public void call(String method, Object... args);

	/**
	 * @return the streamId
	 */
	public int getStreamId();

	/**
	 * @return the connected
	 */
	public boolean isConnected();

	public void publish(String playName, String mode);

	public boolean isStreamCreated();

	/**
	 * @return the publishStream
	 */
	public boolean isPublishStream();

	/**
	 * @param metaData
	 *            the metaData to set
	 */
	public void setMetadata(Metadata metaData);

	public void triggerUpload();

	public void stopPublish();

	public FileChannel getInputFileChannel();
	
	public void play();

	/**
	 * @return the metaData
	 */
	public Metadata getMetadata();

	public void setArgs(Object... args);

	/**
	 * @return args
	 */
	public Object[] getArgs();
	
	public void close();
	
	public int getPlayStart();
	
	public int getPlayDuration();
	
	public void play(int start);
	
	public void play(String name, String saveAs);
	
	/**
	 * The play overloads differ only in which of name, start position, duration and save-as target
	 * they pass; setPlayStart and setPlayDuration set the start and duration on their own.
	 */
	public void play(String name, int start, String saveas);
	
	public void play(String name, int start, int duration, String saveas);
	
	public boolean isRtmpe();
	
	public void setPlayStart(int start);
	
	public void setPlayDuration(int duration);

	public int getDuration();
	
	public int getCurrentPosition();
	
	public void seekTo(int msec);
	
	public boolean isPaused();
	
	public void pause();
	
	public long getMediaStartPosition();
}
