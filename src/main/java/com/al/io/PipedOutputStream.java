/*
 * Writing end of a pipe: once connected to a PipedInputStream, writes hand bytes to the sink's
 * receive methods, flush wakes threads waiting on the sink, and close calls its receivedLast.
 * Writing before connecting throws IOException.
 */
package com.al.io;

import java.io.IOException;
import java.io.OutputStream;

public class PipedOutputStream extends OutputStream {
	private PipedInputStream sink;

	public PipedOutputStream() {
		super();
	}

	public PipedOutputStream(PipedInputStream target) throws IOException {
		connect(target);
	}

	@Override
	public void close() {
		if (sink != null) {
			sink.receivedLast();
		}
	}

	/**
	 * Each stream joins one sink: connecting fails if either side is already connected, and
	 * success resets the target's in and out fields.
	 */
	public synchronized void connect(PipedInputStream target) throws IOException {
		if (target == null) {
			throw new NullPointerException();
		}
		if ((sink != null) || (target.connected)) {
			throw new IOException("Already connected");
		}

		sink = target;
		target.in = -1;
		target.out = 0;
		target.connected = true;
	}

	@Override
	public synchronized void flush() {
		if (sink != null) {
			synchronized (sink) {
				sink.notifyAll();
			}
		}
	}

	@Override
	public void write(int oneByte) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}
		sink.receive(oneByte);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (sink == null) {
			throw new IOException("Pipe not connected");
		}
		if (buffer == null) {
			throw new NullPointerException();
		} else if ((offset < 0) || (offset > buffer.length) || (count < 0) || ((offset + count) > buffer.length)
				|| ((offset + count) < 0)) {
			throw new IndexOutOfBoundsException();
		}
		if (count == 0) {
			return;
		}
		sink.receive(buffer, offset, count);
	}
}
