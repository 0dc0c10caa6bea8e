package com.brasadex.sync;

/**
 * Unchecked failure to connect, log in or complete a transfer on the FTP server.
 */
public class ConnectionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
