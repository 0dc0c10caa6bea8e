package com.brasadex.sync;

/**
 * Unchecked failure to record or synchronize local SQL changes.
 */
public class DataSyncException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataSyncException(String message) {
		super(message);
	}

	public DataSyncException(String message, Throwable cause) {
		super(message, cause);
	}

}
