/*
 * Represents one FLV tag as an RTMP message: an RtmpHeader with type, time and payload size, plus
 * a ChannelBuffer payload. Tags are read from a FileChannel or ChannelBuffer laid out as an
 * 11-byte header, payload and 4-byte size trailer, and the write methods emit that same layout.
 */
package com.al.io.flv;

import com.al.rtmp.RtmpHeader;
import com.al.rtmp.RtmpMessage;
import com.al.rtmp.message.MessageType;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Holds a FlvAtom and also implements a read/write from a FileChannel
 */
public class FlvAtom implements RtmpMessage {

	public final static int FLV_HEADER_LEN = 15;

	private byte[] rawData = null;

	private final RtmpHeader header;
	private ChannelBuffer data;

	public FlvAtom(RtmpHeader header) {
		this.header = header;
	}

	public FlvAtom(MessageType type, int time, ChannelBuffer data) {
		this.header = new RtmpHeader(type, time, data.readableBytes());
		this.data = data;
	}

	/**
	 * Reads the header, sizes a second buffer from the parsed payload length, then moves past the
	 * trailer so the channel sits at the next tag; failures are rethrown unchecked.
	 */
	public FlvAtom(FileChannel fc) {
		// only allocate a small header buffer, then we copy this to our defined
		// buffer
		ByteBuffer bb = ByteBuffer.allocate(11);
		try {

			fc.read(bb);

			((Buffer) bb).flip();

			this.header = readHeader(ChannelBuffers.wrappedBuffer(bb));
			// create a new properly sized buffer not wrapped
			bb = ByteBuffer.allocate(header.getSize());

			fc.read(bb);

			// reset position
			((Buffer) bb).flip();

			// wrap the buffer
			ChannelBuffer payload = ChannelBuffers.wrappedBuffer(bb);
			this.data = payload;

			// skip the 4 size bytes
			fc.position(fc.position() + 4);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Consumes a whole tag, leaving buf's reader index at the start of the next one.
	 */
	public FlvAtom(ChannelBuffer buf) {
		this.header = readHeader(buf);
		this.data = buf.readBytes(header.getSize());
		// read/skip the last 4 bytes for size
		buf.skipBytes(4);
	}

	/**
	 * Thirteen bytes: signature, version, flags, header length 9, then a zero size field preceding
	 * the first tag.
	 */
	public static ChannelBuffer flvHeader() {
		ChannelBuffer out = ChannelBuffers.buffer(13);
		out.writeByte((byte) 'F');
		out.writeByte((byte) 'L');
		out.writeByte((byte) 'V');
		out.writeByte((byte) 0x01);
		out.writeByte((byte) 0x05);
		out.writeInt(9);
		out.writeInt(0);
		return out;
	}

	public static RtmpHeader readHeader(ChannelBuffer buf) {
		MessageType messageType = MessageType.parseByte(buf.readByte());
		int size = buf.readMedium();
		int time = buf.readMedium();
		// read past id
		buf.skipBytes(4);
		return new RtmpHeader(messageType, time, size);
	}

	public void decode(ChannelBuffer buf) {
		this.data = buf;
	}

	public ChannelBuffer encode() {
		return data;
	}

	public ChannelBuffer getData() {
		return data;
	}

	public RtmpHeader getHeader() {
		return header;
	}

	/**
	 * Copies the payload once and caches it, leaving data's reader index unmoved.
	 */
	public byte[] getRawData() {
		if (rawData == null) {
			ChannelBuffer dupe = data.copy();
			rawData = new byte[dupe.readableBytes()];
			dupe.readBytes(rawData, 0, rawData.length);

		}
		return rawData;
	}

	public int getSize() {
		return getRawData().length + FLV_HEADER_LEN;
	}

	public void setRawData(byte[] rawData) {
		if (data == null) {
			data = ChannelBuffers.wrappedBuffer(rawData);
		}
		this.rawData = rawData;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(header);
		sb.append(" data: ").append(data);
		return sb.toString();
	}

	/**
	 * The buffer is sized from header.getSize(), so the payload must hold exactly that many
	 * readable bytes; a 100-byte payload gives 115 bytes with trailer 111.
	 */
	public ChannelBuffer write() {
		ChannelBuffer out = ChannelBuffers.buffer(this.header.getSize() + FLV_HEADER_LEN);
		out.writeByte(header.getMessageType().byteValue());
		out.writeMedium(header.getSize());
		out.writeMedium(header.getTime());
		// skip
		out.writeInt(0);
		// The copy comes first because writeBytes below advances data's reader index.
		ChannelBuffer dupe = data.copy();
		out.writeBytes(this.data);
		rawData = new byte[dupe.readableBytes()];
		dupe.readBytes(rawData, 0, rawData.length);
		// size includes header
		out.writeInt(header.getSize() + 11);
		return out;
	}

	/**
	 * Same layout as write(), but into the caller's buffer, consuming the payload's readable
	 * bytes.
	 */
	public void write(ChannelBuffer out) {
		out.writeByte(header.getMessageType().byteValue());
		out.writeMedium(header.getSize());
		out.writeMedium(header.getTime());
		// skip
		out.writeInt(0);
		out.writeBytes(this.data);
		// size includes header
		out.writeInt(header.getSize() + 11);
	}
}
