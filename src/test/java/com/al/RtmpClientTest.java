/*
 * Integration tests of RtmpStream against a real nginx RTMP server launched once for the class
 * from rtmp/nginx.conf, plus one test against a hand-written peer on a local socket. Each stream
 * gets an Events client that turns callbacks into strings on a blocking queue. Tests wait on those
 * strings with await, which consumes and drops every event before the one it wants, so the awaits
 * must follow the order in which events are reported. Media is collected separately and counted
 * with awaitMedia. The helpers build FLV tags, read them back from files, and encode AMF0 command
 * chunks by hand.
 */
package com.al;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.al.io.flv.FlvAtom;
import com.al.rtmp.RtmpMessage;
import com.al.rtmp.client.RtmpClient;
import com.al.rtmp.client.RtmpStream;
import com.al.rtmp.client.RtmpStreamFactory;
import com.al.rtmp.client.data.AudioCodec;
import com.al.rtmp.client.data.FrameType;
import com.al.rtmp.client.data.RTMPData;
import com.al.rtmp.client.data.VideoCodec;
import com.al.rtmp.message.Amf0;
import com.al.rtmp.message.MessageType;
import com.al.rtmp.message.Metadata;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The RTMP client against Debian's nginx with its RTMP module (rtmp/nginx.conf), started here.
 */
public class RtmpClientTest {
	/**
	 * Shared by all tests in the class and destroyed in stopNginx.
	 */
	private static Process nginx;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startNginx() throws Exception {
		// nginx runs with target/nginx as its working directory and its prefix, so a rec folder is
		// created under it before the server starts.
		File prefix = new File("target/nginx");
		new File(prefix, "rec").mkdirs();
		nginx = new ProcessBuilder("nginx", "-p", ".", "-c", new File("rtmp/nginx.conf").getAbsolutePath())
				.directory(prefix).inheritIO().start();
		// Polls port 1935 for up to 100 × 100 ms = 10 s; the first accepted connection means the
		// server is listening.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", 1935)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("nginx did not start");
	}

	@AfterClass
	public static void stopNginx() {
		nginx.destroy();
	}

	/** Records what a stream reports and hands out what it publishes. */
	static class Events implements RtmpClient {
		/**
		 * Filled from client callbacks and drained by the test thread, hence a blocking queue.
		 */
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * Copy-on-write, so the test can read the size and elements while callbacks keep adding.
		 */
		final List<RTMPData> media = new CopyOnWriteArrayList<RTMPData>();
		/**
		 * A plain deque: it is filled before publishing starts and after that is only polled
		 * through getPublishData.
		 */
		final Deque<RtmpMessage> toPublish = new ArrayDeque<RtmpMessage>();
		Metadata metadata;
		/**
		 * Volatile because it is written from a callback and read by the test thread.
		 */
		volatile Map<?, ?> metaDataReceived;

		public void onResult(String command, Object... args) {
			// Only the number of arguments is recorded, for example "result createStream 2".
			events.add("result " + command + " " + args.length);
		}

		public void onStatus(String message) {
			events.add(message);
		}

		public void onDataReceived(RTMPData data) {
			// Data messages are left out, so media holds only the audio and video tags and can be
			// compared by count with what was sent.
			if (data.getMessageType() != MessageType.DATA_AMF0) {
				media.add(data);
			}
		}

		public void onError(Exception e) {
			events.add("error " + e.getMessage());
		}

		public void streamCreated() {
			events.add("streamCreated");
		}

		public RtmpMessage getPublishData() {
			return toPublish.poll();
		}

		public void initDataObtained() {
			events.add("initDataObtained");
		}

		@SuppressWarnings("rawtypes")
		public void onMetaDataReceived(Map chunk) {
			metaDataReceived = chunk;
			events.add("onMetaData");
		}

		public void invoke(String method, Object... args) {
			events.add("invoke " + method + " " + Arrays.toString(args));
		}

		public Metadata getMetadata() {
			return metadata;
		}

		/** Waits for the next event that starts with prefix, passing over others. */
		String await(String prefix) throws InterruptedException {
			// Each poll waits up to 10 s; events that do not match are consumed and lost, so a
			// later await cannot find them.
			for (String event; (event = events.poll(10, TimeUnit.SECONDS)) != null;) {
				if (event.startsWith(prefix)) {
					return event;
				}
			}
			throw new AssertionError("No " + prefix);
		}

		void awaitMedia(int count) throws InterruptedException {
			// Waits up to 100 × 100 ms and then asserts the exact count, so extra media fails as
			// well as missing media.
			for (int i = 0; i < 100 && media.size() < count; i++) {
				Thread.sleep(100);
			}
			assertEquals(count, media.size());
		}
	}

	private static RtmpStream stream(Events events) {
		RtmpStream stream = RtmpStreamFactory.getRtmpStream();
		stream.setClient(events);
		return stream;
	}

