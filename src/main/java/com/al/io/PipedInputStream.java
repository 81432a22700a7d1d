/*
 * Hands bytes from a writer thread to a reader thread through a 1024-byte ring buffer guarded by
 * this object's monitor. The writer calls receive, which blocks while the buffer is full, and
 * calls receivedLast when it is done; read blocks while the buffer is empty. Each side calls
 * notifyAll after moving an index and waits at most a second before checking again.
 */
package com.al.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * The reading end of a pipe: a ring buffer that one PipedOutputStream fills. in is the index the
 * next byte is stored at, -1 while the buffer is empty; out is the index of the next byte to read.
 * A read blocks until bytes arrive, and gives -1 once the writer has closed and all is read.
 */
public class PipedInputStream extends InputStream {
	protected static final int PIPE_SIZE = 1024;

	protected byte[] buffer = new byte[PIPE_SIZE];
	protected int in = -1;
	protected int out = 0;
	boolean connected;
	private boolean closedByWriter;
	private boolean closedByReader;

	public PipedInputStream() {
	}

	public PipedInputStream(PipedOutputStream source) throws IOException {
		source.connect(this);
	}

	/**
	 * Full is in == out and empty is in = -1, so the two states never share a value; receive fails
	 * once either side has closed, even after a wait.
	 */
	protected synchronized void receive(int oneByte) throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		}
		// waits while the buffer is full
		while (in == out) {
			check();
			waitForReader();
		}
		check();
		// The first byte after the buffer was empty restarts both indexes at 0.
		if (in < 0) {
			in = 0;
			out = 0;
		}
		buffer[in++] = (byte) oneByte;
		if (in == buffer.length) {
			in = 0;
		}
		notifyAll();
	}

	synchronized void receive(byte[] bytes, int offset, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			receive(bytes[offset + i]);
		}
	}

	synchronized void receivedLast() {
		closedByWriter = true;
		notifyAll();
	}

	@Override
	public synchronized int read() throws IOException {
		if (!connected) {
			throw new IOException("Pipe not connected");
		}
		while (in < 0) {
			if (closedByReader) {
				throw new IOException("Pipe closed");
			}
			if (closedByWriter) {
				return -1;
			}
			waitForReader();
		}
		int result = buffer[out++] & 0xFF;
		if (out == buffer.length) {
			out = 0;
		}
		// Reading up to in drains the buffer, so it is marked empty.
		if (out == in) {
			in = -1;
		}
		notifyAll();
		return result;
	}

	@Override
	public synchronized int read(byte[] bytes, int offset, int count) throws IOException {
		if (offset < 0 || count < 0 || offset + count > bytes.length) {
			throw new IndexOutOfBoundsException();
		}
		if (count == 0) {
			return 0;
		}
		int first = read();
		if (first < 0) {
			return -1;
		}
		bytes[offset] = (byte) first;
		int done = 1;
		// Only the first byte may block; the rest are taken while bytes remain, so fewer than
		// count can come back.
		while (done < count && in >= 0) {
			bytes[offset + done++] = (byte) read();
		}
		return done;
	}

	@Override
	public synchronized int available() {
		if (in < 0) {
			return 0;
		}
		// With in 10 and out 1000 the data wraps: 1024 - 1000 + 10 = 34 bytes; a full buffer gives
		// 1024.
		return in > out ? in - out : buffer.length - out + in;
	}

	@Override
	public void close() {
		synchronized (this) {
			closedByReader = true;
			in = -1;
			notifyAll();
		}
	}

	private void check() throws IOException {
		if (closedByWriter || closedByReader) {
			throw new IOException("Pipe closed");
		}
	}

	private void waitForReader() throws IOException {
		notifyAll();
		try {
			wait(1000);
		} catch (InterruptedException e) {
			throw new InterruptedIOException();
		}
	}
}
