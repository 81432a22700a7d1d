/*
 * IOException subtype built either around another IOException as its cause, or from a message.
 */
package com.al.exceptions;

import java.io.IOException;

public class MyIOException extends IOException {

	private static final long serialVersionUID = 3761809744171014173L;
	public MyIOException(IOException io) {
		super(io);
	}
	public MyIOException(String string) {
		super(string);
	}
}
