/*
 * Declares, by their signatures, the callbacks that an RTMP stream's client implements: command
 * results with arguments, status strings, received RTMPData, metadata maps, errors, and stream
 * creation and init notices. It also declares hooks that supply the data to publish, the metadata
 * and outgoing invocations.
 */
package com.al.rtmp.client;

import com.al.rtmp.RtmpMessage;
import com.al.rtmp.client.data.RTMPData;
import com.al.rtmp.message.Metadata;

import java.util.Map;

public interface RtmpClient {
	public abstract void onResult(String command, Object... args);

	public abstract void onStatus(String message);

	public abstract void onDataReceived(RTMPData data);

	public abstract void onError(final Exception e);

	public abstract void streamCreated();

	public abstract RtmpMessage getPublishData();

	public abstract void initDataObtained();
	
	public abstract void onMetaDataReceived(final Map chunk);

	public abstract void invoke(String method, Object... args);
	
	public abstract Metadata getMetadata();
}