	@Test
	public void publishedMediaPlaysLiveAndFromTheRecording() throws Exception {
		// MP3 audio and H.263 video, which nginx records without codec headers
		ChannelBuffer flv = FlvAtom.flvHeader();
		// Four audio and four video tags, interleaved, at 0, 250, 500 and 750 ms. The first video
		// tag gets a different descriptor byte, which the assertions below expect to read as a
		// keyframe and the later ones as interframes.
		for (int i = 0; i < 4; i++) {
			flv = ChannelBuffers.wrappedBuffer(flv, atom(MessageType.AUDIO, i, 0x2F).write(),
					atom(MessageType.VIDEO, i, i == 0 ? 0x12 : 0x22).write());
		}
		File clip = tmp.newFile("clip.flv");
		// copiedBuffer flattens the composite buffer into one array for writing.
		Files.write(clip.toPath(), ChannelBuffers.copiedBuffer(flv).array());
		// Read back through FlvAtom(FileChannel), so sent holds the same tags that the publisher
		// uploads and that the recording is compared with.
		List<FlvAtom> sent = readTags(FileChannel.open(clip.toPath()));
		Events publisher = new Events();
		publisher.toPublish.addAll(sent);
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("duration", 1.0);
		meta.put("width", 320.0);
		meta.put("height", 240.0);
		publisher.metadata = new Metadata(meta);

		Events viewer = new Events();
		RtmpStream live = stream(viewer);
		// The viewer starts playing before the publisher publishes, so it receives the stream from
		// its first message, metadata included.
		live.connect("127.0.0.1", "live", "clip");
		viewer.await("streamCreated");
		live.play();
		RtmpStream pub = stream(publisher);
		pub.connect("127.0.0.1", "live", "rtmp://127.0.0.1:1935/live", "clip", null);
		publisher.await("streamCreated");
		pub.publish("clip", "live");
		assertTrue(pub.isPublishStream());
		publisher.await("NetStream.Publish.Start");
		// Upload begins only on triggerUpload, after the server has confirmed Publish.Start.
		pub.triggerUpload();
		viewer.await("onMetaData");
		assertEquals(meta, viewer.metaDataReceived);
		// The metadata duration of 1.0 is reported as 1000, that is, in milliseconds.
		assertEquals(1000, live.getDuration());
		viewer.awaitMedia(sent.size());
		pub.stopPublish();
		assertFalse(pub.isPublishStream());
		publisher.await("NetStream.Unpublish.Success");
		pub.close();
		live.close();

		// Playing clip from the vod application returns the same tags that were published live.
		Events player = new Events();
		RtmpStream vod = stream(player);
		vod.connect("127.0.0.1", 1935, "vod", null, null, false, null, null);
		player.await("streamCreated");
		assertTrue(vod.isConnected() && vod.isStreamCreated());
		// A second createStream on a connection that already has a stream; its result carries two
		// arguments.
		vod.call("createStream");
		player.await("result createStream 2");
		String saveAs = new File(tmp.getRoot(), "saved.flv").getPath();
		// Starts at time 0 and gives a path where the stream saves what it receives.
		vod.play("clip", 0, saveAs);
		player.await("NetStream.Play.Start");
		player.await("initDataObtained");
		player.awaitMedia(sent.size());
		for (int i = 0; i < sent.size(); i++) {
			RTMPData data = player.media.get(i);
			assertEquals(sent.get(i).getHeader().getMessageType(), data.getMessageType());
			assertEquals(sent.get(i).getHeader().getTime(), data.getMetaData().getTime());
			byte[] raw = sent.get(i).getRawData();
			// The client hands out each payload without its descriptor byte, with the tag's time
			// kept.
			assertArrayEquals(Arrays.copyOfRange(raw, 1, raw.length), data.getData());
		}
		assertEquals(AudioCodec.MP3, player.media.get(0).getMetaData().getAudioCodec());
		assertEquals(VideoCodec.H263VIDEOPACKET, player.media.get(1).getMetaData().getVideoCodec());
		assertEquals(FrameType.KEYFRAME, player.media.get(1).getMetaData().getFrameType());
		assertEquals(FrameType.INTERFRAME, player.media.get(3).getMetaData().getFrameType());
		assertEquals(0, vod.getMediaStartPosition());
		// The current position is the time of the last tag, 3 × 250 = 750, and the media start is
		// 0.
		assertEquals(750, vod.getCurrentPosition());

		// The saved file also holds DATA_AMF0 tags; they are removed so that only media tags are
		// compared, header by header and byte for byte.
		List<FlvAtom> saved = readTags(vod.getInputFileChannel());
		saved.removeIf(atom -> atom.getHeader().getMessageType() == MessageType.DATA_AMF0);
		assertEquals(sent.size(), saved.size());
		for (int i = 0; i < sent.size(); i++) {
			assertEquals(sent.get(i).getHeader().toString(), saved.get(i).getHeader().toString());
			assertArrayEquals(sent.get(i).getRawData(), saved.get(i).getRawData());
		}

		// The seek and each pause toggle are confirmed by their own status events, and the second
		// pause call resumes.
		vod.seekTo(500);
		player.await("NetStream.Seek.Notify");
		vod.pause();
		assertTrue(vod.isPaused());
		player.await("NetStream.Pause.Notify");
		vod.pause();
		assertFalse(vod.isPaused());
		player.await("NetStream.Unpause.Notify");
		vod.close();
		assertFalse(vod.isConnected());
	}

