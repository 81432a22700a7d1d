/*
 * Plays one RTMP stream from the command line and records it as FLV. main splits the URI path into
 * app and stream name, registers a client that prints each callback, and connects. The
 * streamCreated callback then sends play. A latch, released by a .Stop or NotFound status or by
 * any error, holds main until it closes the stream and exits.
 */
package com.al.example;

import com.al.rtmp.RtmpMessage;
import com.al.rtmp.client.RtmpClient;
import com.al.rtmp.client.RtmpStream;
import com.al.rtmp.client.RtmpStreamFactory;
import com.al.rtmp.client.data.RTMPData;
import com.al.rtmp.message.Metadata;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Example: plays rtmp://host:port/app/stream, prints each message as it arrives and saves the
 * stream as FLV (to the file given second, or stream.flv), until the stream stops.
 */
public class PlayStream {

	public static void main(String[] args) throws Exception {
		URI uri = new URI(args[0]);
		String path = uri.getPath().substring(1);
		final String app = path.substring(0, path.indexOf('/'));
		final String name = path.substring(app.length() + 1);
		final String saveAs = args.length > 1 ? args[1] : name + ".flv";
		final CountDownLatch done = new CountDownLatch(1);
		final RtmpStream stream = RtmpStreamFactory.getRtmpStream();
		stream.setClient(new RtmpClient() {
			public void onResult(String command, Object... values) {
			}

			public void onStatus(String message) {
				System.out.println("status " + message);
				if (message.endsWith(".Stop") || message.endsWith("NotFound")) {
					done.countDown();
				}
			}

			public void onDataReceived(RTMPData data) {
				System.out.println(data.getMessageType() + ", " + data.getData().length + " bytes"
						+ (data.getMetaData() == null ? "" : " at " + data.getMetaData().getTime() + " ms"));
			}

			public void onError(Exception e) {
				System.out.println("error " + e.getMessage());
				done.countDown();
			}

			public void streamCreated() {
				// play needs the stream id, which is stored just before this callback runs.
				stream.play(name, saveAs);
			}

			public RtmpMessage getPublishData() {
				return null;
			}

			public void initDataObtained() {
			}

			@SuppressWarnings("rawtypes")
			public void onMetaDataReceived(Map chunk) {
				System.out.println("metadata " + chunk);
			}

			public void invoke(String method, Object... values) {
				System.out.println("call " + method + " " + Arrays.toString(values));
			}

			public Metadata getMetadata() {
				return null;
			}
		});
		// getPort gives -1 when the URI has no port, so 1935, the RTMP default, is used.
		stream.connect(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort(), app, name, null, false, null, null);
		done.await();
		stream.close();
		System.out.println("saved " + saveAs);
		System.exit(0);
	}
}
