/*
 * Plays or publishes RTMP over one socket. connect runs the plain handshake, sends connect and
 * starts the rtmp-reader thread, which reassembles chunks, answers pings and acknowledgement
 * windows, and dispatches messages to the client. Replies drive setup: connect's _result sends
 * createStream, and its _result stores the stream id and calls streamCreated, after which play or
 * publish may be sent. Sending is synchronized, since callers and the reader thread both send.
 */
package yes;

import com.al.exceptions.MyIOException;
import com.al.io.flv.FlvAtom;
import com.al.logging.Logger;
import com.al.rtmp.RtmpHeader;
import com.al.rtmp.RtmpMessage;
import com.al.rtmp.client.RtmpClient;
import com.al.rtmp.client.RtmpStream;
import com.al.rtmp.client.data.RTMPData;
import com.al.rtmp.message.Amf0;
import com.al.rtmp.message.MessageType;
import com.al.rtmp.message.Metadata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * The library's RTMP client: plain RTMP over a TCP socket. Connecting does the handshake and
 * sends "connect", then a reader thread takes the server's messages and reports them to the
 * RtmpClient given with setClient.
 */
public class RtmpStreamImpl implements RtmpStream {
	private static final String TAG = "RTMP";
	/**
	 * Chunk streams: 2 for protocol control, 3 for commands on stream 0, and 5 for the created
	 * stream.
	 */
	private static final int CONTROL_CHANNEL = 2;
	private static final int COMMAND_CHANNEL = 3;
	private static final int STREAM_CHANNEL = 5;

	private String host;
	private int port = 1935;
	private String app;
	private String playName;
	private String tcUrl;
	private String saveAs;
	private Object[] args = new Object[0];
	/**
	 * Sent unchanged as play's start and duration whenever no others are given.
	 */
	private int playStart = -2;
	private int playDuration = -1;
	private boolean rtmpe;

	private RtmpClient client;
	private Metadata metadata;
	private Socket socket;
	private OutputStream out;
	/**
	 * Both start at 128 bytes; inChunkSize follows the server's SET_CHUNK_SIZE, and outChunkSize
	 * changes only in triggerUpload.
	 */
	private int outChunkSize = 128;
	private int inChunkSize = 128;
	/**
	 * bytesIn counts every byte read, handshake included. An acknowledgement goes out whenever
	 * bytesIn runs windowSize past bytesAcknowledged, and never while windowSize is still 0.
	 */
	private long windowSize;
	private long bytesIn;
	private long bytesAcknowledged;
	private int transaction;
	/**
	 * Maps the transaction id of each answered command to the command's name, so a _result finds
	 * its request; the reader removes entries while callers add them.
	 */
	private final Map<Integer, String> pending = new ConcurrentHashMap<Integer, String>();

	private volatile boolean connected;
	private volatile boolean streamCreated;
	private boolean publishStream;
	private boolean paused;
	private int streamId;
	private int duration;
	/**
	 * Each play clears mediaArrived, so the next audio or video message sets mediaStartPosition
	 * and calls initDataObtained.
	 */
	private boolean mediaArrived;
	private long mediaStartPosition;
	private int currentPosition;
	private OutputStream saveFile;

	/** What has arrived so far of the message on one chunk stream. */
	private static class Chunks {
		/**
		 * time is the current message's absolute timestamp and delta is the last delta, which
		 * headerless chunks reuse. read counts the bytes of body filled so far, and body is null
		 * between messages.
		 */
		int time, delta, length, type;
		boolean extended;
		byte[] body;
		int read;
	}

	public void setHost(String val) {
		host = val;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int val) {
		port = val;
	}

	public int getPort() {
		return port;
	}

	public String getApp() {
		return app;
	}

	public String getPlayName() {
		return playName;
	}

	public void setPlayName(String playName) {
		this.playName = playName;
	}

	public String getTcUrl() {
		return tcUrl;
	}

	public void setSaveAs(String saveAs) {
		this.saveAs = saveAs;
	}

	public String getSaveAs() {
		return saveAs;
	}

	public void setClient(RtmpClient rtmpClient) {
		client = rtmpClient;
	}

	public void setArgs(Object... args) {
		this.args = args;
	}

	public Object[] getArgs() {
		return args;
	}

	public int getPlayStart() {
		return playStart;
	}

