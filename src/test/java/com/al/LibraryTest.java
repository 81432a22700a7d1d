/*
 * Unit checks for the library's pieces, with no server involved. FLV tags are written into a Netty
 * buffer and read back from both a file channel and the buffer. RTMPData's descriptor parsing is
 * pinned for each codec, and Amf0 values and Metadata go through an encode and decode round trip.
 * The pipe streams are driven from two threads, and the default logger's file output and console
 * appender are inspected. Each test builds its own inputs, so the tests share nothing beyond the
 * log file and the static Logger instance.
 */
package com.al;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.al.io.PipedInputStream;
import com.al.io.PipedOutputStream;
import com.al.io.flv.FlvAtom;
import com.al.logging.CustomLogger;
import com.al.logging.Logger;
import com.al.rtmp.RtmpHeader;
import com.al.rtmp.client.data.AudioCodec;
import com.al.rtmp.client.data.FrameType;
import com.al.rtmp.client.data.MediadataParser;
import com.al.rtmp.client.data.MetaData;
import com.al.rtmp.client.data.RTMPData;
import com.al.rtmp.client.data.VideoCodec;
import com.al.rtmp.message.Amf0;
import com.al.rtmp.message.MessageType;
import com.al.rtmp.message.Metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryTest {
	/**
	 * A fresh folder for each test, deleted afterwards, holds the FLV file written below.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void flvTagsAreWrittenAndReadBackFromAFileAndABuffer() throws Exception {
		byte[] audio = { (byte) 0xAF, 1, 2 };
		byte[] video = { 0x17, 1, 0, 0, 0, 5 };
		ChannelBuffer flv = ChannelBuffers.dynamicBuffer();
		flv.writeBytes(FlvAtom.flvHeader());
		// write() returns a new buffer, while write(flv) appends straight into the buffer given;
		// both forms are used so that each is covered.
		flv.writeBytes(new FlvAtom(MessageType.AUDIO, 40, ChannelBuffers.wrappedBuffer(audio)).write());
		new FlvAtom(MessageType.VIDEO, 80, ChannelBuffers.wrappedBuffer(video)).write(flv);
		// The FLV header takes 13 bytes and each tag 15 beyond its payload, so this is 13 + 15 + 3
		// + 15 + 6 = 52.
		assertEquals(13 + 15 + audio.length + 15 + video.length, flv.readableBytes());
		assertEquals("FLV", new String(flv.array(), 0, 3, "US-ASCII"));

		Path file = tmp.newFile().toPath();
		// flv.array() is the whole backing array, which can be longer than what was written, so
		// only the first writerIndex bytes go to the file.
		Files.write(file, Arrays.copyOf(flv.array(), flv.writerIndex()));
		try (FileChannel channel = FileChannel.open(file)) {
			// Skips the 13-byte header, because the FlvAtom(FileChannel) constructor starts
			// reading at a tag.
			channel.position(13);
			FlvAtom first = new FlvAtom(channel);
			FlvAtom second = new FlvAtom(channel);
			assertEquals(MessageType.AUDIO, first.getHeader().getMessageType());
			assertEquals(40, first.getHeader().getTime());
			assertArrayEquals(audio, first.getRawData());
			assertEquals(MessageType.VIDEO, second.getHeader().getMessageType());
			assertArrayEquals(video, second.getRawData());
			// The two reads together consumed the file exactly, so each atom moved the channel
			// forward by its payload plus 15.
			assertEquals(channel.size(), channel.position());
			// At the end of the file no tag is left, and the constructor throws a RuntimeException
			// rather than returning an empty atom.
			assertThrows(RuntimeException.class, () -> new FlvAtom(channel));
		}

		// The buffer's reader index is still 0, since only array() and readableBytes() were used,
		// so skipping 13 puts it at the first tag.
		flv.skipBytes(13);
		assertArrayEquals(audio, new FlvAtom(flv).getRawData());
		FlvAtom fromBuffer = new FlvAtom(flv);
		assertEquals(80, fromBuffer.getHeader().getTime());
		assertArrayEquals(video, fromBuffer.getRawData());
		// Two reads leave nothing readable, which mirrors the channel check above.
		assertFalse(flv.readable());
	}

	@Test
	public void descriptorBytesAreParsed() {
		// The first payload byte is the descriptor: the asserted codec, rate, sample size and
		// channels all come from 0xAF, while the time comes from the RtmpHeader argument 7.
		MetaData aac = new RTMPData(MessageType.AUDIO, new byte[] { (byte) 0xAF, 1 },
				new RtmpHeader(MessageType.AUDIO, 7, 2)).getMetaData();
		assertEquals(AudioCodec.AAC, aac.getAudioCodec());
		assertEquals(44.0f, aac.getSampleRate(), 0);
		assertEquals(16, aac.getSampleSizeInBits());
		assertTrue(aac.isStereo() && !aac.isMono());
		assertEquals(7, aac.getTime());
		// AAC media data starts one byte after the descriptor and MP3 data starts right after it,
		// giving offsets of 1 and 0.
		assertEquals(1, MediadataParser.getMediaDataStartOffset(aac.getAudioCodec()));

		MetaData mp3 = new RTMPData(MessageType.AUDIO, new byte[] { 0x20 }, new RtmpHeader(MessageType.AUDIO, 0, 1))
				.getMetaData();
		assertEquals(AudioCodec.MP3, mp3.getAudioCodec());
		assertEquals(5.5f, mp3.getSampleRate(), 0);
		assertEquals(8, mp3.getSampleSizeInBits());
		assertTrue(mp3.isMono() && !mp3.isStereo());
		assertEquals(0, MediadataParser.getMediaDataStartOffset(mp3.getAudioCodec()));
		// An empty video payload gives empty data rather than failing on the missing descriptor.
		assertEquals(0, new RTMPData(MessageType.VIDEO, new byte[0], new RtmpHeader(MessageType.VIDEO, 0, 0)).getData().length);

		RTMPData avc = new RTMPData(MessageType.VIDEO, new byte[] { 0x17, 1, 2 }, new RtmpHeader(MessageType.VIDEO, 0, 3));
		// getData drops the descriptor byte, so { 0x17, 1, 2 } gives { 1, 2 }.
		assertArrayEquals(new byte[] { 1, 2 }, avc.getData());
		assertEquals(FrameType.KEYFRAME, avc.getMetaData().getFrameType());
		assertEquals(VideoCodec.AVCVIDEOPACKET, avc.getMetaData().getVideoCodec());
		assertEquals(4, MediadataParser.getMediaDataStartOffset(avc.getMetaData().getVideoCodec()));

		MetaData unknown = new RTMPData(MessageType.VIDEO, new byte[] { 0x20 }, new RtmpHeader(MessageType.VIDEO, 0, 1))
				.getMetaData();
		// 0x20 names no known video codec, so the codec is INVALID, yet a frame type is still
		// derived and the start offset is 1.
		assertEquals(FrameType.INTERFRAME, unknown.getFrameType());
		assertEquals(VideoCodec.INVALID, unknown.getVideoCodec());
		assertEquals(1, MediadataParser.getMediaDataStartOffset(unknown.getVideoCodec()));

		// Data messages are not media: the payload is returned whole and no MetaData is built.
		RTMPData data = new RTMPData(MessageType.DATA_AMF0, new byte[] { 2, 0, 0 }, new RtmpHeader(MessageType.DATA_AMF0, 0, 3));
		assertArrayEquals(new byte[] { 2, 0, 0 }, data.getData());
		assertNull(data.getMetaData());
	}

	@Test
	public void amf0ValuesAndMetadataSurviveARoundTrip() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("duration", 2.5);
		map.put("title", "clip");
		// One value of each kind, including null, a Date, a nested list and a map whose order the
		// LinkedHashMap keeps for the equality check. The last string has 70000 characters, more
		// than the 65535 that a 16-bit length can hold.
		List<Object> values = Arrays.<Object>asList(1.0, true, "text", null, new Date(1000), Arrays.<Object>asList(2.0, "x"),
				map, String.join("", Collections.nCopies(70000, "l")));
		ChannelBuffer buffer = ChannelBuffers.dynamicBuffer();
		Amf0.write(buffer, values.toArray());
		// readAll reads values until the buffer is drained, so the list must come back equal and
		// in the same order.
		assertEquals(values, Amf0.readAll(buffer));

		Metadata metadata = new Metadata(new LinkedHashMap<String, Object>());
		// encode on one Metadata and decode on another that starts from an empty map must
		// reproduce the map.
		metadata.decode(new Metadata(map).encode());
		assertEquals(map, metadata.getData());
		// 13 is not a type marker that Amf0.read accepts, so it throws instead of skipping the
		// byte.
		assertThrows(IllegalArgumentException.class, () -> Amf0.read(ChannelBuffers.wrappedBuffer(new byte[] { 13 })));
	}

	@Test
	public void thePipeCarriesBytesAcrossThreadsToItsEnd() throws Exception {
		PipedInputStream in = new PipedInputStream();
		PipedOutputStream out = new PipedOutputStream(in);
		// An input that already has its writer refuses a second connection.
		assertThrows(IOException.class, () -> new PipedOutputStream(in));
		byte[] sent = new byte[5000];
		for (int i = 0; i < sent.length; i++) {
			sent[i] = (byte) i;
		}
		// A separate thread writes, so a write that waits for room in the pipe cannot stall the
		// reading loop below; the IOException is wrapped because a Runnable cannot throw it.
		Thread writer = new Thread(() -> {
			try {
				out.write(sent, 0, sent.length);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Closing the output is what lets read report the end once the bytes are drained,
			// which ends the loop below.
			out.close();
		});
		writer.start();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		byte[] chunk = new byte[300];
		// 300-byte reads take 17 rounds for 5000 bytes (16 full ones and one of 200); the loop
		// ends when read no longer returns a positive count.
		for (int n; (n = in.read(chunk, 0, chunk.length)) > 0;) {
			received.write(chunk, 0, n);
		}
		writer.join();
		assertArrayEquals(sent, received.toByteArray());
		// After the end, single-byte reads keep reporting -1.
		assertEquals(-1, in.read());

		// Writing to an output that was never connected fails.
		assertThrows(IOException.class, () -> new PipedOutputStream().write(1));
		PipedInputStream closed = new PipedInputStream();
		PipedOutputStream toClosed = new PipedOutputStream(closed);
		closed.close();
		// Once the input side is closed, writes fail.
		assertThrows(IOException.class, () -> toClosed.write(1));
	}

	@Test
	public void theDefaultLoggerWritesItsLinesToTheLogFile() throws Exception {
		// Clearing the instance makes getLogger build the default logger again, whatever an
		// earlier test installed.
		Logger.setLogger(null);
		// nanoTime makes the text unique, so lines left in the log file by earlier runs cannot
		// satisfy the checks.
		String message = "line " + System.nanoTime();
		Logger.getLogger().error("LibraryTest", message);
		Logger.getLogger().info("LibraryTest", "below the level " + message);
		String log = new String(Files.readAllBytes(Paths.get(CustomLogger.fileName)), "UTF-8");
		// The default logger writes to CustomLogger.fileName in the format [LEVEL], [thread], tag:
		// message.
		assertTrue(log.contains("[ERROR], [main], LibraryTest: " + message));
		// The info line is absent, so the default level sits above info.
		assertFalse(log.contains("below the level " + message));

		// Loggers fetched by name also get a console appender.
		assertTrue(Collections.list(CustomLogger.getLogger("by name").getAllAppenders()).stream()
				.anyMatch(appender -> appender instanceof ConsoleAppender));
	}
}
