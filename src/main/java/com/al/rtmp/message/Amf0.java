/*
 * Converts between Java values and AMF0 bytes in a Netty ChannelBuffer. write chooses the type
 * marker from each value's class and recurses into maps and lists. read dispatches on the marker
 * byte and recurses for nested objects and arrays, and readAll decodes until no bytes remain. An
 * unsupported class or marker throws IllegalArgumentException.
 */
package com.al.rtmp.message;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * AMF0 encoding and decoding of the values that RTMP commands and data messages carry: Number,
 * Boolean, String, Date, Map (an object; ECMA arrays are read as maps too), List (a strict
 * array) and null. Numbers are read back as Double.
 */
public class Amf0 {

	public static void write(ChannelBuffer out, Object... values) {
		for (Object v : values) {
			if (v == null) {
				out.writeByte(5);
			} else if (v instanceof Number) {
				out.writeByte(0);
				out.writeDouble(((Number) v).doubleValue());
			} else if (v instanceof Boolean) {
				out.writeByte(1);
				out.writeByte((Boolean) v ? 1 : 0);
			} else if (v instanceof String) {
				byte[] s = ((String) v).getBytes(UTF_8);
				// Up to 0xFFFF bytes a string keeps marker 2 and a 16-bit length; longer ones use
				// marker 12 and a 32-bit length.
				if (s.length > 0xFFFF) {
					out.writeByte(12);
					out.writeInt(s.length);
				} else {
					out.writeByte(2);
					out.writeShort(s.length);
				}
				out.writeBytes(s);
			} else if (v instanceof Date) {
				out.writeByte(11);
				out.writeDouble(((Date) v).getTime());
				// A Date is followed by a 16-bit time zone, always written as zero.
				out.writeShort(0);
			} else if (v instanceof Map) {
				out.writeByte(3);
				writeProperties(out, (Map<?, ?>) v);
			} else if (v instanceof List) {
				out.writeByte(10);
				// Strict array: the element count, then each element with its own marker.
				out.writeInt(((List<?>) v).size());
				write(out, ((List<?>) v).toArray());
			} else {
				throw new IllegalArgumentException("No AMF0 type for " + v.getClass());
			}
		}
	}

	/**
	 * The properties of an object or an ECMA array, with the end marker.
	 */
	public static void writeProperties(ChannelBuffer out, Map<?, ?> map) {
		for (Map.Entry<?, ?> e : map.entrySet()) {
			byte[] key = e.getKey().toString().getBytes(UTF_8);
			out.writeShort(key.length);
			out.writeBytes(key);
			write(out, e.getValue());
		}
		// The three bytes 00 00 09 are an empty key followed by the object-end marker 9.
		out.writeMedium(9);
	}

	public static List<Object> readAll(ChannelBuffer in) {
		List<Object> values = new ArrayList<Object>();
		while (in.readable()) {
			values.add(read(in));
		}
		return values;
	}

	public static Object read(ChannelBuffer in) {
		int type = in.readUnsignedByte();
		switch (type) {
		case 0:
			return in.readDouble();
		case 1:
			return in.readByte() != 0;
		case 2:
			return string(in, in.readUnsignedShort());
		case 12:
			return string(in, in.readInt());
		case 5:
		case 6:
			return null;
		case 8:
			// the ECMA array's count; its properties end like an object's
			in.skipBytes(4);
		case 3:
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			while (true) {
				String key = string(in, in.readUnsignedShort());
				// An empty key followed by marker 9 ends the properties; getByte peeks without
				// moving the reader index, so an empty key before any other value stays a
				// property.
				if (key.isEmpty() && in.getByte(in.readerIndex()) == 9) {
					in.skipBytes(1);
					return map;
				}
				map.put(key, read(in));
			}
		case 10:
			List<Object> list = new ArrayList<Object>();
			for (int n = in.readInt(); n > 0; n--) {
				list.add(read(in));
			}
			return list;
		case 11:
			// Milliseconds since the epoch are stored as a double and truncated here.
			Date date = new Date((long) in.readDouble());
			// time zone, unused
			in.skipBytes(2);
			return date;
		default:
			throw new IllegalArgumentException("Unsupported AMF0 type " + type);
		}
	}

	private static String string(ChannelBuffer in, int length) {
		byte[] s = new byte[length];
		in.readBytes(s);
		return new String(s, UTF_8);
	}
}