	public void setPlayStart(int start) {
		playStart = start;
	}

	public int getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(int duration) {
		playDuration = duration;
	}

	public boolean isRtmpe() {
		return rtmpe;
	}

	public int getStreamId() {
		return streamId;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isStreamCreated() {
		return streamCreated;
	}

	public boolean isPublishStream() {
		return publishStream;
	}

	public void setMetadata(Metadata metaData) {
		metadata = metaData;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public int getDuration() {
		return duration;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public long getMediaStartPosition() {
		return mediaStartPosition;
	}

	public boolean isPaused() {
		return paused;
	}

	public void connect(String host) {
		connect(host, port, app, playName, tcUrl, false, null, null);
	}

	public void connect(String host, String app, String playName) {
		connect(host, port, app, playName, null, false, null, null);
	}

	public void connect(String host, String app, String tcUrl, String playName, String swfUrl) {
		connect(host, port, app, playName, tcUrl, false, swfUrl, null);
	}

	/**
	 * Errors, handshake included, go to fail and so to the client's onError instead of being
	 * thrown. setClient must come first, because the reader calls the client without checking it.
	 */
	public void connect(String host, int port, String app, String playName, String tcUrl,
			boolean rtmpe, String swfurl, String pageurl) {
		this.host = host;
		this.port = port;
		this.app = app;
		this.playName = playName;
		this.tcUrl = tcUrl != null ? tcUrl : "rtmp://" + host + ":" + port + "/" + app;
		this.rtmpe = rtmpe;
		try {
			socket = new Socket(host, port);
			out = new BufferedOutputStream(socket.getOutputStream());
			// Counts each byte consumed, through both read overloads, for the acknowledgement
			// window; end of stream (-1) adds nothing.
			final DataInputStream in = new DataInputStream(new FilterInputStream(
					new BufferedInputStream(socket.getInputStream())) {
				@Override
				public int read() throws IOException {
					int b = super.read();
					bytesIn += b < 0 ? 0 : 1;
					return b;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					bytesIn += Math.max(n, 0);
					return n;
				}
			});
			handshake(in);
			Map<String, Object> command = new LinkedHashMap<String, Object>();
			command.put("app", app);
			command.put("flashVer", "LNX 9,0,124,2");
			command.put("tcUrl", this.tcUrl);
			command.put("swfUrl", swfurl);
			command.put("pageUrl", pageurl);
			// connect's values are the properties map, then any extra arguments from setArgs.
			sendCommand("connect", true, 0, prepend(command, args));
			new Thread(new Runnable() {
				public void run() {
					readMessages(in);
				}
			}, "rtmp-reader").start();
		} catch (IOException e) {
			fail(e);
		}
	}

	private void handshake(DataInputStream in) throws IOException {
		// C0 and C1: version 3, then time and zero (the plain handshake) and random bytes
		byte[] c1 = new byte[1536];
		new Random().nextBytes(c1);
		// Zeroing bytes 0 to 7 gives a time of 0 and the zero field.
		for (int i = 0; i < 8; i++) {
			c1[i] = 0;
		}
		out.write(3);
		out.write(c1);
		out.flush();
		// S0, the server's version byte, is not checked.
		in.readUnsignedByte();
		byte[] s1 = new byte[1536];
		in.readFully(s1);
		// C2 echoes S1
		out.write(s1);
		out.flush();
		// S2 is only consumed; it is not compared with C1.
		in.readFully(new byte[1536]);
	}

	/**
	 * Each basic header holds the format in its top two bits and the chunk stream id in the low
	 * six. State kept per stream in channels lets interleaved messages assemble independently.
	 */
	private void readMessages(DataInputStream in) {
		Map<Integer, Chunks> channels = new HashMap<Integer, Chunks>();
		try {
			while (true) {
				int first = in.readUnsignedByte();
				int format = first >> 6;
				int channel = first & 0x3F;
				if (channel == 0) {
					// Ids 0 and 1 put the id in one or two more bytes: 0 then 10 gives 74, and 1
					// then 10, 1 gives 64 + 10 + 256 = 330.
					channel = 64 + in.readUnsignedByte();
				} else if (channel == 1) {
					channel = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
				}
				Chunks c = channels.get(channel);
				if (c == null) {
					channels.put(channel, c = new Chunks());
				}
				int time = 0;
				// Format 0 carries time, length, type and stream id; format 1 drops the stream id;
				// format 2 keeps only a time delta; format 3 has no header fields.
				if (format < 3) {
					time = readMedium(in);
					if (format < 2) {
						c.length = readMedium(in);
						c.type = in.readUnsignedByte();
						if (format == 0) {
							// message stream id, little endian
							in.readInt();
						}
					}
					// 0xFFFFFF means a 4-byte extended time follows; the flag persists, so later
					// format 3 chunks read those bytes too.
					c.extended = time == 0xFFFFFF;
				}
				if (c.extended) {
					int extendedTime = in.readInt();
					time = format < 3 ? extendedTime : time;
				}
				// Time is set only on a message's first chunk: format 0 is absolute, formats 1 and
				// 2 add a delta, and a format 3 start repeats the last delta. Time 1000 followed
				// by deltas of 40 gives 1040, then 1080.
				if (c.body == null) {
					if (format == 0) {
						c.time = time;
						c.delta = time;
					} else if (format < 3) {
						c.delta = time;
						c.time += time;
					} else {
						c.time += c.delta;
					}
					c.body = new byte[c.length];
					c.read = 0;
				}
				// A 300-byte message with 128-byte chunks arrives as 128, 128 and 44 bytes, and is
				// handled on the third chunk.
				int n = Math.min(inChunkSize, c.length - c.read);
				in.readFully(c.body, c.read, n);
				c.read += n;
				if (c.read == c.length) {
					byte[] body = c.body;
					// Clearing body first makes the next chunk on this stream start a new message.
					c.body = null;
					handle(c.type, c.time, body);
				}
				if (windowSize > 0 && bytesIn - bytesAcknowledged >= windowSize) {
					bytesAcknowledged = bytesIn;
					send(CONTROL_CHANNEL, MessageType.ACKNOWLEDGEMENT, 0, 0, intBuffer((int) bytesIn));
				}
			}
		} catch (IOException e) {
			// A close from this side also ends the blocked read, and that is not reported.
			if (!socket.isClosed()) {
				fail(e);
			}
		}
	}

	/**
	 * Unknown type ids are dropped. Control messages update the chunk size and window or answer
	 * pings, and never reach the client.
	 */
	private void handle(int typeId, int time, byte[] body) throws IOException {
		MessageType type = MessageType.parseByte((byte) typeId);
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(body);
		if (type == null) {
			return;
		}
		switch (type) {
		case SET_CHUNK_SIZE:
			inChunkSize = buffer.readInt();
			break;
		case WINDOW_ACK_SIZE:
			windowSize = buffer.readInt();
			break;
		case USER_CONTROL:
			// a ping request (6) is answered with a ping response (7) of the same time
			if (buffer.readShort() == 6) {
				ChannelBuffer pong = ChannelBuffers.buffer(6);
				pong.writeShort(7);
				pong.writeInt(buffer.readInt());
				send(CONTROL_CHANNEL, MessageType.USER_CONTROL, 0, 0, pong);
			}
			break;
		case AUDIO:
		case VIDEO:
		case DATA_AMF0:
			received(type, time, body);
			break;
		case COMMAND_AMF3:
			// Skipping the AMF3 command's leading byte and falling through decodes the remaining
			// values as AMF0.
			buffer.skipBytes(1);
		case COMMAND_AMF0:
			command(Amf0.readAll(buffer));
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("rawtypes")
	private void received(MessageType type, int time, byte[] body) throws IOException {
		if (type == MessageType.DATA_AMF0) {
			List<Object> values = Amf0.readAll(ChannelBuffers.wrappedBuffer(body));
			if (!values.isEmpty() && "@setDataFrame".equals(values.get(0))) {
				values.remove(0);
			}
			if (values.size() > 1 && "onMetaData".equals(values.get(0)) && values.get(1) instanceof Map) {
				Map map = (Map) values.get(1);
				if (map.get("duration") instanceof Number) {
					duration = (int) (((Number) map.get("duration")).doubleValue() * 1000);
				}
				client.onMetaDataReceived(map);
			}
		} else {
			currentPosition = time;
			if (!mediaArrived) {
				mediaArrived = true;
				mediaStartPosition = time;
				client.initDataObtained();
			}
		}
		save(type, time, body);
		client.onDataReceived(new RTMPData(type, body, new RtmpHeader(type, time, body.length)));
	}

	@SuppressWarnings("rawtypes")
	private void command(List<Object> values) throws IOException {
		String name = (String) values.get(0);
		int id = ((Number) values.get(1)).intValue();
		List<Object> rest = values.subList(2, values.size());
		Object last = rest.isEmpty() ? null : rest.get(rest.size() - 1);
		if ("_result".equals(name)) {
			String method = pending.remove(id);
			client.onResult(method, rest.toArray());
			if ("connect".equals(method)) {
				connected = true;
				sendCommand("createStream", true, 0, (Object) null);
			} else if ("createStream".equals(method) && !streamCreated) {
				streamId = ((Number) last).intValue();
				streamCreated = true;
				client.streamCreated();
			}
		} else if ("_error".equals(name)) {
			pending.remove(id);
			client.onError(new MyIOException(String.valueOf(((Map) last).get("description"))));
		} else if ("onStatus".equals(name)) {
			client.onStatus(String.valueOf(((Map) last).get("code")));
		} else {
			// The first rest value, the command object, is left out of invoke's arguments.
			client.invoke(name, rest.isEmpty() ? rest.toArray() : rest.subList(1, rest.size()).toArray());
		}
	}

	public void call(String method, Object... args) {
		sendCommand(method, true, 0, prepend(null, args));
	}

	public void play() {
		play(playName, playStart, playDuration, saveAs);
	}

	public void play(int start) {
		play(playName, start, playDuration, saveAs);
	}

	public void play(String name, String saveAs) {
		play(name, playStart, playDuration, saveAs);
	}

	public void play(String name, int start, String saveas) {
		play(name, start, playDuration, saveas);
	}

	/**
	 * Opens saveas as a new FLV file, closing any earlier one (a null saveas only closes it). It
	 * then sends play without a transaction on the created stream, so it needs the stream id from
	 * createStream.
	 */
	public void play(String name, int start, int duration, String saveas) {
		playName = name;
		playStart = start;
		playDuration = duration;
		saveAs = saveas;
		mediaArrived = false;
		try {
			saveTo(saveas);
		} catch (IOException e) {
			fail(e);
		}
		sendCommand("play", false, streamId, null, name, start, duration);
	}

	/**
	 * Flushes the saved data first, so the channel opened on saveAs sees it; a failure gives null.
	 */
	public FileChannel getInputFileChannel() {
		try {
			synchronized (this) {
				if (saveFile != null) {
					saveFile.flush();
				}
			}
			return FileChannel.open(Paths.get(saveAs));
		} catch (IOException e) {
			fail(e);
			return null;
		}
	}

	/**
	 * Each call flips paused and sends the new value with the last media timestamp.
	 */
	public void pause() {
		paused = !paused;
		sendCommand("pause", false, streamId, null, paused, currentPosition);
	}

	public void seekTo(int msec) {
		sendCommand("seek", false, streamId, null, msec);
	}

	public void publish(String playName, String mode) {
		this.playName = playName;
		sendCommand("publish", false, streamId, null, playName, mode);
		publishStream = true;
	}

	/**
	 * Announces FLV_PUBLISH_CHUNK_SIZE before using it, since send splits messages by
	 * outChunkSize. It then sends the metadata, this object's or else the client's, followed by
	 * every message getPublishData gives until it returns null.
	 */
	public void triggerUpload() {
		try {
			send(CONTROL_CHANNEL, MessageType.SET_CHUNK_SIZE, 0, 0, intBuffer(RtmpMessage.FLV_PUBLISH_CHUNK_SIZE));
			outChunkSize = RtmpMessage.FLV_PUBLISH_CHUNK_SIZE;
			Metadata data = metadata != null ? metadata : client.getMetadata();
			RtmpMessage message = data != null ? data : client.getPublishData();
			for (; message != null; message = client.getPublishData()) {
				RtmpHeader header = message.getHeader();
				send(STREAM_CHANNEL, header.getMessageType(), header.getTime(), streamId, message.encode());
			}
		} catch (IOException e) {
			fail(e);
		}
	}

	public void stopPublish() {
		sendCommand("closeStream", false, streamId, (Object) null);
		publishStream = false;
	}

	/**
	 * deleteStream is sent only for a created stream; closing the socket also ends the reader
	 * thread.
	 */
	public void close() {
		if (streamCreated) {
			sendCommand("deleteStream", false, 0, null, streamId);
		}
		connected = false;
		streamCreated = false;
		try {
			saveTo(null);
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			fail(e);
		}
	}

	/**
	 * Closes the file that is saved to, if any, and starts saving to path unless it is null.
	 */
	private synchronized void saveTo(String path) throws IOException {
		if (saveFile != null) {
			saveFile.close();
			saveFile = null;
		}
		if (path != null) {
			saveFile = new BufferedOutputStream(new FileOutputStream(path));
			write(FlvAtom.flvHeader(), saveFile);
		}
	}

	private synchronized void save(MessageType type, int time, byte[] body) throws IOException {
		if (saveFile != null) {
			// Each received message becomes one FLV tag with its own type and time.
			write(new FlvAtom(type, time, ChannelBuffers.wrappedBuffer(body)).write(), saveFile);
		}
	}

	/**
	 * Sends a command; one that is answered gets a new transaction number, remembered for its
	 * _result.
	 */
	private void sendCommand(String name, boolean answered, int stream, Object... values) {
		int id = 0;
		if (answered) {
			// Locked because callers and the reader thread, which sends createStream, can both
			// number commands.
			synchronized (pending) {
				id = ++transaction;
				pending.put(id, name);
			}
		}
		ChannelBuffer body = ChannelBuffers.dynamicBuffer();
		Amf0.write(body, name, id);
		Amf0.write(body, values);
		try {
			send(stream == 0 ? COMMAND_CHANNEL : STREAM_CHANNEL, MessageType.COMMAND_AMF0, 0, stream, body);
		} catch (IOException e) {
			fail(e);
		}
	}

	/**
	 * Writes one message as chunks: the first with a full header, the rest with none.
	 */
	private synchronized void send(int channel, MessageType type, int time, int stream, ChannelBuffer body)
			throws IOException {
		if (out == null) {
			throw new MyIOException("Not connected");
		}
		DataOutputStream data = new DataOutputStream(out);
		int length = body.readableBytes();
		int offset = 0;
		// A do-while, so an empty body still sends one chunk.
		do {
			// Type-0 header: the chunk stream id, the time capped at 0xFFFFFF, the length, the
			// type, and the stream id in little-endian order.
			if (offset == 0) {
				data.writeByte(channel);
				writeMedium(data, Math.min(time, 0xFFFFFF));
				writeMedium(data, length);
				data.writeByte(type.byteValue());
				data.writeInt(Integer.reverseBytes(stream));
			} else {
				data.writeByte(0xC0 | channel);
			}
			// From 0xFFFFFF on, every chunk carries the real time as an extended timestamp.
			if (time >= 0xFFFFFF) {
				data.writeInt(time);
			}
			int n = Math.min(outChunkSize, length - offset);
			// getBytes leaves body's reader index unmoved, so offset tracks the progress instead.
			body.getBytes(body.readerIndex() + offset, data, n);
			offset += n;
		} while (offset < length);
		data.flush();
	}

	/**
	 * Also clears connected; any other IOException reaches the client wrapped in a MyIOException.
	 */
	private void fail(IOException e) {
		connected = false;
		Logger.getLogger().error(TAG, String.valueOf(e));
		if (client != null) {
			client.onError(e instanceof MyIOException ? e : new MyIOException(e));
		}
	}

	/**
	 * A command's values: its command object, then its arguments.
	 */
	private static Object[] prepend(Object first, Object[] rest) {
		Object[] values = new Object[rest.length + 1];
		values[0] = first;
		System.arraycopy(rest, 0, values, 1, rest.length);
		return values;
	}

	private static ChannelBuffer intBuffer(int value) {
		ChannelBuffer buffer = ChannelBuffers.buffer(4);
		buffer.writeInt(value);
		return buffer;
	}

	private static void write(ChannelBuffer buffer, OutputStream to) throws IOException {
		buffer.readBytes(to, buffer.readableBytes());
		to.flush();
	}

	private static int readMedium(DataInputStream in) throws IOException {
		// Reads 24 bits big-endian: the high byte, then 16 bits.
		return in.readUnsignedByte() << 16 | in.readUnsignedShort();
	}

	private static void writeMedium(DataOutputStream out, int value) throws IOException {
		// Only the low 24 bits are written, high byte first.
		out.writeByte(value >> 16);
		out.writeShort(value);
	}
}