	@Test
	public void failuresReachTheClient() throws Exception {
		Events events = new Events();
		RtmpStream refused = stream(events);
		// Nothing answers on port 1 here, so connect fails and onError fires instead of
		// streamCreated.
		refused.setPort(1);
		refused.connect("127.0.0.1");
		events.await("error");
		assertFalse(refused.isConnected());

		// The same Events is reused; await("error") has already consumed the earlier events.
		RtmpStream missing = stream(events);
		missing.connect("127.0.0.1", "vod", "nothing");
		events.await("streamCreated");
		missing.play("nothing", null);
		events.await("NetStream.Play.StreamNotFound");
		missing.close();
	}

	@Test
	public void aPeersCallsAndErrorsReachTheClient() throws Exception {
		// An ephemeral loopback port with a backlog of one, for a single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread peer = new Thread(() -> {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// Reads the client's version byte and its 1536-byte handshake block.
					in.readFully(new byte[1 + 1536]);
					OutputStream out = socket.getOutputStream();
					// Answers with version 3 and two zero-filled 1536-byte blocks in one write,
					// then reads the client's last 1536-byte block.
					byte[] handshake = new byte[1 + 1536 + 1536];
					handshake[0] = 3;
					out.write(handshake);
					in.readFully(new byte[1536]);
					// An _error for transaction 1 whose info object carries the description that
					// the client reports as "error Rejected".
					out.write(command("_error", 1, null, Collections.singletonMap("description", "Rejected")));
					// AMF0 numbers are doubles, so the 42 reaches invoke as 42.0.
					out.write(command("onBWDone", 0, null, 42));
					// Half-closing ends the client's input, which it reports as a further error
					// and then disconnects.
					socket.shutdownOutput();
					// The peer keeps reading until the client closes, so its socket stays open
					// while the test checks the client.
					while (in.read() >= 0) {
						// until the client closes
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			peer.start();
			Events events = new Events();
			RtmpStream stream = stream(events);
			stream.connect("127.0.0.1", server.getLocalPort(), "app", null, null, false, null, null);
			events.await("error Rejected");
			assertEquals("invoke onBWDone [42.0]", events.await("invoke"));
			events.await("error");
			assertFalse(stream.isConnected());
			stream.close();
			peer.join();
		}
	}

	private static FlvAtom atom(MessageType type, int i, int descriptor) {
		// A two-byte payload made of the descriptor and then the index, at time i × 250.
		return new FlvAtom(type, i * 250, ChannelBuffers.wrappedBuffer(new byte[] { (byte) descriptor, (byte) i }));
	}

	private static List<FlvAtom> readTags(FileChannel in) throws IOException {
		List<FlvAtom> tags = new ArrayList<FlvAtom>();
		// try (in) closes the channel passed in, including the stream's saved-file channel.
		try (in) {
			// Starts past the 13-byte header and reads tags until the end of the channel.
			for (in.position(13); in.position() < in.size();) {
				tags.add(new FlvAtom(in));
			}
		}
		return tags;
	}

	/** One command message in a single chunk on chunk stream 3. */
	private static byte[] command(Object... values) {
		ChannelBuffer body = ChannelBuffers.dynamicBuffer();
		// Values are AMF0-encoded back to back: the command name, the transaction id, the command
		// object, then the arguments.
		Amf0.write(body, values);
		ChannelBuffer chunk = ChannelBuffers.dynamicBuffer();
		// Byte 3 starts a chunk with a full message header on chunk stream 3, followed by
		// timestamp 0, body length, message type and message stream id 0. The whole body must fit
		// in one chunk, which these short commands do under the default chunk size of 128 bytes.
		chunk.writeByte(3);
		chunk.writeMedium(0);
		chunk.writeMedium(body.readableBytes());
		chunk.writeByte(MessageType.COMMAND_AMF0.byteValue());
		chunk.writeInt(0);
		chunk.writeBytes(body);
		// Copies only the written bytes, since the backing array may be longer.
		return Arrays.copyOf(chunk.array(), chunk.writerIndex());
	}
}
